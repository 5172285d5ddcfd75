/*
 * Parses a PEM certificate through the native wrapper when the object is built. It then serves the
 * parsed fields, looks up single attributes in the issuer and subject names, writes JavaScript
 * that rebuilds the PEM text line by line, and runs verification with settings read from the
 * config. A null PEM or a nonzero parse status throws InvalidCertificateFormatException, so no
 * instance exists without parsed fields. Verification leaves its error code and message on the
 * instance, and getLastError and getLastErrorMsg read them back.
 */
package zaldenor.crypto;

import java.util.StringTokenizer;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Holds one certificate's fields as parsed by ZaldenorLib.extractCertInfo, and verifies it with the
 * settings in ZaldenorConfig. The byte fields share the arrays held by xecurelib. Getters decode
 * them with the default charset and return null when a field is absent.
 */
public class Certificate {
	/**
	 * These values are meant for the how argument of certInstallScript, which writes the number
	 * unchanged into the generated InstallCertificate call.
	 */
	public static final int INSTALL_CA_CERT = 1;
	public static final int INSTALL_USER_CERT = 2;
	public static final int INSTALL_SERVER_CERT = 3;
	public static final int INSTALL_PEOPLE_CERT = 4;
	public static final int INSTALL_ENCRYPTED_USER_CERT = 5;
	private ZaldenorConfig config;
	/**
	 * The constructor creates this wrapper and extractCertInfo fills it. VerifyCertificateEX
	 * reuses it for the native check and reads its errMsg afterwards.
	 */
	private ZaldenorLib xecurelib;
	private String cert_pem;
	private byte[] cert_Version;
	private byte[] cert_Serial;
	private byte[] cert_SignatureAlgId;
	private byte[] cert_Issuer;
	private byte[] cert_Subject;
	private byte[] cert_SubjectPublicKeyAlgId;
	private byte[] cert_From;
	private byte[] cert_To;
	private byte[] cert_Signature;
	private byte[] cert_IssuerAltName;
	private byte[] cert_SubjectAltName;
	private byte[] cert_KeyUsage;
	private byte[] cert_ExtKeyUsage;
	private byte[] cert_Policy;
	private byte[] cert_PolicyMapping;
	private byte[] cert_BasicConstraint;
	private byte[] cert_PolicyConstraint;
	private byte[] cert_DistributionPoints;
	private byte[] cert_AuthorityKeyId;
	private byte[] cert_SubjectKeyId;
	private byte[] cert_PublicKey;
	private int cert_PubKeyLen;
	private byte[] cert_UserNotice;
	private byte[] cert_CPS;
	private byte[] cert_RegisteredNumber;
	private byte[] cert_RepresentativeName;
	private byte[] cert_RepresentativeTitle;
	private byte[] cert_CorporationName;
	private int is_vid;
	/**
	 * True only when the subject name has an attribute whose key is exactly id, as found by
	 * getSubject(String).
	 */
	private boolean bIsSFCAcert;
	/**
	 * errMsg and errno are written only by VerifyCertificateEX, so before any verification they
	 * are null and 0.
	 */
	private String errMsg;
	private int errno;

