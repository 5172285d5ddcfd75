/*
 * Runs a remote electronic-signature exchange over HTTP with JSON built through Gson, and checks
 * the signed result with BouncyCastle. The caller sets the request fields through the setters and
 * then calls reqSign. reqSign first calls reqSignReady, which posts the AES-encrypted identity
 * fields from getSignReadyRequestBody and stores the returned tx_id in the txId field; the signing
 * request then goes out under that txId. Later, reqSignResult calls reqSignResultReady, fetches
 * the final result, envelopes the CI through Cipher and compares txId with the enveloped user
 * info. verifySigned unpacks a CMS SignedData blob and returns the signer certificate and signed
 * content. Each call answers with a JSON string carrying responseCode and responseData, and
 * reqSign and reqSignResult also report to an admin URL when one is configured.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.security.Signature;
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
 * KakaoTalk 전자서명.
 */
public class KakaoTalk {
    /**
     * Source of the keys, URLs, settle id, product code and admin URL. The constructor reads it
     * and every request method reads it again.
     */
    public ZaldenorConfig  config;
    /**
     * PEM boundary markers and the line separator that checkCertPEM looks for and genCertStrToPem
     * writes.
     */
    String  PEMStart  = "-----BEGIN CERTIFICATE-----";
    String  PEMEnd    = "-----END CERTIFICATE-----";
    String  newLine   = "\n";

    /**
     * Performs the AES encryption and decryption, hashing, enveloping and txId checks, using the
     * same config as this object.
     */
    public Cipher cipher;

    /**
     * Set by reqSignReady from the service's tx_id and set to null when the service returns an
     * error code. reqSign, reqSignResult and reqSignResultReady read this field and ignore their
     * own txId argument.
     */
    public String txId = "";
    public String host = "";
    /**
     * Both values are sent as the Authorization and Target-Authorization headers on every HTTP
     * request in this class.
     */
    public String targetAuthorization = "";
    public String authorization = "";
    public String settle_id = "";
    /**
     * The constructor fills the key and IV from config. The setters change what
     * getSignReadyRequestBody and reqSign encrypt with, but deEnvelopeData and
     * generateAdminRequest read the key from config directly.
     */
    public String aesKey = "";
    public String aesIv  = "";
    public String expried_in = "";
    public String return_url = "";
    /**
     * Taken from config. reqSign tests it for K1120 and K1122 to decide whether a scheme field is
     * required, while reqSignReady builds its URL from the config value and not from this field.
     */
    public String productCode = "";

    // 요청파라메터.
    public String enc_version = "";
    /**
     * phone_no, name and birthday are each AES-encrypted separately for the ready request, and all
     * three go into envelopUserInfo. name also appears as plain text in the desc array of reqSign.
     */
    public String phone_no = "";
    public String name = "";
    public String birthday = "";
    /**
     * requestTitle and requestOrgName become the first two single-key entries of the desc array
     * that reqSign sends.
     */
    public String requestTitle = "";
    public String requestOrgName = "";
    /**
     * Sent as the data member of the inner body in reqSign.
     */
    public String plain = "";
    /**
     * Only the exact string "true" turns on payload encryption in reqSign. Because reqSign calls
     * equals on this field, it must not be null.
     */
    public String encrypted = "";

    /**
     * Copies the key, IV, both authorization header values and the product code out of config and
     * builds a Cipher on the same config. config must be non-null because it is dereferenced at
     * once.
     */
    public KakaoTalk(ZaldenorConfig config) {
        this.config = config;
        this.aesKey = this.config.getKakaoTalkAESKey();
        this.aesIv = this.config.getKakaoTalkAESIv();
        this.targetAuthorization = this.config.getKakaoTalkTargetAuthorization();
        this.authorization = this.config.getKakaoTalkAuthorization();
        this.productCode = this.config.getKakaoTalkProductCode();
        this.cipher = new Cipher(this.config);
    }

