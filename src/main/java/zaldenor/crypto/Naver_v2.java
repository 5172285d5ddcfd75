/*
 * Builds and sends requests to a remote signing and identity-check HTTP API, then checks the CMS
 * signed data it returns. A typical run builds the object from a ZaldenorConfig, then calls
 * setUserInfo and setJsonData to fill requestData. reqSign (or getSession) posts that body, and
 * reqSignResult later fetches the outcome for the returned txId. verifySigned and
 * extractCertificateFromCms check the CMS signature and the certificate path. Every HTTP call is
 * authenticated by a 15-digit nonce, a millisecond timestamp and an HMAC-SHA256 signature kept in
 * shared fields, so getNonce and getTimestamp must run before getSignature. Each public result is
 * a Gson JSON string, and the admin URL, when configured, receives a copy.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;
import zaldenor.util.XWBase64Encoder;

/**
 * Each instance holds mutable state for one flow: user data, request body, nonce, timestamp and
 * txId. These fields are written without synchronization, so concurrent calls on one instance
 * would interleave their values.
 */
public class Naver_v2 {
	String clientId;
	String clientSecret;
	/**
	 * The JSON body that setJsonData builds and that reqSign and getSession send; it stays null
	 * until setJsonData has run.
	 */
	String requestData;
	/**
	 * Stays null under the two-argument constructor, so the methods that read config (logging,
	 * default URLs, admin reporting) need the config constructor.
	 */
	ZaldenorConfig config;
	/**
	 * The project's Cipher helper, used for enveloping user info and the CI, for checking the txId
	 * and for hashing; it is null under the two-argument constructor.
	 */
	Cipher cipher;
	
	String userName = "";
	String userBirthday = "";
	String userPhone = "";
    
	/**
	 * reqSign writes this only when the service answers rtnMsg "success".
	 */
	String resultTxId = "";

	/**
	 * getNonce and getTimestamp overwrite these fields, and getSignature reads them, so the
	 * signature always covers the most recent nonce and timestamp.
	 */
	String nonce = "";
	String timeStamp = "";
	String signature = "";
	
	/**
	 * Used both as the Mac algorithm and as the key algorithm name for SecretKeySpec.
	 */
	private static final String SIGNATURE_ALGORITHM = "HmacSHA256";
	/**
	 * The fixed CBC initialization vector passed to every getEncryptValue call; CBC needs it to be
	 * exactly BLOCK_SIZE bytes once UTF-8 encoded.
	 */
	private static final String AES_INITBECTOR = "6C2Syq8tbK3eApue";
	/**
	 * AES block length in bytes, which is also the AES-128 key length that getKeyBytes cuts the
	 * SHA-1 digest down to.
	 */
	private static final int BLOCK_SIZE = 16;
	
	static final String ALGORITHM_AES = "AES";
	static final String ALGORITHM_AES_CBC_PKCS5 = "AES/CBC/PKCS5Padding";