	public Certificate(ZaldenorConfig config, String cert_pem) throws InvalidCertificateFormatException,
			NullPointerException
	{
		// Checked before the wrapper is built, so a null PEM never reaches native code.
		if (cert_pem == null) {
			throw new InvalidCertificateFormatException();
		}
		this.config = config;
		this.cert_pem = cert_pem;
		this.xecurelib = new ZaldenorLib(config);
		// Zeroed before parsing, so is_vid stays 0 unless extractCertInfo sets it.
		this.xecurelib.is_vid = 0;

		// Any nonzero status rejects the certificate. The PEM is passed as default-charset bytes.
		if (this.xecurelib.extractCertInfo(this.cert_pem.getBytes()) != 0) {
			throw new InvalidCertificateFormatException();
		}
		this.cert_Version = this.xecurelib.cert_Version;
		this.cert_Serial = this.xecurelib.cert_Serial;
		this.cert_SignatureAlgId = this.xecurelib.cert_SignatureAlgId;
		this.cert_Issuer = this.xecurelib.cert_Issuer;
		this.cert_Subject = this.xecurelib.cert_Subject;
		this.cert_SubjectPublicKeyAlgId = this.xecurelib.cert_SubjectPublicKeyAlgId;
		this.cert_From = this.xecurelib.cert_From;
		this.cert_To = this.xecurelib.cert_To;
		this.cert_Signature = this.xecurelib.cert_Signature;
		this.cert_IssuerAltName = this.xecurelib.cert_IssuerAltName;
		this.cert_SubjectAltName = this.xecurelib.cert_SubjectAltName;
		this.cert_KeyUsage = this.xecurelib.cert_KeyUsage;
		this.cert_ExtKeyUsage = this.xecurelib.cert_ExtKeyUsage;
		this.cert_Policy = this.xecurelib.cert_Policy;
		this.cert_PolicyMapping = this.xecurelib.cert_PolicyMapping;
		this.cert_BasicConstraint = this.xecurelib.cert_BasicConstraint;
		this.cert_PolicyConstraint = this.xecurelib.cert_PolicyConstraint;
		this.cert_DistributionPoints = this.xecurelib.cert_DistributionPoints;
		this.cert_AuthorityKeyId = this.xecurelib.cert_AuthorityKeyId;
		this.cert_SubjectKeyId = this.xecurelib.cert_SubjectKeyId;
		this.cert_PublicKey = this.xecurelib.cert_PublicKey;
		this.cert_PubKeyLen = this.xecurelib.cert_PubKeyLen;
		this.cert_UserNotice = this.xecurelib.cert_UserNotice;
		this.cert_CPS = this.xecurelib.cert_CPS;
		this.cert_RegisteredNumber = this.xecurelib.cert_RegisteredNumber;
		this.cert_RepresentativeName = this.xecurelib.cert_RepresentativeName;
		this.cert_RepresentativeTitle = this.xecurelib.cert_RepresentativeTitle;
		this.cert_CorporationName = this.xecurelib.cert_CorporationName;
		this.is_vid = this.xecurelib.is_vid;
		// This lookup has to follow the cert_Subject assignment. Run any earlier, it would always
		// see null and set the flag to false.
		if (this.getSubject("id") != null)
			this.bIsSFCAcert = true;
		else
			this.bIsSFCAcert = false;
	}

	public Certificate(ZaldenorConfig config, byte[] cert_pem_byte) throws InvalidCertificateFormatException,
			NullPointerException
	{
		// The bytes are decoded with the default charset. A null array makes the String
		// constructor throw NullPointerException before the main constructor's null check is
		// reached.
		this(config, new String(cert_pem_byte));
	}

	public String getVersion()
	{
		if (this.cert_Version == null)
			return null;
		else
			return new String(this.cert_Version);
	}

	public String getSerial()
	{
		if (this.cert_Serial == null)
			return null;
		else
			return new String(this.cert_Serial);
	}

	public String getSignatureAlgId()
	{
		if (this.cert_SignatureAlgId == null)
			return null;
		else
			return new String(this.cert_SignatureAlgId);
	}

	public String getIssuer()
	{
		if (this.cert_Issuer == null)
			return null;
		else
			return new String(this.cert_Issuer);
	}