    /**
     * 전자서명 요청.
     * @param txId 사용하지 않음. 발급된 txId 필드를 사용한다.
     * @return 결과 JSON
     */
    public String reqSign(String txId) {
        // Two HTTP posts in sequence: reqSignReady obtains the txId, then the signing request
        // carries that txId together with the desc and plain data. The result JSON always holds
        // responseCode, responseData and envUserInfo. The caller must keep envUserInfo and pass it
        // to reqSignResult.
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Start");
        HttpURLConnection conn = null;
        BufferedReader    reader = null;

        String  responseData = "";
        int responseCode = 0;
        String  signResult  = "";
        JsonObject signResultObject = new JsonObject();
        JsonObject rootObject = new JsonObject();
        Gson gson             = new Gson();
        JsonObject startResultObject = null;
        int     status      = 0;
        // Any non-empty return from reqSignReady is its own error JSON. It is passed straight
        // back, so neither the sign request nor the admin report runs.
        String signReadyResult = reqSignReady();
        if (!"".equals(signReadyResult)) {
            return signReadyResult;
        }

        // reqSignReady returns "" only after it has stored a tx_id, so this guard catches a tx_id
        // that the service sent as an empty string.
        if (this.txId == null || "".equals(this.txId)) {
            responseCode = 72208;
            responseData = "txid is empty";
            rootObject.addProperty("responseCode", responseCode);
            rootObject.addProperty("responseData", responseData);
            return gson.toJson(rootObject);
        }

        try {
            // StructureForJSON 작성.
            JsonArray madeArray = new JsonArray();
            JsonObject structureForJSONObject = new JsonObject();
            structureForJSONObject.addProperty("요청구분", this.requestTitle);
            madeArray.add(structureForJSONObject);
            JsonObject structureForJSONObject2 = new JsonObject();
            structureForJSONObject2.addProperty("요청기관", this.requestOrgName);
            madeArray.add(structureForJSONObject2);
            JsonObject structureForJSONObject3 = new JsonObject();
            structureForJSONObject3.addProperty("받는이", this.name);
            madeArray.add(structureForJSONObject3);

            // data 데이터 작성.
            JsonObject body = new JsonObject();
            body.addProperty("txId", this.txId);
            body.addProperty("data", this.plain);
            body.addProperty("desc", gson.toJson(madeArray));

            // RequestPackage 데이터 작성.
            JsonObject reqBody = new JsonObject();
            reqBody.addProperty("return_url", this.config.getKakaoTalkReturnUrl());
            reqBody.addProperty("expried_in", this.config.getKakaoTalkExpriedIn());
            reqBody.addProperty("data", gson.toJson(body));
            // setEncrypted("true")일 경우 data를 AES 암호화.
            if (this.encrypted.equals("true")) {
                reqBody.addProperty("encrypted", true);
                reqBody.addProperty("data", cipher.aesEncrypt(reqBody.get("data").getAsString(), this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
            }

            // The settle id comes from config and not from the settle_id field.
            String apiUrl = this.config.getKakaoTalkHost() + this.config.getKakaoTalkSignUrl() + "?settle_id=" + this.config.getKakaoTalkSettleId();

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Target-Authorization", targetAuthorization);
            conn.setDoOutput(true);

            // The whole body is written as UTF-8 and the stream is closed before getResponseCode,
            // which sends the request and reads the reply status.
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            byte[] requestBody = gson.toJson(reqBody).getBytes("UTF-8");
            output.write(requestBody, 0, requestBody.length);
            output.flush();
            output.close();

            // A non-200 reply is read from the error stream, so the service's JSON error body is
            // still parsed. responseCode keeps the HTTP status unless a check below replaces it.
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            // Lines are joined without separators, which JSON parsing tolerates.
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            // StartResultObject 업데이트.
            JsonParser parser = new JsonParser();
            // The cast assumes a JSON object. A body of any other shape throws ClassCastException,
            // which neither catch below handles.
            startResultObject = (JsonObject) parser.parse(sb.toString());

            // Each missing field sets its own code and message, so when several are missing the
            // last check wins. If tx_id and result are both absent, responseData ends as "result
            // is empty". When all checks pass, responseCode is still the HTTP status, for example
            // 200, and status stays 0.
            if (startResultObject.get("tx_id") != null && !startResultObject.get("tx_id").isJsonNull()) {
                String startServiceTxId = startResultObject.get("tx_id").getAsString();
                if (this.txId.equals(startServiceTxId) == false) {
                    responseCode = 72204;
                    responseData = "txid not match.";
                    status = 1;
                }
                signResultObject.addProperty("txId", this.txId);
            } else {
                responseCode = 72208;
                responseData = "txid is empty";
                status = 1;
            }

            if (startResultObject.get("result") != null && !startResultObject.get("result").isJsonNull()) {
                String result = startResultObject.get("result").getAsString();
                signResultObject.addProperty("result", result);
            } else {
                responseCode = 72208;
                responseData = "result is empty";
                status = 1;
            }

            // Only these two product codes require a scheme in the reply, and the scheme is copied
            // to the caller.
            if (this.productCode.equals("K1120") || this.productCode.equals("K1122")) {
                if (startResultObject.get("scheme") != null && !startResultObject.get("scheme").isJsonNull()) {
                    String scheme = startResultObject.get("scheme").getAsString();
                    signResultObject.addProperty("scheme", scheme);
                } else {
                    responseCode = 72208;
                    responseData = "scheme is empty";
                    status = 1;
                }
            }
        } catch (MalformedURLException e) {
            // This catch has to stay ahead of the IOException catch, because MalformedURLException
            // is a subclass of IOException.
            responseCode = 72300;
            responseData = e.getMessage();
            status = 1;
        } catch (IOException e) {
            responseCode = 72201;
            responseData = e.getMessage();
            status = 1;
        }

        // In reqSign, status is 0 or 1. It is reported to admin as aspCode and printed in the end
        // log.
        signResultObject.addProperty("responseCode", responseCode);
        signResultObject.addProperty("responseData", responseData);
        // Runs on success and on failure alike, binding txId, name, birthday and phone number into
        // one envelope that reqSignResult later checks with verifyTXID.
        String userInfo = cipher.envelopUserInfo(config, this.txId, this.name, this.birthday, this.phone_no);
        signResultObject.addProperty("envUserInfo", userInfo);
        signResult = gson.toJson(signResultObject);

        // 관리자 정보 전송.
        if (config.getAdminURL() != null && !"".equals(config.getAdminURL())) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
            String body = generateAdminRequest(status, signResult);
            if (!SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/sign", body)) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign][" + status + "[" + this.txId + "]" + " Admin Connection fail.(" + config.getAdminURL()
                + "/xpass/admin/Auth/sign" + ")");
            }
        }
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign][" + status + "][" + this.txId + "] End");
        return signResult;
    }

    /**
     * TxId 발급(START). 발급 성공시 빈 문자열을 반환한다.
     */
    public String reqSignReady() {
        // Returns "" on success, after storing tx_id in the txId field. Otherwise it returns a
        // JSON object whose responseCode is a string. If the reply has neither tx_id nor code, the
        // result is {"responseCode":"0","responseData":""}, which is non-empty, so reqSign still
        // stops.
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] Start");
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        String apiUrl = "";

        JsonObject readyResult = new JsonObject();
        Gson gson = new Gson();
        String responseCode = "0";
        String responseData = "";

        try {
            // The product code is appended to the ready URL path before the settle id query.
            apiUrl = this.config.getKakaoTalkHost() + this.config.getKakaoTalkSignReadyUrl() + this.config.getKakaoTalkProductCode() + "?settle_id="
                    + this.config.getKakaoTalkSettleId();

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Target-Authorization", targetAuthorization);
            conn.setDoOutput(true);

            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // getSignReadyRequestBody returns "" when a required field is missing. An empty body
            // is then posted, and the service's reply decides the outcome.
            byte[] requestBody = getSignReadyRequestBody().getBytes("UTF-8");

            output.write(requestBody, 0, requestBody.length);
            output.flush();
            output.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            JsonParser parser = new JsonParser();
            readyResult = (JsonObject) parser.parse(sb.toString());

            // Storing the id here is what lets reqSign and the result calls address this
            // transaction.
            if (readyResult.get("tx_id") != null && !readyResult.get("tx_id").isJsonNull()) {
                this.setTxId(readyResult.get("tx_id").getAsString());
                return "";
            } else {
                // Clears txId so that a stale id is not reused. A reply with code but no msg
                // throws NullPointerException on the next lines.
                if (readyResult.get("code") != null && !readyResult.get("code").isJsonNull()) {
                    this.setTxId(null);
                    responseCode = readyResult.get("code").getAsString();
                    responseData = readyResult.get("msg").getAsString();
                }
            }

        } catch (MalformedURLException e) {
            // On a network or URL failure, txId keeps whatever value it had before this call.
            responseCode = "72300";
            responseData = e.getMessage();
        } catch (IOException e) {
            responseCode = "72201";
            responseData = e.getMessage();
        }

        JsonObject rootObject = new JsonObject();
        rootObject.addProperty("responseCode", responseCode);
        rootObject.addProperty("responseData", responseData);
        String resultReadyResult = gson.toJson(rootObject);
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] End");
        return resultReadyResult;
    }

    /**
     * 서명결과 요청후 완료시 Admin에 결과전송. 
     * @param txId 사용하지 않음. txId 필드를 사용한다.
     * @param envUserInfo 봉투화된 사용자 정보
     * @return 결과 JSON
     */
    public String reqSignResult(String txId, String envUserInfo) {
        // Five stages: poll the ready endpoint, return early while the request is still pending or
        // expired, copy timestamps, fetch the final result, then envelope the CI and check the
        // txId against envUserInfo. Unlike reqSign, the codes here are strings.
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + this.txId + "] Start");
        HttpURLConnection conn = null;
        BufferedReader    reader = null;

        String resultResult = "";
        String responseCode = "0";
        String responseData = "";
        int status = 0;

        Gson gson = new Gson();
        JsonObject signResultObject = new JsonObject();
        // These placeholders are what the early return for REQUESTED or EXPIRED carries. Later
        // addProperty calls with the same names replace them.
        signResultObject.addProperty("responseCode", responseCode);
        signResultObject.addProperty("responseData", responseData);
        JsonObject signResultResultObject = new JsonObject();
        String sData = "";
        String envCI = "";
        try {
            // 결과대기 API.
            signResultResultObject = reqSignResultReady();

            if (signResultResultObject.get("status") != null && !signResultResultObject.get("status").isJsonNull()) {
                String resultStatus = signResultResultObject.get("status").getAsString();
                signResultObject.addProperty("status", resultStatus);

                // A pending or expired request returns at once, with no envCi and no admin report.
                // tx_id must be present here, or getAsString on null throws NullPointerException.
                if ("REQUESTED".equals(resultStatus) || "EXPIRED".equals(resultStatus)) {
                    signResultObject.addProperty("tx_id", signResultResultObject.get("tx_id").getAsString());
                    resultResult = gson.toJson(signResultObject);

                    return resultResult;
                }
            } else {
                responseCode = "72208";
                responseData = "status is empty";
                status = 1;
            }

            // Timestamps are optional at this stage and are copied only when the ready reply
            // carries them.
            if (signResultResultObject.get("created_at") != null && !signResultResultObject.get("created_at").isJsonNull()) {
                String createdAt = signResultResultObject.get("created_at").getAsString();
                signResultObject.addProperty("created_at", createdAt);
            }

            if (signResultResultObject.get("viewed_at") != null && !signResultResultObject.get("viewed_at").isJsonNull()) {
                String viewedAt = signResultResultObject.get("viewed_at").getAsString();
                signResultObject.addProperty("viewed_at", viewedAt);
            }

            if (signResultResultObject.get("completed_at") != null && !signResultResultObject.get("completed_at").isJsonNull()) {
                String completedAt = signResultResultObject.get("completed_at").getAsString();
                signResultObject.addProperty("completed_at", completedAt);
            }

            if (signResultResultObject.get("expired_at") != null && !signResultResultObject.get("expired_at").isJsonNull()) {
                String expiredAt = signResultResultObject.get("expired_at").getAsString();
                signResultObject.addProperty("expired_at", expiredAt);
            }

            if (signResultResultObject.get("partner_notified_at") != null && !signResultResultObject.get("partner_notified_at").isJsonNull()) {
                String partnerNotifiedAt = signResultResultObject.get("partner_notified_at").getAsString();
                signResultObject.addProperty("partner_notified_at", partnerNotifiedAt);
            }

            // 결과요청 API.
            String apiUrl = this.config.getKakaoTalkHost() + this.config.getKakaoTalkResultUrl() + "?settle_id=" + this.config.getKakaoTalkSettleId() + "&tx_id=" + this.txId;

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Target-Authorization", targetAuthorization);
            conn.setDoOutput(true);

            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            JsonParser parser = new JsonParser();
            signResultResultObject = (JsonObject) parser.parse(sb.toString());

            // The status from the final result replaces the one copied from the ready reply.
            if (signResultResultObject.get("status") != null && !signResultResultObject.get("status").isJsonNull()) {
                String resultStatus = signResultResultObject.get("status").getAsString();
                signResultObject.addProperty("status", resultStatus);
            } else {
                responseCode = "72208";
                responseData = "status is empty";
                status = 1;
            }

            // The cast requires data to be a JSON object. From here on, signResultResultObject
            // refers to that inner object.
            if (signResultResultObject.get("data") != null) {

                // 이후 code 확인도 data 객체 기준으로 한다.
                signResultResultObject = (JsonObject) signResultResultObject.get("data");
                if (signResultResultObject.get("signed_data") != null && !signResultResultObject.get("signed_data").isJsonNull()) {
                    String signedData = signResultResultObject.get("signed_data").getAsString();
                    if ("".equals(signedData)) {
                        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - signed_data is empty.");
                    }
                    signResultObject.addProperty("signed_data", signedData);
                } else {
                    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - signed_data is null.");
                }

                if (signResultResultObject.get("ci") != null && !signResultResultObject.get("ci").isJsonNull()) {
                    sData = signResultResultObject.get("ci").getAsString();
                    if ("".equals(sData)) {
                        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is empty.");
                    }
                } else {
                    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is null.");
                }
            } else {
                // With no data member, status becomes 2 and sData stays "", so envelopCI receives
                // an empty CI.
                status = 2;
            }

            // The CI envelope is always computed but is added to the result only when the txId
            // check passes.
            envCI = cipher.envelopCI(config, sData, envUserInfo);

            // envUserInfo 의 txid 와 발급된 txid 비교하기
            if (cipher.verifyTXID(config, getTxId(), envUserInfo) == 0) {
                signResultObject.addProperty("envCi", envCI);
            } else {
                status = 1;
                responseCode = "72204";
                responseData = "txid not match.";
                signResultObject.addProperty("responseCode", responseCode);
                signResultObject.addProperty("responseData", responseData);
            }

            // A code inside data overrides every earlier code and message, including the txId
            // mismatch. Here too a missing msg throws NullPointerException.
            if (signResultResultObject.get("code") != null && !signResultResultObject.get("code").isJsonNull()) {
                responseCode = signResultResultObject.get("code").getAsString();
                responseData = signResultResultObject.get("msg").getAsString();
                status = 1;
            }

        } catch (MalformedURLException e) {
            responseCode = "72300";
            responseData = e.getMessage();
            status = 1;
        } catch (IOException e) {
            responseCode = "72201";
            responseData = e.getMessage();
            status = 1;
        }

        // These overwrite the placeholders set at the start, so the last assigned code and message
        // are the ones returned.
        signResultObject.addProperty("responseCode", responseCode);
        signResultObject.addProperty("responseData", responseData);

        resultResult = gson.toJson(signResultObject);

        if (config.getAdminURL() != null && !"".equals(config.getAdminURL())) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
            // The whole result JSON, with status 0, 1 or 2, is reported to the admin result path.
            String body = generateAdminRequest(status, resultResult);
            if (!SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), "/xpass/admin/Auth/result", body)) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + status + "[" + this.txId + "]" + " Admin Connection fail.(" + config.getAdminURL()
                + "/xpass/admin/Auth/sign" + ")");
            }
        }
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result][" + status + "][" + this.txId + "] End");
        return resultResult;
    }

    /**
     * Issues a GET to the result-ready endpoint for txId and returns the reply object as parsed.
     * resultReadyResult starts as an empty object, so a network failure returns {} instead of
     * null.
     */
    public JsonObject reqSignResultReady() {
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady][" + this.txId + "] Start");
        HttpURLConnection conn = null;
        BufferedReader    reader = null;
        int status = 0;
        String responseCode = "0";
        String responseData = "";

        Gson       gson               = new Gson();
        JsonObject rootObject         = new JsonObject();
        JsonObject resultReadyResult  = new JsonObject();

        try {
            String apiUrl = this.config.getKakaoTalkHost() + this.config.getKakaoTalkResultReadyUrl() + "?settle_id=" + this.config.getKakaoTalkSettleId()
            + "&tx_id=" + this.txId;

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Target-Authorization", targetAuthorization);
            conn.setDoOutput(true);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            JsonParser parser = new JsonParser();
            resultReadyResult = (JsonObject) parser.parse(sb.toString());

            if (resultReadyResult.get("status") != null && !resultReadyResult.get("status").isJsonNull()) {
                String resultReadyResultStatus = resultReadyResult.get("status").getAsString();
                rootObject.addProperty("status", resultReadyResultStatus);
            } else {
                responseCode = "72208";
                responseData = "status is empty";
                status = 1;
            }

            if (resultReadyResult.get("tx_id") != null && !resultReadyResult.get("tx_id").isJsonNull()) {
                String startServiceTxId = resultReadyResult.get("tx_id").getAsString();
                if (this.txId.equals(startServiceTxId) == false) {
                    responseData = "txid not match.";
                    status = 1;
                }
                rootObject.addProperty("txId", this.txId);
            } else {
                responseCode = "72208";
                responseData = "status is empty";
                status = 1;
            }

            if (resultReadyResult.get("created_at") != null && !resultReadyResult.get("created_at").isJsonNull()) {
                String createdAt = resultReadyResult.get("created_at").getAsString();
                rootObject.addProperty("created_at", createdAt);
            } else {
                responseCode = "72208";
                responseData = "created_at is empty";
                status = 1;
            }

            if (resultReadyResult.get("viewed_at") != null && !resultReadyResult.get("viewed_at").isJsonNull()) {
                String viewedAt = resultReadyResult.get("viewed_at").getAsString();
                rootObject.addProperty("viewed_at", viewedAt);
            } else {
                responseCode = "72208";
                responseData = "viewed_at is empty";
                status = 1;
            }

            if (resultReadyResult.get("completed_at") != null && !resultReadyResult.get("completed_at").isJsonNull()) {
                String completedAt = resultReadyResult.get("completed_at").getAsString();
                rootObject.addProperty("completed_at", completedAt);
            } else {
                responseCode = "72208";
                responseData = "completed_at is empty";
                status = 1;
            }

            if (resultReadyResult.get("expired_at") != null && !resultReadyResult.get("expired_at").isJsonNull()) {
                String expiredAt = resultReadyResult.get("expired_at").getAsString();
                rootObject.addProperty("expired_at", expiredAt);
            } else {
                responseCode = "72208";
                responseData = "expired_at is empty";
                status = 1;
            }

            if (resultReadyResult.get("partner_notified_at") != null && !resultReadyResult.get("partner_notified_at").isJsonNull()) {
                String partnerNotifiedAt = resultReadyResult.get("partner_notified_at").getAsString();
                rootObject.addProperty("partner_notified_at", partnerNotifiedAt);
            } else {
                responseCode = "72208";
                responseData = "partner_notified_at is empty";
                status = 1;
            }

            if (resultReadyResult.get("code") != null && !resultReadyResult.get("code").isJsonNull()) {
                responseCode = resultReadyResult.get("code").getAsString();
                responseData = resultReadyResult.get("msg").getAsString();
                status = 1;
            }

        } catch (MalformedURLException e) {
            responseCode = "72300";
            responseData = e.getMessage();
            status = 1;
        } catch (IOException e) {
            responseCode = "72201";
            responseData = e.getMessage();
            status = 1;
        }

        rootObject.addProperty("responseCode", responseCode);
        rootObject.addProperty("responseData", responseData);
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady][" + this.txId + "] End");
        return resultReadyResult;
    }

    /**
     * Decodes the input, parses it as CMS SignedData, verifies the first signer against its own
     * certificate, and returns that certificate as base64 with the signed content as UTF-8 text.
     * Exceptions are turned into responseCode values rather than thrown, except unchecked ones
     * such as a missing signer or certificate.
     */
    public String verifySigned(String signed) {

        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "### KakaoTalk.verifySigned Start");
        X509Certificate    x509Certificate                     = null;
        Signature          signerSignature                     = null;

        int responseCode          = 0;
        String  responseData          = "";
        String  userCertStr           = "";
        String  signContentStr        = "";
        byte[]  userSignCertByte      = null;
        Gson      gson                  = new Gson();
        JsonObject rootObject = new JsonObject();

        // This local config shadows the field. The warning logs in this method's body go through
        // it, while the start and end logs use this.config.
        ZaldenorConfig config = null;
        try {
            config = new ZaldenorConfig();
        } catch (Exception e) {
            System.out.println("ZaldenorConfig Create Error." + e.getMessage());
        }

        try {
            // Registers the BouncyCastle provider so that the "BC" name used when building the
            // verifier resolves. Adding a provider that is already installed has no effect.
            Security.addProvider(new BouncyCastleProvider());

            byte[] decodeData;
            // The format is chosen by the first two characters only. "MIIG..." is read as base64,
            // while "3082..." does not start with MI and is read as hex.
            if(checkBase64(signed)){
                // Base64 타입일경우
                decodeData = XWBase64Decoder.decode(signed);
            }else{
                // HEX 타입일경우
                decodeData  = hexStringToByteArray(signed);
            }

            CMSSignedData signedData = new CMSSignedData(decodeData);
            Store certs = signedData.getCertificates();
            Iterator it = signedData.getSignerInfos().getSigners().iterator();

            // The content must be encapsulated in the blob. For a detached signature
            // getSignedContent returns null and this line throws NullPointerException.
            byte[] signedContent = (byte[]) signedData.getSignedContent().getContent();

            signContentStr = new String(signedContent, "UTF-8");

            // Only the first signer is examined. An empty signer set throws
            // NoSuchElementException.
            SignerInformation signer = (SignerInformation)it.next();
            // A null selector matches every certificate, so this takes the first one in the store.
            X509CertificateHolder caCert = (X509CertificateHolder)certs.getMatches(null).iterator().next();
            new JcaX509CertificateConverter().getCertificate(caCert);
            x509Certificate = new JcaX509CertificateConverter().getCertificate(caCert);

            // The certificate used for verification is the one matching the signer's identifier,
            // not necessarily the first one in the store.
            X509CertificateHolder certHolder = (X509CertificateHolder)certs.getMatches(signer.getSID()).iterator().next();

            // A false result returns 23010 at once, so no certificate or content reaches the
            // caller.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder))) {
                responseCode = 23010;
                responseData = "Signature Verifier fail.";
                rootObject.addProperty("responseCode", responseCode);
                rootObject.addProperty("responseData", responseData);

                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned Signature Verifier fail.");
                return gson.toJson(rootObject);
            }

            try {            
                x509Certificate = new JcaX509CertificateConverter().getCertificate(certHolder);
            } catch (CertificateException e) {
                responseCode = 23010;
                responseData    = e.getMessage();
                rootObject.addProperty("responseCode", responseCode);
                rootObject.addProperty("responseData", responseData);

                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CertificateException : " + responseData);
                return gson.toJson(rootObject);
            }

            // userSignCertByte is set only when every earlier step succeeded. After any caught
            // exception it is still null when the encoding below runs.
            userSignCertByte = x509Certificate.getEncoded();

            signerSignature  = Signature.getInstance(x509Certificate.getSigAlgName());
            signerSignature.initVerify(x509Certificate.getPublicKey());
            signerSignature.update(signContentStr.getBytes());
        } catch (CMSException e) {
            // Each checked exception maps to its own code and is then followed by the same
            // response building. Content read before the failure is still returned.
            responseCode = 34070;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned CMSException : " + responseData);
        } catch (UnsupportedEncodingException e) {
            responseCode = 72500;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned UnsupportedEncodingException : " + responseData);
        } catch (CertificateException e) {
            responseCode = 23010;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned CertificateException : " + responseData);
        } catch (NoSuchAlgorithmException e) {
            responseCode = 73030;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned NoSuchAlgorithmException : " + responseData);
        } catch (InvalidKeyException e) {
            responseCode = 34290;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned InvalidKeyException : " + responseData);
        } catch (SignatureException e) {
            responseCode = 23010;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned SignatureException : " + responseData);
        } catch (OperatorCreationException e) {
            responseCode = 23010;
            responseData = e.getMessage();
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk.verifySigned OperatorCreationException : " + responseData);
        }  

        try {
            // Any exception while encoding, including one caused by a null certificate, is logged
            // and leaves userCertStr as it was before.
            userCertStr    = XWBase64Encoder.encode(userSignCertByte);
            // checkCertPEM returns false for a bare base64 string such as "MIIC...", because it
            // has no BEGIN marker followed by a newline. Such a string is therefore returned as
            // plain base64, without wrapping.
            if(checkCertPEM(userCertStr)){
                // 이미 PEM 포멧인경우
                userCertStr = genCertStrToPem(userCertStr);
            }
        } catch (Exception e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.checkSimplAuth create Certificate exception : " + e.getMessage());
        } 

        rootObject.addProperty("userCertStr",    userCertStr);
        rootObject.addProperty("signContentStr", signContentStr);
        rootObject.addProperty("responseCode", responseCode);
        rootObject.addProperty("responseData", responseData);
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "### KakaoTalk.verifySigned End");

        return gson.toJson(rootObject);
    }

    /**
     * Maps '-' to '+' and '_' to '/', then pads with '=' to a multiple of four. A 10-character
     * input gives 4 - 2 = 2 pad characters, and an 8-character input gives 4, which is reset to 0.
     * The result is standard-alphabet base64 text, not bytes.
     */
    public String decodeUrlSafe(String urlSafeStr) {
        String str = "";
        int inti = 4 - (urlSafeStr.length() % 4);
        if (inti == 4)
            inti = 0;
        urlSafeStr = urlSafeStr.replaceAll("-", "+");
        urlSafeStr = urlSafeStr.replaceAll("_", "/");
        for (int i = 0; i < inti; i++) {
            urlSafeStr = urlSafeStr + "=";
        }
        return urlSafeStr;
    }

    /**
     * Returns false only for a non-null string lacking either "BEGIN marker + newline" or "newline
     * + END marker + newline". Null input and strings containing both return true.
     */
    public boolean checkCertPEM(String cert_pem) {
        if (cert_pem != null) {
            if ((cert_pem.indexOf(PEMStart + newLine) < 0) || (cert_pem.indexOf(newLine + PEMEnd + newLine) < 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Input that does not start with MI or mi is first base64-encoded from its platform-default
     * bytes. Then the text is passed through decodeUrlSafe and wrapped, giving "-----BEGIN
     * CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n" with the body as one unbroken
     * line.
     */
    public String genCertStrToPem(String cert_str) {
        if (!this.checkBase64(cert_str)) {
            // Base64 이아닐경우.
            cert_str = XWBase64Encoder.encode(cert_str.getBytes());
        }
        String cRet = decodeUrlSafe(cert_str);

        if (cRet.indexOf(PEMStart) >= 0) {
            cRet.replace(PEMStart, "");
        }
        if (cRet.indexOf(PEMEnd) >= 0) {
            cRet.replace(PEMEnd, "");
        }

        cRet = PEMStart + newLine + cRet + newLine + PEMEnd + newLine;
        return cRet;
    }

    // AES 복호화
    public String deEnvelopeData(String plainData){
        String response ="";
        int responseCode = 0;

        Gson           gson       = new Gson();
        JsonObject rootObject = new JsonObject();

        // 설정 생성 가능 여부 확인.
        try {
            // The new config only tests that one can be created and is then discarded.
            new ZaldenorConfig();
        } catch (Exception e) {
            System.out.println("ZaldenorConfig Create Error.("+e.toString()+")");
            return ("ZaldenorConfig Create Error.("+e.toString()+")");
        }

        String cRet = cipher.aesDecrypt(plainData, this.config.getKakaoTalkAESKey(), this.config.getKakaoTalkAESIv(), true, "AES/CTR/NoPadding");
        rootObject.addProperty("responseCode", responseCode);
        rootObject.addProperty("responseData", cRet);
        response = gson.toJson(rootObject) ;

        return response;
    }

    /**
     * Fields are checked in a fixed order: enc_version, phone_no, name, birthday. The first one
     * missing logs a warning and makes the whole body "". Each present value is encrypted on its
     * own with the same key and IV.
     */
    public String getSignReadyRequestBody(){
        JsonObject body = new JsonObject();
        String encPhoneNo = "";
        String encName = "";
        String encBirthday = "";

        if(this.enc_version == null || "".equals(this.enc_version)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk enc_version is empty");
            return "";
        }

        body.addProperty("enc_version", this.enc_version);

        if(this.phone_no == null || "".equals(this.phone_no)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk phone_no is empty");
            return "";
        }

        encPhoneNo = this.cipher.aesEncrypt(this.phone_no, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding");
        body.addProperty("phone_no", encPhoneNo);

        if(this.name == null || "".equals(this.name)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk name is empty");
            return "";
        }

        encName = this.cipher.aesEncrypt(this.name, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding");
        body.addProperty("name", encName);

        if(this.birthday == null || "".equals(this.birthday)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk birthday is empty");
            return "";
        }

        encBirthday = this.cipher.aesEncrypt(this.birthday, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding");
        body.addProperty("birthday", encBirthday);

        // Line-break sequences in the serialized text become <br>, with a CRLF pair matched first
        // as a single break.
        return (new Gson().toJson(body)).replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");
    }

    /**
     * KakaoTalk 요청/응답정보를 관리자 리포트용으로 생성.
     * @param status 처리 상태
     * @param aspData 응답 JSON
     * @return 관리자 요청 JSON
     */
    public String generateAdminRequest(int status, String aspData) {
        // authId is a SHA256 hash of the configured AES key, so the admin report carries a value
        // derived from the key and not the key itself. aspData nests the full result JSON as a
        // string.
        String orginHash = cipher.getHash("SHA256", config.getKakaoTalkAESKey());
        Gson gson         = new Gson();
        JsonObject adminObject = new JsonObject();
        adminObject.addProperty("authId",      orginHash);
        adminObject.addProperty("authName",    "KakaoTalk");
        adminObject.addProperty("authURL",     config.getKakaoTalkHost());
        adminObject.addProperty("authSign",    config.getKakaoTalkSignUrl());
        adminObject.addProperty("authResult",  config.getKakaoTalkResultUrl());
        adminObject.addProperty("authPrice",   config.getKakaoTalkPrice());
        adminObject.addProperty("aspCode",     status                       );
        adminObject.addProperty("aspData",     aspData                      );
        return gson.toJson(adminObject);
    }

    /**
     * Only the prefix is tested: "MI" or "mi" returns true, and any other string, including other
     * base64 and "", returns false. Null throws NullPointerException.
     */
    public boolean checkBase64(String str) {
        if (str.startsWith("MI")) {
            return true;
        }
        else if(str.startsWith("mi")){
            return true;
        }
        return false;
    }

    /**
     * Reads two hex digits per byte, so "0aFf" becomes {0x0A, -1}. An odd length throws
     * StringIndexOutOfBoundsException on the last pair, and a non-hex character gives -1 from
     * Character.digit, which corrupts the byte instead of failing.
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
     * Takes the JSON text of the data member and removes every '[', ']' and '"'. For example
     * {"data":["a","b"]} gives "a,b". Brackets or quotes inside the values are removed too.
     */
    public String getSignContentStr(String signContentStrJsonStr){
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(signContentStrJsonStr);
        String str = jsonObject.get("data").toString().replace("[", "").replace("]", "").replace("\"", "");
        return str;
    }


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

    /**
     * reqSign, reqSignResult and reqSignResultReady all read the txId field, so a value set here
     * redirects those calls to another transaction.
     */
    public String getTxId() {
        return txId;
    }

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

    /**
     * Only the exact string "true" enables encryption in reqSign, and null makes reqSign throw.
     */
    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * This changes the scheme check in reqSign but not the product code in the reqSignReady URL,
     * which is read from config.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
