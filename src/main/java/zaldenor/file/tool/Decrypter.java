/*
 * Command-line driver and helpers for decrypting an enveloped file. main loads a certificate and a
 * password-protected private key, then parses the header with HeaderUnmarshaller. It then feeds
 * the same input stream to BodyUnmarshaller and writes each decrypted block to the input name
 * without its .enveloped suffix. The header must be parsed first because it consumes the header
 * bytes that the body reader would otherwise see. When a helper fails it returns null and copies
 * the library's message into errMsg.
 */
package zaldenor.file.tool;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class Decrypter {
	private ZaldenorToolLib zaldenorToolLib = new ZaldenorToolLib();
	private String errMsg;

	public String eraseEnvelopedSuffix(String fileName) {
		// Cuts at the last occurrence, so "a.enveloped.enveloped" gives "a.enveloped"; a name
		// without the suffix makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return fileName.substring(0, fileName.lastIndexOf(".enveloped"));
	}

	public byte[] getCertFromFile(String path) {
		byte[] data = zaldenorToolLib.readBinaryData(path.getBytes());
		
		// errMsg is replaced only when the library reports a message, so an earlier message can
		// remain after a later null result.
		if(data == null && zaldenorToolLib.errMsg != null){
			errMsg = new String(zaldenorToolLib.errMsg);
		}
		return data;
	}

	public byte[] getPrivateKey(String path) {
		byte[] privateKey = zaldenorToolLib.readBinaryData(path.getBytes());
		if(privateKey == null && zaldenorToolLib.errMsg != null){
			errMsg = new String(zaldenorToolLib.errMsg);
		}
		return privateKey;
	}

	public byte[] getPrivateKey(String path, String passwd_path) {
		byte[] enc_passwd = zaldenorToolLib.readBinaryData(passwd_path.getBytes());
		byte[] passwd = null;
		byte[] privateKey = zaldenorToolLib.readBinaryData(path.getBytes());

		// An empty password file counts as no password, and the key is then returned exactly as
		// read, without decoding.
		if(enc_passwd != null && enc_passwd.length == 0){
			enc_passwd = null;
		}
		
		if ( enc_passwd != null ) {
			// The stored password is itself encrypted; it is decrypted first, and the result is
			// then used to decode the private key.
			if((passwd = zaldenorToolLib.decryptPassword(enc_passwd)) == null){
				if(zaldenorToolLib.errMsg != null){
					errMsg = new String(zaldenorToolLib.errMsg);
				}
				return null;
			}
			if((privateKey = zaldenorToolLib.decodePasswordKey(passwd, privateKey)) == null){
				if(zaldenorToolLib.errMsg != null){
					errMsg = new String(zaldenorToolLib.errMsg);
				}
				return null;
			}
		}
		return privateKey;
	}

	public String getLastErrorMsg() {
		if (errMsg == null)
			return "";
		else
			return errMsg;
	}
	
	public static void main(String args[]){
		try{
			
			Decrypter dec = new Decrypter();
			String fileName = "/home/devuser/work/ucme/xecureweb_ver7_java/lib/java/jni/23020.enveloped";
			FileInputStream reader = new FileInputStream(fileName);
			

			byte[] cert = dec.getCertFromFile("/home/devuser/work/ucme/xecureweb_ver7_java/lib/java/jni/signCert.der");
			if( cert == null){
				System.out.println(dec.getLastErrorMsg());
				return;
			}
			byte[] privateKey = dec.getPrivateKey("/home/devuser/work/ucme/xecureweb_ver7_java/lib/java/jni/signPri.key", "/home/devuser/work/ucme/xecureweb_ver7_java/lib/java/jni/passwd.txt");
			if( privateKey == null){
				System.out.println(dec.getLastErrorMsg());
				return;
			}


			String asFileName = dec.eraseEnvelopedSuffix(fileName);
			FileOutputStream writer = new FileOutputStream(asFileName);

			HeaderUnmarshaller headerUnmarshaller = new HeaderUnmarshaller(reader, cert, privateKey);
			EnvelopHeader header= headerUnmarshaller.unmarshal();
			if(header == null)
			{
				System.out.println(headerUnmarshaller.getLastErrorMsg());
				return;
			}
			BodyUnmarshaller bodyUnmarshaller = new BodyUnmarshaller(reader, header);
			byte[] buf=null;

			// Each pass reads one length prefix and then exactly one block; the loop ends when no
			// positive length can be read.
			while( bodyUnmarshaller.hasMoreData() )
			{
				// A block that fails to decrypt ends the run with its error.
				if((buf = bodyUnmarshaller.unmarshalLine()) != null){
					writer.write(buf, 0, buf.length);
				}else{
					System.out.println(bodyUnmarshaller.getLastErrorMsg());
					return;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
