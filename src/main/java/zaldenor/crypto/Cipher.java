package zaldenor.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/**
 * Block encryption with a session's keys. A block is the encrypted bytes of the text (in this
 * cipher's charset) followed by the MAC of those bytes, written as lower-case hex. Encryption
 * uses the session's server keys, decryption its client keys. A cipher or IV key is the first 16
 * bytes of the decoded hex key, a MAC key all of it.
 */
public class Cipher
{
	static
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private ZaldenorConfig config;
	private String charset;

	public Cipher(ZaldenorConfig config)
	{
		this(config, "UTF-8");
	}

	public Cipher(ZaldenorConfig config, String charset)
	{
		this.config = config;
		this.charset = charset;
	}

	public String BlockEncrypt(ZaldenorSession session, String text)
	{
		try
		{
			byte[] enc = cipher(javax.crypto.Cipher.ENCRYPT_MODE, session.bulk_cipher_algorithm,
					session.server_key, session.server_IV).doFinal(text.getBytes(charset));
			byte[] mac = mac(session.hash_algorithm, session.server_MAC_key).doFinal(enc);
			return Hex.toHexString(enc) + Hex.toHexString(mac);
		}
		catch (Exception e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt : " + e);
			return null;
		}
	}

	/** @return the clear text, or null when the block does not decrypt or its MAC does not match. */
	public String BlockDecrypt(ZaldenorSession session, String text)
	{
		try
		{
			Mac mac = mac(session.hash_algorithm, session.client_MAC_key);
			byte[] block = Hex.decode(text);
			int len = block.length - mac.getMacLength();
			byte[] enc = Arrays.copyOf(block, Math.max(len, 0));
			if (len < 0 || !java.security.MessageDigest.isEqual(mac.doFinal(enc),
					Arrays.copyOfRange(block, len, block.length)))
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt : MAC does not match");
				return null;
			}
			return new String(cipher(javax.crypto.Cipher.DECRYPT_MODE, session.bulk_cipher_algorithm,
					session.client_key, session.client_IV).doFinal(enc), charset);
		}
		catch (Exception e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt : " + e);
			return null;
		}
	}

	/** Opens a value that the client encrypted once more on its own (E2E). */
	public String BlockOwnDecrypt(ZaldenorSession session, String value)
	{
		return BlockDecrypt(session, value);
	}

	public String urlEncode(String text)
	{
		try
		{
			return URLEncoder.encode(text, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			return text;
		}
	}

	public String urlDecode(String text)
	{
		try
		{
			return URLDecoder.decode(text, charset);
		}
		catch (Exception e)
		{
			return text;
		}
	}

	private static javax.crypto.Cipher cipher(int mode, int algorithm, String key, String iv) throws Exception
	{
		String name = algorithm == 1 ? "SEED" : algorithm == 2 ? "AES" : null;
		if (name == null)
			throw new IllegalArgumentException("unknown bulk cipher algorithm " + algorithm);
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/CBC/PKCS5Padding", "BC");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(Hex.decode(key), 16), name),
				new IvParameterSpec(Arrays.copyOf(Hex.decode(iv), 16)));
		return c;
	}

	private static Mac mac(int algorithm, String key) throws Exception
	{
		String name = algorithm == 1 ? "HmacSHA1" : algorithm == 2 ? "HmacSHA256" : null;
		if (name == null)
			throw new IllegalArgumentException("unknown hash algorithm " + algorithm);
		Mac m = Mac.getInstance(name);
		m.init(new SecretKeySpec(Hex.decode(key), name));
		return m;
	}
}
