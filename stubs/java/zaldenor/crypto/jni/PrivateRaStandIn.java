/*
 * STAND-IN for the product's private RA, which ZaldenorLib's *_SFPRA calls reach. It issues
 * certificates signed by the private CA (the certificate the PSFRA caCertFile setting names, its
 * key beside it: same base name, ".key", unencrypted PKCS#8 PEM) and keeps what it issued and
 * revoked in memory, one table per JVM.
 */
package zaldenor.crypto.jni;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import zaldenor.servlet.ZaldenorConfig;

class PrivateRaStandIn
{
	static final int ERR_CA = 4001;
	static final int ERR_REQUEST = 4002;
	static final int ERR_UNKNOWN = 4003;
	static final int ERR_REVOKED = 4004;
	static final int ERR_ADMIN = 4005;

	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	private static final Set<String> revoked = ConcurrentHashMap.newKeySet();
	private static final SecureRandom random = new SecureRandom();

	/** A failure of the RA, with its code. */
	static class Refused extends Exception
	{
		final int code;

		Refused(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/** Issues a certificate for subjectDN (DN text, most specific first) over key, or a new key pair. */
	static String issue(ZaldenorConfig config, String subjectDN, String email, PublicKey key) throws Refused
	{
		String caFile = config.getPrivateCaCertFN();
		try
		{
			X509Certificate ca = ZaldenorLib.parse(Files.readAllBytes(new File(caFile).toPath()));
			PrivateKey caKey = privateKey(new String(Files.readAllBytes(
					new File(caFile.replaceAll("\\.(pem|der)$", "") + ".key").toPath())), null);
			if (key == null)
			{
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				key = g.generateKeyPair().getPublic();
			}
			RDN[] rdns = new X500Name(subjectDN).getRDNs();
			for (int i = 0; i < rdns.length / 2; i++)
			{
				RDN t = rdns[i];
				rdns[i] = rdns[rdns.length - 1 - i];
				rdns[rdns.length - 1 - i] = t;
			}
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, new BigInteger(63, random),
					new Date(now - 60000L), new Date(now + 365L * 86400000L), new X500Name(rdns), key);
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
			if (config.getCertPolicy() != null)
				b.addExtension(Extension.certificatePolicies, false,
						new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(config.getCertPolicy()))));
			if (email != null)
				b.addExtension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
			X509Certificate c = new JcaX509CertificateConverter().getCertificate(
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
			String pem = new String(new ZaldenorLib(config).pem(c));
			issued.put(c.getSerialNumber().toString(), pem);
			return pem;
		}
		catch (java.io.IOException e)
		{
			throw new Refused(ERR_CA, "private RA : private CA " + caFile + " can not be read");
		}
		catch (Exception e)
		{
			throw new Refused(ERR_REQUEST, "private RA : request refused : " + e.getMessage());
		}
	}

	static PublicKey publicKeyOf(String priKeyPem, String passwd) throws Refused
	{
		try
		{
			PrivateKey k = privateKey(priKeyPem, passwd);
			java.security.interfaces.RSAPrivateCrtKey rsa = (java.security.interfaces.RSAPrivateCrtKey) k;
			return java.security.KeyFactory.getInstance("RSA").generatePublic(
					new java.security.spec.RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		catch (Exception e)
		{
			throw new Refused(ERR_REQUEST, "private RA : private key can not be read");
		}
	}

	/** A private key PEM: PKCS#8, encrypted under passwd or not, or a traditional key pair. */
	static PrivateKey privateKey(String pem, String passwd) throws Exception
	{
		PEMParser p = new PEMParser(new StringReader(pem));
		Object o = p.readObject();
		p.close();
		JcaPEMKeyConverter conv = new JcaPEMKeyConverter().setProvider("BC");
		if (o instanceof PKCS8EncryptedPrivateKeyInfo)
			return conv.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(passwd.toCharArray())));
		if (o instanceof PEMKeyPair)
			return conv.getKeyPair((PEMKeyPair) o).getPrivate();
		return conv.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) o);
	}

	static X509Certificate certificate(String pem) throws Refused
	{
		X509Certificate c = pem == null ? null : ZaldenorLib.parse(pem.getBytes());
		if (c == null)
			throw new Refused(ERR_REQUEST, "private RA : not a certificate");
		return c;
	}

	/** Reissues the user certificate's subject and key when the administrator's key fits its certificate. */
	static String update(ZaldenorConfig config, String adminCert, String adminPri, String adminPw, String userCert)
			throws Refused
	{
		X509Certificate admin = certificate(adminCert);
		X509Certificate user = certificate(userCert);
		try
		{
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(privateKey(adminPri, adminPw));
			byte[] challenge = new byte[32];
			random.nextBytes(challenge);
			s.update(challenge);
			byte[] sig = s.sign();
			s.initVerify(admin.getPublicKey());
			s.update(challenge);
			if (!s.verify(sig))
				throw new Exception();
		}
		catch (Exception e)
		{
			throw new Refused(ERR_ADMIN, "private RA : administrator key does not fit the administrator certificate");
		}
		return issue(config, ZaldenorLib.dn(X500Name.getInstance(user.getSubjectX500Principal().getEncoded())), null,
				user.getPublicKey());
	}

	static String revoke(String serial) throws Refused
	{
		if (!issued.containsKey(serial))
			throw new Refused(ERR_UNKNOWN, "private RA : unknown serial " + serial);
		revoked.add(serial);
		return "serial " + serial + " revoked";
	}

	static String get(String serial) throws Refused
	{
		if (revoked.contains(serial))
			throw new Refused(ERR_REVOKED, "private RA : certificate " + serial + " is revoked");
		String pem = issued.get(serial);
		if (pem == null)
			throw new Refused(ERR_UNKNOWN, "private RA : unknown serial " + serial);
		return pem;
	}
}
