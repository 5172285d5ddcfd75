/*
 * Declares two synchronized static native calls that encrypt or decrypt a byte array without any
 * key argument. The XecDB_ext library is loaded once when the class initializes, and a failure to
 * load only prints a message.
 */
package zaldenor.DB;

import zaldenor.DBException.DecryptionException;
import zaldenor.DBException.EncryptionException;
import zaldenor.DBException.MallocException;
import zaldenor.DBException.OutBufferException;

/**
 * 확장 암호화 모듈의 JNI 클래스
 */
public class XecDBJava_ext {
	static{
		try {
				System.loadLibrary("XecDB_ext");
		} catch (Error e) { 
				System.out.println("[ libXecDB_ext.so ] loading fail..."); 
		}
	}
	   
	public static
	synchronized
	native
	byte[]
	SFDB_Encrypt_NoKey(byte[] plaintext)throws EncryptionException, MallocException, OutBufferException ;

	public static
	synchronized    
	native
	byte[] 
	SFDB_Decrypt_NoKey(byte[] ciphertext) throws DecryptionException, MallocException, OutBufferException;

}
