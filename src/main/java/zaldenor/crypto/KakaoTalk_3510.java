/*
 * Runs a two-step remote signing flow over JSON HTTP APIs and checks the signed result. reqSign
 * first calls reqSignReady, which posts AES/CTR-encrypted personal details and stores the issued
 * tx_id in the txId field. reqSign then posts the document to sign under that txId. Later,
 * reqSignResult calls reqSignResultReady to read the status and, unless the request is still
 * pending or expired, fetches the final result and envelopes the returned CI. Both reqSign and
 * reqSignResult report their outcome to an admin server when one is configured. verifySigned
 * separately parses CMS SignedData and returns the signer certificate as PEM with the signed
 * content.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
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
 * Each instance carries one transaction's state in public mutable fields. The setters, or direct
 * field writes, must fill enc_version, phone_no, name, birthday, plain, requestTitle,
 * requestOrgName and encrypted before reqSign is called.
 */
public class KakaoTalk_3510 {
	public ZaldenorConfig config;
	
	/**
	 * The PEM marker strings and newLine are shared by checkCertPEM and genCertStrToPem. Because
	 * newLine is a bare "\n", text with CRLF line endings never passes checkCertPEM.
	 */
	String PEMStart = "-----BEGIN CERTIFICATE-----";
	String PEMEnd = "-----END CERTIFICATE-----";
	String newLine = "\n";	
	
	/**
	 * Built in the constructor from the same config. It supplies the AES/CTR encryption, the
	 * enveloping of user info and CI, the tx id comparison and the hashing used throughout.
	 */
	public Cipher cipher;
	
	/**
	 * Transaction ID
	 */
	public String txId = "";
	/**
	 * 카카오톡 Unit의 BaseURL
	 */
	public String host						= "";
	/**
	 * Target-Authorization 요청 헤더 값
	 */
	public String targetAuthorization		= "";
	/**
	 * Authorization 요청 헤더 값
	 */
	public String authorization			= "";
	/**
	 * 가맹점코드
	 */
	public String settle_id					= "";
	/**
	 * 카카오톡 Unit의 설정 값 (AES 키)
	 */
	public String aesKey					= "";
	/**
	 * 카카오톡 Unit의 설정 값 (AES IV)
	 */
	public String aesIv						= "";
	/**
	 * 카카오톡에서 사용되는 만료시간 
	 */
	public String expried_in				= "";

	/**
	 * 결과처리 URL
	 */
	public String return_url				= "";
	
	/**
	 * 상품코드
	 */	
	public String productCode				= "";
	
	/**
	 * Required by getSignReadyRequestBody and sent unencrypted, unlike the three personal fields
	 * below it.
	 */
	public String enc_version				= "";	
	
	/**
	 * Encrypted with aesKey and aesIv before it leaves the process. An empty or null value makes
	 * the ready request body empty.
	 */
	public String phone_no					= "";
	
	/**
	 * Used twice: encrypted into the ready request body, and encrypted again as
	 * delegate_info.receiver_name in reqSign. It is also passed to envelopUserInfo.
	 */
	public String name						= "";
	
	public String birthday					= "";
	
	/**
	 * Sent as document_title in the sign request.
	 */
	public String requestTitle				= "";
	
	/**
	 * Sent as delegate_info.request_organization in the sign request.
	 */
	public String requestOrgName			= "";
	
	/**
	 * Becomes the single value of the document object that reqSign nests inside the request's
	 * document string.
	 */
	public String plain						= "";
	/**
	 * Only the exact string "true" turns on document encryption in reqSign. A null value makes
	 * that equals call throw NullPointerException.
	 */
	public String encrypted					= "";
	
	/***** Constructor Method *****/
	public KakaoTalk_3510(ZaldenorConfig config){

		// config must be non-null, because every later line dereferences it. The key, IV, header
		// values and product code are copied from it once, so later config changes do not reach
		// these fields.
		this.config					= config;
		
		this.aesKey					= this.config.getKakaoTalkAESKey();
		this.aesIv					= this.config.getKakaoTalkAESIv();
		

		this.targetAuthorization	= this.config.getKakaoTalkTargetAuthorization();
		this.authorization			= this.config.getKakaoTalkAuthorization();
		this.productCode			= this.config.getKakaoTalkProductCode_3510();
	
		// The Cipher is created last, after the key and IV fields are set. Its own construction
		// reads the same config.
		this.cipher					= new Cipher(this.config);
	}
	
