/*
 * Builds JSON requests for a remote signing service, posts them over HTTP or HTTPS, and returns
 * the service's JSON reply with enveloped values added. callNotice opens a transaction: it makes a
 * 20-character transaction id, AES-encrypts the personal fields with the client secret through the
 * shared Cipher, posts to the notice endpoint, and adds an enveloped copy of the user data to the
 * reply. callResult posts the follow-up request, envelops the returned CI, and checks the echoed
 * transaction id against the one the caller kept; on a mismatch it replaces the whole reply. Both
 * methods send through apiCall, which picks the transport from the URL. When an admin URL is
 * configured, both also report the outcome there through generateAdminRequest.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.crypto.param.NoticeReqParam;
import zaldenor.crypto.param.ResultReqParam;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * PassApiClient Class
 */
public class PassApiClient {
    private static final String HTTP_METHOD_POST = "POST";
    private static final Gson JSON_WRITER = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Shared with the Cipher built in the constructor; every request reads endpoints, secrets and
     * tokens from it on each call.
     */
    public ZaldenorConfig config = null;
    Cipher cipher;

    public PassApiClient(ZaldenorConfig config) {
        this.config = config;
        this.cipher = new Cipher(this.config);
    }

    /**
     * Gson quotes and escapes the text, so the result can go straight into the hand-built JSON
     * below; for example a"b becomes "a\"b". Through String.valueOf, a null value becomes the
     * quoted text "null", not a JSON null.
     */
    private static String toJsonString(Object value) {
        return JSON_WRITER.toJson(String.valueOf(value));
    }


    /**
     * Returns the service reply as JSON text with an added envUserInfo property. The only
     * transport failures seen here come back as error JSON from apiCall, not as exceptions.
     */
    public String callNotice(String passUrl, NoticeReqParam param) throws Exception {
        String responseData;
        String requestData, reqTxId = "";
        int resultCode = 0;
        String certTxId = "";
        String ptcntCertCd = "";

        // Sent as reqTxId and used in the log prefixes, so the log lines of one call can be
        // matched to its request.
        reqTxId = SimpleSignUtil.getRandomData(20);
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Sign][" + reqTxId + "] Start");

        PassAESCipher aes = new PassAESCipher(config);

        Gson gson = new Gson();

        String endPoint = this.config.getPassNotice();

        // "".equals(null) is false, so a null passUrl safely reaches the second test; both empty
        // and null fall back to the configured base URL.
        if("".equals(passUrl) || passUrl == null) {
            passUrl = config.getPassUrl();
        }

        StringBuffer sb = new StringBuffer();

