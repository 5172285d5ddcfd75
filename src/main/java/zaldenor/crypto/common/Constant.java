/*
 * Shared constants: integer result codes, admin authentication paths, JCA cipher transformation
 * strings, and string codes and status values; as interface fields they are implicitly public
 * static final.
 */
package zaldenor.crypto.common;

public interface Constant {

    // Code
    public final static int     SUCCESS = 0;
    public final static int     ASP_ERROR = 1;
    public final static int     AUTH_ERROR = 2;

    // AUTH
    public final static String  AUTH_SIGN = "/xpass/admin/Auth/sign";
    public final static String  AUTH_RESULT = "/xpass/admin/Auth/result";

    // AES
    public final static String  AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    /**
     * CTR is a stream mode, so it needs no padding and the ciphertext length equals the plaintext
     * length.
     */
    public final static String  AES_CTR_NOPADDING    = "AES/CTR/NoPadding";

    // RSA
    public final static String  RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";

    public final static String K1120 = "K1120";
    public final static String K1122 = "K1122";
    public final static String REQUESTED = "REQUESTED";
    public final static String EXPIRED = "EXPIRED";
}
