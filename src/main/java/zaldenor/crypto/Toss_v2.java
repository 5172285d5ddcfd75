/*
 * Obtains a client-credentials bearer token, posts a signing request whose user fields are
 * encrypted under a fresh session, then posts a result query that rebuilds that session to decrypt
 * the returned CI. The session does not stay in the object. requestSign returns it enveloped to
 * the server certificate as envSessionInfo, and the caller must pass that string back into
 * requestSignResult together with the txId. The setOption overloads fill fields that every sign
 * request sends, and accessToken must be set, either by requestAccessToken or by setAccessToken,
 * before either request. Each request method reports failures inside its returned string instead
 * of throwing, and posts a summary built by generateAdminRequest when an admin URL is configured.
 * The remaining helpers verify a signature and reshape certificate, Base64 and hex strings.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Encoder;

/**
 * One instance holds the options, token and last txId, doc and signedDoc for one caller. The
 * fields are plain and unsynchronized, so threads that share an instance also share all of this
 * state.
 */
public class Toss_v2 {
	
	/******************************************** Options default value  ***********************************************/
	String PEMStart = "-----BEGIN CERTIFICATE-----";
	String PEMEnd   = "-----END CERTIFICATE-----";
	String newLine = "\n";
	private String clientId = "";
	private String clientSecret = "";
	/**
	 * Set only by a successful requestAccessToken or by setAccessToken. Both request methods put
	 * it after "Bearer " in the Authorization header.
	 */
	private String accessToken;
	private String tokenType;


	/**
	 * requestSign overwrites this with the txId the server returns. requestSignResult compares the
	 * server's txId against its reqTxId argument, not against this field.
	 */
	private String txId;
	private String doc;
	private String signedDoc;
	private String docPlain = null;

	
	/**
	 * These defaults go into every sign request unless setOption replaces them. requestType is
	 * only sent after requestSign checks it against selectFlag.
	 */
	private String docType = "TEXT";
	private String signatureType = "PKCS7";
	private String triggerType = "PUSH";
	private String requestType = "USER_PERSONAL";
	private String level = "LEVEL1";

	/**
	 * These stay null until setOption fills them. requestSign rejects null or blank values before
	 * anything is sent.
	 */
	private String userName = null, userPhone = null, userBirthday = null, userCi = null;
	private Boolean needsRandomValue = false;

	private String docTitle = "전자서명";
	/**
	 * 3600 seconds is one hour. The value is sent as a JSON number.
	 */
	private int expireSeconds = 3600;
	private Boolean skipConfirmDoc = false;
	private Boolean hideDoc = false;
	private String serviceName = "전자서명";

	/**
	 * cipher is built only by the config constructor. generateAdminRequest and both request
	 * methods call it.
	 */
	public ZaldenorConfig config = null; 
	/**
	 * requestSign and requestSignResult keep their sessions in local variables and never assign
	 * this field.
	 */
	public TossCertSession tossCertSession = null;
	Cipher cipher;
	/***********************************************  Constructor ***********************************************/
	public Toss_v2(String clientId, String clientSecret)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
	/**
	 * Builds the Cipher from the same config and copies the client credentials out of it, so
	 * getClientID matches what requestAccessToken sends.
	 */
	public Toss_v2(ZaldenorConfig config)
	{
		this.config = config;
		this.cipher = new Cipher(this.config);
		this.clientId = this.config.getTossClientID();
		this.clientSecret = this.config.getTossClientSecret();
	}
	
	/*********************************************** Get & Set Method ***********************************************/
	public String getClientID()
	{
		return this.clientId;
	}
	
	public String getClientSecret()
	{
		return this.clientSecret;
	}
	
	/**
	 * Option names must match exactly and are case-sensitive. The method returns 0 when a field
	 * was set and -1 for an unknown name, leaving every field unchanged in that case. A null
	 * option throws NullPointerException from equals.
	 */
	public int setOption(String option, String value)
	{
		if(option.equals("docTitle") == true){ this.docTitle = value; }		
		else if(option.equals("docType") == true){ this.docType = value; }
		else if(option.equals("serviceName") == true){ this.serviceName = value; }

		else if(option.equals("signatureType") == true){ this.signatureType = value; }
		else if(option.equals("triggerType") == true){ this.triggerType = value; }
		else if(option.equals("requestType") == true){ this.requestType = value; }
		else if(option.equals("level") == true){ this.level = value; }
		
		else if(option.equals("userName") == true){ this.userName = value; }
		else if(option.equals("userPhone") == true){ this.userPhone = value; }
		else if(option.equals("userBirthday") == true){ this.userBirthday = value; }		
		else if(option.equals("userCi") == true){ this.userCi = value; }		

		else
		{ 
			return -1; 
		}
		return 0;
	}
	