	/**
	 * Leaves config and cipher null, so only the methods that need neither of them (getNonce,
	 * getTimestamp, getSignature, getEncryptValue and the helpers) can be used on this instance.
	 */
	public Naver_v2(String clientId, String clientSecret){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
	
	/**
	 * Reads the client id and secret from config once, so later config changes do not reach
	 * clientId or clientSecret.
	 */
	public Naver_v2(ZaldenorConfig config) {
		this.config = config;
		this.cipher = new Cipher(config);
		this.clientId = config.getNaverClientID();
		this.clientSecret = config.getNaverClientSecret();
	}
	
	/**
	 * setJsonData encrypts all three values without a null check and takes substring(1) of a
	 * non-empty phone, so pass "" rather than null, and pass a phone whose first character is the
	 * one to be replaced by the country code.
	 */
	public void setUserInfo(String userName, String userBirthday, String userPhone) {
		this.userName = userName;
		this.userBirthday = userBirthday;
		this.userPhone = userPhone;
	}

	public String getClientId() {
		return this.clientId;
	}
	
	public String getClientSecret() {
		return this.clientSecret;
	}
	
	public String getTimestamp(){
		// Milliseconds since the epoch, as decimal text, stored for getSignature.
		timeStamp = String.valueOf(Calendar.getInstance().getTime().getTime());
		return timeStamp;
	}
	
	public String getNonce(){

		SecureRandom random = new SecureRandom() ;

		StringBuilder sb = new StringBuilder();
		
		// Fifteen calls to nextInt(10), each giving one decimal digit, so the nonce is always 15
		// characters long and may start with 0.
		for (int i=0;i<15;i++) {
			sb.append(random.nextInt(10));
		}
        
		nonce = sb.toString();
		return nonce;
	}
	
	public String getSignature() throws Exception {
		String secretKey = this.clientSecret;
		// For nonce 012345678901234 and timestamp 1000 the HMAC input is "012345678901234-1000".
		// Calling this before getNonce and getTimestamp would sign whatever stale or empty values
		// the fields hold.
		String hashInput = nonce + "-"+ timeStamp ;

		Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
		mac.init(new SecretKeySpec(secretKey.getBytes("utf-8"), SIGNATURE_ALGORITHM));
		// getBytes() uses the platform charset, but the input holds only digits and a hyphen, so
		// it gives the same bytes as UTF-8.
		byte[] rawHmac = mac.doFinal(hashInput.getBytes());
		signature = XWBase64Encoder.encode(rawHmac);
		return signature;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, and negative bytes are printed as their unsigned
	 * value, so {0x0f, -1} gives "0fff".
	 */
	public static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b));
	   return sb.toString();
	}

	/**
	 * Builds the request body by string concatenation instead of Gson. The authType values "sign"
	 * and "session" give the sign_v1 template with encrypted personal data and the message, and
	 * any other value gives selfAuth_v1 with only the shared fields.
	 */
	public void setJsonData(String authType, String authMessage,
			                String expireTime, String 
			                callCenterNum, String deviceType, 
			                String serial) throws Exception {
		
		String templateObj = "{";
		String signObj = "";
		// All three values are AES-encrypted with a key derived from clientSecret and then
		// base64-encoded, so they never contain quotes.
		String encName = getEncryptValue(this.userName, this.clientSecret);
		String encBirthday = getEncryptValue(this.userBirthday, this.clientSecret);
		// An empty phone is sent as "". Otherwise the first character is dropped and +82 is added
		// in front, so 01012345678 becomes +821012345678 before encryption.
		String encMobile = "".equals(this.userPhone) ? "" : getEncryptValue("+82"+this.userPhone.substring(1), this.clientSecret);
		if(authType.equals("sign") || authType.equals("session")) {
			// This opens the transactionContent object without its closing brace; the "}" added
			// later supplies it. The result is {"data":[{"내용": "<message>"}]}.
			signObj = "{\"data\":[{\"내용\": \""+escapeJson(authMessage)+"\"}]";
			templateObj += "\"realName\":\"";
			templateObj += encName;
			templateObj += "\",";
			templateObj += "\"birthday\":\"";
			templateObj += encBirthday;
			templateObj += "\",";
			templateObj += "\"mobile\":\"";
			templateObj += encMobile;
			templateObj += "\",";
			templateObj += "\"transactionContent\":"+signObj;
			// The leading "}" closes transactionContent, and the outer object stays open for the
			// fields that follow.
			templateObj += "},\"templateCode\":\"sign_v1\",";
		}else{
        	templateObj += "\"templateCode\":\"selfAuth_v1\",";
		}
		
		// A null or empty expireTime falls back to the configured default. This needs the config
		// constructor.
		if("".equals(expireTime) || expireTime == null) 
			expireTime = config.getNaverExpireTime();
		// The value is written without quotes, so expireTime must be numeric text for the body to
		// be valid JSON.
		templateObj += "\"expireTime\":" + expireTime + ",";
		templateObj += "\"contactInfo\":{\"callCenterNo\":\""+escapeJson(callCenterNum)+"\"},";
		templateObj += "\"deviceBrowser\":\""+escapeJson(deviceType)+"\",";
		templateObj += "\"deviceCode\":\""+escapeJson(serial)+"\"";
		templateObj += "}";

		this.requestData = templateObj;
	}

	// The text of a JSON string value: backslashes and quotes escaped.
	private static String escapeJson(String s){
		// Returns null for null input; other characters, control characters included, pass through
		// unchanged.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Sends the prepared requestData and returns JSON with responseCode, responseData, rtnMsg,
	 * rtnMsgSub, txId and envUserInfo. responseCode holds the HTTP status unless a local exception
	 * replaced it with a 72xxx code. aspCode is 0 on success, 2 when the service refused, and 1 on
	 * an exception.
	 */
	public String reqSign(String signApiUrl) throws Exception{
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][Naver][Sign] Start");
		int aspCode = 0;

		int responseCode = 0;
		String rtnMsgSub = "";
		String responseData = "";

		// These locals shadow the fields of the same name. Their order matters, because
		// getSignature reads the nonce and timestamp fields that the two calls before it just set.
		String nonce = getNonce();
		String timeStamp = getTimestamp();
		String signature = getSignature();
		
		String envUserInfo = "";
	    String rtnMsg = "";
	    String txId = "";
		
		StringBuffer response = null;
		try {
			// A null or empty URL falls back to the configured base URL plus the v2 sign path.
			if("".equals(signApiUrl) || signApiUrl == null)
				signApiUrl  =  config.getNaverUrl() + config.getNaverSignApi_v2();
			URL obj = new URL(signApiUrl);

			// Null key and trust managers make the context use the JVM defaults; only the protocol
			// is pinned to TLSv1.2.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());

			HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-Naver-Client-Id", clientId);
			connection.setRequestProperty("X-Naver-Nonce", nonce);
			connection.setRequestProperty("X-Naver-Timestamp", timeStamp);
			connection.setRequestProperty("X-Naver-Signature", signature);

			connection.setDoOutput(true);
	        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	        // Each CRLF becomes one "<br>", and a lone CR or LF also becomes one, so the body sent
	        // has no raw line breaks.
	        this.requestData = this.requestData.replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");

	        byte[] postDataBytes = this.requestData.getBytes("UTF-8");
	        wr.write(postDataBytes, 0, postDataBytes.length);
	        wr.flush();
	        wr.close();

			// Any status other than 200 is read from the error stream, so the service's JSON error
			// body is still parsed.
			responseCode = connection.getResponseCode();
			BufferedReader in = null;
			if (responseCode == 200) {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			} else {
				in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
			}
			String inputLine;
			response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			JsonParser parser = new JsonParser();
			// The cast assumes the body is a JSON object. Non-JSON text raises
			// JsonSyntaxException, which is caught below with code 72203.
			JsonObject resultObj = (JsonObject) parser.parse(response.toString());

			rtnMsg = resultObj.get("rtnMsg").getAsString();
	
			// Only on "success" does the call record txId, in both the local variable and
			// resultTxId; on any other rtnMsg, txId stays "".
			if(rtnMsg.equals("success")) {
				txId = resultObj.get("txId").getAsString();
				this.resultTxId = resultObj.get("txId").getAsString();
				aspCode = 0;
			}else {
				// Each known rtnMsg maps to a fixed Korean description in rtnMsgSub, and an
				// unknown value gets a generic one.
				aspCode = 2;
				if (rtnMsg.equals("not_exist_user")) {
					rtnMsgSub = "일치하는 사용자가 존재하지 않음";
				}else if (rtnMsg.equals("send_push_fail")) {
					rtnMsgSub = "토큰이 만료되어 푸시 발송에 실패함";
				}else if (rtnMsg.equals("invalid_param")) {
					rtnMsgSub = "파라미터가 유효하지 않음";
				}else if (rtnMsg.equals("invalid_callback_url")) {
					rtnMsgSub = "callback scheme url이 유효하지 않음";
				}else if (rtnMsg.equals("not_allowed_client")) {
					rtnMsgSub = "네이버인증 scope가 허용되어있지 않음";
				}else if (rtnMsg.equals("device_not_found")) {
					rtnMsgSub = "푸시를 발송할 네이버앱을 찾을 수 없음";
				}else if (rtnMsg.equals("internal_server_error")) {
					rtnMsgSub = "내부 서버 오류";
				}else {
					rtnMsgSub = "알 수 없는 에러";
				}

			}
		} catch (MalformedURLException e) {
			// Each exception type gets its own response code, and all of them set aspCode 1 and
			// put the exception message in responseData.
			responseCode = 72300;
			aspCode = 1;
			responseData = e.getMessage();
		} catch (ProtocolException e) {
			responseCode = 72400;
			aspCode = 1;
			responseData = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			responseCode = 72500;
			aspCode = 1;
			responseData = e.getMessage();
		} catch (JsonSyntaxException e) {
			responseCode = 72203;
			aspCode = 1;
			responseData = e.getMessage();
			rtnMsg = response.toString();
		} catch (IOException e) {
			// IOException comes last because MalformedURLException, ProtocolException and
			// UnsupportedEncodingException are its subclasses and must be caught first.
			responseCode = 72201;
			aspCode = 1;
			responseData = e.getMessage();
		}
		
		// Runs on success and on failure, so on failure the envelope is built with an empty txId.
		envUserInfo = this.cipher.envelopUserInfo(this.config, 
				                     txId, this.userName, this.userBirthday, this.userPhone );
		
		JsonObject obj = new JsonObject();
		obj.addProperty("responseCode", responseCode);
		obj.addProperty("responseData", responseData);
		obj.addProperty("rtnMsg", rtnMsg);
		obj.addProperty("rtnMsgSub", rtnMsgSub);
		obj.addProperty("txId", txId);
		obj.addProperty("envUserInfo", envUserInfo);
		
		Gson gson = new Gson();
		String jsonInfo = gson.toJson(obj);

		// Reporting happens only when an admin URL is set. A failed report is only logged and does
		// not change the returned JSON.
		if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())){
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, 
					"[SimpleSign][Naver][Sign] Admin Connection.("+this.config.getAdminURL()+"/xpass/admin/Auth/sign"+")");
			/** SimpleSign 어드민 웹으로 사용할 정보 전송 */
			String adminInfo = generateAdminRequest(aspCode, jsonInfo);
			boolean adminConnect = SimpleSignUtil.simpleSignDBConnection(
					this.config.getAdminURL(), "/xpass/admin/Auth/sign", adminInfo);
			if(!adminConnect){
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, 
						"[SimpleSign][Naver][Sign]["+aspCode+"] Admin Connection fail.("+this.config.getAdminURL()+"/xpass/admin/Auth/sign"+")");
			}
		}

		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Naver][Sign]["+aspCode+"] End");
		return jsonInfo;
	}

	/**
	 * Fetches the outcome for txId with a signed GET. It returns the result fields only if
	 * cipher.verifyTXID accepts the pair txId and useTransactionId. Otherwise it returns code
	 * 72204 with "txid not match."
	 */
	public String reqSignResult(String signResultApiUrl, String txId, String useTransactionId)
			throws Exception{
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][Naver][Result] Start");
		int responseCode = 0;
		int aspCode = 0;
		String responseData = "";
		String nonce = getNonce();
		String timeStamp = getTimestamp();
		String signature = getSignature();
		String authResult = "";
	    String rtnMsg = "";
		String rtnMsgSub = "";
		String signedData = "";
		String ci = "";
		String envCi = "";
		String signContentStr = "";
		
		try {
			// The default URL is the configured base plus the v2 result path, with txId added
			// directly to the end.
			if("".equals(signResultApiUrl) || signResultApiUrl == null)
				signResultApiUrl  =  config.getNaverUrl() + config.getNaverResultApi_v2() + txId;
			URL obj = new URL(signResultApiUrl);

			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());

			HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-Naver-Client-Id", clientId);
			connection.setRequestProperty("X-Naver-Nonce", nonce);
			connection.setRequestProperty("X-Naver-Timestamp", timeStamp);
			connection.setRequestProperty("X-Naver-Signature", signature);

			connection.setDoOutput(true);

			responseCode = connection.getResponseCode();
			BufferedReader in;

			if (responseCode == 200) {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			} else {
				in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
			}
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			JsonParser parser = new JsonParser();
			JsonObject resultObj = (JsonObject) parser.parse(response.toString());

			// Both fields are optional in the response and stay "" when absent, so a body with
			// neither counts as "no error, not successful".
			if(resultObj.get("authResult") != null)
			     authResult = resultObj.get("authResult").getAsString();

			if(resultObj.get("rtnMsg") != null)
			rtnMsg = resultObj.get("rtnMsg").getAsString();

			// An empty rtnMsg means the request itself was accepted. authResult then decides
			// between success and a refused outcome (aspCode 2).
			if(rtnMsg.contentEquals("")) {
				if(authResult.equals("success")) {; 

					if(resultObj.get("cmsSignedData") != null)
					    signedData = resultObj.get("cmsSignedData").getAsString();
					
					// On success the response is expected to hold a profile object. A missing or
					// null ci is logged, and ci stays "".
					JsonObject objProfile = (JsonObject) resultObj.get("profile");
					
					if(objProfile.get("ci") != null && !objProfile.get("ci").isJsonNull()){
						ci = objProfile.get("ci").getAsString();
						if("".equals(ci)){
							String message = "Naver.reqSignResult - userCi is empty.";
							ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, message);
						}
					}else{
						String message = "Naver.reqSignResult - userCi is null.";
						ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, message);
					}
					
				}else {
					// cancel, pending or any other result
					aspCode = 2;
				}
			}else {
				aspCode = 2;
				if (rtnMsg.equals("invalid_param")) {
					rtnMsgSub = "파라미터가 유효하지 않음";
				}else if (rtnMsg.equals("not_allowed_client")) {
					rtnMsgSub = "네이버인증 scope가 허용되어있지 않음";
				}else if (rtnMsg.equals("internal_server_error")) {
					rtnMsgSub = "내부 서버 오류";
				}else {
					rtnMsgSub = "알 수 없는 오류";
				}
			}

			// Runs only inside the try, so any exception leaves envCi as "".
			envCi = cipher.envelopCI(config, ci, useTransactionId);
		} catch (MalformedURLException e) {
			responseCode = 72300;
			aspCode = 1;
			responseData = e.getMessage();
		} catch (ProtocolException e) {
			responseCode = 72400;
			aspCode = 1;
			responseData = e.getMessage();
		} catch (IOException e) {
			responseCode = 72201;
			aspCode = 1;
			responseData = e.getMessage();
		}

		JsonObject obj = new JsonObject();

		String tmpString = "";
			// This check runs even after an exception, with the txId the caller passed in. A blank
			// responseData is then filled with rtnMsg.
			if (cipher.verifyTXID(this.config, txId, useTransactionId) == 0) {
				if(SimpleSignUtil.isBlank(responseData)){
					responseData = rtnMsg;
				}
				obj.addProperty("responseCode", responseCode);
				obj.addProperty("responseData", responseData);
				obj.addProperty("authResult", authResult);
				obj.addProperty("cmsSignedData", signedData);
				obj.addProperty("envCi", envCi);
				// signContentStr is never set in this method, so signPlain is always "".
				obj.addProperty("signPlain", signContentStr);
				obj.addProperty("rtnMsg", rtnMsg);
				obj.addProperty("rtnMsgSub", rtnMsgSub);
				
			} else {
				tmpString = "txid not match.";
				
				// A mismatch overrides any earlier status and sends only responseCode and
				// responseData.
				responseCode = 72204;
				aspCode = 1;
				
				obj.addProperty("responseCode", responseCode);
				obj.addProperty("responseData", tmpString);
			}

		Gson gson = new Gson();
		String jsonInfo = gson.toJson(obj);
	
		if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())){
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, 
					"[SimpleSign][Naver][Result] Admin Connection.("+this.config.getAdminURL()+"/xpass/admin/Auth/result"+")");
			/** SimpleSign 어드민 웹으로 사용할 정보 전송 */
			String adminInfo = generateAdminRequest(aspCode, jsonInfo);
			boolean adminConnect = SimpleSignUtil.simpleSignDBConnection(
					this.config.getAdminURL(), "/xpass/admin/Auth/result", adminInfo);
			if(!adminConnect){
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, 
						"[SimpleSign][Naver][Result]["+aspCode+"] Admin Connection fail.("+this.config.getAdminURL()+"/xpass/admin/Auth/result"+")");
			}
		}

		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Naver][Result]["+aspCode+"] End");
		return jsonInfo;
	}	

	/**
	 * Decodes a CMS SignedData message and checks the first signer against its embedded
	 * certificate. It returns JSON with responseCode (0 or an error code), responseData, the
	 * signed content reduced by getSignContentStr, and the signer certificate in base64.
	 */
	public String verifySigned(String signedData) throws GeneralSecurityException, OperatorCreationException, CMSException {
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "### Naver.verifySigned Start");
		int responseCode = 0;
		String responseData = "", signContentStr = "";
		Gson gson = new Gson();
		JsonObject obj = new JsonObject();

		byte[] certResult = null;
		String classInfo = "";
		try{
			// Security.addProvider does nothing when a provider with the same name is already
			// installed, so repeated calls do not stack providers.
			Security.addProvider(new BouncyCastleProvider());
			byte[] rawSignedData;
			// Input starting with MI or mi is treated as base64 and anything else as hex, which
			// suits a DER SEQUENCE, whose base64 form starts with MI.
			if(checkBase64(signedData)) rawSignedData = XWBase64Decoder.decode(signedData);
			else rawSignedData = hexStringToByteArray(signedData);
			
			CMSSignedData cms = new CMSSignedData(rawSignedData);
			Store store = cms.getCertificates();
			SignerInformationStore signers = cms.getSignerInfos();

			// The cast assumes encapsulated content. A detached signature has no signed content,
			// and getSignedContent then returns null.
			byte[] contentPlainBytes = (byte[]) cms.getSignedContent().getContent();
			signContentStr = new String(contentPlainBytes, "UTF-8");
	
			// Only the first signer and its first matching certificate are used. An empty signer
			// set or no matching certificate throws NoSuchElementException, which none of the
			// catches below handles.
			SignerInformation signer = signers.getSigners().iterator().next();
			Collection<?> certCollection = store.getMatches(signer.getSID());
			Iterator<?> certIt = certCollection.iterator();
			X509CertificateHolder signCert = (X509CertificateHolder) certIt.next();
			X509CertificateHolder certHolder = (X509CertificateHolder) store.getMatches(signer.getSID()).iterator().next();
			X509Certificate cert = null;
			
			// A failed first check returns at once with only responseCode 23010 and responseData,
			// with no signContentStr or userCertStr.
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signCert))) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### Naver.verifySigned Check Line 450");
				responseCode = 23010;
				responseData = "Signature Verifier fail.";
				obj.addProperty("responseCode", responseCode);
				obj.addProperty("responseData", responseData);
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned Signature Verifier fail.");
				return gson.toJson(obj);
			}
			else {
				
				
				try{
					// Converting to a JCA certificate is needed for the public key and the DER
					// encoding used below and in userCertStr.
					cert = new JcaX509CertificateConverter().getCertificate(certHolder);
				}catch (CertificateException e) {
					responseCode = 23010;
					responseData = e.getMessage();
					obj.addProperty("responseCode", responseCode);
					obj.addProperty("responseData", responseData);
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CertificateException : " + responseData);
					
					return gson.toJson(obj);
				}
				
				String algorithm = cert.getSigAlgName();
				String certfiResult = XWBase64Encoder.encode(cert.getPublicKey().getEncoded());
				String signContentStrBase64 = XWBase64Encoder.encode(signContentStr.getBytes("UTF-8"));
				String signatureBase64 = XWBase64Encoder.encode(signer.getSignature());

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Naver.verifySigned certfiResult.sigAlgName : " + algorithm);
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Naver.verifySigned certfiResult.publicKeyBase64 : " + certfiResult);
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Naver.verifySigned signContentStr.signContentStrBase64 : " + signContentStrBase64);
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Naver.verifySigned signer.signatureBase64 : " + signatureBase64);

				// The DER bytes are kept so that userCertStr can be filled even if the second
				// check fails.
				certResult = cert.getEncoded();

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Naver.verifySigned signContentStr : " + signContentStr);
				// The signer's own algorithm over the signed attributes, where there are any.
				if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
					responseCode = 0;
					responseData = "Success";
				} else {
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### Naver.verifySigned Check Line 530");
					responseCode = 23010;
					responseData = "Signature Verifier fail.";
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned " + responseData);
				}
			}
			
		}catch (CMSException e) {
			responseCode = 34070;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CMSException : " + responseData);
		} catch (UnsupportedEncodingException  e) {
			responseCode = 72500;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned UnsupportedEncodingException : " + responseData);
		} catch (CertificateException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CertificateException : " + responseData);
		} catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned NoSuchAlgorithmException : " + responseData);
		} catch (InvalidKeyException e) {
			responseCode = 34290;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned InvalidKeyException : " + responseData);
		} catch (SignatureException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned SignatureException : " + responseData);
		} catch (OperatorCreationException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned OperatorCreationException : " + responseData);
		} catch (NoSuchProviderException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned NoSuchProviderException : " + responseData);
		}
		
		// Runs after every path that did not return early. Content that is not a JSON object with
		// a data member throws from getSignContentStr, outside the try.
		signContentStr = "".equals(signContentStr) ? "" : getSignContentStr(signContentStr);
		obj.addProperty("responseCode", responseCode);
		obj.addProperty("responseData", responseData);
		obj.addProperty("signContentStr", signContentStr);
		// Holds the base64 DER of the signer certificate, or "" when the method failed before
		// reaching it.
		obj.addProperty("userCertStr", certResult == null ? "" : XWBase64Encoder.encode(certResult));
		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "### Naver.verifySigned End");
		return gson.toJson(obj);
	}

	/**
	 * Validates a PKIX path built from the first two certificates in the base64 CMS message
	 * against anchors loaded from the key store directory. Revocation checks are off, and the path
	 * is checked at the current time.
	 */
	public String extractCertificateFromCms(String cmsContent) {
		int responseCode = 0;
		String responseData = "";

		Security.addProvider(new BouncyCastleProvider());
		try{
			CMSSignedData cmsSignedData = new CMSSignedData(XWBase64Decoder.decode(cmsContent));
			
			List<X509Certificate> X509CertificateList = new ArrayList<X509Certificate>();
			Collection<X509CertificateHolder> allCerts = cmsSignedData.getCertificates().getMatches(null);

			for (X509CertificateHolder holder : allCerts) {
				X509Certificate x509Certificate = new JcaX509CertificateConverter().getCertificate(holder);
				X509CertificateList.add(x509Certificate);
			}
			
			List <X509Certificate> checkCerts = new ArrayList<X509Certificate>(); 
			// The message must carry at least two certificates, or get throws
			// IndexOutOfBoundsException. Their order in the message becomes the path order.
			checkCerts.add(X509CertificateList.get(0));
			checkCerts.add(X509CertificateList.get(1));
			CertPath cp = CertificateFactory.getInstance("X.509", "BC").generateCertPath(checkCerts);
		    Set<TrustAnchor> anchor = new HashSet<>();
			// The key store's certificates are the trust anchors, not a root that the message carries.
			File[] store = config.getKeydbDir() == null ? null : new File(config.getKeydbDir()).listFiles((d, n) -> n.endsWith(".pem") || n.endsWith(".der"));
			// A missing directory gives no anchors, and a file that cannot be read is skipped.
			for (int i = 0; store != null && i < store.length; i++)
				try (InputStream in = new FileInputStream(store[i])) {
					anchor.add(new TrustAnchor((X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(in), null));
				} catch (IOException e) {}
			
			CertPathValidator cpv = CertPathValidator.getInstance("PKIX", "BC");
		    // PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
		    // which lands in the 34290 catch below.
		    PKIXParameters pkixParams = new PKIXParameters(anchor);
		    pkixParams.setRevocationEnabled(false);
		    pkixParams.setDate(new Date());

		    PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv.validate(cp, pkixParams);

			if(result.getTrustAnchor().getTrustedCert() != null){
				responseCode = 0;
				responseData = "Success";
			} else {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### Naver.verifySigned Check Line 530");
				responseCode = 23010;
				responseData = "Certificate cain fail.";
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned Signature Verifier fail.");
			}
			
		}catch (CMSException e) {
			responseCode = 34070;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CMSException : " + responseData);
		} catch (CertificateException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CertificateException : " + responseData);
		} catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned NoSuchAlgorithmException : " + responseData);
		}  catch (InvalidAlgorithmParameterException e) {
			responseCode = 34290;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned InvalidKeyException : " + responseData);
		} catch (CertPathValidatorException e) {
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned CertPathValidatorException : " + responseData);
		} catch (NoSuchProviderException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Naver.verifySigned NoSuchProviderException : " + responseData);
		}
		
		return "";
	}

	/**
	 * Only the first two characters are checked, so any other string counts as hex. A null
	 * argument throws NullPointerException.
	 */
	public boolean checkBase64(String base64String) {
		/**
		 *  checkBase64
		 *   - 파라미터로 넘어온 문자열이 base64 or hex인지 확인
		 */
		String tmpPrefix_01 = "MI";
		String tmpPrefix_02 = "mi";

		if(base64String.startsWith(tmpPrefix_01)) {
			return true;
		}else if(base64String.startsWith(tmpPrefix_02)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Each pair of hex digits becomes one byte; "0aff" gives {10, -1}, from 0<<4+10 and
	 * 15<<4+15=255. An odd length throws on charAt(i+1), and a non-hex character counts as digit
	 * -1.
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


	/**
	 * Wraps the input unchanged as responseData with responseCode 0; nothing is decoded.
	 */
	public String deEnvelopeData(String envelopData) {
		int responseCode = 0;
		String responseData = "", rtn = "";

		Gson gson = new Gson();
		JsonObject obj = new JsonObject();

		responseData = envelopData;
		obj.addProperty("responseCode", responseCode);
		obj.addProperty("responseData", responseData);
		rtn = gson.toJson(obj);

		return rtn;
	}

	public String getSignContentStr(String jsonStr) {
		JsonParser parser = new JsonParser();
		JsonObject resultObj = (JsonObject) parser.parse(jsonStr);
		// Takes the JSON text of "data" and strips every bracket and double quote, including any
		// inside the message. {"data":[{"내용":"hi"}]} gives {내용:hi}.
		String signContentStr = resultObj.get("data").toString().replace("[", "").replace("]", "").replace("\"", "");
		return signContentStr;
	}
	
	/**
	 * Posts requestData with the client id and secret as headers, with no HMAC signature. The
	 * returned rtnMsg holds the service's error code, or the session key when no error is
	 * reported.
	 */
	public String getSession(String url){
		int responseCode = 0;
		String msg = "";
		String publicKey = "";
		String responseData = "";
		String rtnMsgSub = "";
	    String rtnMsg = "";
		
		String clientId = this.config.getNaverClientID();
		String clientSecret = this.config.getNaverClientSecret();
		
		StringBuffer response = null;
		try {
			URL obj = new URL(url);

			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());

			HttpsURLConnection connection = (HttpsURLConnection) obj.openConnection();
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Accept-Language", "ko,en-US;q=0.9,en;q=0.8");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Content-Length","300");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Naver-Client-Id", clientId);
			connection.setRequestProperty("X-Naver-Client-Secret", clientSecret);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			
	        this.requestData = this.requestData.replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");

			byte[] postDataBytes = this.requestData.getBytes("UTF-8");
			wr.write(postDataBytes, 0, postDataBytes.length);
			wr.flush();
			wr.close();

			responseCode = connection.getResponseCode();
			BufferedReader in = null;
			if (responseCode == 200) {
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			} else {
				in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
			}
			String inputLine;
			response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			JsonParser parser = new JsonParser();
			JsonObject resultObj = (JsonObject) parser.parse(response.toString());
			
			// A rtnMsg in the response marks failure and is passed through. Otherwise sessionKey,
			// when present, is returned in rtnMsg.
			if(resultObj.get("rtnMsg") != null) {
				rtnMsg = resultObj.get("rtnMsg").getAsString();
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Naver.getSession "+"Fail");
			}else {
				if(resultObj.get("sessionKey") != null) {
					rtnMsg = resultObj.get("sessionKey").getAsString();
				}
			}
		} catch (MalformedURLException e) {
			responseCode = 72300;
			responseData = e.getMessage();
		} catch (ProtocolException e) {
			responseCode = 72400;
			responseData = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			responseCode = 72500;
			responseData = e.getMessage();
		} catch (JsonSyntaxException e) {
			responseCode = 72203;
			responseData = e.getMessage();
			rtnMsg = response.toString();
		} catch (IOException e) {
			responseCode = 72201;
			responseData = e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData = e.getMessage();
		} catch (KeyManagementException e) {
			responseCode = 73030;
			responseData = e.getMessage();
		}
		JsonObject obj = new JsonObject();

		obj.addProperty("responseCode", responseCode);
		obj.addProperty("responseData", responseData);
		obj.addProperty("rtnMsg", rtnMsg);

		Gson gson = new Gson();
		String jsonInfo = gson.toJson(obj);

		return jsonInfo;
	}

	/**
	 * Wraps one sign or result outcome for the admin endpoint. It uses the non-v2 API paths from
	 * config and a SHA256 hash of the client id plus base URL, built by cipher.getHash.
	 */
	public String generateAdminRequest(int aspCode, String aspData){
		String signRequest = "";
		Gson gson = new Gson();
		JsonObject obj = new JsonObject();

		// Hashes the client id joined directly to the base URL with no separator.
		String authId = cipher.getHash("SHA256", this.config.getNaverClientID() + this.config.getNaverUrl());
		obj.addProperty("authId", authId);
		obj.addProperty("authName", "Naver");
		obj.addProperty("authURL", this.config.getNaverUrl());
		obj.addProperty("authSign", this.config.getNaverSignApi());
		obj.addProperty("authResult", this.config.getNaverResultApi());
		obj.addProperty("authPrice", this.config.getNaverPrice());

		obj.addProperty("aspCode", aspCode);
		obj.addProperty("aspData", aspData);
		
		signRequest = gson.toJson(obj);

		return signRequest;
	}

	/**
	 * Hashes the key with SHA-1 and copies the first blockSize bytes, 16 of the 20-byte digest for
	 * AES-128.
	 */
	private static byte[] getKeyBytes(final String key, final int blockSize) {
		byte[] keyBytes = {};
		try {
			// 라이브러리 SHA1사용해 바이트 변환
			MessageDigest sha = MessageDigest.getInstance("SHA1");
			byte[] b = sha.digest(key.getBytes("UTF-8"));
			keyBytes = new byte[blockSize];
			// Math.min keeps the copy in bounds when blockSize is larger than the digest length,
			// and the rest of the key is then left as zero bytes.
			System.arraycopy(b, 0, keyBytes, 0, Math.min(keyBytes.length, b.length));

		} catch (Exception e) {

		}
		// Any exception leaves an empty array. SecretKeySpec rejects an empty key, so encryption
		// would then fail with IllegalArgumentException.
		return keyBytes;

	}


	/**
	 * AES/CBC/PKCS5 with the fixed IV and a key derived from clientSecret. A 5-byte UTF-8 value
	 * pads to one 16-byte block, which is 24 base64 characters.
	 */
	public static String getEncryptValue(String cipherInput, String clientSecret) throws Exception {
		byte[] ivbyteArr = AES_INITBECTOR.getBytes("UTF8");
		byte[] keybyteArr = getKeyBytes(clientSecret, BLOCK_SIZE);
		// 암호 마침 PKCS5Padding
		return doEncryptWithRkcs5(cipherInput, keybyteArr, ivbyteArr);
	}

	/**
	 * keyBytes must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. PKCS5 always adds
	 * padding, so the output is 16 × (n/16 + 1) bytes for n input bytes.
	 */
	public static String doEncryptWithRkcs5(String inputStr, byte[] keyBytes, byte[] ivbyteArr) throws Exception {
		byte[] input = inputStr.getBytes("UTF8");

		SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM_AES);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(ALGORITHM_AES_CBC_PKCS5);
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivbyteArr));

		// A null inputStr has already thrown on getBytes above, and an empty one still yields one
		// full padding block.
		byte[] cipherText = cipher.doFinal(input);

		return XWBase64Encoder.encode(cipherText);
	}
	
}
