/*
 * Tests the deposit cipher and the hash, base64 and keyless helpers through the native library.
 * Before any test runs, a random key file is written to a fixed path and to the path named by
 * XECDB_NOKEY_FILE. Only the fixed-path file is deleted afterwards. The tests then check round
 * trips, rejection of altered text, agreement with the JDK's SHA-256 and base64, and the error for
 * an unreadable key file.
 */
package zaldenor.DB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.DBException.Base64DecodeException;
import zaldenor.DBException.GetKeyException;
import zaldenor.JSP.XecDeposit;

/** Through the native stand-in in target/native; key files as it states: 64 hex characters. */
public class XecDBTest {
	static final File KEY_FILE = new File("/user2/exampleuser/work/DB/keyvalue");

	/**
	 * Writes 32 random bytes as 64 lower-case hex characters and a newline, creating parent
	 * folders first.
	 */
	static void writeKey(File f) throws Exception {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (Hex.toHexString(key) + "\n").getBytes());
	}

	@BeforeClass
	public static void keys() throws Exception {
		writeKey(KEY_FILE);
		writeKey(new File(System.getenv("XECDB_NOKEY_FILE")));
	}

	@AfterClass
	public static void removeKey() {
		KEY_FILE.delete();
	}

	@Test
	public void depositsRoundTrip() {
		String a = XecDeposit.getCipherText("010-1234-5678"), b = XecDeposit.getCipherText("홍길동");
		assertNotEquals(a, b);
		assertTrue(a.matches("[A-Za-z0-9+/=]+"));
		assertEquals("010-1234-5678", XecDeposit.getPlainText(a));
		assertEquals("홍길동", XecDeposit.getPlainText(b));
		// Encrypting the same text twice must give different cipher texts, so encryption cannot be
		// a fixed mapping.
		assertNotEquals(a, XecDeposit.getCipherText("010-1234-5678"));
		// Empty text maps to empty text both ways, not to null.
		assertEquals("", XecDeposit.getCipherText(""));
		assertEquals("", XecDeposit.getPlainText(""));
	}

	@Test
	public void textThatIsNoCipherTextGivesNull() {
		String a = XecDeposit.getCipherText("secret");
		assertNull(XecDeposit.getPlainText("not a cipher text"));
		// The character at index 8 is always changed: 'A' becomes 'B', anything else becomes 'A'.
		// The altered text must then decrypt to null.
		assertNull(XecDeposit.getPlainText(a.substring(0, 8) + (a.charAt(8) == 'A' ? 'B' : 'A') + a.substring(9)));
	}

	@Test
	public void hashAndBase64AsTheJdkAndTheNoKeyPair() throws Exception {
		byte[] text = "hash me, 가나다".getBytes("UTF-8");
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text), XecDBJava.SFDB_Hash(text));
		// Lengths 0 to 3 cover each padding case: 0 bytes give "", 1 byte gives two '=' signs, 2
		// bytes give one, and 3 bytes give none.
		for (int len : new int[] { 0, 1, 2, 3, text.length }) {
			byte[] enc = XecDBJava.SFDB_Base64_Encode(text, len);
			assertEquals(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(text, len)), new String(enc));
			assertArrayEquals(java.util.Arrays.copyOf(text, len), XecDBJava.SFDB_Base64_Decode(enc));
		}
		try {
			// '*' is outside the base64 alphabet, so decoding must throw rather than skip it.
			XecDBJava.SFDB_Base64_Decode("a*c".getBytes());
			fail();
		} catch (Base64DecodeException expected) {
		}
		assertArrayEquals(text, XecDBJava_ext.SFDB_Decrypt_NoKey(XecDBJava_ext.SFDB_Encrypt_NoKey(text)));
	}

	@Test
	public void aMissingKeyFileThrowsGetKeyException() throws Exception {
		try {
			XecDBJava.SFDB_getKey("/no/such/keyfile".getBytes(), 100);
			fail();
		} catch (GetKeyException expected) {
			// Only part of the message is checked, so the full wording may change.
			assertTrue(expected.getMessage().contains("can not be read"));
		}
	}
}