	/**
	 * Only expireSeconds takes an int. Any other name returns -1.
	 */
	public int setOption(String option, int value)
	{
		if(option.equals("expireSeconds") == true){ this.expireSeconds = value; }

		else
		{ 
			return -1; 
		}
		return 0;
	}
	
	/**
	 * The three flags are stored as given, including null.
	 */
	public int setOption(String option, Boolean value)
	{
		if(option.equals("hideDoc") == true){ this.hideDoc = value; }
		else if(option.equals("skipConfirmDoc") == true){ this.skipConfirmDoc = value; }
		else if(option.equals("needsRandomValue") == true){ this.needsRandomValue = value; }
		else
		{ 
			return -1; 
		}
		return 0;
	}
	
	public void setAccessToken(String token)
	{
		this.accessToken = token;
	}
	
	public String getAccessToken()
	{
		return this.accessToken;
	}
	
	public void setTxId(String txId)
	{
		this.txId = txId;
	}
	
	public String getTxId()
	{
		return this.txId;
	}
	
	public void setDoc(String doc)
	{
		this.doc = doc;
	}
	
	public String getDoc()
	{
		return this.doc;
	}
	
	public void setSignedDoc(String signedDoc)
	{
		this.signedDoc = signedDoc;
	}
	
	public String getSignedDoc()
	{
		return this.signedDoc;
	}
	
	/**
	 * Only the space character is stripped. For example, "  " returns true, while "\t" returns
	 * false because the tab remains.
	 */
	public boolean checkString(String str){
		if(str == null || str.replace(" ","").isEmpty())
			return true;
		else
			return false;
	}
	
	/*************************************************** Sign Request ********************************************************/
	public String  requestSign(String brokerApiUrl, int selectFlag, String docString)
	{
		// selectFlag 1 requires requestType USER_PERSONAL plus name, phone and birthday, and flag
		// 2 requires USER_CI plus a CI. Any other flag sends the request with no requestType and
		// no user fields. Validation failures return a plain text message, not JSON, before any
		// network call, admin report or end log.
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Sign] Start");
		String tossApiResultCode = "";
		// 0 means success, 2 means the server answered FAIL, and 1 means an exception occurred.
		// The admin report sends this value as aspCode.
		int resultCode = 0;
		String tossApiSignUrl = "", docString64 = "", sessionKey = "";
		// responseCode stays "0" on success, takes the server's errorCode on FAIL, and becomes
		// "73000" on an exception. It is reported to the admin server only.
		String responseCode = "0", errorType = "", errorCode = "", errorReason = "";
		String requestedDt = "", adminResponseData = "";
		String reqStr = "";
		boolean result = false;
		
		// If no token was set, string concatenation produces "Bearer null".
		String authorization = "Bearer " + this.accessToken;
		String version = "", id = "", algorithm = "", secretKey = "", iv = "";
		String encSessionInfo = "";
		TossCertSessionGenerator tossCertSessionGenerator = null;
		tossCertSessionGenerator = new TossCertSessionGenerator();
		// A new AES_CBC session is created on every call, so a retried sign request cannot reuse
		// an earlier envSessionInfo.
		TossCertSession tossCertSession = tossCertSessionGenerator.generate("AES_CBC");
		// Only sessionKey goes to the signing server in plain form. The secret key and IV leave
		// this method only inside the envelope.
		sessionKey = tossCertSession.getSessionKey();

		// All six session fields are serialized so requestSignResult can construct an equal
		// TossCertSession from them.
		JsonObject sessionObject = new JsonObject();
		sessionObject.addProperty("version", tossCertSession.getVersion());
		sessionObject.addProperty("id", tossCertSession.getId());
		sessionObject.addProperty("algorithm", tossCertSession.getAlgorithm());			
		sessionObject.addProperty("secretKey", tossCertSession.getSecretKey());		
		sessionObject.addProperty("iv", tossCertSession.getIv());		
		sessionObject.addProperty("encryptedSessionKey", tossCertSession.getEncryptedSessionKey());	

