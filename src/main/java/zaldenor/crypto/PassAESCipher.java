/*
 * Encrypts and decrypts short strings with AES in CBC mode with PKCS5 padding, and carries the
 * cipher text as Base64. Both static methods build the key and IV the same way from the pass
 * client secret of a shared configuration, so text from encrypt only comes back through decrypt
 * while that secret stays the same. Only the constructor sets that configuration, so an instance
 * has to be created before either method is called. Caught failures are logged as warnings and
 * give a null result.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;
import zaldenor.util.XWBase64Encoder;

public class PassAESCipher {
	
	/**
	 * This field is shared by every instance and by both static methods. The last constructor call
	 * wins, and the field is null until a constructor has run.
	 */
	static ZaldenorConfig config = null;
	/**
	 * Only sets the static configuration, and the object is not needed after that.
	 */
	public PassAESCipher(ZaldenorConfig config) {
		this.config = config;
	}
	
	/**
	 * Returns null or empty input unchanged. Otherwise it returns the Base64 of the cipher text,
	 * or null after any caught error.
	 */
	public static String encrypt(String msg) {
		
		String temp = null;

		try {
			byte[] key = null;
		
			// The whole secret is used as the key, so its UTF-8 length must be 16, 24 or 32 bytes,
			// or init throws InvalidKeyException. For example, a 32-character ASCII secret gives a
			// 256-bit key.
			key = config.getPassClientSecret().getBytes("UTF-8");
			IvParameterSpec IV = null;

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 001");
			// IV is taken from the client secret (at most its first 16 characters)
			if( config.getPassClientSecret().length() > 16 ) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 002");
				IV = new IvParameterSpec( config.getPassClientSecret().substring(0,16).getBytes("UTF-8"));
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 003");
			} else {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 004");
				// A secret shorter than 16 bytes gives a short IV, which init rejects with
				// InvalidAlgorithmParameterException, so the method returns null.
				IV = new IvParameterSpec( config.getPassClientSecret().getBytes("UTF-8") );
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 005");
			}
			
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 007");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 008");
			// The cipher is set up before the input is checked, so a bad secret gives null even
			// for an empty message.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 009");
			byte[] encrypted = null;
			if( "".equals(msg) || null == msg) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt msg is empty or null.");
				return msg;
			} else {
				byte[] bytes = msg.getBytes("UTF-8");
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 010");
				if ( bytes == null || bytes.length == 0) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 010 msgBytes is empty");
				}
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 010 msgBytes.length : " + bytes.length);
				// PKCS5 padding always adds 1 to 16 bytes. A 5-byte message gives 16 bytes of
				// cipher text, and a 16-byte message gives 32.
				encrypted = cipher.doFinal( bytes );
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 011 encrypted.length" + encrypted.length);
				temp = new String(XWBase64Encoder.encode(encrypted));
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PassAESCipher.encrypt 012 temp" + temp);
			}

			return temp;
		} catch (NoSuchAlgorithmException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt NoSuchAlgorithmException : " + e.getMessage() );
		} catch (NoSuchPaddingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt NoSuchPaddingException : " + e.getMessage() );
		} catch (InvalidAlgorithmParameterException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt InvalidAlgorithmParameterException : " + e.getMessage() );
		} catch (InvalidKeyException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt InvalidKeyException : " + e.getMessage() );
		} catch (BadPaddingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt BadPaddingException : " + e.getMessage() );
		} catch (IllegalBlockSizeException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt IllegalBlockSizeException : " + e.getMessage() );
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt UnsupportedEncodingException : " + e.getMessage() );
		} catch (IllegalArgumentException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt IllegalArgumentException : " + e.getMessage() );
		} catch (Exception e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.encrypt Exception : " + e.getMessage() );
		}
		// Nothing is returned on an error, so the plain text is never sent in its place.
		return null;
	}

	/**
	 * Reverses encrypt by decoding the Base64, decrypting with the same key and IV, and reading
	 * the bytes as UTF-8. Unlike encrypt, it has no empty-input shortcut and no catch for runtime
	 * exceptions, so those reach the caller.
	 */
	public static String decrypt(String tmp) {
		try {
			byte[] key = null;

			key = config.getPassClientSecret().getBytes("UTF-8");
			IvParameterSpec IV = null;
			// This must stay identical to the derivation in encrypt, or stored values can no
			// longer be decrypted.
			if( config.getPassClientSecret().length() > 16 ) {
				IV = new IvParameterSpec( config.getPassClientSecret().substring(0,16).getBytes("UTF-8"));
			} else {
				IV = new IvParameterSpec( config.getPassClientSecret().getBytes("UTF-8") );
			}
		
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);

			byte[] encrypted = XWBase64Decoder.decode(tmp);

			// A wrong key or damaged text usually fails the padding check with
			// BadPaddingException. A decoded length that is not a multiple of 16 gives
			// IllegalBlockSizeException. Both are logged and give null.
			return new String(cipher.doFinal(encrypted), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt NoSuchAlgorithmException : " + e.getMessage() );
		} catch (NoSuchPaddingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt NoSuchPaddingException : " + e.getMessage() );
		} catch (InvalidAlgorithmParameterException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt InvalidAlgorithmParameterException : " + e.getMessage() );
		} catch (InvalidKeyException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt InvalidKeyException : " + e.getMessage() );
		} catch (BadPaddingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt BadPaddingException : " + e.getMessage() );
		} catch (IllegalBlockSizeException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt IllegalBlockSizeException : " + e.getMessage() );
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "PassAESCipher.decrypt UnsupportedEncodingException : " + e.getMessage() );
		}

		return null;
	}

}
