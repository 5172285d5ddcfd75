/*
 * STAND-IN for the Java face of the product's native library (JNI), which this tree does not
 * hold. Written from its callers only, it does the work with JCE and BouncyCastle: certificate
 * parsing and verification against the key store, the session table of the session handshake,
 * the virtual-ID check and the private RA (stood in for in memory). errno and errMsg are set by
 * each call that fails.
 */
package zaldenor.crypto.jni;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import zaldenor.servlet.ZaldenorConfig;

public class ZaldenorLib
{
	/** The otherName that carries a virtual ID in subjectAltName. */
	static final String VID_OID = "1.2.410.200004.10.1.1";

	static final int ERR_KEYDB = 1001;
	static final int ERR_FORMAT = 1002;
	static final int ERR_CHAIN = 1003;
	static final int ERR_VALIDITY = 1004;
	static final int ERR_POLICY = 1005;
	static final int ERR_ENVELOPE = 1006;

	static
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	ZaldenorConfig config;

	public int errno;
	public byte[] errMsg;

	public int is_vid;
	public byte[] cert_Version;
	public byte[] cert_Serial;
	public byte[] cert_SignatureAlgId;
	public byte[] cert_Issuer;
	public byte[] cert_Subject;
	public byte[] cert_SubjectPublicKeyAlgId;
	public byte[] cert_From;
	public byte[] cert_To;
	public byte[] cert_Signature;
	public byte[] cert_IssuerAltName;
	public byte[] cert_SubjectAltName;
	public byte[] cert_KeyUsage;
	public byte[] cert_ExtKeyUsage;
	public byte[] cert_Policy;
	public byte[] cert_PolicyMapping;
	public byte[] cert_BasicConstraint;
	public byte[] cert_PolicyConstraint;
	public byte[] cert_DistributionPoints;
	public byte[] cert_AuthorityKeyId;
	public byte[] cert_SubjectKeyId;
	public byte[] cert_PublicKey;
	public int cert_PubKeyLen;
	public byte[] cert_UserNotice;
	public byte[] cert_CPS;
	/** Corporate-certificate attributes from subjectDirectoryAttributes; null when absent. */
	public byte[] cert_RegisteredNumber;
	public byte[] cert_RepresentativeName;
	public byte[] cert_RepresentativeTitle;
	public byte[] cert_CorporationName;

	/** The session getSession found. */
	public byte[] sess_client_key;
	public byte[] sess_client_IV;
	public byte[] sess_client_MAC_key;
	public byte[] sess_server_key;
	public byte[] sess_server_IV;
	public byte[] sess_server_MAC_key;
	public int sess_bulk_cipher_algorithm;
	public int sess_hash_algorithm;
	public int sess_auth_type;
	public byte[] sess_peer_pem;
	public byte[] sess_user_id;

	/** The session table, one per JVM: session id to its keys, as SessionServlet created them. */
	static final java.util.Map<String, String[]> sessions = new java.util.concurrent.ConcurrentHashMap<String, String[]>();

	public ZaldenorLib(ZaldenorConfig config)
	{
		this.config = config;
	}

	/** Fills the sess_* fields; 0, or 2001 for an unknown session id. */
	public int getSession(byte[] sessionId)
	{
		String[] s = sessions.get(new String(sessionId));
		if (s == null)
			return fail(2001, "getSession : unknown session id");
		sess_client_key = s[0].getBytes();
		sess_client_IV = s[1].getBytes();
		sess_client_MAC_key = s[2].getBytes();
		sess_server_key = s[3].getBytes();
		sess_server_IV = s[4].getBytes();
		sess_server_MAC_key = s[5].getBytes();
		sess_bulk_cipher_algorithm = Integer.parseInt(s[6]);
		sess_hash_algorithm = Integer.parseInt(s[7]);
		sess_auth_type = Integer.parseInt(s[8]);
		sess_peer_pem = s[9] == null ? null : s[9].getBytes();
		sess_user_id = s[10] == null ? null : s[10].getBytes();
		return 0;
	}

	int fail(int code, String message)
	{
		errno = code;
		errMsg = message.getBytes();
		return code;
	}