	/**
	 * Splits the issuer on both = and , and reads the tokens in pairs. So cn=A,o=B gives key cn
	 * with value A and key o with value B. The first pair whose key equals varname,
	 * case-sensitively, wins.
	 */
	public String getIssuer(String varname)
	{
		if (this.cert_Issuer == null)
			return null;

		String issuer = new String(this.cert_Issuer);
		String token, value;
		// Spaces are not delimiters. A name written as cn=A, o=B yields the key " o" with a
		// leading space, which does not match o.
		StringTokenizer st = new StringTokenizer(issuer, "=,");

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			// An odd final token has no value to pair with, so the scan stops there.
			if (st.hasMoreTokens() == false)
				break;

			value = st.nextToken();
			if (token.equals(varname)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Matches are counted from 1. For cn=A,cn=B, which=2 returns B. A which of 0 or less, or one
	 * above the number of matches, returns null.
	 */
	public String getIssuer(String varname, int which)
	{
		if (this.cert_Issuer == null)
			return null;

		String issuer = new String(this.cert_Issuer);
		String token, value;
		StringTokenizer st = new StringTokenizer(issuer, "=,");
		int occ;

		occ = 1;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (st.hasMoreTokens() == false)
				break;

			value = st.nextToken();
			if (token.equals(varname)) {
				if (occ == which) {
					return value;
				}
				occ++;
			}
		}
		return null;
	}

	public String getSubject()
	{
		if (this.cert_Subject == null)
			return null;
		else
			return new String(this.cert_Subject);
	}

	/**
	 * Runs the same pair scan as getIssuer(String) on the subject name. The constructor relies on
	 * it for the id check.
	 */
	public String getSubject(String varname)
	{
		if (this.cert_Subject == null)
			return null;

		String subject = new String(this.cert_Subject);
		String token, value;
		StringTokenizer st = new StringTokenizer(subject, "=,");

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (st.hasMoreTokens() == false)
				break;

			value = st.nextToken();
			if (token.equals(varname)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Counts matching keys in the subject from 1, as getIssuer(String, int) does.
	 */
	public String getSubject(String varname, int which)
	{
		if (this.cert_Subject == null)
			return null;

		String subject = new String(this.cert_Subject);
		String token, value;
		StringTokenizer st = new StringTokenizer(subject, "=,");
		int occ;

		occ = 1;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (st.hasMoreTokens() == false)
				break;

			value = st.nextToken();
			if (token.equals(varname)) {
				if (occ == which) {
					return value;
				}
				occ++;
			}
		}
		return null;
	}

	public String getSubjectPublicKeyAlgId()
	{
		if (this.cert_SubjectPublicKeyAlgId == null)
			return null;
		else
			return new String(this.cert_SubjectPublicKeyAlgId);
	}

	public String getFrom()
	{
		if (this.cert_From == null)
			return null;
		else
			return new String(this.cert_From);
	}

	public String getTo()
	{
		if (this.cert_To == null)
			return null;
		else
			return new String(this.cert_To);
	}

	public String getSignature()
	{
		if (this.cert_Signature == null)
			return null;
		else
			return new String(this.cert_Signature);
	}

	public String getIssuerAltName()
	{
		if (this.cert_IssuerAltName == null)
			return null;
		else
			return new String(this.cert_IssuerAltName);
	}

	public String getSubjectAltName()
	{
		if (this.cert_SubjectAltName == null)
			return null;
		else
			return new String(this.cert_SubjectAltName);
	}

	public String getKeyUsage()
	{
		if (this.cert_KeyUsage == null)
			return null;
		else
			return new String(this.cert_KeyUsage);
	}

	public String getExtKeyUsage()
	{
		if (this.cert_ExtKeyUsage == null)
			return null;
		else
			return new String(this.cert_ExtKeyUsage);
	}

	public String getPolicy()
	{
		if (this.cert_Policy == null)
			return null;
		else
			return new String(this.cert_Policy);
	}

	public String getPolicyMapping()
	{
		if (this.cert_PolicyMapping == null)
			return null;
		else
			return new String(this.cert_PolicyMapping);
	}

	public String getBasicConstraint()
	{
		if (this.cert_BasicConstraint == null)
			return null;
		else
			return new String(this.cert_BasicConstraint);
	}

	public String getPolicyConstraint()
	{
		if (this.cert_PolicyConstraint == null)
			return null;
		else
			return new String(this.cert_PolicyConstraint);
	}

	public String getDistributionPoints()
	{
		if (this.cert_DistributionPoints == null)
			return null;
		else
			return new String(this.cert_DistributionPoints);
	}

	public String getAuthorityKeyId()
	{
		if (this.cert_AuthorityKeyId == null)
			return null;
		else
			return new String(this.cert_AuthorityKeyId);
	}

	public String getSubjectKeyId()
	{
		if (this.cert_SubjectKeyId == null)
			return null;
		else
			return new String(this.cert_SubjectKeyId);
	}

	public String getPublicKey()
	{
		if (this.cert_PublicKey == null)
			return null;
		else
			return new String(this.cert_PublicKey);
	}

	/**
	 * Returns the length copied from the wrapper at construction. It is not derived from
	 * cert_PublicKey.
	 */
	public int getPubKeyLen()
	{
		return this.cert_PubKeyLen;
	}

	public String getUserNotice()
	{
		if (this.cert_UserNotice == null)
			return null;
		else
			return new String(this.cert_UserNotice);
	}

	public String getCPS()
	{
		if (this.cert_CPS == null)
			return null;
		else
			return new String(this.cert_CPS);
	}

	public String getRegisteredNumber()
	{
		if (this.cert_RegisteredNumber == null)
			return null;
		else
			return new String(this.cert_RegisteredNumber);
	}

	public String getRepresentativeName()
	{
		if (this.cert_RepresentativeName == null)
			return null;
		else
			return new String(this.cert_RepresentativeName);
	}

	public String getRepresentativeTitle()
	{
		if (this.cert_RepresentativeTitle == null)
			return null;
		else
			return new String(this.cert_RepresentativeTitle);
	}

	public String getCorporationName()
	{
		if (this.cert_CorporationName == null)
			return null;
		else
			return new String(this.cert_CorporationName);
	}

	/**
	 * Returns 0 unless extractCertInfo set the wrapper's is_vid while the constructor ran.
	 */
	public int isVirtualID()
	{
		return this.is_vid;
	}

	public boolean isSFCAcert()
	{
		return this.bIsSFCAcert;
	}

	/**
	 * Returns -1 when there is no issuer, and 1 through 6 when the whole issuer name equals one of
	 * six fixed names, ignoring case. Otherwise it returns 0. The comparison covers the full
	 * string, so an added space or a different attribute order gives 0.
	 */
	public int getCertType()
	{
		if (this.cert_Issuer == null)
			return -1;

		String issuer = new String(this.cert_Issuer);
		if (issuer.equalsIgnoreCase("cn=yessignCA,ou=LicensedCA,o=yessign,c=kr"))
			return 1;
		else if (issuer.equalsIgnoreCase("cn=signGATE CA,ou=licensedCA,o=KICA,c=KR"))
			return 2;
		else if (issuer.equalsIgnoreCase("cn=SignKorea CA,ou=LicensedCA,o=SignKorea,c=KR"))
			return 3;
		else if (issuer.equalsIgnoreCase("cn=NCASign CA,ou=LicensedCA,o=NCASign,c=kr"))
			return 4;
		else if (issuer.equalsIgnoreCase("cn=CrossCertCA,ou=licensedCA,o=CrossCert,c=KR"))
			return 5;
		else if (issuer.equalsIgnoreCase("ou=TradeSignCA,ou=LicensedCA,o=TradeSign,c=kr"))
			return 6;

		return 0;
	}

	public String getCertPem()
	{
		return this.cert_pem;
	}

	public String getCertPemScript(String varname)
	{
		// 6144 is only the starting capacity, and the buffer grows for longer PEM text.
		StringBuffer sb = new StringBuffer(6144);
		int i;
		String temp;

		// Declares varname as empty, then appends one PEM line per statement. PEM lines A and B
		// become v += 'A\n'; and v += 'B';, with the newline kept as a literal backslash-n escape
		// inside the quotes.
		sb.append("var ");
		sb.append(varname);
		sb.append(" = '';\n");

		sb.append(varname);
		sb.append(" += '");
		// Characters other than newline and carriage return are copied without escaping, so the
		// PEM must hold no quote or backslash for the script to parse.
		for (i=0; i<this.cert_pem.length(); i++) {
			temp = this.cert_pem.substring(i,i+1);
			// Carriage returns are dropped below, so CRLF and LF input produce the same script.
			if (temp.equals("\n")) {
				sb.append("\\n';\n");
				sb.append(varname);
				sb.append(" += '");
			} else if (temp.equals("\r")) {
				/*
				 * skip carriage return character
				 */
			} else {
				sb.append(temp);
			}
		}
		sb.append("';\n");

		return sb.toString();
	}

	/**
	 * Builds the same line-by-line string in a variable named s, then calls
	 * InstallCertificate(how, s). That function must exist where the script runs. how is written
	 * as given, without any check against the INSTALL_ constants.
	 */
	public String certInstallScript(int how)
	{
		StringBuffer sb = new StringBuffer(6144);
		int i;
		String temp;

		sb.append("var s = '';\n");
		sb.append("s += '");
		for (i=0; i<this.cert_pem.length(); i++) {
			temp = this.cert_pem.substring(i,i+1);
			if (temp.equals("\n")) {
				sb.append("\\n';\n");
				sb.append("s += '");
			} else if (temp.equals("\r")) {
				/*
				 * skip carriage return character
				 */
			} else {
				sb.append(temp);
			}
		}
		sb.append("';\n");

		sb.append("InstallCertificate(");
		sb.append(how);
		sb.append(", s);\n");

		return sb.toString();
	}

	/**
	 * Verifies the PEM this instance was built from, using mode internet and an empty url.
	 */
	public int VerifyCertificate()
	{
		return this.VerifyCertificate(this.cert_pem);
	}

	/**
	 * Every overload ends in VerifyCertificateEX. Omitted arguments default to mode internet and
	 * an empty url.
	 */
	public int VerifyCertificate(String cert)
	{
		return this.VerifyCertificateEX(cert, "internet", "");
	}

	public int VerifyCertificate(String cert, String mode)
	{
		return this.VerifyCertificateEX(cert, mode, "");
	}

	public int VerifyCertificate(String cert, String mode, String url)
	{
		return this.VerifyCertificateEX(cert, mode, url);
	}

	private int VerifyCertificateEX(String cert_pem, String mode, String url)
	{
		String keydbDir = this.config.getKeydbDir();
		String raHost;
		String privateRaAddr;
		String privateSrvCertFN;
		String privateSrvKeyFN;
		String privateRaCertFN;
		int ret;

		// Only the wrapper's errno is cleared here. This object's errno and errMsg keep earlier
		// values until this call sets them.
		this.xecurelib.errno = 0;

		// A missing keydbDir returns -3010 before any native call. Unlike the native failure path
		// below, this code is returned as is, not negated.
		if (keydbDir == null) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_FATAL,
					"Certificate.VerifyCertificate : keydbDir value is null. Check zaldenor_servlet.conf");
			this.errno = -3010;
			this.errMsg = new String("keydbDir value is null. Check zaldenor_servlet.conf");
			return this.errno;
		} else {
			// A missing certPolicy stops verification with -3011. Every setting checked after it
			// is optional.
			if (this.config.getCertPolicy() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO,
						"Certificate.VerifyCertificate : certPolicy value is null. Check zaldenor_servlet.conf");
				this.errno = -3011;
				this.errMsg = new String("certPolicy value is null. Check zaldenor_servlet.conf");
				return this.errno;
			}

			// Optional settings fall back to a single space rather than null. This keeps the
			// getBytes calls below from seeing null and gives the native side a one-byte string.
			if (this.config.getRaHost() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : raHost value is null.");
				raHost = new String(" ");
			} else {
				raHost = this.config.getRaHost();
			}

			if (this.config.getPrivateRaAddr() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO,
						"Certificate.VerifyCertificate : privateRaAddr value is null.");
				privateRaAddr = new String(" ");
			} else {
				privateRaAddr = this.config.getPrivateRaAddr();
			}

