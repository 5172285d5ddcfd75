/*
 * Decrypts an enveloped file or stream in one pass. Each constructor obtains a certificate and
 * private key, either passed in directly or read from files with an optionally encrypted password,
 * parses the header at once and prepares a BodyUnmarshaller on the same stream. writeStream or
 * writeFile then pull blocks through readBlock until the body is exhausted. errMsg serves as the
 * instance state: any non-null value, whether a failure or the finished notice, makes later write
 * calls return false, so each instance decrypts only once. Streams opened from a path are closed
 * by the class; streams from the caller are left open.
 */
package zaldenor.file.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class ZaldenorFileDecrypt {

  private InputStream reader = null;
  // Set by the file-path constructors: they open the reader, so the class closes it.
  private boolean ownReader = false;
  private EnvelopHeader header = null;
  private String errMsg = null;
  private BodyUnmarshaller bodyUnmarshaller = null;
  private ZaldenorToolLib zaldenorToolLib = null;
  
  //===============================================================
  //
  //   Constructor for Certificate and PrivateKey
  //
  //===============================================================
  public ZaldenorFileDecrypt(InputStream in, byte[] certificate, byte[] privateKey) {
    
    reader = in;
    // On failure errMsg is set and bodyUnmarshaller stays null; the write methods return before
    // using it because errMsg is non-null.
    if(!unmarshalHeader(in, certificate, privateKey)){
      return;
    }
    bodyUnmarshaller = new BodyUnmarshaller( reader, header );
  }
  
  //===============================================================
  //
  //   Constructor for Certificate and PrivateKey file paths
  //
  //===============================================================
  public ZaldenorFileDecrypt(InputStream in, byte[] certFilePath, byte[] keyFilePath, byte[] encKeyPwd ) {
      
    reader = in;
    byte[] cert = getCertFromFile( certFilePath );
    // encKeyPwd holds password content, not a path; when it is null, the key file is used as read.
    byte[] key = getKeyFromFile( keyFilePath, encKeyPwd );
    if( cert == null || key == null ){
        errMsg = "missing certificate file path or key file path";
        return;
    }
    if(!unmarshalHeader(in, cert, key)){
        return;
    }
    bodyUnmarshaller = new BodyUnmarshaller( reader, header );
  }


  //===============================================================
  //
  //   Constructor for Certificate and PrivateKey
  //
  //===============================================================
  public ZaldenorFileDecrypt(String filePath, byte[] certificate, byte[] privateKey) throws FileNotFoundException {
    
    reader = new FileInputStream(new File(filePath));
    ownReader = true;
    if(!unmarshalHeader(reader, certificate, privateKey)){
      // Only path-based instances own their stream, so it is closed as soon as construction fails.
      closeOwnReader();
      return;
    }
    bodyUnmarshaller = new BodyUnmarshaller( reader, header );
  }
  
  //===============================================================
  //
  //   Constructor for Certificate and PrivateKey file paths
  //
  //===============================================================
  public ZaldenorFileDecrypt(String filePath, byte[] certFilePath, byte[] keyFilePath, byte[] encKeyPwd) throws FileNotFoundException {
      
    reader = new FileInputStream(new File(filePath));
    ownReader = true;
    byte[] cert = getCertFromFile( certFilePath );
    byte[] key = getKeyFromFile( keyFilePath, encKeyPwd );

    if( cert == null || key == null ){
        errMsg = "missing certificate file name or key file name";
        closeOwnReader();
        return;
    }
    if(!unmarshalHeader(reader, cert, key)){
        closeOwnReader();
        return;
    }
    bodyUnmarshaller = new BodyUnmarshaller( reader, header );
  }
  
  private boolean unmarshalHeader(InputStream in, byte[] certificate, byte[] privateKey){
    HeaderUnmarshaller unmarshaller=new HeaderUnmarshaller(in, certificate, privateKey);
    header=unmarshaller.unmarshal();
    if( header==null ) {
      errMsg=unmarshaller.getLastErrorMsg();
      return false;
    }
    return true;
  }
  
  private void closeOwnReader(){
    if(ownReader){
      try{ reader.close(); }catch(IOException e){}
    }
  }

  private byte[] getCertFromFile(byte[] fileIn){

    if( zaldenorToolLib == null )
       zaldenorToolLib =new ZaldenorToolLib();
    return zaldenorToolLib.readBinaryData(fileIn);
  }
  private byte[] getKeyFromFile(byte[] fileIn, byte[] pwd){
    if( zaldenorToolLib == null )
        zaldenorToolLib =new ZaldenorToolLib();
    byte[] key = zaldenorToolLib.readBinaryData(fileIn);
    if(key == null)return null;
    // decryptPassword is applied first, so pwd is expected in the form in which it is stored.
    if( pwd != null ){
        pwd = zaldenorToolLib.decryptPassword( pwd );
        key = zaldenorToolLib.decodePasswordKey( pwd, key );
    }
    return key;
  }
  public static byte[] getPwdFromFile(String fileIn) throws IOException{

        File file = new File(fileIn);
        FileInputStream inStream = new FileInputStream(file);
        int length=(int)file.length();
        // An empty file returns null, which getKeyFromFile treats as no password.
        if(length<=0){
            inStream.close();
            return null;
        }
        byte[] pwd = new byte[length];
        inStream.read(pwd);
        inStream.close();

        return pwd;
  }
  
  
  private byte[] readBlock(){
    byte[] buf=null;

    // null is returned both at the end of the body and on a decryption error; callers tell the two
    // apart by errMsg, which is set only for the error.
    if(bodyUnmarshaller.hasMoreData()){
      buf=bodyUnmarshaller.unmarshalLine();
      if(buf==null){
        errMsg=new StringBuffer("error in decrypting body : ").append(bodyUnmarshaller.getLastErrorMsg()).toString();
        return null;
      }
    }else return null;
    return buf;
  }
  
  public boolean writeStream(OutputStream writer) throws IOException{
    if(errMsg!=null)return false;

    byte[] buf=null;
    while((buf=readBlock())!=null){
      writer.write(buf);
    }
    closeOwnReader();
    if(errMsg!=null)return false;
    // The notice makes a repeated call on this exhausted instance return false instead of quietly
    // writing nothing.
    errMsg="Operation has been finished. Try another instance.";
    return true;
  }
  
  public boolean writeStream(PrintWriter writer) throws IOException{
    if(errMsg!=null)return false;

    byte[] buf=null;
    while((buf=readBlock())!=null){
      // Each block is written as hex text, which doubles its size; block boundaries are not marked
      // in the output.
      writer.write(new String(encHexa(buf)));
    }
    closeOwnReader();
    if(errMsg!=null)return false;
    errMsg="Operation has been finished. Try another instance.";
    return true;
  }
  
  public boolean writeFile(final String filePath, boolean overwrite) throws IOException{
    if(errMsg!=null)return false;

    File fileOut=null;
    FileOutputStream fileOutStream=null;
    boolean ret;

    fileOut=new File(filePath);

    // An existing directory is refused, an existing file is refused unless overwrite is set and is
    // otherwise deleted and recreated; every refusal returns before any output file is created.
    if(fileOut.exists()){
      if(fileOut.isDirectory()){
        errMsg=filePath + " already exists as directory.";
        return false;
      }else
      if(!overwrite){
        errMsg=filePath + " already exists.";
        return false;
      }
      else fileOut.delete();
    }
    fileOut.createNewFile();
    fileOutStream=new FileOutputStream(fileOut);

    try{
      ret = writeStream(fileOutStream);
    }finally{
      fileOutStream.close();
    }

    return ret;
  }
  
  public String getLastErrorMsg(){
    if(errMsg==null) return "";
    else return errMsg;
  }
  
  public int getFileSize(){
    // Needs a parsed header; header is null when construction failed, so check getLastErrorMsg
    // right after constructing.
    return header.fileSize;
  }
  
  public byte[] getFileName(){
    return header.fileName;
  }
  
  // lowercase hex encoding of the given bytes
  private byte[] encHexa(byte[] buf){
    if(buf==null)return null;
    if(buf.length==0)return new byte[0];
    byte[] ret=new byte[buf.length*2];
    int temp=0;
    for(int i=0; i<buf.length; i++){
      // Masking before shifting keeps sign extension out, so byte 0xFF gives 15 here and again
      // below. Digits are 48 ('0') plus the value and letters are 87 plus the value, so 10 becomes
      // 97 ('a'); 0x3C yields '3' and 'c'.
      temp=(buf[i]&0xf0)>>4;
      ret[i*2]=(temp>=10)? (byte)(87+temp) : (byte)(48+temp) ;
      
      temp=(buf[i]&0xf);
      ret[i*2+1]=(temp>=10)? (byte)(87+temp) : (byte)(48+temp);
    }

    return ret;
  }
  
  
}
