/*
 * Sends signing requests and result lookups to a remote signing API over HTTPS, and reports each
 * outcome to an optional admin endpoint. callSign and callSignFind each build a JSON body by hand,
 * passing the target person's fields through cipher, then hand it to apiCall. apiCall signs the
 * body through getAuthorizationHeader, which takes a SHA-256 digest of the body and then an HMAC
 * keyed by the decoded client secret, and returns the response text or a synthetic error object.
 * The callers parse that text, derive a result code of 0, 1 or 2, attach enveloped user data and,
 * when an admin URL is configured, forward the result through generateAdminRequest to
 * SimpleSignUtil.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.crypto.param.SignFindReqParam;
import zaldenor.crypto.param.SignReqParam;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;
import zaldenor.util.XWBase64Encoder;

public class PaycoApiClient {
    private static final String HTTP_METHOD_POST = "POST";
	ZaldenorConfig config;
	/**
	 * Built from config in the constructor. Every AES call, envelope, TXID check and admin hash in
	 * this class goes through it.
	 */
	Cipher cipher;
	
    public PaycoApiClient(ZaldenorConfig config) {
		
        this.config = config;
        cipher = new Cipher(this.config);
    }
    
    // The text of a JSON string value: backslashes and quotes escaped.
    private static String escapeJson(String s) {
        // Backslashes must be escaped before quotes, or the backslash added in front of each quote
        // would be doubled again. Example: a"b\c becomes a\"b\\c.
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the response as JSON text with an added envUserInfo property. Result code 0 means
     * the response had no resultCode and had a body object, 1 means it carried a non-null
     * resultCode, and 2 means the body object was missing. Code 2 wins over 1 because it is
     * assigned later.
     */
    public String callSign(String url, SignReqParam approveRequest) throws Exception {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Sign][" + approveRequest.getClientTransactionId() + "] Start");
        String resultStr = "";
        JsonObject result;
        String body = "";
		new PaycoAESCipher(config);
		int resultCode = 0;
		Gson gson = new Gson();

		String simplePayUrlSign =  config.getPaycoUrlSign();
		// url is only the base address; apiCall appends the sign path read from config to it.
		if ("".equals(url) || url == null) {
			url = config.getPaycoUrl();
		}
		
		//JSON 문자열 생성.(친절하게 파라미터는 한줄씩 정렬.)
		StringBuffer sb = new StringBuffer();
		// The body is text, so each value lands between quotes as returned. Only
		// clientTransactionId, title and contents go through escapeJson.
		sb.append("{");
		sb.append(String.format("\"requestChannelCode\" : \"%s\",", approveRequest.getRequestChannelCode()));
		sb.append(String.format("\"clientTransactionId\" : \"%s\",", escapeJson(approveRequest.getClientTransactionId())));
		sb.append(String.format("\"expirartionYmdt\" : \"%s\",", approveRequest.getExpirationYmdt()));
		sb.append(String.format("\"userIp\" : \"%s\",", approveRequest.getUserIp()));
		sb.append("\"sign\" : {");
		sb.append(String.format("\"title\" : \"%s\",", escapeJson(approveRequest.getSign_title())));
		String sign_contents = "";
		if (null != approveRequest.getSign_contents() && !"".equals(approveRequest.getSign_contents())) {
			// Runs after escapeJson, so the backslash inserted here stays single. Each line break
			// becomes the two characters backslash and n, which is a JSON newline escape. Example:
			// a CRLF b becomes a\nb. An empty or null contents is sent as "".
			sign_contents = escapeJson(approveRequest.getSign_contents()).replaceAll("\\r\\n|\\r|\\n|\\n\\r", "\\\\n");
		}
		sb.append(String.format("\"contents\" : \"%s\",", sign_contents));
		sb.append(String.format("\"contentsTypeCode\" : \"%s\",", approveRequest.getSign_contentsTypeCode()));
		sb.append(String.format("\"contentsViewTypeCode\" : \"%s\"", approveRequest.getSign_contentsViewTypeCode()));
		sb.append("},");
		
		sb.append("\"targetQuery\" : { ");
		// An empty or null request typeCode falls back to the configured default; either value is
		// passed to cipher.aesEncrypt with the client secret, the IV, a true flag and the
		// AES/CBC/PKCS5Padding transformation.
		if (!"".equals(approveRequest.getTargetQuery_typeCode()) && approveRequest.getTargetQuery_typeCode() != null)
			sb.append(String.format("\"typeCode\" : \"%s\",", cipher.aesEncrypt(approveRequest.getTargetQuery_typeCode(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		else
			sb.append(String.format("\"typeCode\" : \"%s\",", cipher.aesEncrypt(config.getPaycoTargetQuery_typeCode(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));			
		sb.append(String.format("\"name\" : \"%s\",", cipher.aesEncrypt(approveRequest.getTargetQuery_name(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append(String.format("\"birthday\" : \"%s\",", cipher.aesEncrypt(approveRequest.getTargetQuery_birthday(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append(String.format("\"cellphoneNumber\" : \"%s\"", cipher.aesEncrypt(approveRequest.getTargetQuery_cellphoneNumber(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append("}");
		sb.append("}");
		body = sb.toString();
		
		//API 호출.
		resultStr = apiCall(url, simplePayUrlSign, "POST", body);
		
		//성공, 실패 여부 판단.
		JsonParser parser = new JsonParser();
		// The cast needs a JSON object at the top level. apiCall's own error output is shaped as
		// {"header":{...}}, so that path also parses.
		result = (JsonObject) parser.parse(resultStr);
		if (result.get("resultCode") != null && !result.get("resultCode").isJsonNull())
			resultCode = 1; //실패
		String paycoTransactionId = "";
		// Without a body object, result remains the whole response and paycoTransactionId stays
		// "".
		if (result.get("body") != null && result.get("body").isJsonObject()) {
			// paycoTransactionId 가 없으면 body 객체만 결과로 사용된다.
			result = (JsonObject) result.get("body");
			// When the body has a paycoTransactionId, result is re-parsed from the full response.
			// Otherwise result stays as the body object alone, so the returned JSON has a
			// different shape in the two cases.
			if (result.get("paycoTransactionId") != null) {
				paycoTransactionId = result.get("paycoTransactionId").getAsString();
				result = (JsonObject) parser.parse(resultStr);
			}
		} else {
			resultCode = 2; //실패
		}
		
		// The unencrypted name, birthday and phone from the request go into the envelope, together
		// with the transaction id or "".
		String userName = approveRequest.getTargetQuery_name();
		String userBirth = approveRequest.getTargetQuery_birthday();
		String userPhone = approveRequest.getTargetQuery_cellphoneNumber();

		// Payco 전용 Envelop Data
		String envelopPaycoUserInfo = cipher.envelopUserInfo(config, paycoTransactionId, userName, userBirth, userPhone);
        // Added to whichever object result points to at this point: the full response, or the body
        // alone.
        result.addProperty("envUserInfo", envelopPaycoUserInfo);
	       
		//결과값과 함께 JSON 문자열 생성.
		resultStr = gson.toJson(result);
		
		// With no admin URL configured, the admin report is skipped entirely.
		if (null == config.getAdminURL() || "".equals(config.getAdminURL())) {
		} else {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Sign] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
			String bodyAdmin = generateAdminRequest(resultCode, resultStr);
			
			//Call admin.
			boolean adminResult = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/sign", bodyAdmin);
			
			// A failed admin call is only logged; the caller still receives resultStr unchanged.
			if (adminResult) {
			} else {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Sign][" + resultCode + "][" + approveRequest.getClientTransactionId() + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
			}
		}
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Sign][" + resultCode + "][" + approveRequest.getClientTransactionId() + "] End");
		return resultStr;
    }
    
    /**
     * Looks up a signing result and replaces the returned ci with an envelope built from
     * simple_sign_ID. If the body or personalInformation is missing, the raw response is returned
     * at once, which skips the envelope, the TXID check and the admin report.
     */
    public String callSignFind(String url, SignFindReqParam findReqParam, String simple_sign_ID) throws Exception {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result][" + findReqParam.getPaycoTransactionId() + "] Start");
        String resultStr = "";
        JsonObject result;
        String body = "";
		int resultCode = 0;
        String ci = "";
		
		new PaycoAESCipher(config);
		Gson gson = new Gson();

		String simplePayUrlSignFind =  config.getPaycoUrlSignFind();
		if ("".equals(url) || url == null) {
			url = config.getPaycoUrl();
		}
		
		//JSON 문자열 생성.(친절하게 파라미터는 한줄씩 정렬.)
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// Both ids are inserted as given, with no escaping.
		sb.append(String.format("\"paycoTransactionId\" : \"%s\",", findReqParam.getPaycoTransactionId()));
		sb.append(String.format("\"clientTransactionId\" : \"%s\",", findReqParam.getClientTransactionId()));
		sb.append("\"targetQuery\" : { ");
		if (!"".equals(findReqParam.getTargetQuery_typeCode()) && findReqParam.getTargetQuery_typeCode() != null)
			sb.append(String.format("\"typeCode\" : \"%s\",", cipher.aesEncrypt(findReqParam.getTargetQuery_typeCode(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		else
			sb.append(String.format("\"typeCode\" : \"%s\",", cipher.aesEncrypt(config.getPaycoTargetQuery_typeCode(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append(String.format("\"name\" : \"%s\",", cipher.aesEncrypt(findReqParam.getTargetQuery_name(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append(String.format("\"birthday\" : \"%s\",", cipher.aesEncrypt(findReqParam.getTargetQuery_birthday(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append(String.format("\"cellphoneNumber\" : \"%s\"", cipher.aesEncrypt(findReqParam.getTargetQuery_cellphoneNumber(), config.getPaycoClientSecret(), config.getPaycoIV(), true, "AES/CBC/PKCS5Padding")));
		sb.append("}");
		sb.append("}");
		body = sb.toString();
		
		//API 호출.
		resultStr = apiCall(url, simplePayUrlSignFind, "POST", body);
		
		//성공, 실패 여부 판단.
		JsonParser parser = new JsonParser();
		result = (JsonObject) parser.parse(resultStr);
		if (result.get("resultCode") != null && !result.get("resultCode").isJsonNull())
			resultCode = 1; //실패
		JsonObject body_arr = null;
		JsonObject personalInformation_arr = null;
		if (result.get("body") != null && result.get("body").isJsonObject()) {
			// body_arr and personalInformation_arr are parsed copies used only for reading; the ci
			// rewrite further down writes into result itself. A personalInformation that is not an
			// object makes the cast throw.
			body_arr = (JsonObject) parser.parse(result.get("body").toString());
			if (body_arr.get("personalInformation") != null) {
				personalInformation_arr = (JsonObject) parser.parse(body_arr.get("personalInformation").toString());
				// A missing or JSON-null ci leaves ci as "", and that empty value is still passed
				// on to envelopCI.
				if (personalInformation_arr.get("ci") != null && !personalInformation_arr.get("ci").isJsonNull()) {
					ci = personalInformation_arr.get("ci").getAsString();
			        if ("".equals(ci)) {
			        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Payco.callSignFind - ci is empty.");
			        }
		        } else {
		        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "Payco.callSignFind - ci is null.");
		        }
			} else {
				// A body without personalInformation counts as code 2.
				resultCode = 2;

				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result][" + resultCode + "][" + findReqParam.getPaycoTransactionId() + "] End");
		    	return resultStr;
			}
		} else {
			resultCode = 2;

			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result][" + resultCode + "][" + findReqParam.getPaycoTransactionId() + "] End");
	    	return resultStr;
		}
		
		String envelopCI = cipher.envelopCI(config, ci, simple_sign_ID);
		// The envelope overwrites the original ci inside result, so the returned JSON never holds
		// the value the service sent.
		result.getAsJsonObject("body").getAsJsonObject("personalInformation").addProperty("ci", envelopCI);
		
		resultStr = gson.toJson(result);
		
		// TxID 검증.
		if (0 != cipher.verifyTXID(config, findReqParam.getPaycoTransactionId(), simple_sign_ID)) {
			resultCode = 1;
			int code = 72204;
			String message = "txid not match.";
			result.addProperty("resultCode", code);
			result.addProperty("resultMessage", message);
			resultStr = gson.toJson(result);
		}
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PaycoApiClient.callSignFind callSignFindStr : " + resultStr);
		
		if (null == config.getAdminURL() || "".equals(config.getAdminURL())) {
		} else {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
			String bodyAdmin = generateAdminRequest(resultCode, resultStr);
			
			//Call admin.
	    	boolean adminResult = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/result", bodyAdmin);
			if (adminResult) {
			} else {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result][" + resultCode + "][" + findReqParam.getPaycoTransactionId() + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
			}
		}
		
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Payco][Result][" + resultCode + "][" + findReqParam.getPaycoTransactionId() + "] End");
		return resultStr;
    }
    
    /**
     * On success, returns the response body from a status below 400 or from the error stream. Each
     * line is trimmed and the lines are joined with no separator. Any caught exception becomes an
     * error JSON instead of propagating.
     */
    private String apiCall(String url, String uri, String method, String body) throws Exception {
		int resultCode = 0;
		String json = "";
		JsonObject result = new JsonObject();
		Gson gson = new Gson();

		HttpsURLConnection httpConn = null;
		BufferedReader resultReader = null;

		try {
			URL apiUrl = new URL(url + uri);
			// An address that does not open an HTTPS connection fails this cast and lands in the
			// generic branch with code 73000.
			httpConn = (HttpsURLConnection) apiUrl.openConnection();
			httpConn.setRequestMethod(method);		         
			// The signature covers this exact body, so the text written below must not change
			// after this point.
			httpConn.setRequestProperty("Authorization", getAuthorizationHeader(url, uri, method, body) );
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36");
			httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			httpConn.setDefaultUseCaches(false);
			// Limits only the connect phase to 10 seconds; a connect timeout maps to code 72207.
			httpConn.setConnectTimeout(10000);
	        httpConn.setDoInput(true);   
	        
	        if (HTTP_METHOD_POST.equals(method)) {
		        httpConn.setDoOutput(true);
			 	OutputStreamWriter os = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8" );
			    os.write(body);				 
			    os.flush();
				os.close();
			}
	        InputStream resultInputStream = null;
	        int responseCode = httpConn.getResponseCode();
	        // Status 400 and above read the error stream. If that stream is null,
	        // InputStreamReader throws a NullPointerException, which maps to code 72205.
	        if(responseCode >= 400){
	            resultInputStream = httpConn.getErrorStream();
	        }else{
	        	resultInputStream = httpConn.getInputStream();
	        }
	        resultReader = new BufferedReader(new InputStreamReader(resultInputStream, "UTF-8"));
	        String inputLine;
			StringBuffer res = new StringBuffer();
			while ((inputLine = resultReader.readLine()) != null) {
				// Trimming drops indentation and line breaks, so a pretty-printed response is
				// flattened into one line.
				res.append(inputLine.trim());
			}
			resultReader.close();
			httpConn.disconnect();
			return res.toString();

		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall UnsupportedEncodingException : " + e.toString());
			resultCode = 72500;
			result.addProperty("resultCode", resultCode);
			result.addProperty("resultMessage", "PaycoApiClient.apiCall UnsupportedEncodingException : " + e.toString());
		} catch (NullPointerException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall NullPointerException : " + e.toString());
			resultCode = 72205;
			result.addProperty("resultCode", resultCode);
			result.addProperty("resultMessage", "PaycoApiClient.apiCall NullPointerException : " + e.toString());
		} catch (IllegalArgumentException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall IllegalArgumentException : " + e.toString());
			resultCode = 72206;
			result.addProperty("resultCode", resultCode);
			result.addProperty("resultMessage", "PaycoApiClient.apiCall IllegalArgumentException : " + e.toString());
		} catch (SocketTimeoutException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall SocketTimeoutException : " + e.toString());
			resultCode = 72207;
			result.addProperty("resultCode", resultCode);
			result.addProperty("resultMessage", "PaycoApiClient.apiCall SocketTimeoutException : " + e.toString());
		} catch (Exception e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall Exception : " + e.toString());
			resultCode = 73000;
			result.addProperty("resultCode", resultCode);
			result.addProperty("resultMessage", "PaycoApiClient.apiCall Exception : " + e.toString());
		}

		// Only reached from a catch block, because the try block always returns.
		if (httpConn != null) {
			httpConn.disconnect();
		}
		json = gson.toJson(result);
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.apiCall ##### result : " + json);
	
		// 오류 결과를 {"header":{...}} 형태로 변환.
		JsonObject convertStr = new JsonObject();
		// The error JSON is wrapped as a string value and then unwrapped by string replacement.
		// Example: {"resultCode":72207,"resultMessage":"x"} first becomes
		// {"header":"{\"resultCode\":72207,\"resultMessage\":\"x\"}"}. Removing the escaped quotes
		// and the quotes around the inner braces then yields
		// {"header":{"resultCode":72207,"resultMessage":"x"}}.
		convertStr.addProperty("header", json);
		String re = gson.toJson(convertStr);
	
		String re1 = re.replace("\\\"", "\"");
		String re2 = re1.replace("\\\"", "\"");
	
		String re3 = re2.replace("\"{\"", "{\"");
		// This closing match relies on resultMessage, a string, being the last property.
		String re4 = re3.replace("\"}\"}", "\"}}");
	
		return re4;
    }
    
    /**
     * Decodes the configured client secret from Base64 to use as the HMAC-SHA256 key, then
     * Base64-encodes the MAC. On failure it returns error text, which then ends up in the header
     * where the signature belongs.
     */
    public String base64HMAC(String message) {
        Mac sha256_HMAC;
        try {
        	sha256_HMAC = Mac.getInstance("HmacSHA256");
        	SecretKeySpec secret_key = new SecretKeySpec(XWBase64Decoder.decode(config.getPaycoClientSecret()),"HmacSHA256");
			sha256_HMAC.init(secret_key);
			return XWBase64Encoder.encode(sha256_HMAC.doFinal(message.getBytes())); 
		} catch (NoSuchAlgorithmException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.base64HMAC NoSuchAlgorithmException : " + e.toString());
			return "PaycoApiClient.base64HMAC NoSuchAlgorithmException : " + e.toString();
		} catch (InvalidKeyException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.base64HMAC InvalidKeyException : " + e.toString());
			return "PaycoApiClient.base64HMAC InvalidKeyException : " + e.toString();
		}    
    }
    
    /**
     * Returns the Base64 SHA-256 digest of the UTF-8 bytes, the same encoding apiCall uses to send
     * the body. On failure it returns error text, so the signature is then computed over that text
     * instead.
     */
    private String base64SHA256(String message) {
        String enCodeMessage = "";
        MessageDigest sha256;
        
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
			 byte[] digest = sha256.digest(message.getBytes("UTF-8"));
			 sha256.reset();
			 enCodeMessage = XWBase64Encoder.encode(digest);
			 
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.base64SHA256 InvalidKeyException : " + e.toString());
			enCodeMessage = "PaycoApiClient.base64SHA256 InvalidKeyException : " + e.toString();
		} catch (Exception e) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PaycoApiClient.base64SHA256 Exception : " + e.toString());
			enCodeMessage = "PaycoApiClient.base64SHA256 Exception : " + e.toString();
		}
       
        return enCodeMessage;
    }
    
	/**
	 * Builds the signing input as method, resource path and signed date, each followed by a
	 * newline, and then the body digest. The input is signed with base64HMAC, and the header
	 * carries the same dateString, so the server can rebuild the input.
	 */
	private String getAuthorizationHeader(String domain, String resourceUrl, String method, String body) {
        String dateString = "";
        String signature = "";
		// Produces Seoul local time with milliseconds, followed by a literal +09:00 offset, which
		// matches the Asia/Seoul zone set just below.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		SDF.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String dateString1 = SDF.format(Calendar.getInstance().getTime());
		String dateString2 = dateString1 + "+09:00";		 
		dateString = dateString2;
		 
		StringBuffer signingInputBuffer = new StringBuffer();
		signingInputBuffer.append(method + "\n");
		signingInputBuffer.append(resourceUrl + "\n");
		signingInputBuffer.append(dateString + "\n");

		signingInputBuffer.append(base64SHA256(body));
		String signingInput = signingInputBuffer.toString();

		signature = base64HMAC(signingInput);

		String autorization;
		// The client id, the date and the signature are joined into one comma-separated header
		// value, with no spaces after the scheme name.
		autorization = String.format("PAYCO-CA1 clientId=%s,signedDate=%s,signature=%s", config.getPaycoClientID(), dateString, signature);
		   
		return autorization;
	}
	
    /**
     * Reverses the field encryption with the same secret, IV, url-safe flag and transformation.
     * The result is wrapped as {"responseCode":0,"responseData":...}, and responseCode is 0
     * whatever aesDecrypt returns.
     */
    public String deEnvelopeData(String codeNumber) {
        String retStr = "";
        Gson gson = new Gson();
        JsonObject jsObj = new JsonObject();
        try {new ZaldenorConfig();} catch (Exception e) {System.out.println("ZaldenorConfig Create Error." + e.toString());}
		
		String aesStr = "";
		String code = codeNumber;
		String clientSecret = config.getPaycoClientSecret();
		boolean isUrlSafe = true;
		String iv = config.getPaycoIV(); 

		aesStr = cipher.aesDecrypt(code, clientSecret, iv, isUrlSafe, "AES/CBC/PKCS5Padding");
		
		jsObj.addProperty("responseCode", 0);
		jsObj.addProperty("responseData", aesStr);	
    
		retStr = gson.toJson(jsObj); 
		return retStr;
	}
    
    /**
     * Packs the admin report. The client id is sent only as a hash. aspCode is the caller's 0, 1
     * or 2 code, and aspData is the full response text as one string value, so Gson escapes its
     * quotes.
     */
    public String generateAdminRequest(int resultCode, String initStrResponse) {
        String body = "";
		Gson gson = new Gson();
		
		JsonObject jObj = new JsonObject();
		jObj.addProperty("authId", cipher.getHash("SHA256", config.getPaycoClientID()));
        jObj.addProperty("authName", "Payco");
        jObj.addProperty("authURL", config.getPaycoUrl());
    	jObj.addProperty("authSign", config.getPaycoUrlSign());
        jObj.addProperty("authResult", config.getPaycoUrlSignFind());
        jObj.addProperty("authPrice", config.getPaycoPrice());
        jObj.addProperty("aspCode", resultCode);
        jObj.addProperty("aspData", initStrResponse);
        body = gson.toJson(jObj);
	
		return body;
    }
}