		String sessionObjectJson = new GsonBuilder().disableHtmlEscaping().create().toJson(sessionObject);
		ZaldenorLib cipher1 = new ZaldenorLib(this.config);
		EnvelopeData envEnv= null;
		// Asks for UTF-8 and falls back to the default EnvelopeData constructor if that encoding
		// is rejected.
		try {
			envEnv = new EnvelopeData(this.config, "UTF-8");

		}catch(UnsupportedEncodingException uee){
			envEnv = new EnvelopeData(this.config);
		}
		// The session JSON is enveloped to the server certificate PEM that ZaldenorLib provides.
		// The result is the only thing that carries this session forward to requestSignResult.
		encSessionInfo = envEnv.envelopeData(new String(cipher1.getServerCertPem()), sessionObjectJson);
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();	
		JsonObject jsonSendObject = new JsonObject();
		JsonObject jsonReturnObject = new JsonObject();
		
		// Every option field is sent on each call, whether or not setOption changed it.
		jsonSendObject.addProperty("docTitle", this.docTitle);
		jsonSendObject.addProperty("doc", docString);
		jsonSendObject.addProperty("docType", this.docType);
		jsonSendObject.addProperty("signatureType", this.signatureType);
		jsonSendObject.addProperty("triggerType", this.triggerType);
		jsonSendObject.addProperty("level", this.level);
		jsonSendObject.addProperty("expireSeconds", this.expireSeconds);
		jsonSendObject.addProperty("hideDoc", this.hideDoc);	
		jsonSendObject.addProperty("skipConfirmDoc", this.skipConfirmDoc);
		jsonSendObject.addProperty("needsRandomValue", this.needsRandomValue);
		jsonSendObject.addProperty("serviceName", this.serviceName);	

		jsonSendObject.addProperty("sessionKey", sessionKey);	

		// request type specific user fields, encrypted with the session
		if(selectFlag == 1)
		{
			// requestType must agree with the flag. For example, flag 1 with requestType "USER_CI"
			// returns "Invalid : mode value".
			if("USER_PERSONAL".equals(this.requestType))
			{
				// The fields are checked in order, so the first empty one decides which message is
				// returned.
				if(checkString(userName) == true){return "Null :userName value";}
				if(checkString(userPhone) == true){return "Null : userPhone value";}
				if(checkString(userBirthday) == true){return "Null : userBirthday value";}
				jsonSendObject.addProperty("requestType", this.requestType);
				// Each value is encrypted separately under the session, so the request body never
				// holds these values in plain text.
				jsonSendObject.addProperty("userName", tossCertSession.encrypt(this.userName));			
				jsonSendObject.addProperty("userPhone", tossCertSession.encrypt(this.userPhone));		
				jsonSendObject.addProperty("userBirthday", tossCertSession.encrypt(this.userBirthday));	
			}
			else
				return "Invalid : mode value";
		}
		else if(selectFlag == 2)
		{
			if("USER_CI".equals(this.requestType))
			{
				if(checkString(userCi) == true){return "Null : userCi value";}
				jsonSendObject.addProperty("requestType", this.requestType);
				jsonSendObject.addProperty("userCi", tossCertSession.encrypt(this.userCi));			
			}
			else
				return "Invalid : mode value";				
		}	
		reqStr = gson.toJson(jsonSendObject);
		
