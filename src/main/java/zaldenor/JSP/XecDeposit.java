/*
 * Converts strings to ciphertext and back through XecDBJava. Each call first reads the key from a
 * fixed key file path, then runs the native cipher on the input's default-charset bytes and
 * decodes the output with the same charset. Null or empty input returns an empty string without
 * reaching native code. Any exception or error is caught, and the method returns null.
 */
package zaldenor.JSP;

import zaldenor.DB.XecDBJava;
import zaldenor.DBException.DecryptionException;
import zaldenor.DBException.EncryptionException;
import zaldenor.DBException.GetKeyException;
import zaldenor.DBException.MallocException;
import zaldenor.DBException.OutBufferException;

public class XecDeposit {

    /**
     * 평문을 넣으면 암호문을 리턴하는 메소드
     * 
     * @param plainStr
     *            암호화하고자 하는 평문
     * @return 암호문
     */
    public static String getCipherText(String plainStr) {

        byte[] plaintext = plainStr == null ? null : plainStr.getBytes();
        byte[] keyvalue;
        // The key file path is fixed in code, so moving the key file means changing it here and
        // again in getPlainText.
        byte[] keyfile = ("/user2/exampleuser/work/DB/keyvalue").getBytes(); //여기에 keyfile경로 명시
        byte[] resultTmp = null;
        String result = null;

        try {
            // Null and empty input both skip the native calls and return an empty string, so the
            // null plaintext set above is never passed on.
            if (plainStr != null && !plainStr.equals("")) {

                XecDBJava dep = new XecDBJava();
                // SFDB_getKey runs again on every call, with 100 as the keyTime argument. Its
                // result is the key handed to SFDB_Encrypt.
                keyvalue = dep.SFDB_getKey(keyfile,100);
                resultTmp = dep.SFDB_Encrypt(plaintext, keyvalue);

                // result is assigned only after both native calls return, so it stays null when
                // either one throws.
                result = new String(resultTmp);

            } else {
                result = "";
            }

        } catch (GetKeyException e) {
            // Each handler only prints a line and falls through to the return, so callers see null
            // on any failure and must check for it.
            System.out.println("GetKeyException occurs");
        } catch (EncryptionException e) {
            System.out.println("EncryptionException occurs");
        } catch (MallocException e) {
            System.out.println("MallocException occurs");
        } catch (OutBufferException e) {
            System.out.println("OutBufferException occurs");
        } catch (Exception e) {
            System.out.println("Unknown Exception occurs");
        } catch (Throwable e) {
            // errors such as a missing native library are ignored; null is returned
        }
        return result;
    }

    /**
     * 암호문을 넣으면 평문을 리턴하는 메소드
     * 
     * @param cipherStr
     *            복호화하고자 하는 암호문
     * @return 평문
     */
    public static String getPlainText(String cipherStr) {

        byte[] ciphertext = cipherStr == null ? null : cipherStr.getBytes();
        byte[] keyvalue;
        byte[] keyfile = ("/user2/exampleuser/work/DB/keyvalue").getBytes(); //여기에 keyfile경로 명시
        
        byte[] resultTmp = null;
        String result = null;

        try {

            if (cipherStr != null && !cipherStr.equals("")) {

                XecDBJava dep = new XecDBJava();
                // Decryption fetches the key from the same file with the same keyTime as
                // getCipherText. Ciphertext from there is therefore decrypted with the key read at
                // the time of this call.
                keyvalue = dep.SFDB_getKey(keyfile,100);
                resultTmp = dep.SFDB_Decrypt(ciphertext, keyvalue);

                // Decoded with the default charset, matching the getBytes call used to build the
                // plaintext in getCipherText.
                result = new String(resultTmp);
     
            } else {
                result = "";
            }

        } catch (GetKeyException e) {
            System.out.println("GetKeyException occurs");
        } catch (DecryptionException e) {
            System.out.println("DecryptionException occurs");
        } catch (MallocException e) {
            System.out.println("MallocException occurs");
        } catch (OutBufferException e) {
            System.out.println("OutBufferException occurs");
        } catch (Exception e) {
            System.out.println("Unknown Exception occurs");
        } catch (Throwable e) {
            // errors such as a missing native library are ignored; null is returned
        }
        return result;
    }
}
