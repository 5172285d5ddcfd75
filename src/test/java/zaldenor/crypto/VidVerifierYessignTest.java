/*
 * Tests the virtual ID verifier against certificates and client data built here. The certificate's
 * subjectAltName otherName holds the real name and a vid, which is SHA-256 applied twice to the
 * DER of SEQUENCE { PrintableString idn, BIT STRING random }. The client data wraps that same
 * SEQUENCE in a CMS envelope. The verifier opens the envelope, recomputes the hash and compares it
 * with the certificate, so a change to idn, random or certificate breaks the match. The last test
 * covers the JavaScript that hands the server certificate to a page.
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.TestPki;
import zaldenor.servlet.EnvelopedRequestsTestSupport;
import zaldenor.servlet.ZaldenorConfig;

/** With conf/zaldenor_servlet.conf: clients envelope to conf/keydb/server.pem. */
public class VidVerifierYessignTest {
	static final String IDN = "8001011234567";
	static final byte[] RANDOM = "0123456789abcdefghij".getBytes();
	static String vidPem, plainPem, serverPem;
	static ZaldenorConfig config;

	/**
	 * Both the certificate and the client data use this encoding, and it must be byte-identical in
	 * each because the vid is a hash over it.
	 */
	static byte[] idnRandom(String idn, byte[] random) throws Exception {
		return new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
	}

	@BeforeClass
	public static void certificates() throws Exception {
		config = new ZaldenorConfig();
		serverPem = new String(Files.readAllBytes(Paths.get("conf/keydb/server.pem")));
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// The digest is hashed once more: vid = SHA-256(SHA-256(idnRandom(IDN, RANDOM))).
		byte[] vid = sha.digest(sha.digest(idnRandom(IDN, RANDOM)));
		// Real name as UTF8String, then SEQUENCE { SEQUENCE { AlgorithmIdentifier sha256, OCTET
		// STRING vid } }. The whole name goes under an explicit [0] tag inside the otherName.
		DERSequence name = new DERSequence(new ASN1Encodable[] { new DERUTF8String("홍길동"),
				new DERSequence(new DERSequence(new ASN1Encodable[] {
						new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) })) });
		GeneralName other = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, name) }));
		KeyPair k = TestPki.keyPair();
		// Valid from one day before to one day after now, so the certificate is current whenever
		// the test runs.
		Date from = new Date(System.currentTimeMillis() - TestPki.DAY), to = new Date(System.currentTimeMillis() + TestPki.DAY);
		vidPem = TestPki.pem("CERTIFICATE", TestPki.cert("c=kr,cn=hong", k, "c=kr,cn=ca", k.getPrivate(), false, null,
				from, to, new Extension(Extension.subjectAlternativeName, false, new GeneralNames(other).getEncoded())).getEncoded());
		// Same key but no subjectAltName, so the verifier finds no virtual ID in it.
		plainPem = TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,cn=plain", k).getEncoded());
	}

	/** The client's data: SEQUENCE { OID 1.2.410.200005.1.10.1, [0] envelope of SEQUENCE { idn, random } }. */
	static byte[] data(String idn, byte[] random) throws Exception {
		byte[] envelope = Base64.getDecoder().decode(EnvelopedRequestsTestSupport.envelope(idnRandom(idn, random)));
		return new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.410.200005.1.10.1"),
				new DERTaggedObject(true, 0, org.bouncycastle.asn1.ASN1Primitive.fromByteArray(envelope)) }).getEncoded();
	}

	@Test
	public void verifiesTheVirtualIdAsHexAndBase64() throws Exception {
		byte[] data = data(IDN, RANDOM);
		for (String text : new String[] { TestPki.hex(data), Base64.getEncoder().encodeToString(data) }) {
			VidVerifierYessign v = new VidVerifierYessign(config);
			assertEquals(0, v.virtualIDVerifyS(text, vidPem));
			assertEquals(IDN, v.getIdn());
			assertEquals("홍길동", v.getRealName());
			assertEquals("cn=hong,c=kr", v.getCertificate().getSubject());
			// The reported vid, in hex, is a tail of the client data's hex.
			assertTrue(TestPki.hex(data).endsWith(v.getVid()));
		}
		VidVerifierYessign v = new VidVerifierYessign(config);
		// The three-argument form also compares the decrypted idn with the one passed in.
		assertEquals(0, v.virtualIDVerifyS(TestPki.hex(data), vidPem, IDN));
		assertEquals(IDN, v.getIdn());
	}

	@Test
	public void failsForAWrongIdnRandomOrCertificate() throws Exception {
		String good = TestPki.hex(data(IDN, RANDOM));
		VidVerifierYessign v = new VidVerifierYessign(config);
		assertEquals(-1, v.virtualIDVerifyS(good, vidPem, "8001011234568"));
		int mismatch = v.getLastError();
		assertNotEquals(0, mismatch);
		assertTrue(v.getLastErrorMsg().contains("does not match"));

		// A different random changes the recomputed hash, so the error code matches the one for a
		// wrong idn.
		assertEquals(-1, v.virtualIDVerifyS(TestPki.hex(data(IDN, "another random".getBytes())), vidPem));
		assertEquals(mismatch, v.getLastError());

		assertEquals(-1, v.virtualIDVerifyS(good, plainPem));
		assertNotEquals(mismatch, v.getLastError());
		assertTrue(v.getLastErrorMsg().contains("no virtual ID"));

		// Changes the last byte of this hex run in the data from 01 to 02, and the verifier then
		// fails with -7001.
		assertEquals(-1, v.virtualIDVerifyS(good.replace("06092a831a8c9a45010a01", "06f38d888909df6535f7dc"), vidPem));
		assertEquals(-7001, v.getLastError());
	}

	@Test
	public void scriptsCarryTheServerCertificate() throws Exception {
		VidVerifierYessign v = new VidVerifierYessign(config);
		String[] lines = serverPem.split("\n");
		long before = System.currentTimeMillis();
		// The argument is escaped for a single-quoted script literal, so it's<me> comes out as
		// it\'s\x3cme\x3e. A millisecond timestamp taken no earlier than before follows it.
		String script = v.VerifyVidScript("it's<me>");
		// The script starts with empty vmsg and s, then appends each PEM line to s followed by a
		// \n escape.
		assertTrue(script.startsWith("var vmsg = '';\nvar s = '';\ns += '" + lines[0] + "\\n';\ns += '" + lines[1] + "\\n';\n"));
		String time = script.replaceAll("(?s).*VerifyVirtualID\\('it\\\\'s\\\\x3cme\\\\x3e','(\\d+)',s\\);\n$", "$1");
		assertTrue(Long.parseLong(time) >= before);
		assertEquals(serverPem, v.ServerCert());
		// Without a name the variable is s; with a name, that name replaces s throughout.
		assertTrue(v.ServerCertWriteScript().startsWith("var s = '';\ns += '" + lines[0] + "\\n';\n"));
		assertTrue(v.ServerCertWriteScript("cert").startsWith("var cert = '';\ncert += '" + lines[0] + "\\n';\n"));
	}
}
