/*
 * A client for a remote signing service, reached over HTTP with JSON bodies and bearer tokens. A
 * caller builds the request body with setJsonData, which is kept in requestData, and then sends it
 * with reqSign or getSession; reqSignResult later asks for the outcome of a transaction by its
 * txid. verifySigned checks a CMS signed message, its certificate chain and a key store directory.
 * The public methods shown return a Gson-serialized JSON string holding responseCode and
 * responseData rather than throwing the exceptions they catch. When an admin URL is configured,
 * reqSign and reqSignResult also report their result, with a 0, 1 or 2 outcome code, through
 * SimpleSignUtil.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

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

public class Naver {
	/**
	 * Sent as the X-Naver-Client-Id and X-Naver-Client-Secret headers in reqSignResult. getSession
	 * reads these values from config instead.
	 */
	String clientId;
	String clientSecret;
	String accessToken;
	/**
	 * Holds the JSON body built by setJsonData. reqSign and getSession post it, and each first
	 * rewrites it in place with its line breaks turned into <br>, so one of these setters must run
	 * before either call.
	 */
	String requestData;
	/**
	 * These default to empty strings so that envelopUserInfo in reqSign still gets non-null values
	 * when setUserInfo was never called.
	 */
	String userName = "";
	String userBirthday = "";
	String userPhone = "";
	/**
	 * Holds the txId of the last reqSign call that returned success. A failed call leaves the
	 * earlier value in place.
	 */
	String resultTxId = "";
	/**
	 * Only the config constructor sets config and cipher. After the two-argument constructor both
	 * stay null, and any method that reads them fails with a NullPointerException.
	 */
	ZaldenorConfig config;
	Cipher cipher;

	/**
	 * Leaves config and cipher null, so only the getters and the pure helpers (checkBase64,
	 * hexStringToByteArray, getSignContentStr, deEnvelopeData) work on an object built this way.
	 */
	public Naver(String clientId, String clientSecret){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * The Cipher is built from the same config, and the client ID and secret come from config as
	 * well. This is the constructor that the network and verification methods need.
	 */
	public Naver(ZaldenorConfig config){
		this.config = config;
		cipher = new Cipher(this.config);
		this.clientId = this.config.getNaverClientID();
		this.clientSecret = this.config.getNaverClientSecret();
	}

	/**
	 * Stores the user's details for the envelope that reqSign builds. Call it before reqSign.
	 */
	public void setUserInfo(String userName, String userBirthday, String userPhone){
		this.userName = userName;
		this.userBirthday = userBirthday;
		this.userPhone = userPhone;
	}

	public String getClientId(){
		return clientId;
	}

	public String getClientSecret(){
		return clientSecret;
	}

	/**
	 * Builds the JSON body by string concatenation and stores it in requestData. The types "sign"
	 * and "session" add the title as the only transactionContent data entry and use template
	 * sign_v1; any other type uses selfAuth_v1 and has no content. A null type throws a
	 * NullPointerException.
	 */
	public void setJsonData(String type, String title, String expireTime, String callCenterNO, String remoteAddress){
		String strJson = "{";
		if(type.equals("sign") || type.equals("session")){
			strJson += "\"transactionContent\":{\"data\":[{\"내용\": \"" + escapeJson(title) + "\"}]},";
			strJson += "\"templateCode\":\"sign_v1\",";
		}else{
			strJson += "\"templateCode\":\"selfAuth_v1\",";
		}

		// A null or empty expireTime falls back to the configured default.
		if("".equals(expireTime) || expireTime==null){
			expireTime = this.config.getNaverExpireTime();
		}
		// expireTime goes in without quotes, so it must be numeric text. A value like 300 gives
		// "expireTime":300, while a non-number makes the body invalid JSON.
		strJson += "\"expireTime\":" + expireTime + ",";
		strJson += "\"contactInfo\":{\"callCenterNo\":\"" + escapeJson(callCenterNO) + "\"},";
		strJson += "\"deviceEnvs\":{\"remoteAddress\":\"" + escapeJson(remoteAddress) + "\"}";
		strJson += "}";		
		requestData = strJson;
	}

	// The text of a JSON string value: backslashes and quotes escaped.
	private static String escapeJson(String s){
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, a"b\c becomes a\"b\\c. A null input returns null,
		// which the concatenation turns into the text null inside the quotes.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * POSTs requestData to the sign API and turns the reply into a result JSON string. It reads
	 * rtnMsg, deviceName, id and txId from the reply, then adds envUserInfo, the user info
	 * enveloped with the txId. A null or empty url falls back to the configured base URL plus the
	 * sign API path.
	 */
	public String reqSign(String url, String accessToken){
		ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Sign] Start");

		int responseCode = 0;
		// Outcome code sent to the admin server: 0 for success, 1 when an exception was caught,
		// and 2 when the service answered with a failure rtnMsg.
		int simpleSignCode = 0;
		String authorization = "Bearer " + accessToken;
		String rtnMsg = ""; 
		String rtnMsgSub = ""; 
		String deviceName = ""; 
		String reqId = "";
		String txId = "";

		StringBuffer outResponse = null;
		String responseData = "";

		try{

			if("".equals(url) || url==null){
				url = this.config.getNaverUrl() + this.config.getNaverSignApi();
			}

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Authorization", authorization);
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			DataOutputStream wr = new DataOutputStream(os);
			// Raw line breaks are not allowed inside JSON string values, so they are replaced
			// before sending. CRLF is matched first and becomes a single <br>, and a lone CR or LF
			// becomes one <br> each.
			requestData = requestData.replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");
			byte[] entitydata = requestData.getBytes("UTF-8");
			wr.write(entitydata, 0, entitydata.length);
			wr.flush();
			wr.close();

			responseCode = con.getResponseCode();
			BufferedReader in = null;
			// A status other than 200 still has a JSON body, so it is read from the error stream
			// and parsed the same way.
			if(responseCode == 200){
				in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			}else{
				in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
			}

			outResponse = new StringBuffer();
			String inputLine;
			while((inputLine=in.readLine()) != null){
				outResponse.append(inputLine);
			}
			in.close();

			JsonParser parser = new JsonParser();
			// A body that is not JSON throws JsonSyntaxException here. The catch for it returns
			// the raw text as rtnMsg.
			JsonObject jSonObject = (JsonObject)parser.parse(outResponse.toString());
			rtnMsg = jSonObject.get("rtnMsg").getAsString();
			// Only "success" fills the device and transaction fields. Each known failure rtnMsg
			// maps to a fixed Korean description in rtnMsgSub, and an unknown one gets a generic
			// description; all failures get code 2.
			if(rtnMsg.equals("success")){
				JsonObject pushDeviceInfo = (JsonObject)jSonObject.get("pushDeviceInfo");
				deviceName = pushDeviceInfo.get("deviceName").getAsString();
				txId = jSonObject.get("txId").getAsString();
				resultTxId = jSonObject.get("txId").getAsString();
				reqId = jSonObject.get("id").getAsString();
			}else if(rtnMsg.equals("invalid_login_info")){
				rtnMsgSub = "Access Token이 유효하지 않음";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("invalid_param")){
				rtnMsgSub = "파라미터가 유효하지 않음";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("not_realname_user")){
				rtnMsgSub = "실명회원이 아니거나, 본인인증된 회원이 아님";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("send_push_failed")){
				rtnMsgSub = "푸시토큰이 유효하지 않아 발송에 실패함";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("not_allowed_client")){				
				rtnMsgSub = "네이버인증 scope가 허용되어있지 않음";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("device_not_found")){				
				rtnMsgSub = "네이버앱이 설치된 기기를 찾을 수 없음";
				simpleSignCode = 2;
			}else if(rtnMsg.equals("internal_server_error")){				
				rtnMsgSub = "내부 서버 오류";
				simpleSignCode = 2;
			}else{
				rtnMsgSub = "알 수 없는 에러";
				simpleSignCode = 2;
			}

		}catch(MalformedURLException e){
			responseData = e.getMessage();
			responseCode = 72300;
			simpleSignCode = 1;
		}catch(ProtocolException e){
			responseCode = 72400;
			simpleSignCode = 1;
			responseData = e.getMessage();
		}catch(UnsupportedEncodingException e){
			responseCode = 72500;
			simpleSignCode = 1;
			responseData = e.getMessage();
		}catch(JsonSyntaxException e){
			responseCode = 72203;
			responseData = e.getMessage();
			simpleSignCode = 1;
			// outResponse is always filled by this point, because the JSON parse is the only step
			// that throws this exception and it runs after the body is read.
			rtnMsg = outResponse.toString();
		}catch(IOException e){
			responseCode = 72201;
			responseData = e.getMessage();
			simpleSignCode = 1;
		} 

		// Runs whatever the outcome. After any failure txId is still empty, and that empty value
		// is what gets enveloped.
		String envelopData = cipher.envelopUserInfo(this.config,txId,this.userName,this.userBirthday,this.userPhone);

		JsonObject jSonObject = new JsonObject();
		jSonObject.addProperty("responseCode", responseCode);
		jSonObject.addProperty("responseData", responseData);
		jSonObject.addProperty("rtnMsg", rtnMsg);
		jSonObject.addProperty("rtnMsgSub", rtnMsgSub);
		jSonObject.addProperty("deviceName", deviceName);
		jSonObject.addProperty("id", reqId);
		jSonObject.addProperty("txId", txId);
		jSonObject.addProperty("envUserInfo", envelopData);

		Gson gson   = new Gson();
		String resultJson = gson.toJson(jSonObject);

		// The admin report is sent only when an admin URL is configured and not empty. The whole
		// result JSON goes as aspData and simpleSignCode as aspCode. A failed report is only
		// logged and does not change the returned string.
		if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())) {
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Sign] Admin Connection.(" + this.config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
			String paramString = generateAdminRequest(simpleSignCode, resultJson);
			boolean EDBResult = SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(),"/xpass/admin/Auth/sign",paramString);
			if(!EDBResult){
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Sign][" + simpleSignCode + "] Admin Connection fail.(" + this.config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
			}
		}

		ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Sign][" + simpleSignCode + "] End");
		return resultJson;
	}

	/**
	 * GETs the result of transaction txid, using both the bearer token and the client headers. It
	 * reads authResult, the CMS signed data and the user's profile ci, and envelops the ci with
	 * signContents. The txid is then checked against signContents, and a mismatch replaces the
	 * whole result with code 72204.
	 */
	public String reqSignResult(String url, String accessToken, String txid, String signContents){
		ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Result] Start");

		int responseCode = 0;
		int simpleSignCode = 0;
		String authorization = "Bearer " + accessToken;
		String responseData = "";
		String authResult = "";
		String rtnMsg = ""; 
		String rtnMsgSub = ""; 
		String cmsSignedData = "";
		String profile_ci = "";
		String envCi = "";

		String signStr = "";

		try{

			// When url is null or empty, the txid is appended directly to the configured result
			// API path, so that path must end where the id begins.
			if("".equals(url) || url==null){
				url = this.config.getNaverUrl() + this.config.getNaverResultApi() + txid;
			}

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("X-Naver-Client-Id", this.clientId);
			con.setRequestProperty("X-Naver-Client-Secret", this.clientSecret);
			con.setDoOutput(true);

			responseCode = con.getResponseCode();

			BufferedReader in = null;
			if(responseCode == 200){
				in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			}else{
				in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
			}

			StringBuffer outResponse = new StringBuffer();
			String inputLine;
			while((inputLine=in.readLine()) != null){
				outResponse.append(inputLine);
			}
			in.close();

			JsonParser parser = new JsonParser();
			JsonObject jSonObject = (JsonObject)parser.parse(outResponse.toString());

			// Both fields are optional in the reply, so a missing one leaves its local value as an
			// empty string.
			if(jSonObject.get("authResult") != null){
				authResult = jSonObject.get("authResult").getAsString();
			}

			if(jSonObject.get("rtnMsg") != null){			
				rtnMsg = jSonObject.get("rtnMsg").getAsString();
			}

			// An empty rtnMsg means the service accepted the request, and authResult then gives
			// the state of the transaction. A non-empty rtnMsg is a request error, mapped to a
			// description as in reqSign.
			if(rtnMsg.contentEquals("")){
				if(authResult.equals("success")){
					// A missing cmsSignedData is tolerated and reported as an empty string.
					if(jSonObject.get("cmsSignedData") != null){	
						cmsSignedData = jSonObject.get("cmsSignedData").getAsString();
					}
										
					JsonObject profile = (JsonObject)jSonObject.get("profile");
					// A missing, JSON null or empty ci is only logged. profile_ci then stays empty
					// and is still enveloped below.
					if(profile.get("ci") != null && ! profile.get("ci").isJsonNull()){
						profile_ci = profile.get("ci").getAsString();
						if("".equals(profile_ci)){
							ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"Naver.reqSignResult - userCi is empty.");
						}
					}else {
						ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"Naver.reqSignResult - userCi is null.");
					}
					
					JsonObject transactionContent = (JsonObject)jSonObject.get("transactionContent");									
					if(transactionContent != null) {
						JsonArray transactionContentData = (JsonArray)transactionContent.get("data");
						JsonObject data = (JsonObject)transactionContentData.get(0);						
					}			
				}else if(authResult.equals("cancel")){
					simpleSignCode = 2;
				}else if(authResult.equals("pending")){
					simpleSignCode = 2;
				}else{
					simpleSignCode = 2;
				}
			}else{
				if(rtnMsg.equals("invalid_login_info")){
					rtnMsgSub = "Access Token이 유효하지 않음";
					simpleSignCode = 2;
				}else if(rtnMsg.equals("invalid_param")){
					rtnMsgSub = "파라미터가 유효하지 않음";
					simpleSignCode = 2;
				}else if(rtnMsg.equals("not_allowed_client")){
					rtnMsgSub = "네이버인증 scope가 허용되어있지 않음";					
					simpleSignCode = 2;
				}else if(rtnMsg.equals("internal_server_error")){				
					rtnMsgSub = "내부 서버 오류";				
					simpleSignCode = 2;
				}else{
					rtnMsgSub = "알 수 없는 오류";
					simpleSignCode = 2;
				}
			}
			
			// Runs for every reply that parses, success or not, so envCi may wrap an empty ci. If
			// an exception is thrown earlier, this is skipped and envCi stays empty.
			envCi = cipher.envelopCI(this.config,profile_ci,signContents);

		}catch(MalformedURLException e){
			responseCode = 72300;
			responseData = e.getMessage();
			simpleSignCode = 1;
		}catch(ProtocolException e){
			responseCode = 72400;
			responseData = e.getMessage();			
			simpleSignCode = 1;
		}catch(IOException e){
			responseCode = 72201;
			responseData = e.getMessage();
			simpleSignCode = 1;
		} 

		JsonObject jSonObject = new JsonObject();
		// Runs even after a network failure. A return value of 0 keeps the full result; anything
		// else replaces the result with only the 72204 code and its message, and the admin report
		// then gets outcome 1.
		int ret = cipher.verifyTXID(this.config,txid,signContents);
		if(ret == 0) {
			// When no exception message was recorded, responseData takes the service's rtnMsg, so
			// it is empty on a plain success.
			if(SimpleSignUtil.isBlank(responseData)) {
				responseData = rtnMsg;
			}
			jSonObject.addProperty("responseCode", responseCode);
			jSonObject.addProperty("responseData", responseData);
			jSonObject.addProperty("authResult", authResult);
			jSonObject.addProperty("cmsSignedData", cmsSignedData);
			jSonObject.addProperty("envCi", envCi);
			jSonObject.addProperty("signPlain", signStr);
			jSonObject.addProperty("rtnMsg", rtnMsg);
			jSonObject.addProperty("rtnMsgSub", rtnMsgSub);			
		}else{
			responseCode = 72204;
			responseData = "txid not match.";
			simpleSignCode = 1;

			jSonObject.addProperty("responseCode", responseCode);
			jSonObject.addProperty("responseData", responseData);
		}

		Gson gson   = new Gson();
		String resultJson = gson.toJson(jSonObject);

		if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())) {
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Result] Admin Connection.(" + this.config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
			String paramString = generateAdminRequest(simpleSignCode, resultJson);
			boolean EDBResult = SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(),"/xpass/admin/Auth/result",paramString);
			if(!EDBResult){
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Result][" + simpleSignCode + "] Admin Connection fail.(" + this.config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
			}
		}

		ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"[SimpleSign][Naver][Result][" + simpleSignCode + "] End");
		return resultJson;
	}

	/**
	 * Parses a CMS signed message and checks it in stages: the signer's signature, then that the
	 * signer certificate was signed by the second certificate in the message, then that this CA
	 * was signed by a certificate file in the key store directory. It returns the signed content
	 * reduced by getSignContentStr and, once the chain is accepted, the signer certificate in
	 * Base64. Each exception type maps to its own responseCode.
	 */
	public String verifySigned(String plainSignedData){
		
		ZaldenorLog.write(this.config,ZaldenorLog.LOG_INFO,"### Naver.verifySigned Start");
		
		int responseCode = 0;
		String responseData = "";
		byte[] userCert = null;
		String signedContent = "";
		String signContentStr = ""; 
		Gson gson   = new Gson();
		JsonObject jSonObject = new JsonObject();
		try {
			// Security.addProvider returns -1 and changes nothing when the provider is already
			// installed, so calling this on every invocation does not register it twice.
			Security.addProvider(new BouncyCastleProvider());
			
			byte[] signedData = null;
			// The input may be Base64 or hex; checkBase64 chooses the decoder from its first two
			// letters.
			if(checkBase64(plainSignedData)){
				signedData = XWBase64Decoder.decode(plainSignedData);
			} else {
				signedData = hexStringToByteArray(plainSignedData);
			}
			
			CMSSignedData cms = new CMSSignedData(signedData);
			Store certs = cms.getCertificates();	

			SignerInformationStore signers = cms.getSignerInfos();  
			Collection<SignerInformation> signerInfos = signers.getSigners();
			Iterator<SignerInformation> signerInfoIterator = signerInfos.iterator();
	          
			// Reads the content from inside the message, so the message must carry its content. It
			// is decoded as UTF-8 and kept for the result even when a later check fails.
			byte[] signContent = (byte[])cms.getSignedContent().getContent();
			signedContent = new String(signContent, "UTF-8");
			
			// Only the first signer is checked; any further signers are ignored.
			SignerInformation signer = (SignerInformation)signerInfoIterator.next();
					
			// Passing null to getMatches selects every certificate in the store. The store's order
			// decides which certificate is taken as the CA: always the second one.
			Iterator<X509CertificateHolder> iterator = certs.getMatches( null).iterator();;
			X509CertificateHolder certHolder;
			X509CertificateHolder certHolder1stCA;
			
			certHolder = iterator.next();				// first certificate in the store
			// A message with only one certificate has no CA to check against, so it ends here with
			// 23010. Results returned early like this carry only responseCode and responseData.
			if(!iterator.hasNext()){
				jSonObject.addProperty("responseCode", 23010);
				jSonObject.addProperty("responseData", "CA certificate missing.");
				return gson.toJson(jSonObject);
			}
			certHolder1stCA = iterator.next();		// 1st CA cert
			
			X509Certificate clientCert;
			new JcaX509CertificateConverter().getCertificate(certHolder);
			X509Certificate caCert1st = new JcaX509CertificateConverter().getCertificate(certHolder1stCA);
			
			// The signer certificate is looked up by the signer's identifier rather than by its
			// position, so it may differ from the first certificate taken above.
			Collection<?> c1stCA = certs.getMatches( signer.getSID() );
			X509CertificateHolder certHolderCert = (X509CertificateHolder)c1stCA.iterator().next();
			
			// Checks the signature with the matched certificate's key. A false result returns
			// 23010 before any chain check is done.
			if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider("BC")
					.build(certHolderCert))){
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"### Naver.verifySigned Check Line 450");
				jSonObject.addProperty("responseCode", 23010);
				jSonObject.addProperty("responseData", "Signature Verifier fail.");
				
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned " + "Signature Verifier fail.");
				return gson.toJson(jSonObject);
			}
			
			//Certificate Verifier
			try{
				// verify throws SignatureException when the CA key did not sign the client
				// certificate. The catches below turn each exception into its own code and return
				// early.
				clientCert = new JcaX509CertificateConverter().getCertificate(certHolderCert);			
				clientCert.verify(caCert1st.getPublicKey()); // Client인증서 검증
				// The CA the message carries counts only when a key store certificate signed it.
				boolean trusted = false;
				// Only files ending in .pem or .der are considered. A null directory setting, or a
				// path that is not a directory, gives a null array, the loop does not run, and the
				// CA is rejected.
				File[] store = config.getKeydbDir() == null ? null : new File(config.getKeydbDir()).listFiles((d, n) -> n.endsWith(".pem") || n.endsWith(".der"));
				for (int i = 0; store != null && i < store.length; i++)
					try (InputStream in = new FileInputStream(store[i])) {
						// The X.509 CertificateFactory reads both PEM and DER files. A file that
						// fails to parse or to verify the CA throws, is skipped silently, and the
						// loop moves on to the next file.
						caCert1st.verify(((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)).getPublicKey());
						trusted = true;
					} catch (Exception e) {}
				// One matching file is enough. Throwing CertificateException here reuses the catch
				// below, so rejection gives 23010 with this message.
				if (!trusted) throw new CertificateException("CA certificate not signed by a key store certificate.");
			} catch (CertificateException e) {
				jSonObject.addProperty("responseCode", 23010);
				jSonObject.addProperty("responseData", e.getMessage());
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned CertificateException : " + e.getMessage());
				return gson.toJson(jSonObject);
			} catch (NoSuchAlgorithmException e) {
				jSonObject.addProperty("responseCode", 73030);
				jSonObject.addProperty("responseData", e.getMessage());
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned NoSuchAlgorithmException : " + e.getMessage());
				return gson.toJson(jSonObject);
			} catch (InvalidKeyException e) {
				jSonObject.addProperty("responseCode", 34290);
				jSonObject.addProperty("responseData", e.getMessage());
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned InvalidKeyException : " + e.getMessage());
				return gson.toJson(jSonObject);
			} catch (NoSuchProviderException e) {
				jSonObject.addProperty("responseCode", 34300);
				jSonObject.addProperty("responseData", e.getMessage());
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned NoSuchProviderException : " + e.getMessage());
				return gson.toJson(jSonObject);
			} catch (SignatureException e) {
				jSonObject.addProperty("responseCode", 23010);
				jSonObject.addProperty("responseData", e.getMessage());
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned SignatureException : " + e.getMessage());
				return gson.toJson(jSonObject);
			} 
			
			     		
			//Get certificate Info
			String sigAlgName = clientCert.getSigAlgName(); 
			
			// These Base64 values are written only to the trace log; none of them goes into the
			// result.
			String publicKeyBase64 = XWBase64Encoder.encode(clientCert.getPublicKey().getEncoded());
			String signContentBase64 = XWBase64Encoder.encode(signedContent.getBytes("UTF-8"));
			String signatureBase64 = XWBase64Encoder.encode(signer.getSignature());
						
	      	ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"Naver.verifySigned certfiResult.sigAlgName : " + sigAlgName);
	      	ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"Naver.verifySigned certfiResult.publicKeyBase64 : " + publicKeyBase64);
	      	ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"Naver.verifySigned signContentStr.signContentStrBase64 : " + signContentBase64);
	      	ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"Naver.verifySigned signer.signatureBase64 : " + signatureBase64);
	      	         
	     	// userCert is set only after the chain check has passed, so userCertStr stays empty
	     	// for every message that was rejected.
	     	userCert = ((X509Certificate) clientCert).getEncoded();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"Naver.verifySigned signContentStr : " + signedContent);
			// The signer's own algorithm over the signed attributes, where there are any.
			if(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(clientCert))){
				responseCode = 0;
				responseData = "Success";				
			}else{
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"### Naver.verifySigned Check Line 530");
				responseCode = 23010;
				responseData = "Signature Verifier fail.";
				ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned " + "Signature Verifier fail.");
			}
		} catch (CMSException e) {
			responseCode = 34070;
			responseData = e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned CMSException : " + responseData);
		} catch (UnsupportedEncodingException e) {
			responseCode= 72500;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned UnsupportedEncodingException : " + responseData);
		} catch (CertificateException e) {
			responseCode = 23010;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned CertificateException : " + responseData);
		} catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned NoSuchAlgorithmException : " + responseData);
		} catch (InvalidKeyException e) {
			responseCode = 34290;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned InvalidKeyException : " + responseData);
		} catch (SignatureException e) {
			responseCode = 23010;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned SignatureException : " + responseData);
		} catch (OperatorCreationException e) {
			responseCode = 23010;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned OperatorCreationException : " + responseData);
		} catch (NoSuchProviderException e) {
			responseCode = 23010;
			responseData =  e.getLocalizedMessage();
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"Naver.verifySigned NoSuchProviderException : " + responseData);
		}
		
		// An exception caught before the content was read leaves signedContent empty, and the
		// result then has an empty signContentStr.
		signContentStr = "".equals(signedContent) ? "" : getSignContentStr(signedContent);
		jSonObject.addProperty("responseCode", responseCode);
		jSonObject.addProperty("responseData", responseData);
		jSonObject.addProperty("signContentStr", signContentStr);
		jSonObject.addProperty("userCertStr", userCert == null ? "" : XWBase64Encoder.encode(userCert));
		
		ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"### Naver.verifySigned End");
		return gson.toJson(jSonObject);
	}
	
	/**
	 * Base64 text of a DER structure with a long-form length starts with MI, so that prefix, in
	 * either case, selects the Base64 decoder. Any other input is treated as hex. A null input
	 * throws a NullPointerException.
	 */
	public boolean checkBase64(String plainSignedData){
		if (plainSignedData.startsWith("MI")) {
			return true;
		} else if (plainSignedData.startsWith("mi")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads two hex digits per byte, high nibble first; for example "0a1F" gives {0x0A, 0x1F}. An
	 * odd length makes charAt(i+1) throw StringIndexOutOfBoundsException on the last digit.
	 */
	public byte[] hexStringToByteArray(String s){
		int len = s.length();
		byte[] data = new byte[len/2];
		for (int i = 0; i < len; i += 2) {
			data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Returns the envelope unchanged as responseData, with responseCode 0.
	 */
	public String deEnvelopeData(String envelope){
		
		int responseCode = 0;
		
		Gson gson   = new Gson();
		JsonObject jSonObject = new JsonObject();
		jSonObject.addProperty("responseCode", responseCode);
		jSonObject.addProperty("responseData", envelope);
		
		return gson.toJson(jSonObject);
	}
	
	/**
	 * Parses the content as JSON, serializes its "data" element, and then deletes every square
	 * bracket and double quote from that text. For example, {"data":[{"k":"v"}]} gives {k:v}.
	 * Brackets or quotes inside the values are removed too, and content that is not JSON throws
	 * JsonSyntaxException.
	 */
	public String getSignContentStr(String result_data){
		JsonParser certJsonParser = new JsonParser();
		JsonObject certJsonObject = (JsonObject)certJsonParser.parse(result_data);
		
		JsonElement signContent = certJsonObject.get("data");
		String signStr = signContent.toString().replace("[", "").replace("]", "").replace("\"", "");
		return signStr;
	}
	
	/**
	 * POSTs requestData to the given url with the client headers and returns the session key. The
	 * url is used as given, with no fallback, and setJsonData must have run first.
	 */
	public String getSession(String url){
		int responseCode = 0;
		String responseData = "";
		String sessionKey = "";
		
		String NAVER_CLIENT_ID = config.getNaverClientID();
		String NAVER_CLIENT_SECRET = config.getNaverClientSecret();

		StringBuffer outResponse = null;		
		try{
	
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
						
			
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
			con.setRequestProperty("Accept-Encoding", "identity");
			con.setRequestProperty("Accept-Language", "ko,en-US;q=0.9,en;q=0.8");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Content-Length", "300");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("X-Naver-Client-Id", NAVER_CLIENT_ID);
			con.setRequestProperty("X-Naver-Client-Secret", NAVER_CLIENT_SECRET);
			
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				
			// Same line-break rewrite as in reqSign, applied to the shared requestData field.
			requestData = requestData.replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");
			byte[] entitydata = requestData.getBytes("UTF-8");
			wr.write(entitydata, 0, entitydata.length);
			wr.flush();
			wr.close();

			responseCode = con.getResponseCode();
						
			BufferedReader in = null;
			if(responseCode == 200){
				in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			}else{
				in = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
			}

			outResponse = new StringBuffer();
			String inputLine;			
			while((inputLine=in.readLine()) != null){
				outResponse.append(inputLine);
			}
			in.close();	
	
			JsonParser parser = new JsonParser();
			JsonObject jSonObject = (JsonObject)parser.parse(outResponse.toString());
						
			// When the reply has an rtnMsg it is treated as a failure and its text takes the place
			// of the key. The result's rtnMsg field therefore holds either the key or the error
			// text, and it is empty when neither field is present.
			if(jSonObject.get("rtnMsg") != null){
				
				sessionKey = jSonObject.get("rtnMsg").getAsString();
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Naver.getSession Fail");
			}else if(jSonObject.get("sessionKey") != null){
					
				sessionKey = jSonObject.get("sessionKey").getAsString();
			}
			

		}catch(MalformedURLException e){
			responseCode = 72300;
			responseData = e.getMessage();

		}catch(ProtocolException e){
			responseCode = 72400;
			responseData = e.getMessage();

		}catch(UnsupportedEncodingException e){
			responseCode = 72500;
			responseData = e.getMessage();

		}catch(JsonSyntaxException e){
			// As in reqSign, only the parse throws this exception and it runs after outResponse is
			// filled, so the raw body can be returned.
			responseCode = 72203;
			responseData = e.getMessage();
			sessionKey = outResponse.toString();
		}catch(IOException e){
			responseCode = 72201;
			responseData = e.getMessage();

		}

		JsonObject jSonObject = new JsonObject();
		jSonObject.addProperty("responseCode", responseCode);
		jSonObject.addProperty("responseData", responseData);
		jSonObject.addProperty("rtnMsg", sessionKey);

		Gson gson   = new Gson();
		return gson.toJson(jSonObject);
	}

	/**
	 * Wraps a result for the admin server. Callers pass their 0/1/2 outcome code as responseCode
	 * and the whole result JSON as responseData, so aspData is a JSON document embedded as a
	 * string.
	 */
	public String generateAdminRequest(int responseCode, String responseData){
		Gson gson = new Gson();
		JsonObject jSonObject = new JsonObject();

		// authId is cipher.getHash over the client ID followed directly by the service URL.
		// Changing either value changes the text that is hashed.
		jSonObject.addProperty("authId",this.cipher.getHash("SHA256",config.getNaverClientID()+config.getNaverUrl()));

		jSonObject.addProperty("authName","Naver");
		jSonObject.addProperty("authURL",config.getNaverUrl());
		jSonObject.addProperty("authSign",this.config.getNaverSignApi());
		jSonObject.addProperty("authResult",this.config.getNaverResultApi());
		jSonObject.addProperty("authPrice",this.config.getNaverPrice());
		jSonObject.addProperty("aspCode",responseCode);
		jSonObject.addProperty("aspData",responseData);

		return gson.toJson(jSonObject);
	}

}
