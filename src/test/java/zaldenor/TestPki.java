/*
 * Builds RSA key pairs and X.509 certificates for the tests with BouncyCastle, and formats DER as
 * PEM and bytes as hex. cert is the single builder: selfSigned calls it with the subject as its
 * own issuer and CA. All certificates are signed with SHA256withRSA by the issuer's private key.
 */
package zaldenor;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes keys and certificates for the tests. */
public class TestPki {
	public static final long DAY = 86400000L;
	/**
	 * The serial starts at the load time in milliseconds and is incremented before each use, so
	 * certificates made in one run get distinct serials.
	 */
	private static long serial = System.currentTimeMillis();

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// CertificateTest expects a public key length of 2048 from these keys.
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate for subject (BouncyCastle DN order, e.g. "c=kr,o=Test,cn=user"). */
	public static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
			boolean ca, String policy, Date from, Date to, Extension... more) throws Exception {
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(++serial), from, to, new X500Name(subject), subjectKeys.getPublic());
		// Basic constraints are critical, with the CA flag as given.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// A CA gets certificate and CRL signing; any other certificate gets digital signature and
		// key encipherment.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		// A null policy adds no policies extension; otherwise one non-critical policy is added.
		if (policy != null)
			b.addExtension(Extension.certificatePolicies, false,
					new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		// Extra extensions go in after the standard ones, so one with the same identifier as those
		// makes the builder reject it.
		for (Extension e : more)
			b.addExtension(e);
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static X509Certificate selfSigned(String subject, KeyPair keys) throws Exception {
		// Valid from one day before now to 365 days after.
		return cert(subject, keys, subject, keys.getPrivate(), true, null,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
	}

	public static String pem(String type, byte[] der) {
		// The body is base64 in lines of 64 characters, between BEGIN and END lines of the given
		// type.
		return "-----BEGIN " + type + "-----\n"
				+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}
}
