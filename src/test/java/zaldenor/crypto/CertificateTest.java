/*
 * Tests Certificate against a key store set up in a temporary folder. Before any test, a
 * self-signed CA certificate is written there as ca.pem. The configuration is loaded with its key
 * store path pointed at that folder. issue then signs user certificates with the CA key, under
 * chosen policies, validity and extensions. The tests check the parsed fields, the script output,
 * the certificate type, verification codes and refusal of text that is not a certificate.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestConfig;
import zaldenor.TestPki;
import zaldenor.servlet.ZaldenorConfig;

public class CertificateTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String POLICY = "1.2.410.200004.5.1.1.5";
	static ZaldenorConfig config;
	static KeyPair caKeys;
	static String ca = "c=kr,o=yessign,ou=LicensedCA,cn=yessignCA";

	@BeforeClass
	public static void keyStore() throws Exception {
		caKeys = TestPki.keyPair();
		File keydb = tmp.newFolder("keydb");
		Files.write(new File(keydb, "ca.pem").toPath(),
				TestPki.pem("CERTIFICATE", TestPki.selfSigned(ca, caKeys).getEncoded()).getBytes());
		// The quotes make the replacement hit only the quoted key store path attribute in the
		// configuration.
		config = TestConfig.load(tmp.getRoot(), "\"conf/keydb\"", "\"" + keydb.getPath() + "\"");
	}

	/**
	 * Validity is given in days from now: -1 to 30 gives a current certificate, and -30 to -1 an
	 * expired one.
	 */
	static String issue(String subject, String policy, long fromDays, long toDays, Extension... more) throws Exception {
		long now = System.currentTimeMillis();
		X509Certificate c = TestPki.cert(subject, TestPki.keyPair(), ca, caKeys.getPrivate(), false, policy,
				new Date(now + fromDays * TestPki.DAY), new Date(now + toDays * TestPki.DAY), more);
		return TestPki.pem("CERTIFICATE", c.getEncoded());
	}

	@Test
	public void parsesACertificateIntoItsFields() throws Exception {
		Vector<Attribute> corporate = new Vector<Attribute>();
		// These four attributes go into a subject directory attributes extension. The asserts
		// below read them back through the corporation, registered number and representative
		// getters.
		String[][] attributes = { { "2.5.4.12", "대표이사" }, { "2.5.4.41", "Hong Gildong" }, { "2.5.4.97", "1234567890" },
				{ "2.5.4.10", "Test Corp" } };
		for (String[] a : attributes)
			corporate.add(new Attribute(new ASN1ObjectIdentifier(a[0]), new DERSet(new DERUTF8String(a[1]))));
		String pem = issue("c=kr,o=Test,ou=First,ou=Second,cn=user", POLICY, -1, 30, new Extension(
				Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(corporate).getEncoded()));
		Certificate c = new Certificate(config, pem);
		X509Certificate x = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(pem.getBytes()));

		// The subject comes back in reverse of the order given to the builder, with the cn first.
		assertEquals("cn=user,ou=Second,ou=First,o=Test,c=kr", c.getSubject());
		assertEquals("cn=yessignCA,ou=LicensedCA,o=yessign,c=kr", c.getIssuer());
		assertEquals("user", c.getSubject("cn"));
		// Indexes count in the returned order and start at 1. "ou" 1 is Second and 2 is First, and
		// 3 is past the last, so it gives null.
		assertEquals("First", c.getSubject("ou", 2));
		assertNull(c.getSubject("ou", 3));
		assertEquals("LicensedCA", c.getIssuer("ou", 1));
		assertEquals(x.getSerialNumber().toString(), c.getSerial());
		// getTo is the end of validity as a UTC "yyyy-MM-dd HH:mm:ss" text.
		assertEquals(ZaldenorLibDates.format(x.getNotAfter()), c.getTo());
		assertEquals("digitalSignature,keyEncipherment", c.getKeyUsage());
		assertEquals(POLICY, c.getPolicy());
		assertEquals(2048, c.getPubKeyLen());
		assertEquals(0, c.isVirtualID());
		// Type 1 is expected for a certificate issued by the key store's CA; the next test expects
		// 0 for another issuer.
		assertEquals(1, c.getCertType());
		assertEquals("3", c.getVersion());
		assertEquals("Test Corp", c.getCorporationName());
		assertEquals("1234567890", c.getRegisteredNumber());
		assertEquals("Hong Gildong", c.getRepresentativeName());
		assertEquals("대표이사", c.getRepresentativeTitle());
		// Without the attributes extension the corporation getters return null, not empty text.
		Certificate plain = new Certificate(config, issue("c=kr,cn=plain", POLICY, -1, 30));
		assertNull(plain.getCorporationName());
		assertNull(plain.getRepresentativeTitle());

		String[] lines = pem.split("\n");
		String script = c.getCertPemScript("v");
		// The script first sets the variable to '' and then appends each PEM line, followed by an
		// escaped \n.
		assertTrue(script.startsWith("var v = '';\nv += '" + lines[0] + "\\n';\nv += '" + lines[1] + "\\n';\n"));
		// The install script ends by appending '' and passing the collected text with 2 to
		// InstallCertificate.
		assertTrue(c.certInstallScript(Certificate.INSTALL_USER_CERT)
				.endsWith("s += '" + lines[lines.length - 1] + "\\n';\ns += '';\nInstallCertificate(2, s);\n"));
	}

	@Test
	public void certTypeIsZeroForAnotherIssuer() throws Exception {
		KeyPair k = TestPki.keyPair();
		// The name resembles the key store CA's but lacks its ou, and the key differs, so type 0
		// is expected.
		Certificate c = new Certificate(config,
				TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,o=yessign,cn=yessignCA", k).getEncoded()));
		assertEquals(0, c.getCertType());
	}

	@Test
	public void verifiesAgainstTheKeyStore() throws Exception {
		Certificate good = new Certificate(config, issue("c=kr,cn=good", POLICY, -1, 30));
		assertEquals(0, good.VerifyCertificate());

		String self = TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,cn=self", TestPki.keyPair()).getEncoded());
		String expired = issue("c=kr,cn=old", POLICY, -30, -1);
		String other = issue("c=kr,cn=other", "1.2.3.4", -1, 30);
		int[] codes = new int[3];
		String[] pems = { self, expired, other };
		for (int i = 0; i < 3; i++) {
			// Each call checks the given PEM and records its error on good; the code is negative,
			// and getLastError holds the same number made positive.
			codes[i] = good.VerifyCertificate(pems[i]);
			assertTrue(codes[i] < 0);
			assertEquals(-codes[i], good.getLastError());
			assertTrue(good.getLastErrorMsg().length() > 0);
		}
		// A self-signed, an expired and a wrong-policy certificate must each get a different code.
		assertTrue(codes[0] != codes[1] && codes[1] != codes[2] && codes[0] != codes[2]);
	}

	@Test
	public void refusesTextThatIsNoCertificate() throws Exception {
		// Both plain text and null must throw the format exception rather than give an empty
		// certificate.
		for (String text : new String[] { "hello", null }) {
			try {
				new Certificate(config, text);
				fail();
			} catch (InvalidCertificateFormatException expected) {
			}
		}
	}

	/** The date form of the key store's library: UTC, yyyy-MM-dd HH:mm:ss. */
	static class ZaldenorLibDates {
		/**
		 * The pattern and UTC zone must match what getTo returns, or the comparison fails on the
		 * time zone alone.
		 */
		static String format(Date d) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			return f.format(d);
		}
	}
}
