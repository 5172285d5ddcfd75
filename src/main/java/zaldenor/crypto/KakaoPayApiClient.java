/*
 * Calls the KakaoPay REST API over HTTPS to start a signing request and to fetch its result. It
 * post-processes the JSON reply and can report each outcome to an admin server. callS310 and
 * callVerify each build a request, send it through apiCall, and parse the reply. They then set an
 * aspCode: 0 for a normal reply, 2 when "data" is missing, and 1 when an errorCode is present or
 * the tx_id check fails. Next they add values enveloped by the shared Cipher and, when adminURL is
 * configured, post a wrapper built by generateAdminRequest. apiCall turns transport exceptions
 * into an errorCode JSON, so the parsing that follows always receives text.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import zaldenor.crypto.common.ObjectUtil;
import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.crypto.param.S310ReqParam;
import zaldenor.crypto.param.VerifyReqParam;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class KakaoPayApiClient {
    /**
     * The method names are compared against these constants in apiCall to decide whether a request
     * body is written.
     */
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_GET = "GET";

    /**
     * Supplies the endpoint paths, the company token, the expiry default, the price and the admin
     * URL read by every method.
     */
    public ZaldenorConfig config;

    /**
     * Built once from config and used for enveloping user info and CI, checking tx_id, and hashing
     * the token.
     */
    public Cipher cipher;

    public KakaoPayApiClient(ZaldenorConfig config) {
    	this.config = config;
    	this.cipher = new Cipher(this.config);
    }

    /**
     * 전자서명 요청 (카카오페이)
     * @param s310ReqParam
     * @return String
     * @throws Exception
     */
    public String callS310(String apiURL, S310ReqParam s310ReqParam) throws Exception {
    	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Sign] Start");
    	
    	String uri = "";
    	int aspCode = 0;
    	Gson gson = new Gson();
    	String responseData = "";
    	String url_kakaopay = config.getKakaoPayUrlS310();
    	
    	String baseURL = "";
    	// A null or empty apiURL falls back to the configured KakaoPay base URL; "".equals(null)
    	// is false, so the null check still runs safely.
    	baseURL = (!"".equals(apiURL) && apiURL != null) ? apiURL : config.getKakaoPayUrl();

    	if("".equals(s310ReqParam.getExpires_in())) {
    		// Only an empty expires_in is replaced by the configured default; a null value is
    		// passed on unchanged.
    		s310ReqParam.setExpires_in(config.getKakaoPayExpires_in());
    	}

    	// The parameter object is flattened to a map and sent as a form-encoded POST body.
    	uri = apiCall(baseURL, url_kakaopay, HTTP_METHOD_POST, makeParam(ObjectUtil.objectToMap(s310ReqParam)));

        JsonParser parser = new JsonParser();

        // A reply that is not a JSON object makes this cast throw, and the exception leaves the
        // method.
        JsonObject jsonElement = (JsonObject) parser.parse(uri);
        JsonObject jsonData = null;
        String tx_id = "";
        if(jsonElement.get("data") != null) {
        	jsonData = (JsonObject) jsonElement.get("data");
        	if(jsonData.get("tx_id") != null) {
        		tx_id = jsonData.get("tx_id").getAsString();
        	} else {
    			tx_id = "";
            	// When data has no tx_id, the inner data object becomes the reply, so both the
            	// errorCode check and envUserInfo apply to it rather than to the outer wrapper.
            	jsonElement = jsonData;
        	}
        } else {
        	// 응답에 data가 없는 경우 aspCode 2로 설정
        	aspCode = 2;
        }

        // errorCode takes priority over the missing-data code; for example, apiCall's failure JSON
        // has no data and has errorCode "73000", so it ends with aspCode 1.
        if(jsonElement.get("errorCode") != null && !jsonElement.get("errorCode").isJsonNull()) {
        	aspCode = 1;
        }

        // The name, birthday and phone number are enveloped together with tx_id, which may be
        // empty when the reply carried none.
        String envUserInfo = cipher.envelopUserInfo(config, tx_id, s310ReqParam.getName(), s310ReqParam.getBirthday(), s310ReqParam.getPhone_no());
        jsonElement.addProperty("envUserInfo", envUserInfo);
        responseData = gson.toJson(jsonElement);

        if(config.getAdminURL() != null && !"".equals(config.getAdminURL())) {
        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Sign] Admin Connection.("+config.getAdminURL()+"/xpass/admin/Auth/sign"+")");
        	String adminRequest = generateAdminRequest(aspCode, responseData);
    		// Failure to reach the admin server is only logged; the response returned to the
    		// caller is the same either way.
    		if(!SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/sign", adminRequest)) {
    			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Sign][" + aspCode + "][" + tx_id + "] Admin Connection fail.("+config.getAdminURL()+"/xpass/admin/Auth/sign"+")");
    		}
        }

    	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Sign][" + aspCode + "][" + tx_id + "] End");
        return responseData;
    }

    /**
     * 전자서명 결과 요청 (카카오페이)
     * @param verifyReqParam
     * @return String
     * @throws Exception
     */
    public String callVerify(String apiURL, VerifyReqParam verifyReqParam, String transactionId) throws Exception {
    	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Result][" + verifyReqParam.getTx_id() + "] Start");
    	int aspCode = 0;
    	String responseData = "";
    	String ci = "";
    	String data = "";
    	int txidVerifyResult = 0;
    	String envCi = "";
    	String uri = "";

    	String url_kakaopay = config.getKakaoPayVerify();

    	String baseURL = "";
    	baseURL = (!"".equals(apiURL) && apiURL != null) ? apiURL : config.getKakaoPayUrl();

    	// tx_id is URL-encoded into the query string, and a GET request carries no body.
    	uri = apiCall(baseURL, url_kakaopay + "?tx_id=" + URLEncoder.encode(verifyReqParam.getTx_id(), "UTF-8"), HTTP_METHOD_GET, "");

       	JsonParser parser = new JsonParser();
        JsonObject jsonElement = (JsonObject) parser.parse(uri);
       	JsonObject jsonData = null;
        if(jsonElement.get("data") != null) {
        	jsonData = (JsonObject) jsonElement.get("data");
        	// From here on, the reply is the inner data object, so its ci and errorCode are the
        	// ones examined.
        	jsonElement = jsonData;
        	if(jsonData.get("ci") != null && !jsonData.get("ci").isJsonNull()) {
        		ci = jsonData.get("ci").getAsString();
        		if("".equals(ci)) {
        			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoPay.callVerify - ci is empty.");
        		}
        	} else {
        		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoPay.callVerify - ci is null.");
        	}
        } else {
        	// 응답에 data가 없는 경우 aspCode 2로 설정
        	aspCode = 2;
        }

        if(jsonElement.get("errorCode") != null && !jsonElement.get("errorCode").isJsonNull()) {
        	aspCode = 1;
        }

        // ci 원문 암호화
        envCi = cipher.envelopCI(config, ci, transactionId);
        // txid 복호화 결과 체크
        txidVerifyResult = cipher.verifyTXID(config, verifyReqParam.getTx_id(),transactionId);

        Gson gson = new Gson();
        if(txidVerifyResult == 0) {
            // The reply's "data" property is overwritten with an empty string; only envCi carries
            // the CI onward.
            jsonElement.addProperty("data", data);
            jsonElement.addProperty("envCi", envCi);
            responseData = gson.toJson(jsonElement);
        } else {
        	aspCode = 1;
        	int responseCode  = 72204;
        	String responseVerifyData  = "txid not match.";
        	jsonElement.addProperty("responseCode", responseCode);
        	jsonElement.addProperty("responseData", responseVerifyData);
        	responseData = gson.toJson(jsonElement);
        }

        // This produces the same text as the branch above, so responseData depends only on the
        // jsonElement mutations.
        responseData = gson.toJson(jsonElement);

        if(config.getAdminURL() != null && !"".equals(config.getAdminURL())) {
        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Result] Admin Connection.("+config.getAdminURL()+"/xpass/admin/Auth/result"+")");
    		String adminRequest = generateAdminRequest(aspCode, responseData);
    		if(!SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/result", adminRequest)) {
    			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Result][" + aspCode + "][" + verifyReqParam.getTx_id() + "] Admin Connection fail.("+config.getAdminURL()+"/xpass/admin/Auth/result"+")");
    		}
        }

    	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoPay][Result][" + aspCode + "][" + verifyReqParam.getTx_id() + "] End");

        return responseData;
    }

    /**
     * Response lines are trimmed and joined with no separator, so a multi-line JSON body collapses
     * into one line. Any exception, including a ClassCastException when the URL is not https,
     * yields {"errorCode":"73000","errorReason":...} instead of being thrown.
     */
    private String apiCall(String baseURL, String url, String method, String params) throws Exception {
        String responseData = "";
        String error = "";
    	Gson gson = new Gson();
    	JsonObject jsonObj = new JsonObject();
        HttpsURLConnection conn = null;
        OutputStreamWriter output = null;
        try {
            URL uri = new URL(baseURL+url);

            conn = (HttpsURLConnection) uri.openConnection();
            conn.setRequestMethod(method);

            //Client Token
            conn.setRequestProperty("Authorization", String.format("Bearer %s", config.getKakaoPayCompanyToken()));
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.setDefaultUseCaches(false);
            // The value is 10000 ms for connecting.
            conn.setConnectTimeout(10000); // 10초 동안 연결되지 않으면 connect timeout
            conn.setDoInput(true);

            // METHOD가 POST인 경우에는 파라미터를 server에 전송
            if (HTTP_METHOD_POST.equals(method)) {
                conn.setDoOutput(true);

                // The body must be written and closed before getResponseCode is called, because
                // that call sends the request.
                output = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                output.write(params);

                output.flush();
                output.close();
            }

            InputStream inputStream = null;
            BufferedReader reader = null;

	        // Status codes of 400 and above are read from the error stream, so the API's error
	        // JSON reaches the caller as a normal reply rather than as an exception.
	        if (conn.getResponseCode() >= 400) {
	        	inputStream = (InputStream) conn.getErrorStream();
	        } else {
	        	inputStream = (InputStream) conn.getInputStream();
	        }

            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer result = new StringBuffer();

            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                result.append(inputLine.trim()); //개행 방지
            }

            reader.close();
            responseData = result.toString();

        } catch (Exception e) {
        	ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.apiCall Exception : " + e.toString());
        	String errorCode = "73000";
        	String errorReason = "KakaoPay.apiCall fail(" + e.toString() + ").";
            jsonObj.addProperty("errorCode", errorCode);
            jsonObj.addProperty("errorReason", errorReason);

        	responseData = gson.toJson(jsonObj);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseData;
    }

    /**
     * Keys follow the map's iteration order. A null value becomes the text "null" and is sent. An
     * empty value is skipped, but the '&' check looks at the iterator rather than at what was
     * written, so {a=1, b=""} gives "a=1&".
     */
    private String makeParam(Map<String, Object> param) throws IOException {
        StringBuffer sb = new StringBuffer();

        if(param == null) {
            return "";
        }

        for(Iterator<String> iterator = param.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            String value = String.valueOf(param.get(key));

            if ("".equals(value) || null == value) {
                continue;
            }

            sb.append(key + "=" + URLEncoder.encode(String.valueOf(param.get(key)), "UTF-8"));

            if(iterator.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * authId is the SHA256 hash of the company token, so the token itself is not sent. aspData
     * embeds the full reply JSON as an escaped string inside this object.
     */
    public String generateAdminRequest(int code, String data) {
    	String adminRequest = "";
        Gson gson = new Gson();
        JsonObject jsonObj = new JsonObject();
        // 클라이언트 토큰의 SHA256 해시
        String hash = cipher.getHash("SHA256", config.getKakaoPayCompanyToken());
    	jsonObj.addProperty("authId", hash);
    	jsonObj.addProperty("authName", "KakaoPay");
    	jsonObj.addProperty("authURL", config.getKakaoPayUrl());
    	jsonObj.addProperty("authSign", config.getKakaoPayUrlS310());
    	jsonObj.addProperty("authResult", config.getKakaoPayVerify());
    	jsonObj.addProperty("authPrice", config.getKakaoPayPrice());
    	jsonObj.addProperty("aspCode", code);
    	jsonObj.addProperty("aspData", data);

        return gson.toJson(jsonObj);
    }
}