		try	{
			// "".equals(null) is false, so a null URL falls through to the second test. Either an
			// empty or a null URL uses the configured base URL plus the sign path; any other value
			// is used verbatim.
			if("".equals(brokerApiUrl)|| brokerApiUrl == null)
				tossApiSignUrl = config.getTossUrl() + config.getTossSignApi();
			else
				tossApiSignUrl = brokerApiUrl;

			// request sign post
			URL url = new URL(tossApiSignUrl);
			// Passing null key and trust managers makes the context use the JVM's default
			// managers, with TLSv1.2 as the protocol.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();	
			
			httpConn.setSSLSocketFactory( sslContext.getSocketFactory() );
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Authorization", authorization);
			httpConn.setDoOutput(true);

			OutputStream outputStream = httpConn.getOutputStream();
			DataOutputStream wr = new DataOutputStream(outputStream);
			// Encoding explicitly as UTF-8 keeps multibyte characters in docTitle or doc intact.
			wr.write(reqStr.getBytes("utf-8")); wr.flush(); wr.close();

			// response 결과 Json 객체로 변경
			int httpResponseCode = httpConn.getResponseCode();
			BufferedReader br = null;
			// Any non-200 status is read from the error stream. When that stream is null, the
			// resulting NullPointerException ends in the catch block with code 73000.
			if (httpResponseCode == 200) // 정상 호출
				br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
			else  // 에러 발생
				br = new BufferedReader(new InputStreamReader(httpConn.getErrorStream(), "UTF-8"));
			// readLine drops the line breaks. Joining the lines without separators still gives
			// parseable JSON.
			String inputLine; StringBuffer rsline = new StringBuffer();
			while((inputLine = br.readLine()) != null)
			{
				rsline.append(inputLine);
			}
			br.close();

			JsonParser jsonparser = new JsonParser();
			// If the top-level value is not an object, the cast throws ClassCastException, which
			// is caught below.
			JsonObject jsonobject = (JsonObject) jsonparser.parse(rsline.toString());				
			jsonReturnObject.addProperty("resCode", httpResponseCode);

			errorCode = "";
			
			// Any resultType other than "FAIL" is treated as success, which then requires a
			// "success" object. If that object is missing, the exception is caught with resultCode
			// 1.
			String resultType = jsonobject.get("resultType").getAsString();
			jsonReturnObject.addProperty("resultType", resultType);
			
			if(resultType.equals("FAIL"))
			{
				tossApiResultCode = "FAIL";
				resultCode = 2;
				
				JsonObject jsonError = (JsonObject) jsonobject.get("error");
				
				errorType = jsonError.get("errorType").getAsString();
				errorCode = jsonError.get("errorCode").getAsString();
				responseCode = errorCode;
				errorReason = jsonError.get("reason").getAsString();
				// The admin report carries the server's reason on failure and requestedDt on
				// success.
				adminResponseData = errorReason;
				
				jsonReturnObject.addProperty("errorType", errorType);
				jsonReturnObject.addProperty("errorCode", errorCode);
				jsonReturnObject.addProperty("errorReason", errorReason);		
			}
			else
			{
				tossApiResultCode = "SUCCESS";
				JsonObject jsonSuccess = (JsonObject) jsonobject.get("success");
				
				// This assigns the txId field, not a local variable, so getTxId returns it after
				// the call.
				txId = jsonSuccess.get("txId").getAsString();
				requestedDt = jsonSuccess.get("requestedDt").getAsString();
				adminResponseData = requestedDt;

				
				// Passes whatever user fields are set. Under flag 2 these may still be null.
				String envUserInfo = cipher.envelopUserInfo(this.config, txId, userName, userBirthday, userPhone);
				jsonReturnObject.addProperty("txId", txId);
				// The caller must pass this string back unchanged as encSessionInfo to
				// requestSignResult.
				jsonReturnObject.addProperty("envSessionInfo", encSessionInfo);
				jsonReturnObject.addProperty("accessToken", this.accessToken);
				jsonReturnObject.addProperty("requestedDt", requestedDt);
				jsonReturnObject.addProperty("envUserInfo", envUserInfo);
				
			}
		} catch(Exception e) {
			// Network, parse, missing-field and crypto errors all arrive here. The response keeps
			// any resCode or resultType that was added before the failure.
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.requestSignResult fail(" + e.toString() + ").");
			responseCode = "73000";
			
			errorReason = "Toss.requestSignResult fail(" + e.toString() + ").";
			adminResponseData = errorReason;
			jsonReturnObject.addProperty("errorCode", responseCode);
			jsonReturnObject.addProperty("errorReason", errorReason);
			resultCode = 1;
		}
		
		// admin connection
		JsonObject adminObject = new JsonObject();
		
		// The admin summary holds only responseCode and responseData, not the full response
		// returned to the caller.
		adminObject.addProperty("responseCode", responseCode);
		adminObject.addProperty("responseData", adminResponseData);
		String AdminDataToss =  new Gson().toJson(adminObject);
		
