/*
 * Sends certificate requests to a registration authority: issue, replace, renew, update, revoke
 * and fetch by serial, all through the native library object built in the constructor. Each method
 * first checks its own required arguments and then checks the four RA settings in the
 * configuration. It turns the strings into bytes and calls the matching library function with the
 * RA address, port and three file names, then wraps the returned bytes in a Certificate, or in a
 * String for revocation. Methods return null on failure, and the cause is left in this object's
 * error fields for getLastError and getLastErrorMsg.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Client for certificate requests to a private RA(Registration Authority).
 */
public class PrivateRA
{

  /**
   * Native library wrapper, created once per PrivateRA with the same config; every RA call goes
   * through it, and its public errno and errMsg are read back after a failed call.
   */
  private ZaldenorLib xecurelib;
  /**
   * Source of the RA host, port and certificate/key file names; the getters are called afresh on
   * every request rather than being copied into fields here.
   */
  private ZaldenorConfig config;
  /**
   * Last error code. It is -3000 for missing required arguments, -3010 for a missing RA setting,
   * and otherwise the library's own code. It starts at 0 and is only written on failure, so a
   * later success does not clear an earlier error.
   */
  private int errno;
  /**
   * Last error text, set alongside errno on every failure path; it may be null when the library
   * supplied no message, which getLastErrorMsg turns into an empty string.
   */
  private String errMsg;

  /**
   * Constructor
   * @param config Configuration used inside Zaldenor
   */
  public PrivateRA(ZaldenorConfig config)
  {
    // Kept for the life of the object because each request re-reads the RA settings from it and
    // passes it to ZaldenorLog and Certificate.
    this.config = config;

    // The library gets the same config, so both sides see one set of settings.
    xecurelib = new ZaldenorLib(this.config);
    // The socket timeout is applied once here, whereas the address, port and file names are looked
    // up on every request.
    xecurelib.setSocketTimeOut_SFPRA(config.getPrivateRaSocketTimeOut());
  }