	/** Fills the cert_* fields; 0, or ERR_FORMAT for text that is no certificate. */
	public int extractCertInfo(byte[] pem)
	{
		X509Certificate c = parse(pem);
		if (c == null)
			return fail(ERR_FORMAT, "extractCertInfo : not a certificate");
		try
		{
			X509CertificateHolder h = new X509CertificateHolder(c.getEncoded());
			Extensions ext = h.getExtensions();
			cert_Version = String.valueOf(c.getVersion()).getBytes();
			cert_Serial = c.getSerialNumber().toString().getBytes();
			cert_SignatureAlgId = c.getSigAlgName().getBytes();
			cert_Issuer = dn(h.getIssuer()).getBytes();
			cert_Subject = dn(h.getSubject()).getBytes();
			cert_SubjectPublicKeyAlgId = c.getPublicKey().getAlgorithm().getBytes();
			cert_From = time(c.getNotBefore()).getBytes();
			cert_To = time(c.getNotAfter()).getBytes();
			cert_Signature = Hex.toHexString(c.getSignature()).getBytes();
			cert_IssuerAltName = names(ext, Extension.issuerAlternativeName);
			cert_SubjectAltName = names(ext, Extension.subjectAlternativeName);
			cert_KeyUsage = keyUsage(c.getKeyUsage());
			cert_ExtKeyUsage = extKeyUsage(ext);
			cert_PolicyMapping = policyMappings(ext);
			cert_BasicConstraint = basicConstraints(ext);
			cert_PolicyConstraint = policyConstraints(ext);
			cert_DistributionPoints = distributionPoints(ext);
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(ext);
			cert_AuthorityKeyId = aki == null || aki.getKeyIdentifier() == null ? null
					: Hex.toHexString(aki.getKeyIdentifier()).getBytes();
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(ext);
			cert_SubjectKeyId = ski == null ? null : Hex.toHexString(ski.getKeyIdentifier()).getBytes();
			cert_PublicKey = Hex.toHexString(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).getBytes();
			cert_PubKeyLen = c.getPublicKey() instanceof RSAPublicKey
					? ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength()
					: c.getPublicKey() instanceof ECPublicKey
							? ((ECPublicKey) c.getPublicKey()).getParams().getCurve().getField().getFieldSize() : 0;
			policies(ext);
			corporate(ext);
			is_vid = vidName(ext) != null ? 1 : 0;
			return 0;
		}
		catch (Exception e)
		{
			return fail(ERR_FORMAT, "extractCertInfo : " + e.getMessage());
		}
	}

	/**
	 * 0 when the certificate chains to a CA certificate of the key store, is inside its validity
	 * period and carries the policy OID. The RA and private-RA arguments serve revocation
	 * look-ups on the product's servers, which the stand-in does not make.
	 */
	public int VerifyCertificate(byte[] cert, byte[] keydbDir, byte[] raHost, int raPort, byte[] policy,
			byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCert, byte[] privateSrvKey,
			byte[] privateRaCert, byte[] mode, byte[] url)
	{
		X509Certificate c = parse(cert);
		if (c == null)
			return fail(ERR_FORMAT, "VerifyCertificate : not a certificate");
		Map<File, X509Certificate> store = keyStore(new String(keydbDir));
		if (store == null)
			return fail(ERR_KEYDB, "VerifyCertificate : key store " + new String(keydbDir) + " can not be read");
		if (issuerOf(c, store.values()) == null)
			return fail(ERR_CHAIN, "VerifyCertificate : no trusted CA certificate issued this certificate");
		try
		{
			c.checkValidity();
		}
		catch (Exception e)
		{
			return fail(ERR_VALIDITY, "VerifyCertificate : certificate is out of its validity period");
		}
		if (!hasPolicy(c, new String(policy)))
			return fail(ERR_POLICY, "VerifyCertificate : certificate does not carry policy " + new String(policy));
		return 0;
	}

	/** The virtual-ID check: the idn checked and the real name (EUC-KR) of the certificate. */
	public byte[] vid_Idn;
	public byte[] vid_RealName;

	static final int ERR_NO_VID = 3001;
	static final int ERR_VID_MISMATCH = 3002;