		// The report is sent only when the admin URL is neither null nor empty.
		if(this.config.getAdminURL() != null && !("".equals(this.config.getAdminURL())))
		{
			String url = "/xpass/admin/Auth/result";
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Sign] Admin Connection.("+this.config.getAdminURL() +	"/xpass/admin/Auth/result"+")");
			reqStr = generateAdminRequest(resultCode, AdminDataToss);
			// This reassignment means the request is posted to the sign path.
			url = "/xpass/admin/Auth/sign";
			result = SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), url,  reqStr);
			// A failed admin post is only logged. It never changes the returned JSON.
			if(result == false)
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Sign][" + resultCode + "] Admin Connection fail.(" + this.config.getAdminURL() +"/xpass/admin/Auth/result"+")");			
		}
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Sign][" + resultCode + "] End");
		return gson.toJson(jsonReturnObject);
	}
	
	public String  requestSignResult(String brokerApiUrl, String reqTxId, String userKey, String encSessionInfo)
	{
		// Needs the reqTxId and envSessionInfo from requestSign plus a userKey. De-enveloping and
		// session parsing happen before the try block, so exceptions from those steps reach the
		// caller instead of becoming a 73000 response.
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Result] Start");

		String tossApiResultCode = "";
		int resultCode = 0;
		String tossApiResultUrl = "", docString = "", sessionKey = "";
		String resCode = "", resultType = "", errorType = "", errorCode = "", errorReason = "";
		String txId = "", docString64 = "", signedDocString64 = "", status = "", requestedDt = "", completedDt = "";
		String reqStr = "";
		boolean result = false;
		String envCi = "";
		
		String authorization = "Bearer " + this.accessToken;
		// This is a default Gson with HTML escaping on, unlike the instance in requestSign.
		Gson gson = new Gson();
		JsonObject rJsonObject = new JsonObject();
		JsonObject jsonUserInfo = new JsonObject();
		
		// The request body holds only txId and sessionKey.
		jsonUserInfo.addProperty("txId", reqTxId);
		EnvelopeData envEnv= null;
		try {
			envEnv = new EnvelopeData(this.config, "UTF-8");
		}catch(UnsupportedEncodingException uee){
			envEnv = new EnvelopeData(this.config);
		}
		// Recovers the session JSON that requestSign enveloped.
		String sessionInfo = envEnv.deEnvelopeData(encSessionInfo);

		JsonParser jsonparser = new JsonParser();
		JsonObject jsonSessionInfo = (JsonObject) jsonparser.parse(sessionInfo);
		// string to session info
		TossCertSession tossCertSession1 = new TossCertSession(jsonSessionInfo.get("version").getAsString(), 
				jsonSessionInfo.get("id").getAsString(), 
				jsonSessionInfo.get("algorithm").getAsString(), 
				jsonSessionInfo.get("secretKey").getAsString(), 
				jsonSessionInfo.get("iv").getAsString(), 
				jsonSessionInfo.get("encryptedSessionKey").getAsString());
		// The session key is taken from the rebuilt session, so it comes from the same six fields
		// that requestSign stored.
		jsonUserInfo.addProperty("sessionKey", tossCertSession1.getSessionKey());
		reqStr = gson.toJson(jsonUserInfo);

		String respDecCi = "";
		String respDecUserName = "";
		try	{
			// request sign result post
			if("".equals(brokerApiUrl)|| brokerApiUrl == null)
				tossApiResultUrl = config.getTossUrl() + config.getTossResultApi();
			else
				tossApiResultUrl = brokerApiUrl;
			// URL selection follows the same rule as requestSign, but uses the configured result
			// path.
			URL url = new URL(tossApiResultUrl);
			
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
			
			httpConn.setSSLSocketFactory( sslContext.getSocketFactory() );
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Authorization", authorization);
			httpConn.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
			// writeBytes writes only the low eight bits of each char.
			wr.writeBytes(reqStr); wr.flush(); wr.close();

			// response 결과 Json 객체로 변경
			int responseCode = httpConn.getResponseCode();
			BufferedReader br = null;
			if (responseCode == 200) // 정상 호출
				br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
			else  // 에러 발생
				br = new BufferedReader(new InputStreamReader(httpConn.getErrorStream(), "UTF-8"));
			String inputLine; StringBuffer rsline = new StringBuffer();
			while((inputLine = br.readLine()) != null)
			{
				rsline.append(inputLine);
			}
			br.close();

			JsonParser jsonSessionRet = new JsonParser();
			JsonObject jsonRet = (JsonObject) jsonSessionRet.parse(rsline.toString());

			rJsonObject.addProperty("resCode", responseCode);
			// Uses the same resultType rule as requestSign: anything but "FAIL" is read as
			// success.
			resultType = jsonRet.get("resultType").getAsString();
			rJsonObject.addProperty("resultType", resultType);
			
			if(resultType.equals("FAIL"))
			{
				tossApiResultCode = "FAIL";
				resultCode = 2;
				
				JsonObject jsonError = (JsonObject) jsonRet.get("error");
				errorType = jsonError.get("errorType").getAsString();
				errorCode = jsonError.get("errorCode").getAsString();
				errorReason = jsonError.get("reason").getAsString();

				rJsonObject.addProperty("errorType", errorType);
				rJsonObject.addProperty("errorCode", errorCode);
				rJsonObject.addProperty("errorReason", errorReason);		
			}
			else
			{
				tossApiResultCode = "SUCCESS";
				
				JsonObject jsonSuccess = (JsonObject) jsonRet.get("success");
				// doc and signedDoc are optional. They are stored in the fields even when a later
				// txId check fails.
				if (jsonSuccess.get("doc") != null)
				{
					docString = jsonSuccess.get("doc").getAsString();
					this.doc = docString;
				}
				if (jsonSuccess.get("signedDoc") != null)
				{    
					signedDocString64 = jsonSuccess.get("signedDoc").getAsString();
					this.signedDoc = signedDocString64;
				}
				
				txId = jsonSuccess.get("txId").getAsString();
				// A mismatch returns plain text, not JSON, and skips both the admin report and the
				// end log.
				if(txId.equals(reqTxId) == false)
					return "Invalid txId value";
				
				status = jsonSuccess.get("status").getAsString();
				requestedDt = jsonSuccess.get("requestedDt").getAsString();
				// completedDt is required. If it is absent, the exception is caught as 73000.
				completedDt = jsonSuccess.get("completedDt").getAsString();
				
				JsonObject jsonPersonalData = (JsonObject) jsonSuccess.get("personalData");
				// The CI is decrypted with the rebuilt session, and it is the only field read from
				// personalData.
				String Ci = tossCertSession1.decrypt( jsonPersonalData.get("ci").getAsString() );//UserCI
				
				// The CI is enveloped with userKey before the txId check, so this work happens
				// even when the check rejects the result.
				envCi = cipher.envelopCI(this.config, Ci, userKey);
				
				
				// A return of 0 means the txId matches userKey. Any other value yields error 72204
				// and resultCode 1, and no signed data or envCi is returned.
				if(cipher.verifyTXID(this.config, reqTxId, userKey) == 0)
				{
					rJsonObject.addProperty("txId", txId);				
					rJsonObject.addProperty("status", status);				
					rJsonObject.addProperty("doc", docString);
					rJsonObject.addProperty("signedDoc", signedDocString64);				
					rJsonObject.addProperty("requestedDt", requestedDt);				
					rJsonObject.addProperty("completedDt", completedDt);		
					rJsonObject.addProperty("envCi", envCi);
				}
				else
				{
					errorCode = "72204";
					errorReason = "txid not match.";
					rJsonObject.addProperty("errorCode", errorCode);
					rJsonObject.addProperty("errorReason", errorReason);
					resultCode = 1;
				}
				
			}
		}
		catch(Exception ex){
			// Any exception inside the try block becomes error code 73000 with resultCode 1.
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.requestSignResult fail(" + ex.toString() + ").");
			errorCode = "73000";
			
			errorReason = "Toss.requestSignResult fail(" + ex.toString() + ").";
			rJsonObject.addProperty("errorCode", errorCode);
			rJsonObject.addProperty("errorReason", errorReason);
			resultCode = 1;
		}
		
		// The same JSON is both returned to the caller and sent to the admin server as aspData.
		String callBackData = gson.toJson(rJsonObject);
		if(this.config.getAdminURL() != null && !("".equals(this.config.getAdminURL())))
		{
			// Unlike requestSign, this method posts to the result path.
			String url = "/xpass/admin/Auth/result";
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Result] Admin Connection. ("+this.config.getAdminURL() +	"/xpass/admin/Auth/result"+")");
			reqStr = generateAdminRequest(resultCode, callBackData);
 
			result = SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), url, reqStr);
			if(result == false)
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Result][" + resultCode + "] Admin Connection fail. (" + this.config.getAdminURL() +"/xpass/admin/Auth/result"+")");			
		}
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Toss][Result][" + resultCode + "] End");
		return callBackData;
	}
	
	
	/*************************************************** AccessToken ********************************************************/
	public String  requestAccessToken(String apiUrl)
	{
		// Sends a form-encoded client-credentials grant with scope "ca", using the credentials
		// from config. A 200 reply stores the token and tokenType in the fields; any other status
		// copies status, error and message into the response.
		String tossApiAccessTokenUrl = "", sessionId = "";
		String version = "", id = "", algorithm = "", secretKey = "", iv = "", encryptedSessionKey = "";
		String resCode = "", accessToken = "", expiresIn = "", sessionKey = "";
		String reqStr = "";
		String encSessionInfo = "";
		String txId = "";
		
		// post request send data....
    	StringBuffer sbtoken = new StringBuffer();
    	sbtoken.append("grant_type=");
    	sbtoken.append("client_credentials");		//grantType
    	sbtoken.append("&");
    	sbtoken.append("scope=");
    	sbtoken.append("ca");		//scope ...
    	sbtoken.append("&");
    	sbtoken.append("client_id=");
    	sbtoken.append(this.config.getTossClientID());	//clientId = APP KEY
    	sbtoken.append("&");
    	sbtoken.append("client_secret=");
    	sbtoken.append(this.config.getTossClientSecret());	//clientSecret = SECRET KEY
		String payload = sbtoken.toString();
		
		Gson gson = new Gson();
		JsonObject returnGSO = new JsonObject();
		try	{
			// request access token post
			if("".equals(apiUrl)|| apiUrl == null)
				tossApiAccessTokenUrl = config.getTossAccessTokenApi_new();
			else
				tossApiAccessTokenUrl = apiUrl;			

			URL url = new URL(tossApiAccessTokenUrl);
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
			httpConn.setSSLSocketFactory( sslContext.getSocketFactory() );
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
			wr.writeBytes(payload); wr.flush(); wr.close();
			
			// response 결과 Json 객체로 변경
			int responseCode = httpConn.getResponseCode();
			BufferedReader br = null;
			// A 200 reply is read from the input stream; any other status is read from the error
			// stream.
			if (responseCode == 200) { // 정상 호출
				br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
			} else {  // 에러 발생
				br = new BufferedReader(new InputStreamReader(httpConn.getErrorStream(),"UTF-8"));
			}
			
			String inputLine;
			StringBuffer rsline = new StringBuffer();
			while((inputLine = br.readLine()) != null)
			{
				rsline.append(inputLine);
			}
			br.close();

			JsonParser jsonSessionRet = new JsonParser();
			JsonElement jsonEleRet = jsonSessionRet.parse(rsline.toString());
			returnGSO.addProperty("resCode", responseCode);
			
			// If status, error or message is missing, the exception is caught and the response
			// keeps resCode but gains no result field.
			if (responseCode != 200) 
			{
				String status = jsonEleRet.getAsJsonObject().get("status").getAsString();
				String error = jsonEleRet.getAsJsonObject().get("error").getAsString();
				String msg = jsonEleRet.getAsJsonObject().get("message").getAsString();
				returnGSO.addProperty("result", "error");
				returnGSO.addProperty("statusNo", status);
				returnGSO.addProperty("error", error);
				returnGSO.addProperty("message", msg);

			} 
			else 
			{
				String accssToken = jsonEleRet.getAsJsonObject().get("access_token").getAsString();
				String tokenType = jsonEleRet.getAsJsonObject().get("token_type").getAsString();
				// expires_in is only copied into the response. Expiry is not tracked here, so the
				// caller must request a new token in time.
				int expires_in = jsonEleRet.getAsJsonObject().get("expires_in").getAsInt();
				String scope = jsonEleRet.getAsJsonObject().get("scope").getAsString();

				// The fields change only on a 200 reply. An error leaves any earlier token in
				// place.
				this.accessToken = accssToken;
				this.tokenType = tokenType;

				returnGSO.addProperty("result", "success");
				returnGSO.addProperty("access_token", accssToken);
				returnGSO.addProperty("token_type", tokenType);
				returnGSO.addProperty("expires_in", expires_in);
				returnGSO.addProperty("scope", scope);
			}
			
		} catch(Exception e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.requestSignResult fail(" + e.toString() + ").");
			String errorCode = "73000";
			
			String errorReason = "Toss.requestSignResult fail(" + e.toString() + ").";
			returnGSO.addProperty("errorCode", errorCode);
			returnGSO.addProperty("errorReason", errorReason);

		}
		
		String jsonString = gson.toJson(returnGSO);
		return jsonString;
	}
	
	/*************************************************** VALIDATE FUNCTION ********************************************************/
	public String verifySigned(String signature)
	{
		// Start, failure and end are all logged at warning level.
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.verifySigned Start");
		
		int resultCode = 0;
		String resultString = "", userCertStr = "", signContentStr = "";
		
		Gson gson = new Gson();
		JsonObject jsonReturnObject = new JsonObject();

		SignVerifierM Verifier = new SignVerifierM(this.config,signature);
		// A last error of 0 means the signature verified. The signed text and the signer
		// certificate PEM are then returned.
		if(Verifier.getLastError() == 0)
		{
			resultCode = 0;
			resultString = "Success";
			signContentStr = Verifier.getVerifiedMsg_Text();
			userCertStr = Verifier.getSignerCertificate().getCertPem();
		}
		else
		{
			// On failure the verifier's code and message are returned, and signContentStr and
			// userCertStr stay "".
			resultCode = Verifier.getLastError();
			resultString = Verifier.getLastErrorMsg();
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.verifySigned SignVerifierM fail.");
		}
		
		jsonReturnObject.addProperty("responseCode", resultCode);
		jsonReturnObject.addProperty("responseData", resultString);
		jsonReturnObject.addProperty("signContentStr", signContentStr);
		jsonReturnObject.addProperty("userCertStr", userCertStr);
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Toss.verifySigned End");		
		return gson.toJson(jsonReturnObject);
	}
	/**
	 * Returns the input unchanged as responseData with responseCode 0.
	 */
	public String deEnvelopeData(String envelopData)
	{		
		int resultCode = 0;
		String resultString = envelopData;
		Gson gson = new Gson();
		JsonObject jsonReturnObject = new JsonObject();
		jsonReturnObject.addProperty("responseCode", resultCode);
		jsonReturnObject.addProperty("responseData", resultString);		
		return gson.toJson(jsonReturnObject);
	}
	
	/**
	 * Produces PEM text: the Base64 body, converted to the standard alphabet and padded, placed
	 * between the begin and end markers.
	 */
	public String genCertStrToPem(String signedCert)
	{
		String decodedCertStr = "", certStr = "";
		// Input that does not start with MI or mi is treated as raw text, and its bytes in the
		// platform default charset are Base64-encoded.
		if(checkBase64(signedCert) == false)
		{
			certStr = XWBase64Encoder.encode(signedCert.getBytes());
		}
		else
			certStr = signedCert;
		decodedCertStr = decodeUrlSafe(certStr);
		
		if(decodedCertStr.indexOf(PEMStart) >= 0)
			decodedCertStr.replace(PEMStart, "");
		if(decodedCertStr.indexOf(PEMEnd) >= 0)
			decodedCertStr.replace(PEMEnd, "");
		
		// The result is the begin marker, a newline, the body, a newline, the end marker and a
		// trailing newline.
		String pemCertStr = PEMStart + newLine + decodedCertStr + newLine + PEMEnd + newLine;
        return pemCertStr;	
    }

	/**
	 * Both markers must sit on lines of their own. For example, text ending in the end marker with
	 * no trailing newline returns false.
	 */
	public boolean checkCertPEM(String certificatePEM)
	{
		if(certificatePEM != null)
		{
			if(certificatePEM.indexOf(PEMStart + newLine) < 0 ||
					certificatePEM.indexOf(newLine + PEMEnd + newLine) < 0)
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean checkBase64(String str)
	{
		// Only the first two characters are checked. "Mi" and "mI" return false, an empty string
		// returns false, and null throws NullPointerException.
		if(str.startsWith("MI"))
			return true;
		else if(str.startsWith("mi"))
			return true;
		else
		{
			return false;
		}
	}
	
	public String decodeUrlSafe(String msg)
	{
		String decodedURLSafe = "";
		// Example: "ab-_cd" has length 6, so p is 2 and m is 2, and the result is "ab+/cd==". A
		// length that is already a multiple of 4 gives m = 0.
		int p = msg.length() % 4;
		int m = (4 - p) % 4;
		// Outside a character class, "-" and "_" are literal in a regex, so replaceAll changes
		// only those characters.
		decodedURLSafe = msg.replaceAll("-", "+").replaceAll("_", "/");
		
		for(int i = 0; i < m; i++)
		decodedURLSafe += "=";
		
		return decodedURLSafe;
	} 
	
	/**
	 * Two hex digits make each byte. For example, "ab" gives (10 << 4) + 11 = 171, stored as the
	 * byte -85. An odd length makes charAt(i+1) throw StringIndexOutOfBoundsException.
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

	/*************************************************** Admin Json ********************************************************/
	public String  generateAdminRequest(int aspCode, String aspData)
	{
		// Depends on cipher and config, so it needs the config constructor.
		String reqStr = "";
		Gson gson = new Gson();
		JsonObject jsonObject = new JsonObject();
		
		// The hash covers only the client ID and base URL, so authId is the same on every call for
		// a given configuration.
		jsonObject.addProperty("authId", cipher.getHash("SHA256", this.config.getTossClientID() + this.config.getTossUrl()));
		jsonObject.addProperty("authName", "Toss");
		jsonObject.addProperty("authURL", this.config.getTossUrl());
		jsonObject.addProperty("authSign", this.config.getTossSignApi());
		jsonObject.addProperty("authResult", this.config.getTossResultApi());
		jsonObject.addProperty("authPrice", this.config.getTossPrice());
		jsonObject.addProperty("aspCode", aspCode);
		// aspData is added as a string, so any JSON in it is escaped inside this object rather
		// than nested.
		jsonObject.addProperty("aspData", aspData);
		
		reqStr = gson.toJson(jsonObject);

		return reqStr;
	}

}
