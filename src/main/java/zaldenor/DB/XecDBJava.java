package zaldenor.DB;

import zaldenor.DBException.Base64DecodeException;
import zaldenor.DBException.Base64EncodeException;
import zaldenor.DBException.DecryptionException;
import zaldenor.DBException.EncryptionException;
import zaldenor.DBException.GetKeyException;
import zaldenor.DBException.HashException;
import zaldenor.DBException.MallocException;
import zaldenor.DBException.OutBufferException;

/**
 * DB암호화 모듈의 JNI 클래스
 */
public class XecDBJava {
    static{
        // Runs once, on first use of the class. All natives here are static synchronized, so every
        // call from any thread serializes on XecDBJava.class, including the SFDB_getKey call made
        // before each encrypt or decrypt.
        try {
            // The name maps to the platform's library file (libXecDB.so on Linux) and is searched
            // on java.library.path.
            System.loadLibrary("XecDB");
        } catch (Error e) {
            // Only the failure is printed and the class still initializes. Each later native call
            // then throws UnsatisfiedLinkError, an Error that catch (Exception) does not catch.
            System.out.println("[ libXecDB.so ] loading fail...");
        }
    }
    
/**
 * DB에 저장할 데이터를 암호화한다.
 * 
 * @param plaintext
 *            입력할 평문(byte[] type)
 * @param keyvalue
 *            SFDB_getKey 메소드를 이용해 구한 keyvalue(byte[] type)
 * @return DB에 저장할 유저의 암호문(byte[] type)
 * @throws zaldenor.DBException.EncryptionException
 *             암호화 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static
    synchronized
    native
    byte[]
    SFDB_Encrypt(byte[] plaintext, byte[] keyvalue)throws EncryptionException, MallocException, OutBufferException ;

/**
 * DB에서 데이터를 추출하여 복호화한다.
 * 
 * @param ciphertext
 *            DB에서 추출할 유저의 암호문(byte[] type)
 * @param keyvalue
 *            SFDB_getKey 메소드를 이용해 구한 keyvalue(byte[] type)
 * @return 복호화된 유저의 평문(byte[] type)
 * @throws zaldenor.DBException.DecryptionException
 *             복호화 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static
    synchronized    
    native
    byte[] 
    SFDB_Decrypt(byte[] ciphertext, byte[] keyvalue) throws DecryptionException, MallocException, OutBufferException;

/**
 * 키 값을 추출한다.
 * 
 * @param keyfile
 *            keyfile명(byte[] type)
 * @param  keyTime
 *          		 키 값을 유지하고자 하는 시간
 * @return 추출한 키 값(byte[] type)
 * @throws zaldenor.DBException.GetKeyException
 *             키 값 추출 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static 
    synchronized    
    native
    byte[] 
    SFDB_getKey(byte[] keyfile, int keyTime) throws GetKeyException, MallocException, OutBufferException;

/**
 * 입력받은 문자열을 해쉬값으로 변환한다.
 * 
 * @param plaintext
 *            입력할 문자열(byte[] type)
 * @return 해쉬값(byte[] type)
 * @throws zaldenor.DBException.HashException
 *             해쉬 변환 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static 
    synchronized    
    native
    byte[] 
    SFDB_Hash(byte[] plaintext) throws HashException, MallocException, OutBufferException;

/**
 * 입력받은 문자열을 base64로 인코딩한다.
 *
 * @param plaintext
 *            입력할 문자열(byte[] type)
 * @param plaintextLen
 *            입력할 문자열의 길이(int type)
 * @return 인코딩된 문자열(byte[] type)
 * @throws zaldenor.DBException.Base64EncodeException
 *             인코딩 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static 
    synchronized    
    native
    byte[] 
    SFDB_Base64_Encode(byte[] plaintext, int plaintextLen) throws Base64EncodeException, MallocException, OutBufferException;

/**
 * 입력받은 문자열을 base64로 디코딩한다.
 * 
 * @param plaintext
 *            입력할 문자열(byte[] type)
 * @return 문자열(byte[] type)
 * @throws zaldenor.DBException.Base64DecodeException
 *             디코딩 과정에서의 오류
 * @throws zaldenor.DBException.MallocException
 *             메모리 할당 과정에서의 오류
 * @throws zaldenor.DBException.OutBufferException
 *             출력 버퍼의 크기가 작음
 */   
	public static 
    synchronized    
    native
    byte[] 
    SFDB_Base64_Decode(byte[] plaintext) throws Base64DecodeException, MallocException, OutBufferException;

}
