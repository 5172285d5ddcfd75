/*
 * Checks a virtual-ID verification field against a user certificate through the ZaldenorLib
 * wrapper, and emits JavaScript that carries the server certificate to a browser. Each
 * virtualIDVerifyS call turns Base64 input into lowercase hex, cuts out the field after a fixed
 * marker, checks the PEM, and hands both to the library. It then copies the library's error code,
 * message and identity bytes into fields that the getters read. The script builders first refresh
 * srvcert_pem from the library, then write it line by line as JavaScript string concatenations.
 * All results are per instance and reflect only the latest call.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;

public class VidVerifierYessign
{
  private ZaldenorLib 	xecurelib;
  private ZaldenorConfig 	config;

  private int errno;
  private String errMsg;
  /**
   * Set by the verify calls. CertPem is set before the native call, but realName and Idn only
   * after it returns 0, so after a failed call they can still hold an earlier success's values.
   */
  private String realName, Idn, CertPem;
  
  private Certificate cert;
	
  private String srvcert_pem;
  private String env_vid;

  public VidVerifierYessign(ZaldenorConfig config)
  {
      this.config = config;
      this.xecurelib = new ZaldenorLib(config);
  }
  
  public int getLastError() {
    return errno;
  }
  public String getLastErrorMsg() {
	  if(errMsg==null) return "";
    return errMsg;
  }
      
  /**
   * Rebuilds the Certificate from the PEM stored by the last verify call each time it is called;
   * if construction throws, the previously held certificate, possibly null, is returned instead.
   */
  public Certificate getCertificate(){
      if(CertPem != null)
      {
          try
          {
              this.cert = new Certificate(config, CertPem);
          } catch (Exception e){

          }
          return this.cert;
      } else
      {
          return null;
      }
  }
  
  public String getRealName() {
	    return realName;
	  }
  
  public String getIdn() {
	    return Idn;
	  }
  
  public String getVid() {
	    return env_vid;
	  }
  
  /**
   * Returns 0 on success and -1 on failure. Input problems set errno to -7001, while library
   * failures leave the library's own code. This overload sends an empty third argument to the
   * library.
   */
  public int virtualIDVerifyS(String srvdata, String cert_pem) {
    
    // Only strings starting with "MI" are treated as URL-safe Base64 and converted to hex;
    // anything else is taken as hex already. The null check must come first because checkBase64
    // dereferences the string.
    if(srvdata != null && checkBase64(srvdata)){
    	srvdata = byteArrayToHexString(XWBase64Decoder.decode(decodeUrlSafe(srvdata)));
    }
    
    if( srvdata == null) {
      ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "VidVerifierYessign.virtualIDVerifyS: data is null");
      errno = -7001;
      errMsg = new String("VidVerifierYessign.virtualIDVerifyS: data is null");
      return -1;
    }
    
    if(cert_pem == null) {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                "VidVerifier.virtualIDVerifyS: certPem is null");
            errno = -7001;
            errMsg = new String("VidVerifierYessign.virtualIDVerifyS: certPem is null");
            return -1;
        }
    
    // The header must be followed by a bare newline, so a PEM with CRLF line ends is rejected
    // here.
    if(!cert_pem.startsWith("-----BEGIN CERTIFICATE-----\n")){
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                 "VidVerifier.virtualIDVerifyS: certPem is invalid");
        errno = -7001;
        errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is invalid");
        return -1;
    }
        
    // Cleared so that an error code left by an earlier call on this library object is not copied
    // into errno below.
    xecurelib.errno = 0;
    
    String vidField = "";
    
    // the verify field follows the OID marker and an 8-character header
    try
    {
      // Example: for hex "aa06092a831a8c9a45010a0112345678beef", element [1] is "12345678beef" and
      // substring(8) leaves "beef". A missing marker, or fewer than 8 characters after it, throws
      // and lands in the catch. If the marker occurs twice, only the text before the second
      // occurrence is kept.
      vidField = srvdata.toLowerCase().split("06092a831a8c9a45010a01")[1].substring(8);
    } catch (Exception e)
    {
      ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "VidVerifierYessign.virtualIDVerifierS: Vid Verify Field is not exist");
      errMsg = new String("VidVerifierYessign.virtualIDVerifierS: R is not exist");
      errno = -7001;
      return -1;
    }
    
    // Stored before verification, so getVid and getCertificate reflect this attempt even when it
    // fails.
    this.CertPem = cert_pem; this.env_vid = vidField;
    int retval = this.xecurelib.virtualIDVerifyS(vidField.getBytes(), cert_pem.getBytes(),"".getBytes());
    this.errno  = this.xecurelib.errno;
    // errMsg is replaced only when the library supplies a message; otherwise the previous message
    // stays.
    if( this.xecurelib.errMsg != null) this.errMsg = new String(this.xecurelib.errMsg);
    
    if(retval != 0) {
      ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
      return -1;
    }
    
    
    this.Idn = new String(this.xecurelib.vid_Idn);
    this.realName = ByteToString(this.xecurelib.vid_RealName);
    
    return 0;

  }
  
    /**
     * Same flow as the two-argument overload, but it also rejects a null rrn and passes rrn's
     * default-charset bytes to the library as the third argument.
     */
    public int virtualIDVerifyS(String srvdata, String cert_pem, String rrn) {
      
      if(srvdata != null && checkBase64(srvdata)){
      	srvdata = byteArrayToHexString(XWBase64Decoder.decode(decodeUrlSafe(srvdata)));
      }
      
      if( srvdata == null) {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: data is null");
        errno = -7001;
        errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
        return -1;
      }
      
      if(cert_pem == null) {
          ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                  "VidVerifier.virtualIDVerifyS: certPem is null");
              errno = -7001;
              errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
              return -1;
          }
      
      if(!cert_pem.startsWith("-----BEGIN CERTIFICATE-----\n")){
          ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                   "VidVerifier.virtualIDVerifyS: certPem is invalid");
          errno = -7001;
          errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is invalid");
          return -1;
      }
      if(rrn == null) {
          ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                  "VidVerifier.virtualIDVerifyS: Resident registration number is null");
              errno = -7001;
              errMsg = new String("VidVerifier.virtualIDVerifyS: Resident registration number is null");
              return -1;
          }
      
      xecurelib.errno = 0;
      
      String vidField = "";
      
      // the verify field follows the OID marker and an 8-character header
      try
      {
        vidField = srvdata.toLowerCase().split("06092a831a8c9a45010a01")[1].substring(8);
      } catch (Exception e)
      {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "VidVerifierYessign.virtualIDVerifierS: Vid Verify Field is not exist");
        errMsg = new String("VidVerifierYessign.virtualIDVerifierS: R is not exist");
        errno = -7001;
        return -1;
      }
      
      this.CertPem = cert_pem; this.env_vid = vidField;
      int retval = this.xecurelib.virtualIDVerifyS(vidField.getBytes(), cert_pem.getBytes(),rrn.getBytes());
      this.errno  = this.xecurelib.errno;
      if( this.xecurelib.errMsg != null) this.errMsg = new String(this.xecurelib.errMsg);
      
      if(retval != 0) {
        ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
        return -1;
      }
      
      
      
      this.Idn = new String(this.xecurelib.vid_Idn);
      this.realName = ByteToString(this.xecurelib.vid_RealName);
      
      return 0;

    }

  private long getTimeInMillis()
  {
    return this.xecurelib.UTCTime();
  }

  /**
   * Returns -1 and leaves srvcert_pem unchanged when the library yields null. The script builders
   * and ServerCert ignore this result, so they then use the previous value, and if that value is
   * null the builders throw NullPointerException.
   */
  private int getServerCertPem() {
    byte[] serverCertPem;
    serverCertPem = this.xecurelib.getServerCertPem();
    if(serverCertPem == null) {
      ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING, "VidVerifier.getServerCertPem: srv_cert_pem data is null. error while getServerCertPem.");
      return -1;
    }
  
    this.srvcert_pem = new String(serverCertPem);
    
    return 0;	
  }
  

  /**
   * Emits JavaScript that rebuilds the server PEM in variable s, then calls VerifyVirtualID with
   * the escaped Idn (empty when null), the library time and s, storing the result in vmsg.
   */
  public String VerifyVidScript(String Idn)
  {
    long currTime = getTimeInMillis();
    getServerCertPem();

    StringBuffer buf = new StringBuffer(6144);

    buf.append("var vmsg = '';\n");
    buf.append("var s = '';\n");
    buf.append("s += '");
    // Each PEM line becomes its own s += '...' statement: a newline closes the literal with an
    // escaped newline, and carriage returns are dropped. Example: "AB", CRLF, "CD", LF gives s +=
    // 'AB\n'; then s += 'CD\n'; then s += '';.
    for(int i = 0; i < srvcert_pem.length() ; i++){
      String ch = srvcert_pem.substring(i, i + 1);
      if(ch.equals("\n")){
        buf.append("\\n';\n");
        buf.append("s += '");
      }else if(!ch.equals("\r")){
        buf.append(ch);
      }
    }
    buf.append("';\n");

    if (Idn != null) {
      ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "IDN != NULL["+Idn+"]");
      buf.append("vmsg = VerifyVirtualID('"+escapeJsString(Idn)+"','"+currTime+"',s);\n");
    }
    else {
      ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "IDN == NULL");
      buf.append("vmsg = VerifyVirtualID('','"+currTime+"',s);\n");
  
    }
    return buf.toString();
  }

  /**
   * Escapes text for a quoted JavaScript literal inside HTML. Quotes, backslash, newline and
   * carriage return get backslash escapes, and <, > and & become hex escapes so the text cannot
   * end a script element or start an entity.
   */
  private static String escapeJsString(String s)
  {
    StringBuffer out = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': out.append("\\\\"); break;
        case '\'': out.append("\\'"); break;
        case '"':  out.append("\\\""); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '<':  out.append("\\x3c"); break;
        case '>':  out.append("\\x3e"); break;
        case '&':  out.append("\\x26"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            String hex = Integer.toHexString(c);
            out.append("\\u");
            for (int p = hex.length(); p < 4; p++) out.append('0');
            out.append(hex);
          } else {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  public String ServerCertWriteScript()
  {

	getServerCertPem();
		
	StringBuffer buf = new StringBuffer(6144);
	buf.append("var s = '';\n");
    buf.append("s += '");
    for(int i = 0; i < srvcert_pem.length() ; i++){
      String ch = srvcert_pem.substring(i, i + 1);
      if(ch.equals("\n")){
        buf.append("\\n';\n");
        buf.append("s += '");
      }else if(!ch.equals("\r")){
        buf.append(ch);
      }
    }
    buf.append("';\n");

    return buf.toString();
  }
  
  public String ServerCertWriteScript(String value)
  {

	getServerCertPem();

	StringBuffer buf = new StringBuffer(6144);
	// value is written verbatim as the JavaScript variable name.
	buf.append("var " + value + " = '';\n");
    buf.append( value + " += '");
    for(int i = 0; i < srvcert_pem.length() ; i++){
      String ch = srvcert_pem.substring(i, i + 1);
      if(ch.equals("\n")){
        buf.append("\\n';\n");
        buf.append( value + " += '");
      }else if(!ch.equals("\r")){
        buf.append(ch);
      }
    }
    buf.append("';\n");

    return buf.toString();
  }
  
  private String encodeFrom   = "euc-kr";
  public String ByteToString(byte[] bytes)
  {
		
	  String result = null;
      try
      {
          result = new String(bytes, encodeFrom);
      } catch (UnsupportedEncodingException e)
      {
    	ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "VidVerifier.ByteToString() : UnsupportedEncodingException");
      }
      return result;
  }
  
  public String ServerCert() {
    
    getServerCertPem();
    return srvcert_pem;
  }
  
  public String decodeUrlSafe( String str )
  {
      String value = "";
      // Padding restores a length divisible by 4: length 10 gives (4 - 2) % 4 = 2 equals signs,
      // and length 8 gives 0.
      int missingPadding = (4 - str.length() % 4) % 4;
      value = str.replaceAll("-", "+").replaceAll("_", "/");

      while ( 0 < missingPadding )
      {
          value += "=";
          missingPadding--;
      }

      return value;
  }
  
  public boolean checkBase64(String str){
  	if(str.startsWith("MI"))
  		return true;
  	else
  		return false;
  }
  
  /**
   * Reads hex digit pairs, e.g. "0aff" gives {0x0a, (byte) 0xff}; an odd length throws
   * StringIndexOutOfBoundsException on the last pair.
   */
  public byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
  
  public static String byteArrayToHexString(byte[] b){
	  String hexString = "";
	  for(int j = 0 ; j < b.length ; j++){
		  // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than "ffffffff";
		  // single digits are zero-padded, e.g. 5 gives "05".
		  String hex =  Integer.toHexString( b[j] & 0xFF );
		  if(hex.length()<2){
			  hex = "0" + hex;
		  }
		  hexString+=hex;
	  }
      
	  return hexString;
  }
}