  /**
   * <p> RA(Registration Authority)에 인증서 발급을 요청할 때 사용한다.</p>
   * 하나의 인증서를 요청한다.
   * @param name String
   * @param subjectDN String
   * @param email String
   * @param challenge String cha_string
   * @param passwd String
   * @param priKey String4PEM
   * @param org String org_certificate4PEM
   * @param ref String user_certificate4PEM
   * @return zaldenor.crypto.Certificate
   */
  public Certificate requestCertificate(String name,
                                        String subjectDN,
                                        String email,
                                        String challenge,
                                        String passwd,
                                        String priKey,
                                        String org,
                                        String ref)
  {
    // All four of name, subjectDN, email and challenge must be non-null and non-empty; for example
    // email "" fails here with -3000 and no network call is made. This check runs before the
    // configuration checks, so when both are missing the -3000 code is the one reported.
    if(name == null || subjectDN == null || email == null || challenge == null ||
       name.length() == 0 || subjectDN.length() == 0 ||
       email.length() == 0 || challenge.length() == 0)
    {
      errno = -3000;
      // Fixed message paired with -3000; the same constant text is used by every method that
      // validates required arguments.
      errMsg = "\u00c0\u00ce\u00c1\u00f5\u00bc\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u00a4\u00ba\u00b8\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u00b4\u00de\u00b5\u00c7\u00c1\u00f6 \u00be\u00ca\u00be\u00d2\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.";
      return null;
    }

    // getBytes() with no charset uses the platform default encoding, so non-ASCII names or DNs
    // reach the RA in whatever encoding the JVM runs with.
    byte[] cname = name.getBytes();
    byte[] csubjectDN = subjectDN.getBytes();
    byte[] cemail = email.getBytes();
    byte[] cchallenge = challenge.getBytes();
    byte[] cpriKey = null;
    byte[] corg = null;
    byte[] cpasswd = null;
    byte[] cref = null;

    // The four optional values treat null and "" alike: both leave the byte array null, and that
    // null is passed on to the native call as is.
    if(priKey != null && priKey.length() > 0)
      cpriKey = priKey.getBytes();
    if(org != null && org.length() > 0)
      corg = org.getBytes();
    if(passwd != null && passwd.length() > 0)
      cpasswd = passwd.getBytes();
    if(ref != null && ref.length() > 0)
      cref = ref.getBytes();

    // The four RA settings are checked in a fixed order (host, server certificate file, server key
    // file, RA certificate file). The first missing one is logged at fatal level and returned with
    // -3010, so only one missing setting is reported per call.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // Blocking call to the RA through the library. The first five arguments come from config,
    // followed by the eight request fields in the same order as this method's parameters. On
    // failure its result is expected to be unusable, which the catch blocks below turn into a null
    // return.
    byte[] result = xecurelib.requestCertificate_SFPRA(
                                            config.getPrivateRaAddr().getBytes(),
                                            config.getPrivateRaPort(),
                                            config.getPrivateSrvCertFN().getBytes(),
                                            config.getPrivateSrvKeyFN().getBytes(),
                                            config.getPrivateRaCertFN().getBytes(),
                                            cname,
                                            csubjectDN,
                                            cemail,
                                            cchallenge,
                                            cpasswd,
                                            cpriKey,
                                            corg,
                                            cref
                                           );
    try
    {
      // Parsing the returned bytes is what decides success here; there is no separate null check
      // on result before this point.
      Certificate crt = new Certificate(config, result);
      // Trace log of the issued subject and serial; it is written only after parsing succeeds, so
      // failed requests leave no trace entry here.
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + crt.getSubject() + "' certificate is issued. serial[" +
          crt.getSerial() + "]");
      return crt;
    }
    catch(InvalidCertificateFormatException cfe)
    {
      // When the reply is not a valid certificate, the library's own error code and message are
      // copied over instead of a local code, because the library recorded why the RA call failed.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    catch(NullPointerException ne)
    {
      // A NullPointerException raised while building or logging the certificate is handled exactly
      // like a format error, copying the library's last error state.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
  }

  /**
   * <p> RA(Registration Authority)에 인증서 발급을 요청할 때 사용한다.</p>
   * 기존에 가지고 있던 인증서가 있을 경우 새로운 인증서를 발급한다.
   * @param name String
   * @param subjectDN String
   * @param email String
   * @param challenge String cha_string
   * @param passwd String
   * @param priKey String4PEM
   * @param org String org_certificate4PEM
   * @param ref String user_certificate4PEM
   * @return zaldenor.crypto.Certificate
   */
  public Certificate replaceCertificate(String name,
                                        String subjectDN,
                                        String email,
                                        String challenge,
                                        String passwd,
                                        String priKey,
                                        String org,
                                        String ref)
  {
    // Same required-argument rule as requestCertificate: any of the four values null or empty
    // gives -3000 before any setting is looked at.
    if(name == null || subjectDN == null || email == null || challenge == null ||
       name.length() == 0 || subjectDN.length() == 0 ||
       email.length() == 0 || challenge.length() == 0)
    {
      errno = -3000;
      errMsg = "\u00c0\u00ce\u00c1\u00f5\u00bc\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u00a4\u00ba\u00b8\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u00b4\u00de\u00b5\u00c7\u00c1\u00f6 \u00be\u00ca\u00be\u00d2\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.";
      return null;
    }

    // Bytes are taken with the platform default charset, exactly as in requestCertificate.
    byte[] cname = name.getBytes();
    byte[] csubjectDN = subjectDN.getBytes();
    byte[] cemail = email.getBytes();
    byte[] cchallenge = challenge.getBytes();
    byte[] cpriKey = null;
    byte[] corg = null;
    byte[] cpasswd = null;
    byte[] cref = null;

    // Optional values follow the same rule: null and "" both become a null array.
    if(priKey != null && priKey.length() > 0)
      cpriKey = priKey.getBytes();
    if(org != null && org.length() > 0)
      corg = org.getBytes();
    if(passwd != null && passwd.length() > 0)
      cpasswd = passwd.getBytes();
    if(ref != null && ref.length() > 0)
      cref = ref.getBytes();

    // Same four configuration checks in the same order, each giving -3010 and a fatal log entry.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // The arguments are identical to requestCertificate; only the library entry point differs, so
    // the RA decides how a replacement differs from a new issue.
    byte[] result = xecurelib.replaceCertificate_SFPRA(
                                            config.getPrivateRaAddr().getBytes(),
                                            config.getPrivateRaPort(),
                                            config.getPrivateSrvCertFN().getBytes(),
                                            config.getPrivateSrvKeyFN().getBytes(),
                                            config.getPrivateRaCertFN().getBytes(),
                                            cname,
                                            csubjectDN,
                                            cemail,
                                            cchallenge,
                                            cpasswd,
                                            cpriKey,
                                            corg,
                                            cref
                                           );
    try
    {
      // On success the result is wrapped and logged with the same "issued" trace text used for a
      // new certificate.
      Certificate crt = new Certificate(config, result);
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + crt.getSubject() + "' certificate is issued. serial[" +
          crt.getSerial() + "]");
      return crt;
    }
    catch(InvalidCertificateFormatException cfe)
    {
      // A format failure copies the library's error code and message, as in requestCertificate.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    catch(NullPointerException ne)
    {
      // A null-pointer failure is handled the same way as the format failure above it.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
  }

  /**
   * <p> RA(Registration Authority)에 인증서 갱신을 요청할 때 사용한다.</p>
   * @param name String
   * @param subjectDN String
   * @param email String
   * @param challenge String cha_string
   * @param passwd String
   * @param priKey String4PEM
   * @param org String org_certificate4PEM
   * @param ref String user_certificate4PEM
   * @return zaldenor.crypto.Certificate
   */
  public Certificate renewCertificate(String name,
                                      String subjectDN,
                                      String email,
                                      String challenge,
                                      String passwd,
                                      String priKey,
                                      String org,
                                      String ref)
  {
    // Renewal requires the same four non-empty values as the other issuing calls and fails with
    // -3000 otherwise.
    if(name == null || subjectDN == null || email == null || challenge == null ||
       name.length() == 0 || subjectDN.length() == 0 ||
       email.length() == 0 || challenge.length() == 0)
    {
      errno = -3000;
      errMsg = "\u00c0\u00ce\u00c1\u00f5\u00bc\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u00a4\u00ba\u00b8\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u00b4\u00de\u00b5\u00c7\u00c1\u00f6 \u00be\u00ca\u00be\u00d2\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.";
      return null;
    }

    // Byte conversion and optional-value handling match the issuing methods above.
    byte[] cname = name.getBytes();
    byte[] csubjectDN = subjectDN.getBytes();
    byte[] cemail = email.getBytes();
    byte[] cchallenge = challenge.getBytes();
    byte[] cpriKey = null;
    byte[] corg = null;
    byte[] cpasswd = null;
    byte[] cref = null;

    // Null or empty optional values are passed on as null arrays.
    if(priKey != null && priKey.length() > 0)
      cpriKey = priKey.getBytes();
    if(org != null && org.length() > 0)
      corg = org.getBytes();
    if(passwd != null && passwd.length() > 0)
      cpasswd = passwd.getBytes();
    if(ref != null && ref.length() > 0)
      cref = ref.getBytes();

    // The configuration checks and their order are unchanged from requestCertificate.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // Same argument list and order as the issue and replace calls, sent to the library's renewal
    // entry point.
    byte[] result = xecurelib.renewCertificate_SFPRA(
                                            config.getPrivateRaAddr().getBytes(),
                                            config.getPrivateRaPort(),
                                            config.getPrivateSrvCertFN().getBytes(),
                                            config.getPrivateSrvKeyFN().getBytes(),
                                            config.getPrivateRaCertFN().getBytes(),
                                            cname,
                                            csubjectDN,
                                            cemail,
                                            cchallenge,
                                            cpasswd,
                                            cpriKey,
                                            corg,
                                            cref
                                           );
    try
    {
      // The renewed certificate comes back as raw bytes and is parsed and logged just like a newly
      // issued one.
      Certificate crt = new Certificate(config, result);
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + crt.getSubject() + "' certificate is issued. serial[" +
          crt.getSerial() + "]");
      return crt;
    }
    catch(InvalidCertificateFormatException cfe)
    {
      // A format failure reports the library's error state rather than a local code.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    catch(NullPointerException ne)
    {
      // A null-pointer failure reports the library's error state in the same way.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
  }

  /**
   * <p> RA(Registration Authority)에 인증서 갱신(update)을 요청할 때 사용한다.</p>
   * @param adminCert String
   * @param adminPri String
   * @param adminPw  String
   * @param userCert String
   * @param newCert String
   * @param passwd String
   * @param orgCert String
   * @return zaldenor.crypto.Certificate
   */
  public Certificate updateCertificate(String adminCert,
                                      String adminPri,
                                      String adminPw,
                                      String userCert,
                                      String newCert,
                                      String passwd,
                                      String orgCert)
  {
    // Only adminCert, adminPri and adminPw are required here. userCert, newCert, passwd and
    // orgCert are all optional, so a call with just the three admin values passes this check.
    if(adminCert == null || adminPri == null || adminPw == null ||
       adminCert.length() == 0 || adminPri.length() == 0 ||
       adminPw.length() == 0)
    {
      errno = -3000;
      errMsg = "\u00c0\u00ce\u00c1\u00f5\u00bc\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u00a4\u00ba\u00b8\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u00b4\u00de\u00b5\u00c7\u00c1\u00f6 \u00be\u00ca\u00be\u00d2\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.";
      return null;
    }

    // The local array names are reused from the issuing methods and do not describe their
    // contents: cname holds adminCert, csubjectDN holds adminPri and cemail holds adminPw.
    byte[] cname = adminCert.getBytes();
    byte[] csubjectDN = adminPri.getBytes();
    byte[] cemail = adminPw.getBytes();
    // These four start null and are filled only when their source string is non-empty: cpasswd
    // from userCert, cchallenge from newCert, cpriKey from passwd and cref from orgCert.
    byte[] cpasswd = null;
    byte[] cchallenge = null;
    byte[] cpriKey = null;
    byte[] cref = null;

    // Tracing the mapping, newCert fills cchallenge, passwd fills cpriKey, userCert fills cpasswd
    // and orgCert fills cref.
    if(newCert != null && newCert.length() > 0)
      cchallenge = newCert.getBytes();
    if(passwd != null && passwd.length() > 0)
      cpriKey = passwd.getBytes();
    if(userCert != null && userCert.length() > 0)
      cpasswd = userCert.getBytes();
    if(orgCert != null && orgCert.length() > 0)
      cref = orgCert.getBytes();

    // Same four configuration checks, each returning -3010 on the first missing setting.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // Takes twelve arguments: the five config values, then adminCert, adminPri, adminPw, userCert,
    // newCert, passwd and orgCert, which is this method's own parameter order once the reused
    // local names are traced back.
    byte[] result = xecurelib.updateCertificate_SFPRA(
                                            config.getPrivateRaAddr().getBytes(),
                                            config.getPrivateRaPort(),
                                            config.getPrivateSrvCertFN().getBytes(),
                                            config.getPrivateSrvKeyFN().getBytes(),
                                            config.getPrivateRaCertFN().getBytes(),
                                            cname,
                                            csubjectDN,
                                            cemail,
                                            cpasswd,
                                            cchallenge,
                                            cpriKey,
                                            cref
                                           );
    try
    {
      // The update result is parsed as a certificate and logged with the same "issued" trace text.
      Certificate crt = new Certificate(config, result);
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + crt.getSubject() + "' certificate is issued. serial[" +
          crt.getSerial() + "]");
      return crt;
    }
    catch(InvalidCertificateFormatException cfe)
    {
      // A format failure copies the library's error code and message.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    catch(NullPointerException ne)
    {
      // A null-pointer failure copies the same library error state.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
  }

  /**
   * <p> RA(Registration Authority)에 인증서 폐지를 요청할 때 사용한다.</p>
   * @param serial String
   * @return String
   */
  public String revokeCertificate(String serial)
  {
    // serial must be non-null, because getBytes() here runs before any check and a null throws
    // NullPointerException out of the method. An empty serial is not rejected and is sent to the
    // RA as an empty array.
    byte[] rev = serial.getBytes();
    byte[] result = null;

    // Configuration checks identical to the issuing methods, each giving -3010.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // Only the five config values and the serial bytes are sent; no client key material is
    // involved in revocation.
    result = xecurelib.revokeCertificate_SFPRA(
                                 config.getPrivateRaAddr().getBytes(),
                                 config.getPrivateRaPort(),
                                 config.getPrivateSrvCertFN().getBytes(),
                                 config.getPrivateSrvKeyFN().getBytes(),
                                 config.getPrivateRaCertFN().getBytes(),
                                 rev);
    // Unlike the certificate-returning methods, success is judged by a non-null reply, with no
    // parsing step and no exception handling.
    if(result == null)
    {
      // On a null reply the library's error code and message are copied, as in the other failure
      // paths.
      this.errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    else
    {
      // The trace log records the serial the caller passed in, not anything taken from the RA's
      // reply.
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + serial + "' certificate is revoked.");
      // The reply bytes are decoded with the platform default charset and returned unchanged as
      // text; this class does not interpret them.
      return new String(result);
    }
  }

  /**
   * <p> RA(Registration Authority)에 저장된 인증서를 획득할 때 사용한다.</p>
   * @param serial String
   * @return zaldenor.crypto.Certificate
   */
  public Certificate getCertificate(String serial)
  {
    // As in revokeCertificate, a null serial throws from getBytes() before any setting is checked,
    // and an empty serial is passed through.
    byte[] sn = serial.getBytes();
    byte[] result = null;

    // Configuration checks identical to the other methods, each giving -3010.
    if(config.getPrivateRaAddr() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateSrvKeyFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    if(config.getPrivateRaCertFN() == null)
    {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
          "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg =
          "privateRaCertFN value is null. Check zaldenor_servlet.conf";
      return null;
    }

    // Lookup by serial needs only the five config values and the serial bytes.
    result = xecurelib.getCertificate_SFPRA(
                                 config.getPrivateRaAddr().getBytes(),
                                 config.getPrivateRaPort(),
                                 config.getPrivateSrvCertFN().getBytes(),
                                 config.getPrivateSrvKeyFN().getBytes(),
                                 config.getPrivateRaCertFN().getBytes(),
                                 sn);

    try
    {
      // A successful lookup is parsed and logged as "retrieved" rather than "issued".
      Certificate cert = new Certificate(config, result);
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
          "PrivateRA : '" + cert.getSubject() + "' certificate is retrieved. serial[" +
          cert.getSerial() + "]");
      return cert;
    }
    catch(InvalidCertificateFormatException cfe)
    {
      // A format failure copies the library's error state.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
    catch(NullPointerException ne)
    {
      // A null-pointer failure, for example while parsing or logging the lookup result, copies the
      // same library error state.
      errno = this.xecurelib.errno;
      if(xecurelib.errMsg != null)
        this.errMsg = new String(this.xecurelib.errMsg);
      else
        this.errMsg = null;
      return null;
    }
  }

  /**
   * <p> PrivateRA와 관련하여 발생한 에러 번호를 받을 때 사용한다.</p>
   * @return int
   */
  public int getLastError()
  {
    // Returns 0 until the first failure, and afterwards the code from the most recent failing
    // call, even if later calls succeeded. Errors are per instance, so read this right after the
    // call that failed.
    return this.errno;
  }

  /**
   * <p> PrivateRA와 관련하여 발생한 에러 메시지를 받을 때 사용한다.</p>
   * @return String
   */
  public String getLastErrorMsg()
  {
    // A null message becomes "", so callers never get null; for example, a library failure with no
    // message text reads back as an empty string.
    if(this.errMsg == null)
      return "";
    else
      return this.errMsg;
  }
}