			if (this.config.getPrivateSrvCertFN() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO,
						"Certificate.VerifyCertificate : privateSrvCertFN value is null.");
				privateSrvCertFN = new String(" ");
			} else {
				privateSrvCertFN = this.config.getPrivateSrvCertFN();
			}

			if (this.config.getPrivateSrvKeyFN() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO,
						"Certificate.VerifyCertificate : privateSrvKeyFN value is null.");
				privateSrvKeyFN = new String(" ");
			} else {
				privateSrvKeyFN = this.config.getPrivateSrvKeyFN();
			}

			if (this.config.getPrivateRaCertFN() == null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO,
						"Certificate.VerifyCertificate : privateRaCertFN value is null.");
				privateRaCertFN = new String(" ");
			} else {
				privateRaCertFN = this.config.getPrivateRaCertFN();
			}

			// cert_pem here is the argument and may differ from this instance's PEM. mode and url
			// must be non-null, or getBytes throws. Ports are passed as ints straight from the
			// config.
			ret = this.xecurelib.VerifyCertificate(cert_pem.getBytes(), keydbDir.getBytes(), raHost.getBytes(),
					this.config.getRaPort(), this.config.getCertPolicy().getBytes(), privateRaAddr.getBytes(),
					this.config.getPrivateRaPort(), privateSrvCertFN.getBytes(), privateSrvKeyFN.getBytes(),
					privateRaCertFN.getBytes(), mode.getBytes(), url.getBytes());

			// The message is copied whenever the wrapper set one, even when ret is 0, so
			// getLastErrorMsg can return text after a successful check.
			if (this.xecurelib.errMsg != null)
				this.errMsg = new String(this.xecurelib.errMsg);

			// A failure stores the native code in errno but returns it negated. A native 5 is kept
			// as errno 5 and returned as -5.
			if (ret != 0) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
						"Certificate.VerifyCertificate: error while VerifyCertificate.");
				this.errno = ret;
				return -ret;
			}
			return 0;
		}
	}

	public String getLastErrorMsg()
	{
		String retval;

		// Never returns null. With no message stored it returns an empty string.
		if (this.errMsg == null)
			retval = new String("");
		else
			retval = new String(this.errMsg);
		return retval;
	}

	/**
	 * Returns 0 until a verification fails, then the last failing code. A later success does not
	 * reset it.
	 */
	public int getLastError()
	{
		return this.errno;
	}
}
