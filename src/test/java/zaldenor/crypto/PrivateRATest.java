/*
 * Exercises the private RA client through requesting, looking up, revoking, replacing, renewing
 * and updating certificates. Setup copies the private CA certificate from conf/psfra into a
 * temporary keydb folder and points the configured key store there, so certificates issued by that
 * CA verify with code 0. Each test builds its own PrivateRA, and after a null result it reads
 * getLastError and getLastErrorMsg.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestConfig;
import zaldenor.TestPki;
import zaldenor.servlet.ZaldenorConfig;

/** The private CA of conf/psfra, which this configuration's key store trusts. */
public class PrivateRATest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ZaldenorConfig config;
	static final String CA = "cn=Zaldenor Private CA,ou=Private RA,o=Zaldenor,c=kr";

	@BeforeClass
	public static void configure() throws Exception {
		File keydb = tmp.newFolder("keydb");
		// Puts the CA certificate into the folder that the configuration loaded below uses in
		// place of conf/keydb.
		Files.copy(Paths.get("conf/psfra/privateca.pem"), new File(keydb, "privateca.pem").toPath());
		config = TestConfig.load(tmp.getRoot(), "\"conf/keydb\"", "\"" + keydb.getPath() + "\"");
	}

	/**
	 * Fills only the name, DN, mail address and challenge; the private key is either null or a
	 * PKCS#8 PEM, and the other four arguments stay null.
	 */
	static Certificate request(PrivateRA ra, String dn, String priKey) {
		return ra.requestCertificate("hong", dn, "hong@example.com", "challenge", null, priKey, null, null);
	}

	@Test
	public void requestsACertificateTheKeyStoreAccepts() throws Exception {
		PrivateRA ra = new PrivateRA(config);
		Certificate c = request(ra, "cn=hong,ou=People,o=Test,c=kr", null);
		assertEquals("cn=hong,ou=People,o=Test,c=kr", c.getSubject());
		assertEquals(CA, c.getIssuer());
		assertEquals(0, c.VerifyCertificate());

		KeyPair k = TestPki.keyPair();
		Certificate own = request(ra, "cn=kim,c=kr", TestPki.pem("PRIVATE KEY", k.getPrivate().getEncoded()));
		// getPublicKey gives the hex of the subjectPublicKey bit string content, so equal values
		// show that the certificate was issued for the key passed in.
		assertEquals(org.bouncycastle.util.encoders.Hex.toHexString(
				org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(k.getPublic().getEncoded()).getPublicKeyData().getBytes()),
				own.getPublicKey());
	}

	@Test
	public void getsAndRevokesBySerial() throws Exception {
		PrivateRA ra = new PrivateRA(config);
		Certificate c = request(ra, "cn=lee,c=kr", null);
		assertEquals(c.getCertPem(), ra.getCertificate(c.getSerial()).getCertPem());

		// Revoking answers with text that names the serial. Afterwards the lookup returns null
		// with a nonzero code and a message mentioning revoked.
		String answer = ra.revokeCertificate(c.getSerial());
		assertTrue(answer.contains(c.getSerial()));
		assertNull(ra.getCertificate(c.getSerial()));
		int revoked = ra.getLastError();
		assertTrue(revoked != 0 && ra.getLastErrorMsg().contains("revoked"));

		// An unknown serial gives a different code than a revoked one, and revoking it returns
		// null with an unknown serial message.
		assertNull(ra.getCertificate("12345"));
		assertNotEquals(revoked, ra.getLastError());
		assertNull(ra.revokeCertificate("12345"));
		assertTrue(ra.getLastErrorMsg().contains("unknown serial"));
	}

	@Test
	public void replacesRenewsAndUpdates() throws Exception {
		PrivateRA ra = new PrivateRA(config);
		Certificate c = request(ra, "cn=park,c=kr", null);
		// Replace takes the previous certificate's PEM, and renew takes the replacement's. Each
		// issues a new serial and leaves the older certificate unretrievable.
		Certificate replaced = ra.replaceCertificate("park", "cn=park,c=kr", "p@example.com", "ch", null, null, null, c.getCertPem());
		Certificate renewed = ra.renewCertificate("park", "cn=park,c=kr", "p@example.com", "ch", null, null, null, replaced.getCertPem());
		assertEquals("cn=park,c=kr", renewed.getSubject());
		assertNotEquals(c.getSerial(), replaced.getSerial());
		assertNotEquals(replaced.getSerial(), renewed.getSerial());
		assertNull(ra.getCertificate(c.getSerial()));
		assertNull(ra.getCertificate(replaced.getSerial()));

		KeyPair adminKeys = TestPki.keyPair();
		String admin = TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,cn=admin", adminKeys).getEncoded());
		String adminKey = TestPki.pem("PRIVATE KEY", adminKeys.getPrivate().getEncoded());
		// Update is authorized by a self-signed admin certificate and its private key; it keeps
		// the subject and the public key but issues a new serial.
		Certificate updated = ra.updateCertificate(admin, adminKey, "pw", renewed.getCertPem(), null, null, null);
		assertEquals("cn=park,c=kr", updated.getSubject());
		assertEquals(renewed.getPublicKey(), updated.getPublicKey());
		assertNotEquals(renewed.getSerial(), updated.getSerial());

		String otherKey = TestPki.pem("PRIVATE KEY", TestPki.keyPair().getPrivate().getEncoded());
		// A private key that does not belong to the admin certificate makes the update fail with a
		// does not fit message.
		assertNull(ra.updateCertificate(admin, otherKey, "pw", renewed.getCertPem(), null, null, null));
		assertTrue(ra.getLastErrorMsg().contains("does not fit"));
	}

	@Test
	public void refusesARequestWithoutAName() throws Exception {
		PrivateRA ra = new PrivateRA(config);
		// An empty name for a request, or an empty admin certificate for an update, is rejected
		// with -3000.
		assertNull(ra.requestCertificate("", "cn=a,c=kr", "a@example.com", "ch", null, null, null, null));
		assertEquals(-3000, ra.getLastError());
		assertNull(ra.updateCertificate("", "k", "pw", "u", null, null, null));
		assertEquals(-3000, ra.getLastError());
	}
}
