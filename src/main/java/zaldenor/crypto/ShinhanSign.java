/*
 * Sends signing requests to a remote relay service over HTTPS, reads its answers, and verifies CMS
 * signed data that comes back. A caller builds the object from config, stores the user fields with
 * setUserInfo, fills the shared requestData with the six-argument setJsonData, and then calls
 * reqSign. reqSignResult fills requestData itself through the three-argument setJsonData. Both
 * request methods turn the service's rsp_code into a flag (0 success, 2 service error, 1 local
 * exception), return a JSON string, and report that result to an admin endpoint when one is
 * configured. verifySigned checks the first signer of a CMS blob against its embedded certificate
 * and returns the signed content.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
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
import zaldenor.util.XWBase64Encoder;

public class ShinhanSign {
	/**
	 * Sent in every request body; clientId is also the first part of each sign_tx_id.
	 */
	String clientId;
	String clientSecret;

	/**
	 * Base64 text of the AES key and IV that getEncryptValue decodes on every call; only the
	 * config constructor sets them.
	 */
	String secKey;
	String secIv;
	
	/**
	 * Default to empty strings, so building a request before setUserInfo encrypts empty values
	 * instead of failing.
	 */
	String userName = "";
	String userBirthday = "";
	String userPhone = "";
	/**
	 * JSON body shared between setJsonData, which writes it, and the request methods, which send
	 * it; when it is still null, reqSign fails with a NullPointerException that ends as code
	 * 73000.
	 */
	String requestData;
	
	/**
	 * Both stay null under the two-argument constructor, so only the getters are usable on such an
	 * object.
	 */
	ZaldenorConfig config;
	Cipher cipher;

	static final String ALGORITHM_AES = "AES";
	static final String ALGORITHM_AES_CBC_PKCS5 = "AES/CBC/PKCS5Padding";
	
	public ShinhanSign(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * Copies credentials and keys out of config once; the URL, API paths and admin URL are still
	 * read from config on each call.
	 */
	public ShinhanSign(ZaldenorConfig config) {
		this.config = config;
		
		this.cipher = new Cipher(this.config);
		
		this.clientId = this.config.getShinhanSignClientID();
		this.clientSecret = this.config.getShinhanSignClientSecret();
		
		this.secKey = this.config.getShinhanSignSecKey();
		this.secIv = this.config.getShinhanSignSecIv();
	}
	
	/**
	 * Stores plain values; they are only encrypted when setJsonData builds a request, so call this
	 * first.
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
	
	/**
	 * Builds the regExtRelayTran body. sign_tx_id is plain concatenation, e.g. clientId "C1",
	 * docSeq "7", consentList "A" give "C17A". The three user fields are encrypted with AES/CBC
	 * before they go into the body. Any encryption error is thrown to the caller.
	 */
	public void setJsonData(String docSeq, String consentList, String deviceCode, String deviceBrowser, String consentType, String consentMsg) throws Exception {
		
		String signTxId = clientId + docSeq + consentList;
		String encUserName = getEncryptValue(this.userName, this.secKey, this.secIv);
		String encUserBirthday = getEncryptValue(this.userBirthday, this.secKey, this.secIv);
		String encUserPhone = getEncryptValue(this.userPhone, this.secKey, this.secIv);
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		JsonObject jsonObj = new JsonObject();
		
		jsonObj.addProperty("API_ID", "regExtRelayTran");
		jsonObj.addProperty("client_id", clientId);
		jsonObj.addProperty("client_secret", clientSecret);
		jsonObj.addProperty("sign_tx_id", signTxId);
		jsonObj.addProperty("device_code", deviceCode);
		jsonObj.addProperty("device_browser", deviceBrowser);
		jsonObj.addProperty("phone_no", encUserPhone);
		jsonObj.addProperty("user_nm", encUserName);
		jsonObj.addProperty("birth_day", encUserBirthday);
		jsonObj.addProperty("consent_type", consentType);
		
		// consentType "1" sends consentList as the consent value, and any other type sends
		// consentMsg; a null consentType throws here.
		if (consentType.equals("1")) {
			jsonObj.addProperty("consent", consentList);
		} else {
			jsonObj.addProperty("consent", consentMsg);
		}
		
		requestData = gson.toJson(jsonObj);
	}
	
	/**
	 * Builds the verifyRelayTran body, which carries only the credentials and the two transaction
	 * ids, with no user data.
	 */
	public void setJsonData(String docSeq, String consentList, String certTxID) {
		
		String signTxId = clientId + docSeq + consentList;
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		JsonObject jsonObj = new JsonObject();
		
		jsonObj.addProperty("API_ID", "verifyRelayTran");
		jsonObj.addProperty("client_id", clientId);
		jsonObj.addProperty("client_secret", clientSecret);
		jsonObj.addProperty("cert_tx_id", certTxID);
		jsonObj.addProperty("sign_tx_id", signTxId);

		requestData = gson.toJson(jsonObj);
	}
	
	/**
	 * Posts requestData and returns JSON with responseCode, responseData, rtnCode, rtnMsgSub,
	 * cert_tx_id and envUserInfo. Checked and runtime errors inside the exchange are caught and
	 * recorded in the result instead of being thrown.
	 */
	public String reqSign(String urlParam) {
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Sign] Start");
		
		String rtnCode = "";
		String rtnMsgSub = "";
		String cert_tx_id = "";
		
		int responseCode = 0;
		String errorMessage = "";
		
		int flag = 0;
		
		StringBuffer strBuf = null;
		BufferedReader reader = null;
		HttpsURLConnection conn;
		
		try {
			String url = urlParam;
			// A null or empty urlParam falls back to the configured base URL plus its API path.
			if ( "".equals(url) || url == null )
				url = config.getShinhanSignUrl() + config.getShinhanSignApi();
			
			URL postUrl = new URL(url);
			
			// Passing null managers to init makes the TLS 1.2 context use the default key and
			// trust managers.
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, new SecureRandom());
			
			conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setSSLSocketFactory(context.getSocketFactory());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setDoOutput(true);
			
			OutputStream ous = conn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(ous);
			
			// The body is written as UTF-8 bytes and the stream is closed before getResponseCode,
			// so the full request is sent before the status is read.
			byte[] message = requestData.getBytes("UTF-8");

			dos.write(message, 0, message.length);
			dos.flush();
			dos.close();
			
			responseCode = conn.getResponseCode();
			
			// Bodies from non-200 responses are read from the error stream and still parsed for
			// rsp_code.
			if (responseCode == 200) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			} else {
				reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
			}
			
			strBuf = new StringBuffer();
			String result;
			
			// readLine drops the line breaks, which leaves JSON content unchanged.
			while ((result = reader.readLine()) != null) {
				strBuf.append(result);
			}
			
			reader.close();

			JsonParser parser = new JsonParser();
			// A malformed body raises JsonSyntaxException (72203). A non-object body fails the
			// cast, and a missing rsp_code fails with a null dereference; both end as 73000.
			JsonObject jsonObj = (JsonObject) parser.parse(strBuf.toString());

			rtnCode = jsonObj.get("rsp_code").getAsString();
			if (jsonObj.get("rsp_msg") != null)
				rtnMsgSub = jsonObj.get("rsp_msg").getAsString();
			
			// Only "00000" yields flag 0 and a cert_tx_id. Every other code replaces the service's
			// rsp_msg with a fixed message and sets flag 2, and 50004 gets the same text as an
			// unknown code.
			if (rtnCode.equals("00000")) {
				cert_tx_id = jsonObj.get("cert_tx_id").getAsString();
				flag = 0;
			} else if (rtnCode.equals("40001")) {
				rtnMsgSub = "요청 파라미터에 문제가 있는 경우";
				flag = 2;
			} else if (rtnCode.equals("40104")) {
				rtnMsgSub = "API 사용 권한 없음";
				flag = 2;
			} else if (rtnCode.equals("40105")) {
				rtnMsgSub = "Client Id 또는 Client Secret이 존재하지 않습니다.";
				flag = 2;
			} else if (rtnCode.equals("40403")) {
				rtnMsgSub = "고객 정보가 없거나 발급된 인증서가 없습니다.";
				flag = 2;
			} else if (rtnCode.equals("50001")) {
				rtnMsgSub = "시스템장애_RA서버통신실패";
				flag = 2;
			} else if (rtnCode.equals("50002")) {
				rtnMsgSub = "PUSH알림수신미동의 / PUSH발신실패";
				flag = 2;
			} else if (rtnCode.equals("50004")) {
				rtnMsgSub = "알 수 없는 에러";
				flag = 2;
			} else {
				rtnMsgSub = "알 수 없는 에러";
				flag = 2;
			}
			
		} catch (MalformedURLException e) {
			responseCode = 72300;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (ProtocolException e) {
			responseCode = 72400;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (UnsupportedEncodingException e) {
			responseCode = 72500;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (JsonSyntaxException e) {
			responseCode = 72203;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (IOException e) {
			responseCode = 72201;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (Exception e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.reqSign fail(" + e.toString() + ").");
			responseCode = 73000;
			errorMessage = e.getMessage();
			flag = 1;
		}
		
		// Runs on every path, including failures, in which case cert_tx_id is still empty.
		String encUserInfo = cipher.envelopUserInfo(config, cert_tx_id, this.userName, this.userBirthday, this.userPhone);
		
		JsonObject rtnJsonObj = new JsonObject();
		rtnJsonObj.addProperty("responseCode", responseCode);
		rtnJsonObj.addProperty("responseData", errorMessage);
		rtnJsonObj.addProperty("rtnCode", rtnCode);
		rtnJsonObj.addProperty("rtnMsgSub", rtnMsgSub);
		rtnJsonObj.addProperty("cert_tx_id", cert_tx_id);
		rtnJsonObj.addProperty("envUserInfo", encUserInfo);
		
		String rtnStr = new Gson().toJson(rtnJsonObj);
		
		// The admin report goes out only when an admin URL is set. A failed report is only logged
		// and does not change the returned string.
		if ( config.getAdminURL() != null && !"".equals(config.getAdminURL()) ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Sign] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
			
			String adminData = generateAdminRequest(flag, rtnStr);
			
			boolean dbConnRet = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/sign", adminData);
	    	if ( !dbConnRet ) {
    			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Sign][" + flag + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
    		}
		}
		
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Sign][" + flag + "] End");
		
		return rtnStr;
	}

	/**
	 * Asks the service for the signing result of cert_tx_id and returns the signed consent, its
	 * length, the enveloped CI and the codes. If verifyTXID rejects the id pair, only a 72204
	 * error is returned.
	 */
	public String reqSignResult(String urlParam, String userCi, String docSeq, String cert_tx_id, String sign_tx_id) {
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Result] Start");
		
		int flag = 0;
		String errorMessage = "";
		String rtnCode = "";
		String rtnMsgSub = "";
		
		String signed_consent = "";
		String signed_consent_len = "";
		String user_ci = "";
		int responseCode = 0;
		
		String envCI = "";
		
		StringBuilder strBuf = null;
		BufferedReader reader = null;
		HttpsURLConnection conn;

		try {
			String url = urlParam;
			if ( "".equals(url) || url == null )
				url = config.getShinhanSignUrl() + config.getShinhanSignResult();
			
			URL postUrl = new URL(url);
			
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, new SecureRandom());
			
			conn = (HttpsURLConnection) postUrl.openConnection();
			conn.setSSLSocketFactory(context.getSocketFactory());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setDoOutput(true);
			
			OutputStream ous = conn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(ous);
			
			// The arguments fill docSeq, consentList and certTxID in that order, so the sent
			// sign_tx_id is clientId + userCi + docSeq. The body is built after the output stream
			// is opened but before anything is written.
			setJsonData(userCi, docSeq, cert_tx_id);
			
			byte[] message = requestData.getBytes("UTF-8");
			dos.write(message, 0, message.length);
			dos.flush();
			dos.close();
			
			responseCode = conn.getResponseCode();
			
			if (responseCode == 200) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			} else {
				reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
			}
			
			strBuf = new StringBuilder();
			String result;
			
			while ((result = reader.readLine()) != null) {
				strBuf.append(result);
			}
			
			reader.close();
			
			JsonParser parser = new JsonParser();
			JsonObject jsonObj = (JsonObject) parser.parse(strBuf.toString());
			
			rtnCode = jsonObj.get("rsp_code").getAsString();
			if (jsonObj.get("rsp_msg") != null)
				rtnMsgSub = jsonObj.get("rsp_msg").getAsString();
			
			// On success each optional field is copied only if present. user_ci is also checked
			// for JSON null, because getAsString on JsonNull throws.
			if (rtnCode.equals("00000")) {
				if (jsonObj.get("signed_consent") != null)
					signed_consent = jsonObj.get("signed_consent").getAsString();
				if (jsonObj.get("signed_consent_len") != null)
					signed_consent_len = jsonObj.get("signed_consent_len").getAsString();
				if (jsonObj.get("user_ci") != null && !jsonObj.get("user_ci").isJsonNull()) {
					user_ci = jsonObj.get("user_ci").getAsString();
					if ("".equals(user_ci))
						ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "shinhanSign.reqSignResult - userCi is empty.");
				} else
					ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "shinhanSign.reqSignResult - userCi is null.");
				flag = 0;
			} else if (rtnCode.equals("40001")) {
				// Code 40001 is split by a substring of rsp_msg, tested in the order SIGN_100,
				// SIGN_113, SIGN_115. For example, a message containing "SIGN_113" gets the fixed
				// SIGN_113 text, and a message with none of the three gets the generic
				// parameter-error text.
				if (rtnMsgSub.contains("SIGN_100")) {
					rtnMsgSub = "SIGN_100_전자서명 검증에 실패하였습니다.";
					flag = 2;
				} else if (rtnMsgSub.contains("SIGN_113")) {
					rtnMsgSub = "SIGN_113_인증서가 폐지되었습니다.";
					flag = 2;
				} else if (rtnMsgSub.contains("SIGN_115")) {
					rtnMsgSub = "SIGN_115_인증서 검증에 실패하였습니다.";
					flag = 2;
				} else {
					rtnMsgSub = "요청 파라미터에 문제가 있는 경우";
					flag = 2;
				}
			} else if (rtnCode.equals("40104")) {
				rtnMsgSub = "API 사용 권한 없음";
				flag = 2;
			} else if (rtnCode.equals("40403")) {
				rtnMsgSub = "고객 정보가 없거나 발급된 인증서가 없습니다.";
				flag = 2;
			} else if (rtnCode.equals("50002")) {
				rtnMsgSub = "API 요청 처리 실패";
				flag = 2;
			} else if (rtnCode.equals("50004")) {
				rtnMsgSub = "알 수 없는 에러";
				flag = 2;
			} else if (rtnCode.equals("RE2030")) {
				rtnMsgSub = "중계거래 상태오류";
				flag = 2;
			} else if (rtnCode.equals("RE3050")) {
				rtnMsgSub = "존재하지 않는 데이터";
				flag = 2;
			} else if (rtnCode.equals("GW2000")) {
				rtnMsgSub = "RA서버연동실패";
				flag = 2;
			} else if (rtnCode.equals("GW2010")) {
				rtnMsgSub = "RA서버처리실패";
				flag = 2;
			} else {
				rtnMsgSub = "알 수 없는 오류";
				flag = 2;
			}
			
			// Runs for every parsed response, error codes included, in which case user_ci is still
			// empty.
			envCI = cipher.envelopCI(config, user_ci, sign_tx_id);
			
		} catch (MalformedURLException e) {
			responseCode = 72300;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (ProtocolException e) {
			responseCode = 72400;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (IOException e) {
			responseCode = 72201;
			errorMessage = e.getMessage();
			flag = 1;
		} catch (Exception e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.reqSignResult fail(" + e.toString() + ").");
			responseCode = 73000;
			errorMessage = e.getMessage();
			flag = 1;
		}
		
		JsonObject rtnJsonObj = new JsonObject();
		// This check runs even after an exception and uses the caller's cert_tx_id. Any non-zero
		// result discards every other field, returns only 72204 and its message, and sets flag 1.
		int isValidTXID = cipher.verifyTXID(config, cert_tx_id, sign_tx_id);
		
		if (isValidTXID == 0) {
			// With no local exception, responseData carries the service or mapped message instead
			// of staying empty.
			if (SimpleSignUtil.isBlank(errorMessage)) {
				errorMessage = rtnMsgSub;
			}
			rtnJsonObj.addProperty("responseCode", responseCode);
			rtnJsonObj.addProperty("responseData", errorMessage);
			rtnJsonObj.addProperty("cmsSignedData", signed_consent);
			rtnJsonObj.addProperty("cmsSignedDataLen", signed_consent_len);
			rtnJsonObj.addProperty("envCi", envCI);
			rtnJsonObj.addProperty("rtnCode", rtnCode);
			rtnJsonObj.addProperty("rtnMsgSub", rtnMsgSub);
		} else {
			responseCode = 72204;
			errorMessage = "txid not match.";
			rtnJsonObj.addProperty("responseCode", responseCode);
			rtnJsonObj.addProperty("responseData", errorMessage);
			flag = 1;
		}

		String rtnStr = new Gson().toJson(rtnJsonObj);
		
		if ( config.getAdminURL() != null && !"".equals(config.getAdminURL()) ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Result] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
			
			String adminData = generateAdminRequest(flag, rtnStr);
			
			boolean dbConnRet = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/result", adminData);
	    	if ( !dbConnRet ) {
    			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Result][" + flag + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
    		}
		}
		
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][ShinhanSign][Result][" + flag + "] End");
		
		return rtnStr;
	}

	/**
	 * Accepts Base64 or hex DER CMS data and checks the first signer's signature. On success it
	 * returns code 0, the signed content as UTF-8 text, and the signer certificate. Only checked
	 * exceptions are caught: detached content, no signers, or no matching certificate raise
	 * runtime exceptions that leave this method.
	 */
	public String verifySigned(String SigendDataStr) {
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "### ShinhanSign.verifySigned Start");
		
		int responseCode = 0;
		String errorMessage = "";
		Gson m_Gson = new Gson();
		JsonObject temp = new JsonObject();
		String signContentStr = "";
		byte[] entityByteArray = null;
		
		try {
			// Registers BouncyCastle so the "BC" provider name used below can be found; a second
			// registration is ignored and returns -1.
			Security.addProvider(new BouncyCastleProvider());
			
			byte[] refByteSign;

			// Text that begins like Base64 DER is decoded as Base64, and anything else is parsed
			// as hex.
			if (checkBase64(SigendDataStr)) {
				refByteSign= Base64.decodeBase64(SigendDataStr);
			} else {
				refByteSign = hexStringToByteArray(SigendDataStr);
			}
			
			CMSSignedData cms = new CMSSignedData(refByteSign);
			Store certs = cms.getCertificates();

			@SuppressWarnings({ "unchecked", "rawtypes" })
			SignerInformationStore signers = cms.getSignerInfos();
	        Iterator it = signers.getSigners().iterator();
	        // The encapsulated content is decoded as UTF-8, and its text is what the caller
	        // receives as signContentStr.
	        byte[] entityByte = (byte[]) cms.getSignedContent().getContent();
	        signContentStr = new String(entityByte, "UTF-8");
	        
	        // Only the first signer is examined; any further signers are ignored.
	        SignerInformation signer = (SignerInformation) it.next();
			
	        /////////////// Certificate ///////////////
	    	@SuppressWarnings({ "unchecked" })
	    	Collection<X509CertificateHolder> collectionCA = certs.getMatches(signer.getSID());
	    	
	    	@SuppressWarnings({ "rawtypes" })
			Iterator itrCA = collectionCA.iterator();
	        X509CertificateHolder ca = (X509CertificateHolder) itrCA.next();
	        
	    	@SuppressWarnings({ "unchecked" })
			Collection<X509CertificateHolder> collection = certs.getMatches(signer.getSID());
	    	
	    	@SuppressWarnings({ "rawtypes" })
			Iterator itr = collection.iterator();
	        X509CertificateHolder cert = (X509CertificateHolder) itr.next();
	        
	        // A failure here returns at once with only responseCode and responseData.
	        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### ShinhanSign.verifySigned Check Line 450");
				
				responseCode = 23010;
				errorMessage = "Signature Verifier fail.";
				
    			temp.addProperty("responseCode", responseCode);
    	        temp.addProperty("responseData", errorMessage);
    	        
    			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned Signature Verifier fail.");
	        	return m_Gson.toJson(temp);
	        }
	        
			// A conversion failure also returns early with only the code and message, before any
			// content or certificate is added.
			X509Certificate certfiResult = null;
			try{
				certfiResult = new JcaX509CertificateConverter().getCertificate(ca);
			}
			catch (CertificateException e) {
				responseCode = 23010;
				errorMessage = e.getMessage();
				
    			temp.addProperty("responseCode", responseCode);
    	        temp.addProperty("responseData", errorMessage);
    	        
    			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned CertificateException : " + errorMessage);
	        	return m_Gson.toJson(temp);
			}

			// These values only go to the trace log and do not affect the result.
			String sigAlgName = certfiResult.getSigAlgName();
			String publicKeyBase64 = XWBase64Encoder.encode(certfiResult.getPublicKey().getEncoded());
			String signContentStrBase64 = XWBase64Encoder.encode(signContentStr.getBytes("UTF-8"));
			String signatureBase64 = XWBase64Encoder.encode(signer.getSignature());

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ShinhanSign.verifySigned certfiResult.sigAlgName : " + sigAlgName);
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ShinhanSign.verifySigned certfiResult.publicKeyBase64 : " + publicKeyBase64);
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ShinhanSign.verifySigned signContentStr.signContentStrBase64 : " + signContentStrBase64);
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ShinhanSign.verifySigned signer.signatureBase64 : " + signatureBase64);
			
			// The DER encoding of the signer certificate is what the caller receives, in Base64,
			// as userCertStr.
			entityByteArray = certfiResult.getEncoded();

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ShinhanSign.verifySigned signContentStr : " + signContentStr);
			
			// The signer's own algorithm over the signed attributes, where there are any.
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certfiResult))) {
		        responseCode = 0;
		        errorMessage = "Success";
			} else {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### ShinhanSign.verifySigned Check Line 530");
				
		        responseCode = 23010;
		        errorMessage = "Signature Verifier fail.";
		        
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned Signature Verifier fail.");
			}
		}
		catch (CMSException e) {
			responseCode = 34070;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned CMSException : " + errorMessage);
		}
		catch (UnsupportedEncodingException e) {
			responseCode = 72500;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned UnsupportedEncodingException : " + errorMessage);
		}
		catch (CertificateException e) {
			responseCode = 23010;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned CertificateException : " + errorMessage);
		}
		catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned NoSuchAlgorithmException : " + errorMessage);
		}
		catch (InvalidKeyException e) {
			responseCode = 34290;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned InvalidKeyException : " + errorMessage);
		}
		catch (SignatureException e) {
			responseCode = 23010;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned SignatureException : " + errorMessage);
		}
		catch (OperatorCreationException e) {
			responseCode = 23010;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned OperatorCreationException : " + errorMessage);
		}
		catch (NoSuchProviderException e) {
			responseCode = 23010;
			errorMessage = e.getLocalizedMessage();
			
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ShinhanSign.verifySigned NoSuchProviderException : " + errorMessage);
		}

		temp.addProperty("responseCode", responseCode);
        temp.addProperty("responseData", errorMessage);
        temp.addProperty("signContentStr", signContentStr);
        // entityByteArray is still null when a failure happened before the certificate was
        // encoded.
        temp.addProperty("userCertStr", XWBase64Encoder.encode(entityByteArray));
        
        ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "### ShinhanSign.verifySigned End");
        return m_Gson.toJson(temp);
    }
	
	/**
	 * Reads two hex digits per byte, high digit first, e.g. "0aFF" gives {0x0A, (byte)0xFF}. An
	 * odd length throws an index exception. A non-hex character makes Character.digit return -1,
	 * which is folded into the byte without error.
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		
		return data;
	}
	
	/**
	 * A DER SEQUENCE with a long-form length starts with bytes 0x30 0x8n, which Base64 turns into
	 * "MI". That prefix, in upper or lower case, is the only test used; a null argument throws.
	 */
	public boolean checkBase64(String str) {
		if (str.startsWith("MI")) {
			return true;
		} else if (str.startsWith("mi"))
			return true;
		return false;
	}
	
	/**
	 * Wraps a request result for the admin endpoint. authId is a SHA256 hash, from cipher.getHash,
	 * of the client ID plus the base URL. rtnData is embedded as a string, so its JSON arrives
	 * escaped inside aspData.
	 */
	public String generateAdminRequest(int flag, String rtnData) {
		Gson m_Gson = new Gson();
		
		JsonObject jobj = new JsonObject();
		jobj.addProperty("authId", cipher.getHash("SHA256", config.getShinhanSignClientID() + config.getShinhanSignUrl()));
		jobj.addProperty("authName", "ShinhanSign");
		jobj.addProperty("authURL", config.getShinhanSignUrl());
		jobj.addProperty("authSign", config.getShinhanSignApi());
		jobj.addProperty("authResult", config.getShinhanSignResult());
		jobj.addProperty("authPrice", config.getShinhanSignPrice());
		// The flag from the request method goes out as aspCode: 0 success, 1 local failure, 2
		// service error code.
		jobj.addProperty("aspCode", flag);
		jobj.addProperty("aspData", rtnData);
		
		return m_Gson.toJson(jobj);
	}

	/**
	 * Encrypts UTF-8 text with AES/CBC/PKCS5 and returns Base64. The decoded key length (16, 24 or
	 * 32 bytes) decides the AES strength, and the IV must decode to 16 bytes or init throws.
	 * Padding rounds up to whole 16-byte blocks, e.g. 5 bytes of text become 16 bytes, or 24
	 * Base64 characters.
	 */
	public static String getEncryptValue(String value, String encryptKey, String encryptIv) throws Exception {
		byte[] textBytes = value.getBytes("UTF8");
		// Key and IV are decoded on each call, so any change to the Base64 text takes effect on
		// the next encryption.
		byte[] decodedKey = org.apache.commons.codec.binary.Base64.decodeBase64(encryptKey.getBytes());
		byte[] decodedIv = org.apache.commons.codec.binary.Base64.decodeBase64(encryptIv.getBytes());
		SecretKeySpec keySpec = new SecretKeySpec(decodedKey, ALGORITHM_AES);
		javax.crypto.Cipher _enCipher = javax.crypto.Cipher.getInstance(ALGORITHM_AES_CBC_PKCS5);
		_enCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(decodedIv));
		byte[] encryptedBytes = _enCipher.doFinal(textBytes);
		
		return org.apache.commons.codec.binary.Base64.encodeBase64String(encryptedBytes);
	}
	
	/**
	 * Decrypts inData with the configured key and IV through cipher.aesDecrypt. responseCode is
	 * always 0, whatever aesDecrypt returns, and its output is placed directly in responseData.
	 */
	public String deEnvelopeData(String inData){
    	int responseCode = 0;
    	JsonObject jsonObj = new JsonObject();
    	Gson gson = new Gson();

    	String errorMessage = "";
    	String rtnData = "";

    	rtnData = cipher.aesDecrypt(inData, config.getShinhanSignSecKey(), config.getShinhanSignSecIv(), true, ALGORITHM_AES_CBC_PKCS5);
    	
    	jsonObj.addProperty("responseCode", responseCode);
    	jsonObj.addProperty("responseData", rtnData);
       
        return gson.toJson(jsonObj);
    }
}