	/*
	 * -- 서명요청
	 * ready API로 tx_id를 발급받은 후 서명요청 API를 호출한다.
	 */
	public String reqSign(String authData){
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Start");
		JsonObject data = new JsonObject();
		Gson gson = new Gson();
		
		int aspCode = 0;
		int responseCode = 0;
		String responseMessage = "";
		BufferedReader bufferedReader = null;
		
		/** SignReady Start **/
		String signReadyResult = reqSignReady();
		// reqSignReady returns "" only when it stored a tx_id. Any other string is its error JSON,
		// passed straight back, so neither envUserInfo nor the admin report happens for ready
		// failures. A ready response that has neither tx_id nor code still yields a non-empty JSON
		// with responseCode "0", so it also ends here.
		if(!"".equals(signReadyResult)){
			return signReadyResult;
		}
		
		// Reached only when the ready response carried a tx_id whose value was an empty string.
		// The response is then {"responseCode":72208,"responseData":"txid is empty"}.
		if( txId == null || "".equals(this.txId))
		{
			responseCode	= 72208;
			responseMessage	= "txid is empty";
			/** create response json */
			data.addProperty("responseCode", responseCode);
			data.addProperty("responseData", responseMessage);
			
			return gson.toJson(data);
		}
		
		try {
			/* plain 파라미터 create */
			JsonObject documentObject = new JsonObject();
			// The document is JSON-encoded twice. For plain "abc" and txId "T1", the document
			// property becomes the string {"txId":"T1","data":"{\"서명원문\":\"abc\"}"}, where data is
			// itself a serialized object.
			documentObject.addProperty("서명원문", this.plain);
			
			/* data create */
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("txId", this.txId);
			dataObject.addProperty("data", gson.toJson(documentObject));
			
			JsonObject requestBody = new JsonObject();
			/* 서명요청 generate request parameter */
			requestBody.addProperty("tx_id", this.txId);
			// The expiry comes from config, not the expried_in field.
			requestBody.addProperty("expried_in", config.getKakaoTalkExpriedIn());
			requestBody.addProperty("document_type", "TEXT");
			requestBody.addProperty("document_title", this.requestTitle); 
			
			/* delegate_info */
			JsonObject delegateInfo = new JsonObject();
			delegateInfo.addProperty("request_organization", this.requestOrgName);
			// The receiver name uses the same key, IV and AES/CTR/NoPadding mode as the personal
			// fields sent in the ready step.
			delegateInfo.addProperty("receiver_name", this.cipher.aesEncrypt(this.name, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
			
			requestBody.add("delegate_info", delegateInfo);
			
			requestBody.addProperty("document", gson.toJson(dataObject));

		    // When encrypted is "true", the already-serialized document string is replaced by its
		    // ciphertext and document_encrypted is set to true. Otherwise document_encrypted is
		    // absent from the body.
		    if(this.encrypted.equals("true"))
		    {
		        requestBody.addProperty("document_encrypted", true);			        
		        requestBody.addProperty("document", this.cipher.aesEncrypt(requestBody.get("document").getAsString(), this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
		    }

			/** kakaotalk signRequest */
			URL obj = new URL(config.getkakaoTalkHost_new() + config.getKakaoTalkSignUrl_new() + "?settle_id=" + config.getKakaoTalkSettleId());
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Authorization", this.authorization);
			con.setRequestProperty("Target-Authorization", this.targetAuthorization);
			
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// The body is written as UTF-8 bytes to match the charset declared in the Content-Type
			// header.
			byte[] outputInByte = gson.toJson(requestBody).getBytes("UTF-8");
			
			wr.write(outputInByte, 0, outputInByte.length);
			wr.flush();
			wr.close();
			
			// 정상 응답이면 HTTP 응답코드가 그대로 responseCode로 전달된다.
			responseCode = con.getResponseCode();
			
			// A non-200 reply is still read, from the error stream, and parsed as JSON. That way
			// the service's error body fills the same checks below.
			if (responseCode == 200) {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			StringBuffer buffer = new StringBuffer();
			String field = "";
			// readLine drops line terminators, so a multi-line body is joined into one line before
			// parsing.
			while ((field = bufferedReader.readLine()) != null) {
				buffer.append(field);
			}		
			bufferedReader.close();
			
			// Only MalformedURLException and IOException are caught below. A body that does not
			// parse into a JSON object escapes as an unchecked exception.
			JsonObject jsonObj = (JsonObject)new JsonParser().parse(buffer.toString());		
			
			// Each check below can overwrite responseCode and responseMessage, so the last failing
			// check wins. If tx_id and result are both missing, the reply ends with 72208 and
			// "result is empty".
			if(null != jsonObj.get("tx_id") && !(jsonObj.get("tx_id").isJsonNull())){
				String kakaotalkTxId = jsonObj.get("tx_id").getAsString();
				
				// The echoed tx_id must equal the one issued by the ready call. On a mismatch, the
				// response still reports the local txId, but with code 72204.
				if(!this.txId.equals(kakaotalkTxId)){
					responseCode	= 72204;
					responseMessage	= "txid not match.";
					aspCode = 1;
				}
				
				data.addProperty("txId", this.txId);
			}else{
				responseCode	= 72208;
				responseMessage	= "txid is empty";
				aspCode = 1;
			}
			
			if(null != jsonObj.get("result") && !(jsonObj.get("result").isJsonNull())){
				// When every check passes, responseCode keeps the raw HTTP status and responseData
				// stays empty. A non-200 status with all fields present is therefore reported as
				// that status with no message.
				data.addProperty("result", jsonObj.get("result").getAsString());
			}else{
				responseCode	= 72208;
				responseMessage	= "result is empty";
				aspCode = 1;
			}
			
			/** K1120, K1122 상품은 scheme 값을 함께 받는다 **/
    		if(this.productCode.equals("K1120") || this.productCode.equals("K1122"))
    		{
    			if(null != jsonObj.get("scheme") && !(jsonObj.get("scheme").isJsonNull())){
    				data.addProperty("scheme", jsonObj.get("scheme").getAsString());
    			}else{
    				responseCode	= 72208;
    				responseMessage	= "scheme is empty";
    				aspCode = 1;
    			}
    		}				
		} catch (MalformedURLException e) {
			// Code 72300 marks a bad URL built from config. Code 72201 below covers any connection
			// or stream failure; aspCode 1 marks both as failures for the admin report.
			responseCode = 72300;
			responseMessage = e.getMessage();
			aspCode = 1;
		} catch (IOException e) {
			responseCode = 72201;
			responseMessage = e.getMessage();
			aspCode = 1;
		}
		
		/** Create Response Data **/
		data.addProperty("responseCode", responseCode);
		data.addProperty("responseData", responseMessage);		
		// envUserInfo is added whatever happened after the ready step, including error cases. It
		// uses the stored txId and the raw name, birthday and phone number.
		data.addProperty("envUserInfo", this.cipher.envelopUserInfo(config, getTxId(), this.name, this.birthday, this.phone_no));
		
		String resultData = gson.toJson(data);
		
		// The labeled block lets a missing or empty admin URL skip the report with break. The
		// result JSON is returned either way.
		ConnectAdmin:
		{
			/** In DB (Admin Tool Connection) **/
			if(config.getAdminURL()==null || "".equals(config.getAdminURL())){
				break ConnectAdmin;
			}
			
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")" );
			// The whole client-facing JSON is embedded as the aspData string. aspCode is 0 for
			// success and 1 for any failure recorded above.
			String adminData = generateAdminRequest(aspCode, resultData);				
			// A failed admin post is only logged. The caller still receives resultData unchanged.
			boolean isConnect2Admin = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/sign", adminData);
			if(!isConnect2Admin){
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign][" + aspCode +"[" + this.txId + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")" );
			}
		}		
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign][" + aspCode +"][" + txId + "] End");
        return resultData;		
	}
	
	/*
	 * -- 서명요청 준비 (tx_id 발급)
	 * 성공하면 tx_id를 저장하고 빈 문자열을, 실패하면 응답 Json(String)을 반환한다.
	 */
	public String reqSignReady(){
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] Start");
		// An empty string here is the success signal reqSign tests for. Every error path replaces
		// it with a JSON string.
		String result = "";
		String code = "0";
		String msg = "";
		BufferedReader bufferedReader = null;
		Gson gson = new Gson();
		JsonObject jsonObjectData = new JsonObject();
		
		try {
			/** kakaotalk signReady API **/
			URL obj = new URL(config.getkakaoTalkHost_new() + config.getKakaoTalkSignReadyUrl_new() + config.getKakaoTalkProductCode_3510() + "?settle_id=" + config.getKakaoTalkSettleId());
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("Target-Authorization", targetAuthorization);

			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// getSignReadyRequestBody returns "" when a required field is missing. In that case a
			// zero-length body is posted and the outcome depends on the service's reply.
			byte[] outputInputV2 = getSignReadyRequestBody().getBytes("UTF-8");

			wr.write(outputInputV2, 0, outputInputV2.length);
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();

			if (responseCode == 200) {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			StringBuffer buffer = new StringBuffer();
			String field = "";
			while ((field = bufferedReader.readLine()) != null) {
				buffer.append(field);
			}		
			bufferedReader.close();
				
			JsonObject jsonObjectFromstring = (JsonObject)new JsonParser().parse(buffer.toString());		
			
			// On success, the id is stored and "" is returned at once. The End log line is skipped
			// on this path.
			if(null != (jsonObjectFromstring.get("tx_id")) && !(jsonObjectFromstring.get("tx_id").isJsonNull()))
			{
				setTxId(jsonObjectFromstring.get("tx_id").getAsString());
				return result;
			}
			
			// An error reply clears txId to null and copies code and msg. The msg field is read
			// whenever code is present, so a reply with code but no msg throws
			// NullPointerException.
			if(jsonObjectFromstring.get("code")!=null && !(jsonObjectFromstring.get("code").isJsonNull()))
			{
				setTxId(null);
				code = jsonObjectFromstring.get("code").getAsString();
				msg = jsonObjectFromstring.get("msg").getAsString();
			}

		} catch (MalformedURLException e) {
			code = "72300";
			msg = e.getMessage();
		} catch (IOException e) {
			code = "72201";
			msg = e.getMessage();
		}
		
		// Unlike reqSign, which writes a number, responseCode here is written as a JSON string.
		jsonObjectData.addProperty("responseCode", code);
		jsonObjectData.addProperty("responseData", msg);	
		/* return Json(String) create */
		result = gson.toJson(jsonObjectData);			
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] End");
		
		return result;
	}
	
	/* 
	 * -- 서명완료 처리결과 조회
	 */
	public String reqSignResult(String encCi, String txid)
	{	
	    /*
	     * 1. ready API 호출, REQUESTED 또는 EXPIRED 상태이면 바로 반환
	       2. result API 호출
	       3. 관리자 서버로 결과 전송
	    */		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + this.txId + "] Start");
		String result = "";
		String status = "";
		String errorCode = "0";
		String msg = "";
		BufferedReader bufferedReader = null;
		Gson gson = new Gson();
		JsonObject jsonObjectData = new JsonObject();
		
		int aspCode = 0;
		String ci = "";
		String vid = "";
		String signed_document = "";		
		
		// Defaults are put in first so that the early return for pending or expired requests
		// carries responseCode "0" and an empty message.
		jsonObjectData.addProperty("responseCode", errorCode);
		jsonObjectData.addProperty("responseData", msg);		
		
		ConnectResultAPIC:
		{
			
			try {
			    JsonObject resultReadyResponse = null;
			    // reqSignResultReady returns the service's raw object, or an empty object after a
			    // network error. An empty object reaches the missing-status branch, gives status
			    // "", and the flow continues to the result call.
			    resultReadyResponse = reqSignResultReady();
			    
			    if(resultReadyResponse.get("status")==null || resultReadyResponse.get("status").isJsonNull())
                {
                    errorCode = "72208";          
                    msg = "status is empty";
                    aspCode = 1;
                }else{
                    status = resultReadyResponse.get("status").getAsString();
                    jsonObjectData.addProperty("status", status);
                }

				// A still-pending (REQUESTED) or EXPIRED request returns immediately, with no
				// admin report. This path reads tx_id without a null check, so a reply without it
				// throws NullPointerException.
				if("REQUESTED".equals(status) || "EXPIRED".equals(status))
				{
					jsonObjectData.addProperty("tx_id", resultReadyResponse.get("tx_id").getAsString());
					return gson.toJson(jsonObjectData);
				}	

                // The timestamps are optional here. Each one is copied only when present, and a
                // missing one does not change errorCode.
                if(resultReadyResponse.get("created_at")!=null && !resultReadyResponse.get("created_at").isJsonNull())
                {
                    jsonObjectData.addProperty("created_at", resultReadyResponse.get("created_at").getAsString());
                }
                
                if(resultReadyResponse.get("viewed_at")!=null && !resultReadyResponse.get("viewed_at").isJsonNull())
                {
                    jsonObjectData.addProperty("viewed_at", resultReadyResponse.get("viewed_at").getAsString());
                }
                
                if(resultReadyResponse.get("completed_at")!=null && !resultReadyResponse.get("completed_at").isJsonNull())
                {
                    jsonObjectData.addProperty("completed_at", resultReadyResponse.get("completed_at").getAsString());
                }
                
                if(resultReadyResponse.get("expired_at")!=null && !resultReadyResponse.get("expired_at").isJsonNull())
                {
                    jsonObjectData.addProperty("expired_at", resultReadyResponse.get("expired_at").getAsString());
                }
                
                if(resultReadyResponse.get("partner_notified_at")!=null && !resultReadyResponse.get("partner_notified_at").isJsonNull())
                {
                    jsonObjectData.addProperty("partner_notified_at", resultReadyResponse.get("partner_notified_at").getAsString());
                }
				
				
				/** kakaotalk signResult API **/
				URL obj = new URL(config.getkakaoTalkHost_new() + config.getKakaoTalkResultUrl_new() + "?settle_id=" + config.getKakaoTalkSettleId() + "&tx_id=" + getTxId());
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				con.setRequestProperty("Authorization", authorization);
				con.setRequestProperty("Target-Authorization", targetAuthorization);

				con.setDoOutput(true);

				int responseCode = con.getResponseCode();

				if (responseCode == 200) {
					bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				} else {
					bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				}
				StringBuffer buffer = new StringBuffer();
				String field = "";
				while ((field = bufferedReader.readLine()) != null) {
					buffer.append(field);
				}		
				bufferedReader.close();				
					
				JsonObject jsonObjectFromstring = (JsonObject)new JsonParser().parse(buffer.toString());	
				
				if(jsonObjectFromstring.get("result")==null || jsonObjectFromstring.get("result").isJsonNull())
				{
					errorCode = "72208";			
					msg = "result is empty";
					aspCode = 1;
				}else{
					jsonObjectData.addProperty("result", jsonObjectFromstring.get("result").getAsString());
				}
				
				// The status from the result call overwrites the one copied from the ready call.
				if(jsonObjectFromstring.get("status")==null || jsonObjectFromstring.get("status").isJsonNull())
				{
					errorCode = "72208";			
					msg = "status is empty";
					aspCode = 1;
				}else{
					jsonObjectData.addProperty("status", jsonObjectFromstring.get("status").getAsString());
				}						
				
				// A missing or empty ci is only logged, and ci stays "". It is then passed to
				// envelopCI as the empty string.
				if(jsonObjectFromstring.get("ci")!=null && !(jsonObjectFromstring.get("ci").isJsonNull()))
				{
					ci = jsonObjectFromstring.get("ci").getAsString();				
					if("".equals(ci)){
						ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is empty.");
					}
				}else{
				    ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is null.");
				}	
				
				// vid is read and logged when missing, but it is never added to the response.
				if(jsonObjectFromstring.get("vid")!=null && !(jsonObjectFromstring.get("vid").isJsonNull()))
				{
					vid = jsonObjectFromstring.get("vid").getAsString();
					if("".equals(vid)){
						ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - vid is empty.");
					}
				}else{
				    ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - vid is null.");
				}	

				if(jsonObjectFromstring.get("signed_document")!=null && !(jsonObjectFromstring.get("signed_document").isJsonNull()))
				{				
					signed_document = jsonObjectFromstring.get("signed_document").getAsString();				
					if("".equals(signed_document)){
						ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - signed_document is empty.");
					}
					
					jsonObjectData.addProperty("signed_document", signed_document);
				}else{
				    ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - signed_document is null.");
				}				
				
				// envCi is computed before the tx id comparison. It is attached only when
				// verifyTXID returns 0 for the stored txId and the caller's txid.
				String envCi = this.cipher.envelopCI(config, ci, txid);
				// TXID 일치 여부 확인 과정
				if (this.cipher.verifyTXID(config, getTxId(), txid) == 0) {
					jsonObjectData.addProperty("envCi", envCi);
				} else {
					// A non-zero verifyTXID result marks a mismatch with code 72204. That code can
					// still be replaced by a later service error code.
					aspCode = 1;
					errorCode = "72204";
					msg = "txid not match.";
					jsonObjectData.addProperty("responseCode", errorCode);
					jsonObjectData.addProperty("responseData", msg);
				}
				
				// A service-supplied code overrides every earlier errorCode, including 72204. For
				// example, a tx id mismatch plus a service code in the body reports the service
				// code.
				if(jsonObjectFromstring.get("code")!=null && !(jsonObjectFromstring.get("code").isJsonNull()))
				{
					errorCode = jsonObjectFromstring.get("code").getAsString();
					msg = jsonObjectFromstring.get("msg").getAsString();
					aspCode = 1;
				}
				
			} catch (MalformedURLException e) {
				errorCode = "72300";
				msg = e.getMessage();
				aspCode = 1;
			} catch (IOException e) {
				errorCode = "72201";
				msg = e.getMessage();
				aspCode = 1;
			}
				
			// These writes replace the responseCode and responseData set earlier in the block,
			// including those from the mismatch branch.
			jsonObjectData.addProperty("responseCode", errorCode);
			jsonObjectData.addProperty("responseData", msg);			
			
		}

		/* return Json(String) create */
		result = gson.toJson(jsonObjectData);		
		
		ConnectAdmin:
		{
			/** In DB (Admin Tool Connection) **/
			if(config.getAdminURL()==null || "".equals(config.getAdminURL())){
				break ConnectAdmin;
			}
			
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")" );
			String adminData = generateAdminRequest(aspCode, result);				
			// Results go to the admin result path, while reqSign posts to the sign path. A failure
			// is only logged.
			boolean isConnect2Admin = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/result", adminData);
			if(!isConnect2Admin){
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + aspCode +"[" + this.txId + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")" );
			}
		}			
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + aspCode +"][" + this.txId + "] End");
		return result;
	}
	
	/* 
	 * -- 서명완료 처리결과 전달 전 서명완료 정보를 조회한다.
	 * 카카오톡 응답 Json을 그대로 반환한다.
	 */	
	public JsonObject reqSignResultReady()
	{
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady][" + this.txId + "] Start");
		String errorCode = "0";
		String msg = "";
		BufferedReader bufferedReader = null;
		JsonObject jsonObjectData = new JsonObject();
		// Replaced by the parsed body on success. It stays empty if an exception is caught, and
		// callers read that as a missing status.
		JsonObject jsonObjectFromstring = new JsonObject();
		
		try {
			/** kakaotalk resultReady API **/
			URL obj = new URL(config.getkakaoTalkHost_new() + config.getKakaoTalkResultReadyUrl_new() + "?settle_id=" + config.getKakaoTalkSettleId() + "&tx_id=" + this.txId);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("Target-Authorization", targetAuthorization);

			con.setDoOutput(true);

			int responseCode = con.getResponseCode();

			if (responseCode == 200) {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else {
				bufferedReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			StringBuffer buffer = new StringBuffer();
			String field = "";
			while ((field = bufferedReader.readLine()) != null) {
				buffer.append(field);
			}		
			bufferedReader.close();				
				
			jsonObjectFromstring = (JsonObject)new JsonParser().parse(buffer.toString());				
			
			// Each missing field sets 72208 with its own message. Because the checks run in order,
			// the message left at the end names the last missing field.
			if(jsonObjectFromstring.get("status")==null || jsonObjectFromstring.get("status").isJsonNull())
			{
				errorCode = "72208";			
				msg = "status is empty";
			}else{
				jsonObjectData.addProperty("status", jsonObjectFromstring.get("status").getAsString());
			}
			
			if(null != jsonObjectFromstring.get("tx_id") && !(jsonObjectFromstring.get("tx_id").isJsonNull())){
				
				String kakaotalkTxId = jsonObjectFromstring.get("tx_id").getAsString();
				
				// A tx id mismatch changes only the message, not errorCode.
				if(!this.txId.equals(kakaotalkTxId)){
					msg	= "txid not match.";
				}
				
				jsonObjectData.addProperty("txId", this.txId);
			}else{
				errorCode	= "72208";
				msg	= "status is empty";
			}
			
			if(jsonObjectFromstring.get("created_at")==null || jsonObjectFromstring.get("created_at").isJsonNull())
			{
				errorCode = "72208";			
				msg = "created_at is empty";
			}else{
				jsonObjectData.addProperty("created_at", jsonObjectFromstring.get("created_at").getAsString());
			}	
			
			if(jsonObjectFromstring.get("viewed_at")==null || jsonObjectFromstring.get("viewed_at").isJsonNull())
			{
				errorCode = "72208";			
				msg = "viewed_at is empty";
			}else{
				jsonObjectData.addProperty("viewed_at", jsonObjectFromstring.get("viewed_at").getAsString());
			}
			
			if(jsonObjectFromstring.get("completed_at")==null || jsonObjectFromstring.get("completed_at").isJsonNull())
			{
				errorCode = "72208";			
				msg = "completed_at is empty";
			}else{
				jsonObjectData.addProperty("completed_at", jsonObjectFromstring.get("completed_at").getAsString());
			}
			
			if(jsonObjectFromstring.get("expired_at")==null || jsonObjectFromstring.get("expired_at").isJsonNull())
			{
				errorCode = "72208";			
				msg = "expired_at is empty";
			}else{
				jsonObjectData.addProperty("expired_at", jsonObjectFromstring.get("expired_at").getAsString());
			}
			
			if(jsonObjectFromstring.get("partner_notified_at")==null || jsonObjectFromstring.get("partner_notified_at").isJsonNull())
			{
				errorCode = "72208";			
				msg = "partner_notified_at is empty";
			}else{
				jsonObjectData.addProperty("partner_notified_at", jsonObjectFromstring.get("partner_notified_at").getAsString());
			}
            
            // A service-supplied code and msg replace any earlier values. msg is read without a
            // null check whenever code is present.
            if(jsonObjectFromstring.get("code")!=null && !(jsonObjectFromstring.get("code").isJsonNull()))
            {
                errorCode = jsonObjectFromstring.get("code").getAsString();
                msg = jsonObjectFromstring.get("msg").getAsString();
            }
			
		} catch (MalformedURLException e) {
			errorCode = "72300";
			msg = e.getMessage();
		} catch (IOException e) {
			errorCode = "72201";
			msg = e.getMessage();
		}
		
		jsonObjectData.addProperty("responseCode", errorCode);
		jsonObjectData.addProperty("responseData", msg);		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady][" + this.txId + "] End");
		
		// The service's JSON is returned as is, so callers must do their own checks on status and
		// tx_id.
		return jsonObjectFromstring;
	}
	
	/*** 서명검증 
	 * 파라미터 : Base64 또는 Hex 문자열의 CMS SignedData
	 */
	public String verifySigned(String signedMessage){
		  ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "### KakaoTalk.verifySigned Start");
		    int resp_code = 0;
		    String resp_msg = "";

		    Gson gson = new Gson();		
		    String cert = "";
		    String unSignedData = "";
		    byte[] certBuff = null;
		    JsonObject jsonObjectData = new JsonObject();
		    // This local config shadows the instance field. The warning logs inside the method use
		    // it, while the start and end logs use the instance's config.
		    ZaldenorConfig config = null;
			try {
				config = new ZaldenorConfig();
			} catch (Exception ex) {
				System.out.println("ZaldenorConfig Create Error." + ex.getMessage());
			}	    
		    
		    try {		        
		        // Registers Bouncy Castle so that setProvider("BC") below can resolve. Adding the
		        // provider when it is already installed leaves the provider list unchanged.
		        Security.addProvider(new BouncyCastleProvider());

		        CMSSignedData signed = null; 
		        
		        //서명 데이터 확인
		        if(checkBase64(signedMessage)){
		           signed = new CMSSignedData(XWBase64Decoder.decode(signedMessage));
		        }else{
		           signed = new CMSSignedData(hexStringToByteArray(signedMessage));
		        }          
		        Store certStore = signed.getCertificates();		        
		        Iterator<?> it = signed.getSignerInfos().getSigners().iterator();
		        
		        // getSignedContent returns null for a detached signature, which makes this cast
		        // throw. The content is decoded as UTF-8 for the response.
		        byte signContentByte[] = (byte[])signed.getSignedContent().getContent();
		        unSignedData = new String(signContentByte, "UTF-8");   
		        
		        // 첫 번째 서명자만 검증한다.
		        SignerInformation signer = (SignerInformation)it.next();
		        //메시지 발신자의 인증서 (클라이언트)
		        X509CertificateHolder clientCertHolder = (X509CertificateHolder) certStore.getMatches(null).iterator().next();
		        new JcaX509CertificateConverter().getCertificate(clientCertHolder);
		        new JcaX509CertificateConverter().getCertificate(clientCertHolder);
		        // The verifying certificate is chosen by the signer's SID. If none matches, next()
		        // throws NoSuchElementException, which none of the catches below handle.
		        X509CertificateHolder certHolder = (X509CertificateHolder) certStore.getMatches(signer.getSID()).iterator().next();
		        
		        // A failed signature check returns 23010 at once. That response has no userCertStr
		        // or signContentStr.
		        if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder)))
		        {
                    resp_code = 23010;
                    resp_msg = "Signature Verifier fail.";
                    jsonObjectData.addProperty("responseCode", resp_code);
                    jsonObjectData.addProperty("responseData", resp_msg);
                    
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned Signature Verifier fail.");
                    return gson.toJson(jsonObjectData);		                
		        }

		        X509Certificate certFromSignedData = null;
		        
		        try {
		            // A conversion failure here also returns 23010 early, with the exception text
		            // as the message.
		            certFromSignedData = new JcaX509CertificateConverter().getCertificate(certHolder);
                } catch (CertificateException ex) {
                    resp_code = 23010;
                    resp_msg = ex.getMessage();
                    jsonObjectData.addProperty("responseCode", resp_code);
                    jsonObjectData.addProperty("responseData", resp_msg);
                    
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CertificateException : " + resp_msg);
                    return gson.toJson(jsonObjectData);                     
                }
		        
		        // The DER bytes of the signer certificate, later Base64-encoded and wrapped as PEM
		        // for the response.
		        certBuff = certFromSignedData.getEncoded();		            
		        
		        // 인증서의 서명 알고리즘과 공개키로 Signature 초기화
		        java.security.Signature sig = java.security.Signature.getInstance(certFromSignedData.getSigAlgName());
		        sig.initVerify(certFromSignedData.getPublicKey());
		        sig.update(unSignedData.getBytes());
		    } catch (CMSException ex) {
                resp_code = 34070;
                resp_msg = ex.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned CMSException : " + resp_msg);		        
		    } catch (UnsupportedEncodingException e) {
                resp_code = 72500;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned UnsupportedEncodingException : " + resp_msg);
            } catch (CertificateException e) {
                resp_code = 23010;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned CertificateException : " + resp_msg);
            } catch (NoSuchAlgorithmException e) {
                resp_code = 73030;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned NoSuchAlgorithmException : " + resp_msg);
            } catch (InvalidKeyException e) {
                resp_code = 34290;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned InvalidKeyException : " + resp_msg);
            } catch (SignatureException e) {
                resp_code = 23010;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned SignatureException : " + resp_msg);
            } catch (OperatorCreationException e) {
                resp_code = 23010;
                resp_msg = e.getMessage();
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned OperatorCreationException : " + resp_msg);
            } 

		    try {
		        // Any exception while encoding or wrapping is logged and leaves cert as the empty
		        // string.
		        cert = XWBase64Encoder.encode(certBuff);
            
                /* 인증서 문자열 확인 */
                if(!checkCertPEM(cert))
                {
                    cert = genCertStrToPem(cert);
                }		        
		    }catch (Exception ex) {
		        ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.checkSimplAuth create Certificate exception : " + ex.getMessage());
			}

	        // On full success, responseCode is 0 and the response carries the PEM certificate and
	        // the signed text.
	        jsonObjectData.addProperty("userCertStr", cert);
	        jsonObjectData.addProperty("signContentStr", unSignedData);

            jsonObjectData.addProperty("responseCode", resp_code);
            jsonObjectData.addProperty("responseData", resp_msg);            		 
	        
		    /* return Json(String) create */
		    resp_msg = gson.toJson(jsonObjectData);
		    
		    ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "### KakaoTalk.verifySigned End");

		    return resp_msg;
		}	
	
	/**
	 * URL-safe Base64 문자를 표준 문자로 바꾸고 '=' 패딩을 채운다.
	 */
	public String decodeUrlSafe(String str) {
		String returnStr = "";
		// The padding count comes from the original length. For length 10, 10%4 is 2 and (4-2)%4
		// is 2, so "==" is appended; for a multiple of 4 the result is 0 and no padding is added.
		int restCnt = (4-(str.length()%4))%4;
		// replaceAll takes a regex, but "-" and "_" match only themselves here. The method only
		// rewrites characters and never decodes.
		String replaceString = str.replaceAll("-", "+").replaceAll("_", "/");
		while (restCnt > 0){
			replaceString += "=";
			restCnt--;
		}
		
		returnStr = replaceString;
		return returnStr;
	}

	public boolean checkCertPEM(String data) {
        // Returns true for null, and for text that has the BEGIN marker followed by "\n" and the
        // END marker surrounded by "\n" characters. A missing trailing newline after END makes it
        // false.
        if ((data != null) && ((data.indexOf(PEMStart + newLine) < 0) || (data.indexOf(newLine + PEMEnd + newLine) < 0))) {
            return false;
        }
        return true;
	}

	public String genCertStrToPem(String data) {
	       // Text that does not start with "MI" or "mi" is first Base64-encoded from its bytes in
	       // the platform default charset.
	       if(!checkBase64(data)){
	            data = XWBase64Encoder.encode(data.getBytes());
	       }
	       // Converts URL-safe characters to the standard alphabet and pads the length to a
	       // multiple of 4 before wrapping.
	       data = decodeUrlSafe(data);
           if (data.indexOf(PEMStart) >= 0) {
               data.replace(PEMStart, "");
           }    

           if (data.indexOf(PEMEnd) >= 0) {
               data.replace(PEMEnd, "");
           }
	    
		   // The body goes between the markers as one line, with no 64-character line splitting,
		   // and the result ends with "\n", so checkCertPEM accepts it.
		   String returnStr = PEMStart + newLine + data + newLine + PEMEnd + newLine;
		   return returnStr;
	}
	
	/***** AES Decrypt *****/
	public String deEnvelopeData(String data) {
		int encCode = 0;
		String encData = "";		
		Gson gson = new Gson();
		JsonObject responseData = new JsonObject();
		
		try {
			// A throwaway config is created only to check that creation works. On failure, a plain
			// error string is returned instead of JSON.
			new ZaldenorConfig();
		} catch (Exception ex) {
			System.out.println("ZaldenorConfig Create Error.(" + ex.toString() + ")");
			String createConfigErr = "ZaldenorConfig Create Error.(" + ex.toString() + ")";
			return createConfigErr;
		}	
		
		// Decrypts with the key and IV read from config, not the aesKey and aesIv fields.
		// responseCode is always 0.
		encData = this.cipher.aesDecrypt(data, this.config.getKakaoTalkAESKey(), this.config.getKakaoTalkAESIv(), true, "AES/CTR/NoPadding");
		responseData.addProperty("responseCode", encCode);
		responseData.addProperty("responseData", encData);		
		
		return gson.toJson(responseData);
	}
	
    /**
     * SignReady API Request Body(json)
     * @return jsonString, 필수값이 없으면 빈 문자열
     */	
    public String getSignReadyRequestBody(){

        JsonObject jsonObject = new JsonObject();
        
        // Checks run in the order enc_version, phone_no, name, birthday. The first missing one is
        // logged and ends the method with "", which reqSignReady then posts as an empty body.
        jsonObject.addProperty("type", "PERSONAL_INFO");
        
        if(enc_version == null || "".equals(enc_version))
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "KakaoTalk enc_version is empty");
            
            return "";
        }else{
            jsonObject.addProperty("enc_version", this.enc_version);
        }

        if(phone_no == null || "".equals(phone_no))
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "KakaoTalk phone_no is empty");
            
            return "";
        }else{
            jsonObject.addProperty("phone_no", this.cipher.aesEncrypt(this.phone_no, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        }
       
        if(name == null || "".equals(name))
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "KakaoTalk name is empty");
            
            return "";
        }else{
            jsonObject.addProperty("name", this.cipher.aesEncrypt(this.name, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        }        
        
        if(birthday == null || "".equals(birthday))
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "KakaoTalk birthday is empty");
            
            return "";
        }else{
            jsonObject.addProperty("birthday", this.cipher.aesEncrypt(this.birthday, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        }           

        // json -> String
        Gson gson = new Gson();
        String returnStr = gson.toJson(jsonObject);
        
        // Any CR, LF or CRLF sequence in the serialized text is turned into "<br>".
        returnStr = returnStr.replaceAll("\\r\\n|\\r|\\n", "<br>");  
        
        return returnStr;
    }
	
	/**
     * 관리자 서버 전송용 Request Body(json)
     * @param aspCode
     * @param aspData
     * @return jsonString
     */	
	public String generateAdminRequest(int aspCode, String aspData)
    {	    
        String result = "";   
        
        
        Gson gson = new Gson();  
        
        JsonObject jsonObjectData = new JsonObject();
        
        // authId is a SHA256 hash computed by Cipher from the configured AES key, not from the
        // aesKey field.
        jsonObjectData.addProperty("authId", cipher.getHash("SHA256", this.config.getKakaoTalkAESKey()));
        jsonObjectData.addProperty("authName", "KakaoTalk");  
        jsonObjectData.addProperty("authURL", this.config.getkakaoTalkHost_new());  
        jsonObjectData.addProperty("authSign", this.config.getKakaoTalkSignUrl_new());  
        jsonObjectData.addProperty("authResult", this.config.getKakaoTalkResultUrl_new());
        jsonObjectData.addProperty("authPrice", this.config.getKakaoTalkPrice());   
        jsonObjectData.addProperty("aspCode", aspCode);
        // aspData is the full client-facing JSON, embedded as one string value rather than a
        // nested object.
        jsonObjectData.addProperty("aspData", aspData);
        
        /* return Json(String) create */
        result = gson.toJson(jsonObjectData);
        
        return result;
	}
	
    public boolean checkBase64(String data){
        // Accepts only an uppercase "MI" or lowercase "mi" prefix. A null argument throws
        // NullPointerException.
        if(data.startsWith("MI")) {
            return true;
        }else{
            if(data.startsWith("mi")) {
                return true;
            }else{
                return false;
            }
        }
    }	
	
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex digits make each byte, so "0aFF" gives {0x0A, (byte)0xFF}. An odd length makes
        // the last charAt(i+1) throw StringIndexOutOfBoundsException.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }	
    
    public String getSignContentStr(String saData){
        String readData = "";
        JsonObject jsonObjectFromsa = (JsonObject)new JsonParser().parse(saData);
        // Takes the JSON text of the data element and strips every bracket and double quote.
        // {"data":["a","b"]} becomes a,b, and brackets or quotes inside the values are removed
        // too.
        readData = jsonObjectFromsa.get("data").toString();     
        readData = readData.replace("[", "");
        readData = readData.replace("]", "");
        readData = readData.replace("\"", "");
        
        return readData;
    }

	/****** Getter & Setter *****/
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getTargetAuthorization() {
		return targetAuthorization;
	}
	public void setTargetAuthorization(String targetAuthorization) {
		this.targetAuthorization = targetAuthorization;
	}
	public String getAuthorization() {
		return authorization;
	}
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
	public String getSettle_id() {
		return settle_id;
	}
	public void setSettle_id(String settle_id) {
		this.settle_id = settle_id;
	}
	public String getAesKey() {
		return aesKey;
	}
	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}
	public String getAesIv() {
		return aesIv;
	}
	public void setAesIv(String aesIv) {
		this.aesIv = aesIv;
	}
	
	public String getExpried_in() {
		return expried_in;
	}
	public void setExpried_in(String expried_in) {
		this.expried_in = expried_in;
	}
	
	public String getReturn_url() {
		return return_url;
	}
	public void setReturn_url(String return_url) {
		this.return_url = return_url;
	}
	
	public String getTxId() {
		return txId;
	}
	/**
	 * Must be called with an issued id before reqSignResult or reqSignResultReady on a new
	 * instance. Both put this value straight into the query string.
	 */
	public void setTxId(String txId) {
		this.txId = txId;
	}
	
    public String getEnc_version() {
        return enc_version;
    }

    public void setEnc_version(String enc_version) {
        this.enc_version = enc_version;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }	
	
    public String getRequestTitle() {
        return requestTitle;
    }

    public void setRequestTitle(String requestTitle) {
        this.requestTitle = requestTitle;
    }	
	
    public String getRequestOrgName() {
        return requestOrgName;
    }

    public void setRequestOrgName(String requestOrgName) {
        this.requestOrgName = requestOrgName;
    }	
    
    public String getPlain() {
        return plain;
    }

    public void setPlain(String plain) {
        this.plain = plain;
    }
    
    public String getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }
    
    public String getProductCode() {
        return productCode;
    }

    /**
     * Changes only the product check for the scheme field in reqSign. The ready URL still reads
     * the product code from config.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }    	
}