	/**
	 * Checks the certificate's virtual ID against the idn and random that the client enveloped
	 * to the server certificate (verifyField: hex of the envelope), or against rrn when it is
	 * not empty. 0, or non-zero with errno and errMsg.
	 */
	public int virtualIDVerifyS(byte[] verifyField, byte[] certPem, byte[] rrn)
	{
		X509Certificate c = parse(certPem);
		if (c == null)
			return fail(ERR_FORMAT, "virtualIDVerifyS : not a certificate");
		try
		{
			ASN1Sequence vidName = (ASN1Sequence) vidName(new X509CertificateHolder(c.getEncoded()).getExtensions());
			if (vidName == null)
				return fail(ERR_NO_VID, "virtualIDVerifyS : certificate carries no virtual ID");
			byte[] clear = deEnvelopeData(Hex.decode(new String(verifyField)));
			if (clear == null)
				return errno;
			ASN1Sequence idnRandom = ASN1Sequence.getInstance(clear);
			String idn = rrn.length > 0 ? new String(rrn)
					: ((ASN1String) idnRandom.getObjectAt(0)).getString();
			ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(vidName.getObjectAt(1)).getObjectAt(0));
			String hash = vid.size() > 1 ? org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(vid.getObjectAt(0))
					.getAlgorithm().getId() : "SHA-1";
			java.security.MessageDigest md = java.security.MessageDigest.getInstance(hash, "BC");
			byte[] inner = md.digest(new org.bouncycastle.asn1.DERSequence(new ASN1Encodable[] {
					new org.bouncycastle.asn1.DERPrintableString(idn), idnRandom.getObjectAt(1) }).getEncoded());
			byte[] expected = org.bouncycastle.asn1.ASN1OctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets();
			if (!java.security.MessageDigest.isEqual(md.digest(inner), expected))
				return fail(ERR_VID_MISMATCH, "virtualIDVerifyS : virtual ID does not match");
			vid_Idn = idn.getBytes();
			vid_RealName = ((ASN1String) vidName.getObjectAt(0)).getString().getBytes("EUC-KR");
			return 0;
		}
		catch (Exception e)
		{
			return fail(ERR_VID_MISMATCH, "virtualIDVerifyS : " + e.getMessage());
		}
	}

	public long UTCTime()
	{
		return System.currentTimeMillis();
	}

	/** The PEM of the key store's server certificate (subject DN = serverCertDN), or null. */
	public byte[] getServerCertPem()
	{
		Map.Entry<File, X509Certificate> server = serverCert();
		return server == null ? null : pem(server.getValue());
	}

	byte[] pem(X509Certificate c)
	{
		try
		{
			return ("-----BEGIN CERTIFICATE-----\n"
					+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())
					+ "\n-----END CERTIFICATE-----\n").getBytes();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// ---- the private RA (PrivateRaStandIn). The address, server certificate and key and RA
	// certificate arguments name the connection to the RA, which the stand-in does not make.

	/** Makes no connection, so the timeout does not apply. */
	public void setSocketTimeOut_SFPRA(int seconds)
	{
	}

	private static String str(byte[] b)
	{
		return b == null ? null : new String(b);
	}

	private byte[] refused(PrivateRaStandIn.Refused r)
	{
		fail(r.code, r.getMessage());
		return null;
	}

	/** A certificate for subjectDN over the key priKey (PEM, under passwd) or over a new key pair. */
	public byte[] requestCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] name, byte[] subjectDN, byte[] email, byte[] challenge, byte[] passwd, byte[] priKey, byte[] org,
			byte[] ref)
	{
		try
		{
			return PrivateRaStandIn.issue(config, str(subjectDN), str(email),
					priKey == null ? null : PrivateRaStandIn.publicKeyOf(str(priKey), str(passwd))).getBytes();
		}
		catch (PrivateRaStandIn.Refused r)
		{
			return refused(r);
		}
	}

	/** A new certificate for the subject; the one ref (PEM) names, issued and not revoked, is revoked. */
	public byte[] replaceCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] name, byte[] subjectDN, byte[] email, byte[] challenge, byte[] passwd, byte[] priKey, byte[] org,
			byte[] ref)
	{
		try
		{
			String old = PrivateRaStandIn.certificate(str(ref)).getSerialNumber().toString();
			PrivateRaStandIn.get(old);
			byte[] pem = requestCertificate_SFPRA(addr, port, srvCert, srvKey, raCert, name, subjectDN, email,
					challenge, passwd, priKey, org, ref);
			if (pem != null)
				PrivateRaStandIn.revoke(old);
			return pem;
		}
		catch (PrivateRaStandIn.Refused r)
		{
			return refused(r);
		}
	}

	public byte[] renewCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] name, byte[] subjectDN, byte[] email, byte[] challenge, byte[] passwd, byte[] priKey, byte[] org,
			byte[] ref)
	{
		return replaceCertificate_SFPRA(addr, port, srvCert, srvKey, raCert, name, subjectDN, email, challenge,
				passwd, priKey, org, ref);
	}

	public byte[] updateCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] adminCert, byte[] adminPri, byte[] adminPw, byte[] userCert, byte[] newCert, byte[] passwd,
			byte[] orgCert)
	{
		try
		{
			return PrivateRaStandIn.update(config, str(adminCert), str(adminPri), str(adminPw), str(userCert)).getBytes();
		}
		catch (PrivateRaStandIn.Refused r)
		{
			return refused(r);
		}
	}

	/** The RA's answer text. */
	public byte[] revokeCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] serial)
	{
		try
		{
			return PrivateRaStandIn.revoke(str(serial)).getBytes();
		}
		catch (PrivateRaStandIn.Refused r)
		{
			return refused(r);
		}
	}

	public byte[] getCertificate_SFPRA(byte[] addr, int port, byte[] srvCert, byte[] srvKey, byte[] raCert,
			byte[] serial)
	{
		try
		{
			return PrivateRaStandIn.get(str(serial)).getBytes();
		}
		catch (PrivateRaStandIn.Refused r)
		{
			return refused(r);
		}
	}

	/** The content of a DER CMS envelope to the server certificate, opened with its key; null on failure. */
	public byte[] deEnvelopeData(byte[] envelope)
	{
		Map.Entry<File, X509Certificate> server = serverCert();
		if (server == null)
		{
			fail(ERR_KEYDB, "deEnvelopeData : no server certificate " + config.getServerCertDN() + " in the key store");
			return null;
		}
		File keyFile = new File(server.getKey().getPath().replaceAll("\\.(pem|der)$", ".key"));
		try
		{
			java.security.PrivateKey key = PrivateRaStandIn.privateKey(
					new String(Files.readAllBytes(keyFile.toPath())), config.getKeyPwd());
			byte[] clear = open(envelope, server.getValue(), key);
			if (clear == null)
				fail(ERR_ENVELOPE, "deEnvelopeData : data is not enveloped to the server certificate");
			return clear;
		}
		catch (Exception e)
		{
			fail(ERR_ENVELOPE, "deEnvelopeData : " + e.getMessage());
			return null;
		}
	}

	/** The content of a DER CMS envelope for cert, opened with key; null when cert is no recipient. */
	public static byte[] open(byte[] envelope, X509Certificate cert, java.security.PrivateKey key) throws Exception
	{
		org.bouncycastle.cms.RecipientInformation r = new org.bouncycastle.cms.CMSEnvelopedData(envelope)
				.getRecipientInfos().get(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientId(cert));
		return r == null ? null
				: r.getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
	}

	/** The key store's server certificate with its file, or null. */
	private Map.Entry<File, X509Certificate> serverCert()
	{
		Map<File, X509Certificate> store = config.getKeydbDir() == null ? null : keyStore(config.getKeydbDir());
		if (store != null)
			for (Map.Entry<File, X509Certificate> e : store.entrySet())
				if (dn(X500Name.getInstance(e.getValue().getSubjectX500Principal().getEncoded())).equals(config.getServerCertDN()))
					return e;
		return null;
	}

	// ---- helpers shared by the parts of the stand-in

	/** The certificate in data (DER or PEM), or null. */
	public static X509Certificate parse(byte[] data)
	{
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The certificates of the key store directory by file, or null when it can not be read. */
	static Map<File, X509Certificate> keyStore(String dir)
	{
		File[] files = new File(dir).listFiles();
		if (files == null)
			return null;
		Map<File, X509Certificate> certs = new LinkedHashMap<File, X509Certificate>();
		for (File f : files)
		{
			if (!f.getName().endsWith(".pem") && !f.getName().endsWith(".der"))
				continue;
			try
			{
				X509Certificate c = parse(Files.readAllBytes(f.toPath()));
				if (c != null)
					certs.put(f, c);
			}
			catch (Exception e)
			{
			}
		}
		return certs;
	}

	/** The CA certificate among certs that signed c, or null. */
	static X509Certificate issuerOf(X509Certificate c, Collection<X509Certificate> certs)
	{
		for (X509Certificate ca : certs)
		{
			if (ca.getBasicConstraints() < 0 || !ca.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
				continue;
			try
			{
				c.verify(ca.getPublicKey());
				return ca;
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	static boolean hasPolicy(X509Certificate c, String oid)
	{
		try
		{
			CertificatePolicies p = CertificatePolicies.fromExtensions(
					new X509CertificateHolder(c.getEncoded()).getExtensions());
			return p != null && p.getPolicyInformation(new ASN1ObjectIdentifier(oid)) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** DN text as shared/DESIGN.md gives it: lower-case names, most specific first, no spaces. */
	static String dn(X500Name name)
	{
		StringBuilder sb = new StringBuilder();
		RDN[] rdns = name.getRDNs();
		for (int i = rdns.length - 1; i >= 0; i--)
		{
			for (AttributeTypeAndValue tv : rdns[i].getTypesAndValues())
			{
				if (sb.length() > 0)
					sb.append(',');
				String n = BCStyle.INSTANCE.oidToDisplayName(tv.getType());
				sb.append(n == null ? tv.getType().getId() : n.toLowerCase())
						.append('=').append(IETFUtils.valueToString(tv.getValue()));
			}
		}
		return sb.toString();
	}

	static String time(java.util.Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static byte[] join(List<String> items)
	{
		if (items.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (String s : items)
			sb.append(sb.length() > 0 ? "," : "").append(s);
		return sb.toString().getBytes();
	}

	private static byte[] names(Extensions ext, ASN1ObjectIdentifier oid)
	{
		GeneralNames gn = GeneralNames.fromExtensions(ext, oid);
		if (gn == null)
			return null;
		List<String> items = new ArrayList<String>();
		for (GeneralName n : gn.getNames())
		{
			ASN1Encodable v = n.getName();
			if (n.getTagNo() == GeneralName.otherName)
				items.add("otherName=" + ASN1Sequence.getInstance(v).getObjectAt(0));
			else if (n.getTagNo() == GeneralName.directoryName)
				items.add("dirName=" + dn(X500Name.getInstance(v)));
			else
				items.add(n.getTagNo() + "=" + (v instanceof ASN1String ? ((ASN1String) v).getString() : v));
		}
		return join(items);
	}

	private static final String[] KEY_USAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private static byte[] keyUsage(boolean[] bits)
	{
		if (bits == null)
			return null;
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < bits.length && i < KEY_USAGE.length; i++)
			if (bits[i])
				items.add(KEY_USAGE[i]);
		return join(items);
	}

	private static byte[] extKeyUsage(Extensions ext)
	{
		org.bouncycastle.asn1.x509.ExtendedKeyUsage eku = org.bouncycastle.asn1.x509.ExtendedKeyUsage.fromExtensions(ext);
		if (eku == null)
			return null;
		List<String> items = new ArrayList<String>();
		for (KeyPurposeId k : eku.getUsages())
			items.add(k.getId());
		return join(items);
	}

	/** Sets cert_Policy, cert_UserNotice and cert_CPS from certificatePolicies. */
	private void policies(Extensions ext)
	{
		cert_Policy = cert_UserNotice = cert_CPS = null;
		CertificatePolicies p = CertificatePolicies.fromExtensions(ext);
		if (p == null)
			return;
		List<String> oids = new ArrayList<String>(), notices = new ArrayList<String>(), cps = new ArrayList<String>();
		for (PolicyInformation pi : p.getPolicyInformation())
		{
			oids.add(pi.getPolicyIdentifier().getId());
			if (pi.getPolicyQualifiers() == null)
				continue;
			for (int i = 0; i < pi.getPolicyQualifiers().size(); i++)
			{
				PolicyQualifierInfo q = PolicyQualifierInfo.getInstance(pi.getPolicyQualifiers().getObjectAt(i));
				if (q.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_cps))
					cps.add(DERIA5String.getInstance(q.getQualifier()).getString());
				else if (q.getPolicyQualifierId().equals(PolicyQualifierId.id_qt_unotice))
				{
					UserNotice u = UserNotice.getInstance(q.getQualifier());
					if (u.getExplicitText() != null)
						notices.add(u.getExplicitText().getString());
				}
			}
		}
		cert_Policy = join(oids);
		cert_UserNotice = join(notices);
		cert_CPS = join(cps);
	}

	private static final List<String> CORPORATE = java.util.Arrays.asList("2.5.4.10", "2.5.4.97", "2.5.4.41", "2.5.4.12");

	/** Sets the corporate-certificate attributes, in the order of CORPORATE, from subjectDirectoryAttributes. */
	private void corporate(Extensions ext)
	{
		byte[][] values = new byte[CORPORATE.size()][];
		Extension e = ext == null ? null : ext.getExtension(Extension.subjectDirectoryAttributes);
		if (e != null)
			for (Object o : SubjectDirectoryAttributes.getInstance(e.getParsedValue()).getAttributes())
			{
				Attribute a = (Attribute) o;
				int i = CORPORATE.indexOf(a.getAttrType().getId());
				if (i >= 0)
					values[i] = DirectoryString.getInstance(a.getAttrValues().getObjectAt(0)).getString().getBytes();
			}
		cert_CorporationName = values[0];
		cert_RegisteredNumber = values[1];
		cert_RepresentativeName = values[2];
		cert_RepresentativeTitle = values[3];
	}

	private static byte[] policyMappings(Extensions ext)
	{
		Extension e = ext == null ? null : ext.getExtension(Extension.policyMappings);
		if (e == null)
			return null;
		ASN1Sequence seq = ASN1Sequence.getInstance(PolicyMappings.getInstance(e.getParsedValue()).toASN1Primitive());
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < seq.size(); i++)
		{
			ASN1Sequence m = ASN1Sequence.getInstance(seq.getObjectAt(i));
			items.add(m.getObjectAt(0) + "=" + m.getObjectAt(1));
		}
		return join(items);
	}

	private static byte[] basicConstraints(Extensions ext)
	{
		BasicConstraints bc = BasicConstraints.fromExtensions(ext);
		if (bc == null)
			return null;
		BigInteger len = bc.getPathLenConstraint();
		return ("CA=" + bc.isCA() + (len != null ? ",pathLen=" + len : "")).getBytes();
	}

	private static byte[] policyConstraints(Extensions ext)
	{
		PolicyConstraints pc = PolicyConstraints.fromExtensions(ext);
		if (pc == null)
			return null;
		List<String> items = new ArrayList<String>();
		if (pc.getRequireExplicitPolicyMapping() != null)
			items.add("requireExplicitPolicy=" + pc.getRequireExplicitPolicyMapping());
		if (pc.getInhibitPolicyMapping() != null)
			items.add("inhibitPolicyMapping=" + pc.getInhibitPolicyMapping());
		return join(items);
	}

	private static byte[] distributionPoints(Extensions ext)
	{
		Extension e = ext == null ? null : ext.getExtension(Extension.cRLDistributionPoints);
		if (e == null)
			return null;
		List<String> items = new ArrayList<String>();
		for (DistributionPoint dp : CRLDistPoint.getInstance(e.getParsedValue()).getDistributionPoints())
		{
			DistributionPointName n = dp.getDistributionPoint();
			if (n != null && n.getType() == DistributionPointName.FULL_NAME)
				for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames())
					items.add(g.getName() instanceof ASN1String ? ((ASN1String) g.getName()).getString() : g.getName().toString());
		}
		return join(items);
	}

	/** The value of the virtual-ID otherName in subjectAltName, or null. */
	static ASN1Primitive vidName(Extensions ext)
	{
		GeneralNames gn = GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName);
		if (gn == null)
			return null;
		for (GeneralName n : gn.getNames())
		{
			if (n.getTagNo() != GeneralName.otherName)
				continue;
			ASN1Sequence other = ASN1Sequence.getInstance(n.getName());
			if (VID_OID.equals(other.getObjectAt(0).toString()))
				return org.bouncycastle.asn1.ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject()
						.toASN1Primitive();
		}
		return null;
	}
}
