/*
 * Encrypts and decrypts single column values with AES in CBC mode with PKCS5 padding, using a key
 * and IV that are Base64-decoded from the shared config on every call. encrypt returns the Base64
 * ciphertext as a plain string, while decrypt wraps the plaintext in a JSON object under "result".
 * Both methods read the static config, so an instance must be constructed first. Both log crypto
 * failures as warnings and return an empty result instead of throwing.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;
import zaldenor.util.XWBase64Encoder;

/**
 * PAYCO 전용 컬럼 암호화
 */
public class PaycoAESCipher {

    /**
     * Static but set through the constructor, so the last instance built decides which config
     * every call uses; before any construction the first read throws an uncaught
     * NullPointerException.
     */
    static ZaldenorConfig config;

    public PaycoAESCipher(ZaldenorConfig config) {
        this.config = config;
    }

    //AES 컬럼 암호화, 복호화
    static public String encrypt(String rawData) {
        // Stays empty when the input is blank or any caught exception occurs, so callers see ""
        // rather than an exception.
        String result = "";

        if (SimpleSignUtil.isBlank(rawData)) {
            return result;
        }

        try {
            // The decoded secret must be 16, 24 or 32 bytes for AES, and the IV must be 16 bytes;
            // otherwise init throws and the warning below is logged.
            byte[] key = XWBase64Decoder.decode(config.getPaycoClientSecret());
            byte[] iv = XWBase64Decoder.decode(config.getPaycoIV());
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

            // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte UTF-8 value gives 16
            // cipher bytes and 24 Base64 chars, and an exact 16-byte value gets a full extra
            // block, giving 32 bytes and 44 chars.
            result = XWBase64Encoder.encode(cipher.doFinal(rawData.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException uee) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt UnsupportedEncodingException : " + uee.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt NoSuchAlgorithmException : " + nsae.getMessage());
        } catch (NoSuchPaddingException nspe) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt NoSuchPaddingException : " + nspe.getMessage());
        } catch (InvalidAlgorithmParameterException iape) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt InvalidAlgorithmParameterException : " + iape.getMessage());
        } catch (InvalidKeyException ike) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt InvalidKeyException : " + ike.getMessage());
        } catch (BadPaddingException bpe) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt BadPaddingException : " + bpe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.encrypt IllegalBlockSizeException : " + ibse.getMessage());
        }

        return result;
    }

    /**
     * Unlike encrypt, returns JSON text, so a blank input returns plain "" while a failed
     * decryption returns {"result":""}.
     */
    static public String decrypt(String cipheredText) {
        String result = "";

        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();

        if (SimpleSignUtil.isBlank(cipheredText)) {
            return result;
        }

        try {
            byte[] key = XWBase64Decoder.decode(config.getPaycoClientSecret());
            byte[] iv = XWBase64Decoder.decode(config.getPaycoIV());

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            // Input must be Base64 whose decoded length is a multiple of 16, or doFinal fails with
            // IllegalBlockSizeException.
            byte[] decodeTxt = XWBase64Decoder.decode(cipheredText);

            // A wrong key, a wrong IV or altered ciphertext usually surfaces here as
            // BadPaddingException.
            result = new String(cipher.doFinal(decodeTxt), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt UnsupportedEncodingException : " + uee.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt NoSuchAlgorithmException : " + nsae.getMessage());
        } catch (NoSuchPaddingException nspe) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt NoSuchPaddingException : " + nspe.getMessage());
        } catch (InvalidAlgorithmParameterException iape) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt InvalidAlgorithmParameterException : " + iape.getMessage());
        } catch (InvalidKeyException ike) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt InvalidKeyException : " + ike.getMessage());
        } catch (BadPaddingException bpe) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt BadPaddingException : " + bpe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PaycoAESCipher.decrypt IllegalBlockSizeException : " + ibse.getMessage());
        }

        // Runs after both success and caught failure, so the JSON always carries a result field,
        // empty on error.
        jsonObject.addProperty("result", result);

        return gson.toJson(jsonObject);
    }
}
