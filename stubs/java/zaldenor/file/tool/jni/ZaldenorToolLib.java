/*
 * STAND-IN for the Java face of the product's native file-tool library (JNI), which this tree
 * does not hold. Written from its callers only, it does the work with JCE and BouncyCastle.
 *
 * Formats it takes:
 * - a password file (decryptPassword): the password, base64-encoded. The product's own password
 *   protection is not known here; base64 stands in for it.
 * - a key file (decodePasswordKey): the private key as a PKCS#8 EncryptedPrivateKeyInfo in DER,
 *   under that password. A key file read without a password is an unencrypted PKCS#8 key in DER.
 * - a block (blockDec): the encrypted bytes followed by the MAC of those bytes (shared/DESIGN.md).
 * errMsg tells why the last call failed.
 */
package zaldenor.file.tool.jni;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import zaldenor.crypto.jni.ZaldenorLib;

public class ZaldenorToolLib
{
	static
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public byte[] errMsg;

	private <T> T fail(String message)
	{
		errMsg = message.getBytes();
		return null;
	}

	public byte[] readBinaryData(byte[] path)
	{
		try
		{
			return Files.readAllBytes(new File(new String(path)).toPath());
		}
		catch (Exception e)
		{
			return fail("readBinaryData : " + new String(path) + " can not be read");
		}
	}

	public byte[] decryptPassword(byte[] encrypted)
	{
		try
		{
			return java.util.Base64.getMimeDecoder().decode(new String(encrypted).trim());
		}
		catch (Exception e)
		{
			return fail("decryptPassword : not a password file");
		}
	}

	/** The PKCS#8 key (DER) that key, an EncryptedPrivateKeyInfo, holds under password. */
	public byte[] decodePasswordKey(byte[] password, byte[] key)
	{
		try
		{
			return new PKCS8EncryptedPrivateKeyInfo(key).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder()
					.setProvider("BC").build(new String(password, "UTF-8").toCharArray())).getEncoded();
		}
		catch (Exception e)
		{
			return fail("decodePasswordKey : wrong password or not an encrypted private key");
		}
	}

	/** The content of a DER CMS envelope to cert (DER or PEM), opened with key (PKCS#8 DER). */
	public byte[] deEnvelopeBinData(byte[] cert, byte[] key, byte[] data)
	{
		X509Certificate c;
		PrivateKey k;
		try
		{
			c = ZaldenorLib.parse(cert);
			k = KeyFactory.getInstance(c.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(key));
		}
		catch (Exception e)
		{
			return fail("deEnvelopeBinData : certificate or private key can not be read");
		}
		try
		{
			byte[] clear = ZaldenorLib.open(data, c, k);
			return clear != null ? clear : this.<byte[]>fail("deEnvelopeBinData : data is not enveloped to the certificate");
		}
		catch (Exception e)
		{
			return fail("deEnvelopeBinData : the key does not open the envelope : " + e.getMessage());
		}
	}

	/** A block's clear bytes, or null when its MAC does not match or an id is unknown. */
	public byte[] blockDec(int bulk, int hash, byte[] macKey, byte[] key, byte[] iv, byte[] data)
	{
		String cipher = bulk == 1 ? "SEED" : bulk == 2 ? "AES" : null;
		String mac = hash == 1 ? "HmacSHA1" : hash == 2 ? "HmacSHA256" : null;
		if (cipher == null || mac == null)
			return fail("blockDec : unknown algorithm id");
		try
		{
			Mac m = Mac.getInstance(mac);
			m.init(new SecretKeySpec(macKey, mac));
			int len = data.length - m.getMacLength();
			if (len < 0 || !java.security.MessageDigest.isEqual(m.doFinal(Arrays.copyOf(data, len)),
					Arrays.copyOfRange(data, len, data.length)))
				return fail("blockDec : MAC does not match");
			Cipher c = Cipher.getInstance(cipher + "/CBC/PKCS5Padding", "BC");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), cipher),
					new IvParameterSpec(Arrays.copyOf(iv, 16)));
			return c.doFinal(data, 0, len);
		}
		catch (Exception e)
		{
			return fail("blockDec : " + e.getMessage());
		}
	}
}
