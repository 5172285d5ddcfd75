/*
 * Checks that certificate verification and the private RA both fail with code -3010 when the
 * configuration loaded into a temporary folder lacks the settings they need, and that the code
 * stays readable as the last error.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestConfig;
import zaldenor.TestPki;
import zaldenor.servlet.ZaldenorConfig;

/** A configuration without rootStoreDir and without the PSFRA address. */
public class MissingSettingsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ZaldenorConfig config;

	@BeforeClass
	public static void configure() throws Exception {
		config = TestConfig.load(tmp.getRoot(), "rootStoreDir=\"conf/keydb\"", "",
				"<PSFRA addr=\"localhost\"", "<PSFRA");
	}

	@Test
	public void verifyFailsWithoutRootStoreDir() throws Exception {
		// The input is a well-formed self-signed PEM, so the failure comes from the configuration
		// and not from the certificate.
		Certificate c = new Certificate(config,
				TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,cn=a", TestPki.keyPair()).getEncoded()));
		assertEquals(-3010, c.VerifyCertificate());
		assertEquals(-3010, c.getLastError());
	}

	@Test
	public void privateRaFailsWithoutItsAddress() throws Exception {
		PrivateRA ra = new PrivateRA(config);
		assertNull(ra.requestCertificate("hong", "cn=hong,c=kr", "hong@example.com", "challenge", null, null, null, null));
		assertEquals(-3010, ra.getLastError());
		// A plain serial lookup fails the same way a request does.
		assertNull(ra.getCertificate("1"));
		assertEquals(-3010, ra.getLastError());
	}
}