        sb.append("{");
        // Every field below ends with a comma except isCombineAuth, the last one; a field added
        // after it must move that comma.
        sb.append(String.format("\"companyCd\" : %s,",toJsonString(this.config.getPassCompayCode())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice companyCd : " + this.config.getPassCompayCode());
        sb.append(String.format("\"serviceTycd\" : %s,",toJsonString(this.config.getPassServiceTycd())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice serviceTycd : " + this.config.getPassServiceTycd());

        int reqEndDttm = 0;

        // A missing or empty setting gives 0 minutes to getAddMinute; a non-numeric setting throws
        // NumberFormatException out of callNotice before anything is sent.
        if (this.config.getPassReqEndDttm() != null && !"".equals(this.config.getPassReqEndDttm())) {
            reqEndDttm = Integer.parseInt(this.config.getPassReqEndDttm());
        }

        String requestReqEndDttm = SimpleSignUtil.getAddMinute(reqEndDttm);
        sb.append(String.format("\"reqEndDttm\" : %s,", toJsonString(requestReqEndDttm)));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice reqEndDttm : " + requestReqEndDttm);

        String signTargetCdStr = param.getSignTargetTycd();
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetCdStr : " + signTargetCdStr);

        // Depending on the service type and signTargetTycd, this is empty, a 10-character random
        // value, or the encrypted sign target; see signTargetParsing.
        String signTarget = signTargetParsing(signTargetCdStr, param.getSignTarget());

        sb.append(String.format("\"signTarget\" : %s,", toJsonString(signTarget)));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTarget : " + signTarget);

        sb.append(String.format("\"reqTxId\" : %s,", toJsonString(reqTxId)));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice reqTxId : " + reqTxId);

        // AES/CBC/PKCS5Padding keyed by the client secret, with an empty IV argument and the flag
        // false; userNm and birthday below are encrypted the same way.
        sb.append(String.format("\"phoneNo\" : %s,", toJsonString(this.cipher.aesEncrypt(param.getPhoneNo(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice phoneNo : " + param.getPhoneNo());
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice phoneNo aesEncrypt : " + this.cipher.aesEncrypt(param.getPhoneNo(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"));

        sb.append(String.format("\"userNm\" : %s,", toJsonString(this.cipher.aesEncrypt(param.getUserNm(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice userNm : " + param.getUserNm());
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice userNm aesEncrypt : " + this.cipher.aesEncrypt(param.getUserNm(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"));

        // An 8-character birthday loses its first two characters (19900101 becomes 900101) and a
        // 6-character one is kept. Any other length leaves an empty string, which is still
        // encrypted and sent. A null birthday throws NullPointerException here.
        String requestBirthDay = "";
        if (param.getBirthday().length() == 8) {
            requestBirthDay = param.getBirthday().substring(2);
        } else if (param.getBirthday().length() == 6) {
            requestBirthDay = param.getBirthday();
        }

        sb.append(String.format("\"birthday\" : %s,", toJsonString(this.cipher.aesEncrypt(requestBirthDay, this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice birthday : " + requestBirthDay);
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice birthday aesEncrypt : " + this.cipher.aesEncrypt(requestBirthDay, this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"));

        sb.append(String.format("\"reqTitle\" : %s,", toJsonString(param.getReqTitle())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice reqTitle : " + param.getReqTitle());

        String reqContent = "";
        if (param.getReqContent() != null && !"".equals(param.getReqContent())) {
            // \r\n is tried before the single-character alternatives, so a CRLF pair becomes one
            // \n rather than two.
            reqContent = param.getReqContent().replaceAll("\\r\\n|\\r|\\n|\\n\\r", "\n");

            // Each configured entry is applied as a regular expression, in array order, and its
            // matches are removed, so regex metacharacters in an entry are not taken literally.
            String[] injectionList = this.config.getInjectionListArray();
            for(int i = 0; i < injectionList.length; i++) {
                reqContent = reqContent.replaceAll(injectionList[i], "");
            }
        }
        sb.append(String.format("\"reqContent\" : %s,", toJsonString(reqContent)));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice reqContent : " + reqContent);

        sb.append(String.format("\"reqCSPhoneNo\" : %s,", toJsonString(param.getReqCSPhoneNo())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice reqCSPhoneNo : " + param.getReqCSPhoneNo());

        sb.append(String.format("\"signTargetTycd\" : %s,", toJsonString(param.getSignTargetTycd())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetTycd : " + param.getSignTargetTycd());

        // The last field has no trailing comma, which keeps the hand-built object valid JSON.
        sb.append(String.format("\"isCombineAuth\" : %s", toJsonString(param.getIsCombineAuth())));
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice isCombineAuth : " + param.getIsCombineAuth());


        sb.append("}");

        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "PassApiClient.callNotice End.");
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice sb.toString() : " + sb.toString());

        requestData = sb.toString();
        responseData = apiCall(passUrl, endPoint, HTTP_METHOD_POST, requestData);

        // The cast fails with ClassCastException if the body is a JSON array or primitive;
        // transport exceptions never reach here, because apiCall returns its own error object for
        // them.
        JsonObject responseJsonObj = (JsonObject) new JsonParser().parse(responseData);

        // resultCode only feeds the logs and the admin report: 1 means the reply carries a
        // non-null responseCode.
        if(responseJsonObj.get("responseCode") != null && !responseJsonObj.get("responseCode").isJsonNull()) {
        	resultCode = 1;
        }

        String responseTxId = "";
        // A reply without reqTxId sets resultCode to 2, overriding 1, and leaves responseTxId
        // empty for the envelope that follows.
        if(responseJsonObj.get("reqTxId") != null) {
        	responseTxId = responseJsonObj.get("reqTxId").getAsString();
        } else {
        	resultCode = 2;
        }
        
        /* 유저정보 자동전달 */
        responseJsonObj.addProperty("envUserInfo", this.cipher.envelopUserInfo(config, responseTxId, param.getUserNm(), requestBirthDay, param.getPhoneNo()));

        // Serialized after envUserInfo is added, so both the returned text and the admin report
        // carry the envelope.
        String resultResult = gson.toJson(responseJsonObj);

        /* BI 로그 생성 */
        if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())) {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Sign] Admin Connection.(" + this.config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");

            // The admin report holds the whole serialized reply; a failed admin post is only
            // logged and does not change the returned value.
            requestData = generateAdminRequest(resultCode, resultResult);

            if(!SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), "/xpass/admin/Auth/sign", requestData)) {
                ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Sign][" + resultCode + "][" + reqTxId + "] Admin Connection fail.(" + this.config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
            }
        }

        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Sign][" + resultCode + "][" + reqTxId + "] End");

        return resultResult;
    }

    /**
     * passReqTxId is the id the caller kept from the notice step; param.getReqTxId() is the one
     * sent now, and verifyTXID compares the two. Returns the reply JSON with envCi added, or a
     * replacement error object.
     */
    public String callResult(String passUrl, ResultReqParam param, String passReqTxId) throws Exception {
        String responseData;
        String requestData, reqTxId = "";
        String ci = "";
        int resultCode = 0;

        reqTxId = param.getReqTxId();
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Result][" + reqTxId + "] Start");

        PassAESCipher aes = new PassAESCipher(config);

        String phoneNo = "";
        String userNm = "";
        String birthDay = "";

        String endPoint = this.config.getPassUrlResult();

        if("".equals(passUrl) || passUrl == null) {
            passUrl = config.getPassUrl();
        }

        StringBuffer sb = new StringBuffer();

        sb.append("{");
        sb.append(String.format("\"companyCd\" : %s,",toJsonString(this.config.getPassCompayCode())));
        // Unlike callNotice, the birthday is encrypted exactly as given, without trimming 8
        // characters to 6.
        sb.append(String.format("\"phoneNo\" : %s,", toJsonString(this.cipher.aesEncrypt(param.getPhoneNo(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        sb.append(String.format("\"userNm\" : %s,", toJsonString(this.cipher.aesEncrypt(param.getUserNm(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        sb.append(String.format("\"birthday\" : %s,", toJsonString(this.cipher.aesEncrypt(param.getBirthDay(), this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding"))));
        sb.append(String.format("\"reqTxId\" : %s,", toJsonString(reqTxId)));
        sb.append(String.format("\"certTxId\" : %s,", toJsonString(param.getCertTxId())));
        sb.append(String.format("\"resultTycd\" : %s", toJsonString(param.getResultTycd())));
        sb.append("}");

        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callResult sb.toString() : " + sb.toString());

        requestData = sb.toString();
        responseData = apiCall(passUrl, endPoint, HTTP_METHOD_POST, requestData);

        JsonObject responseJsonObj = (JsonObject) new JsonParser().parse(responseData);
        Gson gson = new Gson();


        if(responseJsonObj.get("responseCode") != null && !responseJsonObj.get("responseCode").isJsonNull()) {
            resultCode = 1;
        }
        
        // A missing or JSON-null CI leaves ci empty; it is logged and the empty value is still
        // enveloped below.
        if(responseJsonObj.get("CI") != null && !responseJsonObj.get("CI").isJsonNull()) {
			ci = responseJsonObj.get("CI").getAsString();
			
			if("".equals(ci)) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Pass.callResult - ci is empty.");
			}
		} else {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Pass.callResult - ci is null.");
		}

        // Enveloping runs before the transaction id check, so on a mismatch envCi is discarded
        // along with the rest of the reply.
        String envCi = this.cipher.envelopCI(this.config, ci, passReqTxId);
        responseJsonObj.addProperty("envCi", envCi);
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callResult envCi : " + envCi);

        // Any non-zero result is treated as a mismatch: the service reply is replaced by
        // responseCode 72204 with a fixed message, and resultCode becomes 1 for the admin report.
        int txIdResult = this.cipher.verifyTXID(this.config, param.getReqTxId(), passReqTxId);

		if(txIdResult != 0) {
			resultCode = 1;
			responseJsonObj = new JsonObject();

			int responseCode = 72204;
			String responseData2 = "txid not match.";
			responseJsonObj.addProperty("responseCode", responseCode);
			responseJsonObj.addProperty("responseData", responseData2);
		}

        String resultResult = gson.toJson(responseJsonObj);
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callResult resultResult : " + resultResult);

        /* BI 로그 생성 */
        if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())) {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Result] Admin Connection.(" + this.config.getAdminURL() + "/xpass/admin/Auth/result" + ")");

            requestData = generateAdminRequest(resultCode, resultResult);

            if(!SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), "/xpass/admin/Auth/result", requestData)) {
                ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Result][" + resultCode + "][" + reqTxId + "] Admin Connection fail.(" + this.config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
            }
        }

        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "[SimpleSign][Pass][Result][" + resultCode + "][" + reqTxId + "] End");

        return resultResult;
    }

	private String apiCall(String passUrl, String endPoint, String httpMethod,  String requestData) throws Exception {
        if(passUrl.contains("http://")) {
            return apiHttp(passUrl, endPoint, httpMethod, requestData);
        } else {
            return apiHttps(passUrl, endPoint, httpMethod, requestData);
        }
    }

    /**
     * Returns the body text even for HTTP error statuses. Any exception, including connection
     * failures, becomes {"responseCode":73000,"responseData":...}, so callers always receive JSON
     * text.
     */
    private String apiHttps(String passUrl, String endPoint, String httpMethod,  String requestData) throws Exception {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttps Start.");

        int resultCode = 0;
        String viewStatus = "";

        Gson gson = new Gson();
        JsonObject resultJsonObject = new JsonObject();

        HttpsURLConnection conn = null;
        OutputStreamWriter out = null;
        
        try {
            URL url = new URL(passUrl+endPoint);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(httpMethod);

            // The bearer token comes from config on every call.
            String authorizationStr = String.format("Bearer %s", this.config.getPassAccessToken());
            conn.setRequestProperty("Authorization", authorizationStr);

            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36");

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);

            // The body must be written before getResponseCode below, because that call sends the
            // request and reads the status. Only POST sends a body.
            if(HTTP_METHOD_POST.equals(httpMethod)) {
                conn.setDoOutput(true);
                out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(requestData);
                out.flush();
                out.close();
            }
            
            BufferedReader in = null;
            StringBuffer bf = null;

            // For status 400 and above, the body is read from the error stream, because
            // getInputStream would throw instead of returning the service's error JSON.
            if(conn.getResponseCode() >= 400){
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            
            bf = new StringBuffer();
            String line;

            // Each line is trimmed and the lines are joined with no separator. JSON still parses,
            // since line breaks and indentation between tokens carry no meaning.
            while ((line = in.readLine())!= null) {
                bf.append(line.trim());
            }

            in.close();
            
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.apiHttps bf.toString() : " + bf.toString());
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttps End.");

            return bf.toString();
        } catch (Exception e) {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttps Exception : " + e.toString());

            resultCode = 73000;
            viewStatus = "PassApiClient.apiHttps Exception : " + e.toString();

            resultJsonObject.addProperty("responseCode", resultCode);
            resultJsonObject.addProperty("responseData", viewStatus);

            return gson.toJson(resultJsonObject);
        } finally {
            // Runs on both the return and the error path, releasing the connection whichever way
            // the method exits.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same flow as apiHttps over a plain HttpURLConnection, with the same 73000 error object on
     * any exception; unlike apiHttps, it does not trace the response body.
     */
    private String apiHttp(String passUrl, String endPoint, String httpMethod,  String requestData) throws Exception {
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttp Start.");

        int resultCode = 0;
        String viewStatus = "";
        Gson gson = new Gson();
        JsonObject resultJsonObject = new JsonObject();

        HttpURLConnection conn = null;
        OutputStreamWriter out = null;

        try {
            URL url = new URL(passUrl+endPoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(httpMethod);

            String authorizationStr = String.format("Bearer %s", this.config.getPassAccessToken());
            conn.setRequestProperty("Authorization", authorizationStr);

            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36");

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);

            // As in apiHttps, the body is written before the status is read.
            if(HTTP_METHOD_POST.equals(httpMethod)) {
                conn.setDoOutput(true);
                out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(requestData);
                out.flush();
                out.close();
            }

            BufferedReader in = null;
            StringBuffer bf = null;

            if(conn.getResponseCode() >= 400){
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            
            bf = new StringBuffer();
            String line;

            while ((line = in.readLine())!= null) {
                bf.append(line.trim());
            }

            in.close();

            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttp End.");

            return bf.toString();
        } catch (Exception e) {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "PassApiClient.apiHttp Exception : " + e.toString());

            resultCode = 73000;
            viewStatus = "PassApiClient.apiHttp Exception : " + e.toString();

            resultJsonObject.addProperty("responseCode", resultCode);
            resultJsonObject.addProperty("responseData", viewStatus);

            return gson.toJson(resultJsonObject);
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Starts from an empty result. Service types S3001 or S3002 (upper or lower case s) replace it
     * with 10 random characters. A signTargetTycd of 1 or 3 then overrides that with the encrypted
     * signTarget01. For example, S3001 with code 2 gives random text, and any service with code 1
     * gives the ciphertext. A non-numeric code throws NumberFormatException.
     */
    public String signTargetParsing (String signTargetCdStr, String signTarget01) {	
		String signTargetCdStrResult = "";
		String signTarget02 = "";
		int signTargetCdInt = 0;

		new PassAESCipher(this.config);

		ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing signTarget01 : " + signTarget01);
		
		// SignTargetTycd 설정 없이 서비스코드가 S3001과 S3002인경우 
		String serviceTyCd = this.config.getPassServiceTycd();
		ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing serviceTyCd : " + serviceTyCd);
				
		if(!SimpleSignUtil.isBlank(serviceTyCd)) {				
			
			if(serviceTyCd.equals("S3001") || serviceTyCd.equals("s3001") 
					|| serviceTyCd.equals("S3002") || serviceTyCd.equals("s3002")){
				// 난수 발생 
				signTargetCdStrResult = SimpleSignUtil.getRandomData(10);
				
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing signTargetCdStrResult01 : " + signTargetCdStrResult);
			}
		
		}
		
		if(!SimpleSignUtil.isBlank(signTargetCdStr)) {
			// A blank code leaves signTargetCdInt at 0, so only the random-value rule can apply.
			signTargetCdInt = Integer.parseInt(signTargetCdStr);
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing signTargetCdInt : " + signTargetCdInt);
		}
		
		// signTargetTycd 설정값에 따라 setSignTarget() 인코딩처리.
		// signTargetTycd 값이 1 또는 3일 경우.
		if(signTargetCdInt == 1 || signTargetCdInt == 3) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing signTarget02 : " + signTarget01);
			// 인코딩된 값을 SignTarget 값으로 사용함. 
			signTarget02 = PassAESCipher.encrypt(signTarget01);
			// Overwrites any random value chosen above; for codes 1 and 3, the ciphertext is
			// always what gets sent.
			signTargetCdStrResult = signTarget02;
			
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "PassApiClient.callNotice signTargetParsing signTargetCdStrResult02 : " + signTargetCdStrResult);
		}

		return signTargetCdStrResult; 
	}
    
    /**
	 * Simple Sign envelope data DeEnvelope
	 * @param envelopedData
	 * @return String
	 */
	public String deEnvelopeData(String envelopedData) {
		// Uses RSA/ECB/PKCS1Padding with the configured private key when one is set; otherwise AES
		// with the client secret, as on the encrypt side. The JSON responseCode is always 0. If a
		// new ZaldenorConfig cannot be created, the method returns a plain-text message instead of
		// JSON.
		String deEnvelopeData = null;
		int responseCode = 0;

		Gson gson = new Gson();
		JsonObject jsonResult = new JsonObject();

		try {
			// The instance is discarded; only whether construction throws decides if decryption
			// goes ahead.
			new ZaldenorConfig();
		} catch (Exception e) {
			System.out.println("ZaldenorConfig Create Error.("+e.toString()+")");
			return  "ZaldenorConfig Create Error.("+e.toString()+")";
		}

		if(this.config.getPassPrikey() != null && !this.config.getPassPrikey().equals("")) {
			deEnvelopeData = cipher.rsaDecrypt(envelopedData, this.config.getPassPrikey(), "RSA/ECB/PKCS1Padding");

		} else {
			deEnvelopeData = cipher.aesDecrypt(envelopedData, this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding");

		}

		jsonResult.addProperty("responseCode", responseCode);
		jsonResult.addProperty("responseData", deEnvelopeData);

		return gson.toJson(jsonResult);
	}

    /**
     * BI 로그 생성 
     * @param aspCode
	 * @param aspData
     * @return requestData
     */
    public String generateAdminRequest(int aspCode, String aspData) {
        // authId is a SHA256 hash of the client secret, not the secret itself. aspCode is the
        // 0/1/2 resultCode from the caller. aspData holds the reply JSON as one escaped string
        // property, not as a nested object.
        String requestData = "";

        Gson gson = new Gson();
        JsonObject passJsonObj = new JsonObject();

        passJsonObj.addProperty("authId", this.cipher.getHash("SHA256", this.config.getPassClientSecret()));
        passJsonObj.addProperty("authName", "Pass");
        passJsonObj.addProperty("authURL", this.config.getPassUrl());
        passJsonObj.addProperty("authSign", this.config.getPassNotice());
        passJsonObj.addProperty("authResult", this.config.getPassUrlResult());
        passJsonObj.addProperty("authPrice", this.config.getPassPrice());
        passJsonObj.addProperty("aspCode", aspCode);
        passJsonObj.addProperty("aspData", aspData);

        requestData = gson.toJson(passJsonObj);

        return requestData;
    }
}
