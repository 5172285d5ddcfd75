/*
 * Builds enveloped files and checks ZaldenorFileDecrypt and its header and body unmarshallers
 * against them. The file starts with a 4-byte length and a CMS envelope of a header that holds the
 * MAC key, AES key and IV, plus the size and name if asked. Length-prefixed blocks of AES-CBC
 * ciphertext follow, each with its HMAC-SHA256, and a zero length ends the file. Decryption is
 * driven from key bytes or from file paths with a password file, into a target file or a stream.
 * The checks cover overwrite rules, one-time consumption, descriptor leaks, truncation, wrong keys
 * and tampering.
 */
package zaldenor.file.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestPki;
import zaldenor.servlet.EnvelopedRequestsTestSupport;

public class ZaldenorFileDecryptTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static KeyPair keys;
	static X509Certificate cert;
	/**
	 * 20000 bytes make three body blocks of 8000, 8000 and 4000 plain bytes.
	 */
	static final byte[] ORIGINAL = new byte[20000];
	/**
	 * Sizes for the HMAC-SHA256 key, the AES-128 key and the CBC IV, filled with fresh random
	 * bytes on each run.
	 */
	static final byte[] MAC_KEY = new byte[32], KEY = new byte[16], IV = new byte[16];

	@BeforeClass
	public static void make() throws Exception {
		keys = TestPki.keyPair();
		cert = TestPki.selfSigned("c=kr,cn=files", keys);
		SecureRandom r = new SecureRandom();
		for (byte[] b : new byte[][] { ORIGINAL, MAC_KEY, KEY, IV })
			r.nextBytes(b);
	}

	/** An enveloped file: header envelope, then blocks of at most 8000 bytes, then a zero length. */
	static byte[] envelopedFile(boolean sizeAndName, int tamperBlock) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		h.writeInt(2);
		h.writeInt(2);
		for (byte[] b : new byte[][] { MAC_KEY, KEY, IV }) {
			h.writeInt(b.length);
			h.write(b);
		}
		// With sizeAndName set, the header also carries the plain length 20000, then the name
		// length 8 and the name data.bin.
		if (sizeAndName) {
			h.writeInt(ORIGINAL.length);
			h.writeInt(8);
			h.write("data.bin".getBytes());
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		// The header is enveloped to cert and stored with a 4-byte length in front.
		byte[] envelope = Base64.getDecoder().decode(EnvelopedRequestsTestSupport.envelope(head.toByteArray(), cert));
		f.writeInt(envelope.length);
		f.write(envelope);
		// Each block gets a freshly initialized cipher with the same key and IV, so blocks decrypt
		// independently. 8000 plain bytes pad to 8016, and the length field counts ciphertext plus
		// the 32-byte MAC, 8048.
		for (int off = 0, n = 0; off < ORIGINAL.length; off += 8000, n++) {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			byte[] enc = c.doFinal(Arrays.copyOfRange(ORIGINAL, off, Math.min(off + 8000, ORIGINAL.length)));
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(new SecretKeySpec(MAC_KEY, "HmacSHA256"));
			byte[] mac = m.doFinal(enc);
			// The bit flip comes after the MAC is computed, so the stored MAC no longer fits the
			// ciphertext. A tamperBlock of -1 leaves every block intact.
			if (n == tamperBlock)
				enc[5] ^= 1;
			f.writeInt(enc.length + mac.length);
			f.write(enc);
			f.write(mac);
		}
		// A zero length marks the end of the body.
		f.writeInt(0);
		return file.toByteArray();
	}

	/** Writes the certificate (DER), the key (EncryptedPrivateKeyInfo DER) and the password file. */
	static File[] keyFiles(File dir, String certName, String keyName, String pwName, String password) throws Exception {
		// The key is always encrypted under the password secret. The password argument only goes,
		// base64-encoded, into the password file, so any other password cannot open the key.
		File c = new File(dir, certName), k = new File(dir, keyName), p = new File(dir, pwName);
		Files.write(c.toPath(), cert.getEncoded());
		Files.write(k.toPath(), new JcaPKCS8EncryptedPrivateKeyInfoBuilder(keys.getPrivate())
				.build(new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_128_CBC).setProvider("BC")
						.setPassword("secret".toCharArray()).build()).getEncoded());
		Files.write(p.toPath(), Base64.getEncoder().encode(password.getBytes()));
		return new File[] { c, k, p };
	}

	@Test
	public void decryptsFromKeyBytesIntoAFileOnce() throws Exception {
		ZaldenorFileDecrypt d = new ZaldenorFileDecrypt(new ByteArrayInputStream(envelopedFile(true, -1)),
				cert.getEncoded(), keys.getPrivate().getEncoded());
		assertEquals(ORIGINAL.length, d.getFileSize());
		assertEquals("data.bin", new String(d.getFileName()));
		File out = tmp.newFile("out.bin");
		// Without overwrite, an existing target is refused with a message ending in already
		// exists.
		assertFalse(d.writeFile(out.getPath(), false));
		assertTrue(d.getLastErrorMsg().endsWith("already exists."));

		d = new ZaldenorFileDecrypt(new ByteArrayInputStream(envelopedFile(true, -1)), cert.getEncoded(),
				keys.getPrivate().getEncoded());
		assertTrue(d.writeFile(out.getPath(), true));
		assertArrayEquals(ORIGINAL, Files.readAllBytes(out.toPath()));
		// The first writeFile consumes the body, so a second call on the same decrypter fails and
		// creates no file.
		assertFalse(d.writeFile(new File(tmp.getRoot(), "again.bin").getPath(), false));
		assertFalse(new File(tmp.getRoot(), "again.bin").exists());
	}

	@Test
	public void decryptsFromFilePathsAndAPasswordFileAsHex() throws Exception {
		File in = tmp.newFile("data.enveloped");
		Files.write(in.toPath(), envelopedFile(false, -1));
		File[] f = keyFiles(tmp.getRoot(), "cert.der", "key.der", "pw.txt", "secret");
		ZaldenorFileDecrypt d = new ZaldenorFileDecrypt(in.getPath(), f[0].getPath().getBytes(), f[1].getPath().getBytes(),
				ZaldenorFileDecrypt.getPwdFromFile(f[2].getPath()));
		// The header was built without size and name, so the file name is null.
		assertNull(d.getFileName());
		StringWriter hex = new StringWriter();
		// A Writer target receives the plain bytes as lowercase hex.
		assertTrue(d.writeStream(new PrintWriter(hex)));
		assertEquals(Hex.toHexString(ORIGINAL), hex.toString());
		// No descriptor stays open on the input after a successful decrypt; the same is checked
		// after the failing one below.
		assertEquals(0, openDescriptors(in));

		File[] wrong = keyFiles(tmp.getRoot(), "c2.der", "k2.der", "pw2.txt", "wrong");
		d = new ZaldenorFileDecrypt(in.getPath(), wrong[0].getPath().getBytes(), wrong[1].getPath().getBytes(),
				ZaldenorFileDecrypt.getPwdFromFile(wrong[2].getPath()));
		assertFalse(d.writeStream(new ByteArrayOutputStream()));
		assertEquals("missing certificate file name or key file name", d.getLastErrorMsg());
		assertEquals(0, openDescriptors(in));
	}

	/** How many of this process's file descriptors are open on the file (Linux). */
	static long openDescriptors(File file) throws Exception {
		// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open. Links
		// that cannot be read count as not matching.
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void aBodyCutInABlockEndsAfterThatBlock() throws Exception {
		byte[] file = envelopedFile(true, -1);
		// Cutting 2000 bytes removes the 4-byte end marker and 1996 bytes of the third block,
		// which is 4 + 4016 + 32 = 4052 bytes long. hasMoreData turns false after the third read,
		// and the cap of 10 stops the loop if it never does.
		ByteArrayInputStream in = new ByteArrayInputStream(Arrays.copyOf(file, file.length - 2000));
		EnvelopHeader h = new HeaderUnmarshaller(in, cert.getEncoded(), keys.getPrivate().getEncoded()).unmarshal();
		BodyUnmarshaller body = new BodyUnmarshaller(in, h);
		int blocks = 0;
		while (body.hasMoreData() && blocks < 10) {
			blocks++;
			body.unmarshalLine();
		}
		assertEquals(3, blocks);
	}

	@Test
	public void failsForAKeyThatDoesNotFitAndForATamperedBlock() throws Exception {
		KeyPair other = TestPki.keyPair();
		ZaldenorFileDecrypt d = new ZaldenorFileDecrypt(new ByteArrayInputStream(envelopedFile(true, -1)),
				TestPki.selfSigned("c=kr,cn=files", other).getEncoded(), other.getPrivate().getEncoded());
		assertFalse(d.writeStream(new ByteArrayOutputStream()));
		// The other key pair's certificate and key do not match the envelope's recipient.
		assertTrue(d.getLastErrorMsg(), d.getLastErrorMsg().contains("not enveloped to the certificate"));

		d = new ZaldenorFileDecrypt(new ByteArrayInputStream(envelopedFile(true, 1)), cert.getEncoded(),
				keys.getPrivate().getEncoded());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertFalse(d.writeStream(out));
		assertEquals("error in decrypting body : blockDec : MAC does not match", d.getLastErrorMsg());
		// The tampered block is block 1, so block 0's 8000 plain bytes are already written when
		// the MAC check fails.
		assertEquals(8000, out.size());
	}

	@Test
	public void decrypterMainWritesTheFileBesideTheInput() throws Exception {
		// The fixed folder that Decrypter.java names.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(/[^\"]*)/23020\\.enveloped\"").matcher(
				new String(Files.readAllBytes(new File("src/main/java/zaldenor/file/tool/Decrypter.java").toPath())));
		// Searches Decrypter.java's source for the folder that precedes 23020.enveloped. main is
		// run with no arguments and is expected to read its input and write its output in that
		// folder.
		assertTrue(m.find());
		File dir = new File(m.group(1));
		dir.mkdirs();
		File in = new File(dir, "23020.enveloped"), out = new File(dir, "23020");
		try {
			Files.write(in.toPath(), envelopedFile(true, -1));
			keyFiles(dir, "signCert.der", "signPri.key", "passwd.txt", "secret");
			// Removes any earlier output so that the read below proves this run wrote it.
			out.delete();
			Decrypter.main(new String[0]);
			assertArrayEquals(ORIGINAL, Files.readAllBytes(out.toPath()));
		} finally {
			// Removes all five files even when the run fails, since the folder lies outside the
			// temporary folder.
			for (String n : new String[] { "23020.enveloped", "23020", "signCert.der", "signPri.key", "passwd.txt" })
				new File(dir, n).delete();
		}
	}
}
