/*
 * Runs a remote electronic-signature flow over HTTP and JSON, and checks the signed result
 * locally. reqSignReady posts AES-encrypted identity fields and stores the returned transaction id
 * and document ids in instance fields. reqSign reads those fields to post the documents, and
 * reqSignResultReady and reqSignResult use the stored id to poll the status and fetch the signed
 * output. Callers must fill the public fields through the setters and then call ready, sign and
 * result in that order. verifySigned parses a CMS signature with BouncyCastle. reqSign and
 * reqSignResult also forward their JSON reply to an admin endpoint when one is configured.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
 * An instance carries a single transaction's state across calls: the user data, txId and
 * document_txIds live in mutable fields that the methods read and overwrite instead of passing
 * them as arguments.
 */
public class KakaoTalk_new {

    
    /**
     * The PEM markers and the newline are shared by checkCertPEM and genCertStrToPem, so both
     * agree on the exact layout of header, body and footer.
     */
    String PEMStart = "-----BEGIN CERTIFICATE-----";
    String PEMEnd = "-----END CERTIFICATE-----";
    String newLine = "\n";
    /**
     * Built in the constructor from the same config. It performs the AES encryption of personal
     * fields, the enveloping of user info and CI, the transaction-id check and the SHA256 hash for
     * the admin id.
     */
    public  zaldenor.crypto.Cipher cipher;
    /**
     * Set by reqSignReady from the response and set to null when that response carries an error
     * code. reqSign and reqSignResultReady compare it with the echoed tx_id, and both result calls
     * append it to their URLs.
     */
    public  String txId = "";
    /**
     * Holds the document_tx_ids element exactly as JSON text, for example ["d1","d2"]. reqSign
     * parses it back into a list whose size must equal documentsData.length.
     */
    public  String document_txIds = "";
    /**
     * Read only by its accessors; every request URL takes its host from config instead.
     */
    public String host = "";
    /**
     * Both authorization values are sent as request headers on every call, and the constructor
     * seeds them from config.
     */
    public String targetAuthorization = "";
    public  String authorization = "";
    /**
     * The request URLs take settle_id from config, not from this field.
     */
    public  String settle_id = "";
    /**
     * Key and IV for AES/CTR/NoPadding encryption of phone_no, name and birthday, and of
     * receiver_name in the sign body.
     */
    public  String aesKey = "";
    public  String aesIv = "";
    /**
     * Not read when the bodies are built: reqSign sends a literal expiry of 600 seconds and takes
     * the return URL from config.
     */
    public  String expried_in = "";
    public  String return_url = "";
    /**
     * Seeded from config. In reqSign the value K3521 makes the scheme field of the response
     * mandatory.
     */
    public  String productCode = "";
    /**
     * Sent unchanged as the type field of the ready body.
     */
    public String type = "PERSONAL_INFO";
    
    /**
     * getSignReadyRequestBody requires enc_version, phone_no, name, birthday and count to be
     * non-null and non-empty, checked in that order.
     */
    public  String enc_version = "";
    public  String phone_no = "";
    public  String name = "";
    public  String birthday = "";
    public  String count = "";

    /**
     * Index-aligned with the parsed document_txIds: entry i becomes the signed text of document i.
     */
    public String[] documentsData;

    /**
     * Both values go into the delegate_info object of the sign body without encryption.
     */
    public  String requestTitle = "";
    public  String requestOrgName = "";

    public ZaldenorConfig config = null;
    
    
    /**
     * Copies the key, IV, authorization headers and product code from config. A setter called
     * afterwards overrides the copied value for the methods that read these fields.
     */
    public KakaoTalk_new(ZaldenorConfig config){
        this.config = config;
        this.aesKey = this.config.getKakaoTalkAESKey();
        this.aesIv = this.config.getKakaoTalkAESIv();
        this.targetAuthorization = this.config.getKakaoTalkTargetAuthorization();
        this.authorization = this.config.getKakaoTalkAuthorization();
        this.productCode = this.config.getKakaoTalkProductCode();
        this.cipher = new Cipher(this.config);
    }
    
    
    /**
     * 전자서명 요청
     * @param ignorereqData : 사용하지 않음
     * @return
     */
    @SuppressWarnings("unused")
    public String reqSign(String ignorereqData) {
        // Builds a reply JSON with responseCode, responseData, txId, result, an optional scheme
        // and envUserInfo. The parameter is not read; the sign request comes entirely from the
        // instance fields.
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Start");    	
    	
        String sendData = "";

        int responseCode = 0;
        String responseData = "";
        String adminSendData = "";
        
        
        Gson gson = new Gson();
        JsonObject json = new JsonObject();


        //*****************************************************
        // 1. tx_id 발급받기.
        //*****************************************************
        
        String readyResult = this.reqSignReady();

        // reqSignReady returns an empty string only after it has stored tx_id. Any other value is
        // its error JSON and is passed back unchanged without calling the sign endpoint.
        if(!"".equals(readyResult)){
            return readyResult;
        }
        
        
        // Catches a tx_id that was present in the ready response but empty. Code 72208 is returned
        // before any document work starts.
        if (txId == null || "".equals(txId)) {
            responseCode = 72208;
            responseData = "txid is empty";
            json.addProperty("responseCode", responseCode);
            json.addProperty("responseData", responseData);
                                
            return gson.toJson(json);
        }
          
        //*****************************************************
        // 2. 전자서명요청(sign) body 만들기
        //*****************************************************
        JsonObject result = new JsonObject();
        result.addProperty("tx_id", this.txId);
        result.addProperty("return_url", this.config.getKakaoTalkReturnUrl());  //전자서명 요청 결과 처리URL
        // The expiry is fixed at 600 seconds and does not come from the expried_in field.
        result.addProperty("expried_in", "600");    //전자서명 요청 만료시간 (SECOND)
        result.addProperty("document_type", "TEXT"); //서명 대상 문서 타입
        
        JsonObject delegate_info =  new JsonObject();
        delegate_info.addProperty("request_type", this.requestTitle);
        delegate_info.addProperty("request_organization", this.requestOrgName);
        // receiver_name is encrypted with the same key, IV and mode as the name in the ready body.
        delegate_info.addProperty("receiver_name", this.cipher.aesEncrypt(this.name, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        result.add("delegate_info", delegate_info);     
        

        // Gson turns the stored array text back into a list. For example, ["d1","d2"] yields two
        // elements, and each element's toString gives the id used below.
        ArrayList alist = gson.fromJson(this.document_txIds, ArrayList.class);
        JsonArray documents = new JsonArray();      
        
        
        // For example, two document ids against three texts returns 72208 here, and nothing is
        // posted.
        if(alist.size() != this.documentsData.length){
            responseCode = 72208;
            responseData = "The number of DocumentsData is different from the number of requests.";
            json.addProperty("responseCode", responseCode);
            json.addProperty("responseData", responseData);
                                
            return gson.toJson(json);
        }
        
        
        // Each document is nested as JSON text three times. The signed text goes into a data
        // object, that object's JSON string goes into documentData with the txId, and
        // documentData's JSON string becomes the document field.
        for(int i = 0; i < alist.size(); i++){
            JsonObject data = new JsonObject();
            JsonObject documentData = new JsonObject();
            
            documentData.addProperty("txId", alist.get(i).toString());
            // The key is a fixed Korean label for the text to be signed, and the service side
            // reads it under that name.
            data.addProperty("서명원문", this.documentsData[i]);   
            
            //data를 JSON 문자열로 변환
            String jsonData = gson.toJson(data);
            
            // data is added as a string, not as an object, so its quotes are escaped inside
            // documentData.
            documentData.addProperty("data", jsonData);
            
            JsonObject obj = new JsonObject();
            obj.addProperty("document_tx_id", alist.get(i).toString());
            // A single document gets the plain title. With three documents the titles end in 1, 2
            // and 3 because of i + 1.
            if(alist.size() == 1){
                obj.addProperty("document_title", "전자서명 원문");
            }
            else{
                obj.addProperty("document_title", "전자서명 원문 "+ (i + 1)); 
            }
            obj.addProperty("document", gson.toJson(documentData));
            
            documents.add(obj);


        }
         
        result.add("documents", documents);
        
        // sendData holds the request body here; after step 3 it is reused for the reply that is
        // returned.
        sendData = gson.toJson(result);
        
        //*****************************************************
        // 3. 전자서명요청(sign) 호출하기
        //*****************************************************
        int status = 0;
        try {
            // Host, path and settle_id all come from config, so the host and settle_id fields have
            // no effect on this request.
            String url = this.config.getkakaoTalkHost_new() + this.config.getKakaoTalkSignUrl_new() + "?settle_id=" + this.config.getKakaoTalkSettleId();

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization",  this.authorization);
            conn.setRequestProperty("Target-Authorization",  this.targetAuthorization);        
            // Required before getOutputStream, or HttpURLConnection refuses to open the request
            // body.
            conn.setDoOutput(true);

            //전자서명요청(sign) 호출하기
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); 
            // Writes the body as UTF-8 bytes so that the Korean labels and titles match the
            // charset in the Content-Type header.
            wr.write(sendData.getBytes("UTF-8"), 0, sendData.getBytes("UTF-8").length);
            wr.flush();
            wr.close();


            // getResponseCode sends the request and blocks until the status line arrives.
            int responseStatus = conn.getResponseCode();
            

            BufferedReader in = null;
            
            // A non-200 reply is read from the error stream, so an error body is parsed by the
            // same JSON steps as a success body.
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            } else {
                in = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
            }
            
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line breaks, so the collected text is the body joined into one line.
            // That does not change how the JSON parses.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JsonParser jsonParser = new JsonParser(); // JsonParser 생성
        
            // The reply is expected to be a single JSON object.
            JsonObject object = (JsonObject) jsonParser.parse(response.toString());
            
            // The echoed tx_id is compared with the stored one. A mismatch records 72204 but still
            // adds txId to the reply.
            if (!(object.get("tx_id") == null || object.get("tx_id").isJsonNull())) {                
                // tx_id
                String recvTxId = object.get("tx_id").getAsString();
                
                if (!this.txId.equals(recvTxId)) {
                    responseCode = 72204;
                    responseData = "txid not match.";
                    status = 1;
                    
                }
                
                json.addProperty("txId", this.txId);        
            }
            else {
                // Later checks overwrite responseCode and responseData, so the last failure wins.
                // For example, a tx_id mismatch followed by a missing result reports 72208 "result
                // is empty".
                responseCode = 72208;
                responseData = "txid is empty";
                status = 1;
            }
            

                
            // result
            if (!(object.get("result") == null || object.get("result").isJsonNull())) {
                json.addProperty("result", object.get("result").getAsString());
            }
            else {
                responseCode = 72208;
                responseData = "result is empty";
                status = 1;
            }
            

            // Only this product code requires a scheme. For other codes a missing scheme is
            // ignored and is not added to the reply.
            if (this.productCode.equals("K3521")) {
                // scheme
                if (!(object.get("scheme") == null || object.get("scheme").isJsonNull())) {
                    json.addProperty("scheme", object.get("scheme").getAsString());
                }
                else {
                    responseCode = 72208;
                    responseData = "scheme is empty";
                    status = 1;
                }
            }
            
            
        } catch (MalformedURLException ex) {
            // MalformedURLException, ProtocolException and UnsupportedEncodingException are
            // IOException subclasses, so their handlers must stay before the IOException handler
            // to keep their own codes.
            responseCode = 72300;
            responseData = ex.getMessage();
            status = 1;
        } catch (ProtocolException ex) {
            responseCode = 72400;
            responseData = ex.getMessage();
            status = 1;
        } catch (UnsupportedEncodingException ex) {
            responseCode = 72500;
            responseData = ex.getMessage();
            status = 1;
        } catch (JsonSyntaxException ex) {
            responseCode = 72203;
            responseData = ex.getMessage();
            status = 1;
        } catch (IOException ex) {
            responseCode = 72201;
            responseData = ex.getMessage();
            status = 1;
        } 
        
        
        
        // responseCode stays 0 and status stays 0 only when no check or exception above changed
        // them.
        json.addProperty("responseCode", responseCode);
        json.addProperty("responseData", responseData);
        // Added on every path that reaches this point, including failed calls. The user info is
        // enveloped from the current txId, name, birthday and phone number.
        json.addProperty("envUserInfo", this.cipher.envelopUserInfo(this.config, this.txId, this.name, this.birthday, this.phone_no));
        sendData = gson.toJson(json);

        //*****************************************************
        // 4. Admin 연동
        //*****************************************************
        if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())){
                    // The admin forward runs only when an admin URL is configured. A failed
                    // forward is only logged and does not change the returned reply.
                    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign] Admin Connection.("+this.config.getAdminURL() + "/xpass/admin/Auth/sign" +")");
        
                    // The admin payload carries status (0 or 1), not responseCode, plus the full
                    // reply text.
                    adminSendData = generateAdminRequest(status, sendData);


                    if(!SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), "/xpass/admin/Auth/sign", adminSendData)){
                            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign]["+ status +"["+this.txId+"] Admin Connection fail.("+this.config.getAdminURL() + "/xpass/admin/Auth/sign" +")");
                    }
            }       
        
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Sign]["+ status +"]["+this.txId+"] End");
        
        return sendData;
    }
    
    
    /**
     * 전자서명 요청 준비 (tx_id 발급)
     * @return
     */

    @SuppressWarnings("unused")
    public String reqSignReady() {
        // Posts the identity body to the ready endpoint. On success it stores tx_id and
        // document_tx_ids and returns an empty string. Every failure returns JSON whose
        // responseCode is a string, unlike reqSign's integer codes.
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] Start");
        String sendData = "";
        String responseData = "";
        int status = 0;
        String code = "0";
        String msg = "";
        
        String errorMsg = null;

        Gson gson = new Gson();
        JsonObject resultJson = new JsonObject();

        //*****************************************************
        // 1. tx_id 발급받기.
        //*****************************************************
        try {
            // The product code from config is appended to the ready path before the settle_id
            // query.
            String url = this.config.getkakaoTalkHost_new() + this.config.getKakaoTalkSignReadyUrl_new() + this.config.getKakaoTalkProductCode_new() + "?settle_id=" + this.config.getKakaoTalkSettleId();

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization", this.authorization);
            conn.setRequestProperty("Target-Authorization", this.targetAuthorization);
            conn.setDoOutput(true);


            DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); 
            // The body is an empty string when getSignReadyRequestBody finds a required field
            // empty, and it is still posted.
            byte[] body = this.getSignReadyRequestBody().getBytes("UTF-8");
            wr.write(body, 0, body.length);
            wr.flush();
            wr.close();
                
                
            int responseStatus = conn.getResponseCode();
            
            BufferedReader in = null;
            
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            } else {
                in = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
            }
            
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JsonParser parser = new JsonParser();

            JsonObject object = (JsonObject) parser.parse(response.toString());
            
            // A response that contains tx_id counts as success, whatever other fields it has.
            if (!(object.get("tx_id") == null || object.get("tx_id").isJsonNull())) {
                                    
                String recvTxId = object.get("tx_id").getAsString();
                
                // 수신받은 txid 저장.
                this.setTxId(recvTxId);
                if (!(object.get("document_tx_ids") == null || object.get("document_tx_ids").isJsonNull())) {

                   
                	// String.valueOf on the element yields its JSON text, for example ["d1","d2"],
                	// which is the form reqSign parses.
                	String document_txId = String.valueOf(object.get("document_tx_ids"));
                	this.setDocument_TxIds(document_txId);

                }
                // Returns the still-empty sendData. reqSign relies on the empty string to mean
                // success.
                return sendData;
      
            }
            else {
                // 오류 정보 확인.
                if (!(object.get("code") == null || object.get("code").isJsonNull())) {

                    // Clearing txId makes it null, so later calls on this instance do not reuse an
                    // id from an earlier success.
                    this.setTxId(null);
                    
                    // The service's own code and msg become this method's responseCode and
                    // responseData.
                    code = object.get("code").getAsString();
                    msg = object.get("msg").getAsString();
                } else {
                    // neither tx_id nor code: not a success
                    code = "72208";
                }
                
            }
            
                                
            
        } catch (MalformedURLException ex) {
            code = "72300";
            msg = ex.getMessage();
        } catch (ProtocolException ex) {
            code = "72400";
            msg = ex.getMessage();
        } catch (UnsupportedEncodingException ex) {
            code = "72500";
            msg = ex.getMessage();
        } catch (JsonSyntaxException ex) {
            code = "72203";
            msg = ex.getMessage();
        } catch (IOException ex) {
            code = "72201";
            msg = ex.getMessage();
        } 
        
        
        // Reached only on failure; the success path has already returned.
        resultJson.addProperty("responseCode", code);
        resultJson.addProperty("responseData", msg);
        
        sendData = gson.toJson(resultJson);
        
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][SignReady] End");
        
        return sendData;
    }
    

	@SuppressWarnings("unused")
	public String reqSignResult(String ignorereqData, String signData) {
	    // First checks the status through reqSignResultReady and stops early while the request is
	    // pending or expired. Otherwise it fetches the result, copies the signed documents,
	    // envelopes the CI and checks the transaction id against signData. The first parameter is
	    // not read.
	    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result]["+this.txId+"] Start");
        String sendData = "";

        String responseData = "";
        int status = 0;
        String code = "0";
        String msg = "";

        String signed_documents = "";
        String ci = "";
        String envCi = "";
        String userCertStr = "";
        
        String adminSendData = "";
        
        Gson gson = new Gson();
        JsonObject json = new JsonObject();

		
        // Codes are preset so that the early return below carries "0" and an empty message.
        json.addProperty("responseCode", code);
        json.addProperty("responseData", msg);
        
        JsonObject object = new JsonObject();

        
        try {        	
            // Receives the raw parsed status body. If that call failed before parsing, the body is
            // an empty object and the status check below reports 72208.
            object = this.reqSignResultReady();         
                            
            // status (REQUESTED: 요청됨, EXPIRED: 만료됨)
            if (!(object.get("status") == null || object.get("status").isJsonNull())) {
                String status_value = object.get("status").getAsString();
                json.addProperty("status", status_value);

                if ("REQUESTED".equals(status_value) || "EXPIRED".equals(status_value)) { // 요청됨 상태일 경우 or 만료됨 상태
                    // The early reply contains only the status, the tx_id, the preset codes and
                    // the timestamps that have not been copied yet.
                    json.addProperty("tx_id", object.get("tx_id").getAsString());
                    return gson.toJson(json);
                }
                
            } else {
                // A missing status is recorded, but the method still goes on to fetch the result.
                status = 1;
                code = "72208";
                msg = "status is empty";
            }
            

            // created_at
            if (!(object.get("created_at") == null || object.get("created_at").isJsonNull())) {
                // Each timestamp is copied only when present; an absent one is not treated as an
                // error here.
                json.addProperty("created_at", object.get("created_at").getAsString());
            }
            

            // viewed_at
            if (!(object.get("viewed_at") == null || object.get("viewed_at").isJsonNull())) {
                json.addProperty("viewed_at", object.get("viewed_at").getAsString());
            }
            

            // completed_at
            if (!(object.get("completed_at") == null || object.get("completed_at").isJsonNull())) {
                json.addProperty("completed_at", object.get("completed_at").getAsString());
            }
            

            // expired_at
            if (!(object.get("expired_at") == null || object.get("expired_at").isJsonNull())) {
                json.addProperty("expired_at", object.get("expired_at").getAsString());
            }
            

            // partner_notified_at
            if (!(object.get("partner_notified_at") == null || object.get("partner_notified_at").isJsonNull())) {
                json.addProperty("partner_notified_at", object.get("partner_notified_at").getAsString());
            }
            
            
            
            
            // The result endpoint is addressed by settle_id from config and by the stored txId, so
            // txId must be set before this call.
            String url = this.config.getkakaoTalkHost_new() + this.config.getKakaoTalkResultUrl_new() + "?settle_id=" + this.config.getKakaoTalkSettleId() + "&tx_id=" + this.txId;

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization",  this.authorization);
            conn.setRequestProperty("Target-Authorization",  this.targetAuthorization);
            
            // 서버에 쓸 수 있도록 설정한다.    
            conn.setDoOutput(true);
                        
            // A GET with no body; the request is sent when the status code is read.
            int responseStatus = conn.getResponseCode();
            
            BufferedReader in = null;

            if (responseStatus == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            } else {
                in = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
            }
            
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JsonParser jParse = new JsonParser(); // JsonParser 생성

            object = (JsonObject) jParse.parse(response.toString());
            
            // status
            if (!(object.get("status") == null || object.get("status").isJsonNull())) {
                // The status from the result endpoint replaces the one copied from the status
                // call.
                json.addProperty("status", object.get("status").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "status is empty";
                
            }

            // result
            if (!(object.get("result") == null || object.get("result").isJsonNull())) {
                json.addProperty("result", object.get("result").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "result is empty";
            }
            
            
                
            // CI
            if (!(object.get("ci") == null || object.get("ci").isJsonNull())) {
                // An empty or missing CI is only logged. ci stays an empty string and is still
                // passed to envelopCI below.
                ci = object.get("ci").getAsString();
                if ("".equals(ci)){
                		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is empty.");	
                }
                
            } else {
            		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "KakaoTalk.reqSignResult - ci is null.");
            }
            
            
            // document
            if (!(object.get("signed_documents") == null)) {  
                // The signed_documents element is copied as raw JSON and is not re-encoded. Only
                // its absence is checked, so a JSON null is copied too.
                json.add("signed_documents", object.get("signed_documents")); //원본 
   
                
            }
            else {
                // A missing signed_documents sets status 2, which reaches the admin payload as
                // aspCode.
                status = 2;
                code = "72208";
                msg = "signed_documents is empty";
            }          

            
            // CI Envelope
            envCi = this.cipher.envelopCI(this.config, ci, signData);

            // TXID 검증
            if (this.cipher.verifyTXID(this.config, this.getTxId(), signData) == 0) {
                // envCi is added to the reply only when verifyTXID returns 0 for the stored txId
                // and signData.
                json.addProperty("envCi", envCi);
            } else {
                status = 1;
                code = "72204";
                msg = "txid not match.";
                json.addProperty("responseCode", code);
                json.addProperty("responseData", msg);
            }
            
            // An error code in the result body overrides every code set above.
            if (!(object.get("code") == null || object.get("code").isJsonNull())) {
                code = object.get("code").getAsString();
                msg = object.get("msg").getAsString();
                
                status = 1;
            }               
            
        
        } catch (MalformedURLException ex) {
            code = "72300";
            msg = ex.getMessage();
            status = 1;
        } catch (ProtocolException ex) {
            code = "72400";
            msg = ex.getMessage();
            status = 1;
        } catch (UnsupportedEncodingException ex) {
            code = "72500";
            msg = ex.getMessage();
            status = 1;
        } catch (JsonSyntaxException ex) {
            code = "72203";
            msg = ex.getMessage();
            status = 1;
        } catch (IOException ex) {
            code = "72201";
            msg = ex.getMessage();
            status = 1;
        }
        
        
        // These final assignments replace any earlier responseCode and responseData, so the last
        // recorded failure is what the caller sees.
        json.addProperty("responseCode", code);
        json.addProperty("responseData", msg);
        sendData = gson.toJson(json);
        
        
               
        //*****************************************************
        // 5. 결과정보 Admin 연동
        //*****************************************************
        if(this.config.getAdminURL() != null && !"".equals(this.config.getAdminURL())){
                    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result] Admin Connection.("+this.config.getAdminURL() + "/xpass/admin/Auth/sign" +")");
        
                    // The same status value as above goes to the admin payload, so 0, 1 or 2
                    // reaches the /xpass/admin/Auth/result endpoint.
                    adminSendData = generateAdminRequest(status, sendData);


                    if(!SimpleSignUtil.simpleSignDBConnection(this.config.getAdminURL(), "/xpass/admin/Auth/result", adminSendData)){
                            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result]["+ status +"["+this.txId+"] Admin Connection fail.("+this.config.getAdminURL() + "/xpass/admin/Auth/sign" +")");
                    }
            }       
               

		
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][Result]["+ status +"]["+this.txId+"] End");
		
		return sendData;
		

		
	}
    
    
	/**
	 * 전자서명 결과 상태 조회
	 * @return
	 */
	public JsonObject reqSignResultReady() {
	    // Queries the status endpoint for the stored txId and returns the parsed response object
	    // itself. When an exception occurs before parsing, it returns the empty object created
	    // below.
	    ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady]["+this.txId+"] Start");

        int status = 0;
        String code = "0";
        String msg = "";

        JsonObject object = new JsonObject();
        
        JsonObject json = null;

        JsonParser jParse = null;
        
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
		
        jsonObject.addProperty("responseCode", code);
        jsonObject.addProperty("responseData", msg);
        
        try {
            // Like the result call, this URL needs a non-null txId to address the transaction.
            String url = this.config.getkakaoTalkHost_new() +  this.config.getKakaoTalkResultReadyUrl_new() + "?settle_id=" + this.config.getKakaoTalkSettleId() + "&tx_id=" + this.txId;

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
            conn.setRequestProperty("Authorization",this.authorization);
            conn.setRequestProperty("Target-Authorization", this.targetAuthorization);
            conn.setDoOutput(true);
                        
            int responseStatus = conn.getResponseCode();
            
            BufferedReader in = null;

            if (responseStatus == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            } else {
                in = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
            }
            
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            jParse = new JsonParser(); // JsonParser 생성
            // The parsed object replaces the empty initial one and is the value returned at the
            // end.
            object = (JsonObject) jParse.parse(response.toString());
            
            // status
            if (!(object.get("status") == null || object.get("status").isJsonNull())) {
                jsonObject.addProperty("status", object.get("status").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "status is empty";
            }
            

            // tx_id
            if (!(object.get("tx_id") == null || object.get("tx_id").isJsonNull())) {                
                String recvTxId = object.get("tx_id").getAsString();
                
                // The echoed id must equal the stored txId; a mismatch records 72204.
                if (!this.txId.equals(recvTxId)) {
                    status = 1;
                    code = "72204";
                    msg = "txid not match.";
                }
                
                jsonObject.addProperty("txId", this.txId);        
            }
            else {
                status = 1;
                code = "72208";
                msg = "status is empty";

            }

            // created_at
            if (!(object.get("created_at") == null || object.get("created_at").isJsonNull())) {
                jsonObject.addProperty("created_at", object.get("created_at").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "created_at is empty";
            }
            

            // viewed_at
            if (!(object.get("viewed_at") == null || object.get("viewed_at").isJsonNull())) {
                jsonObject.addProperty("viewed_at", object.get("viewed_at").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "viewed_at is empty";
            }
            

            // completed_at
            if (!(object.get("completed_at") == null || object.get("completed_at").isJsonNull())) {
                jsonObject.addProperty("completed_at", object.get("completed_at").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "completed_at is empty";
            }
            

            // expired_at
            if (!(object.get("expired_at") == null || object.get("expired_at").isJsonNull())) {
                jsonObject.addProperty("expired_at", object.get("expired_at").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "expired_at is empty";
            }
            

            // partner_notified_at
            if (!(object.get("partner_notified_at") == null || object.get("partner_notified_at").isJsonNull())) {
                jsonObject.addProperty("partner_notified_at", object.get("partner_notified_at").getAsString());
            }
            else {
                status = 1;
                code = "72208";
                msg = "partner_notified_at is empty";
            }
            
            // An error code in the body takes precedence over the field checks above.
            if (!(object.get("code") == null || object.get("code").isJsonNull())) {
                code = object.get("code").getAsString();
                msg = object.get("msg").getAsString();
                
                status = 1;
            }               
            
            
            
        } catch (MalformedURLException ex) {
        		status = 1;
            code = "72300";
            msg = ex.getMessage();
            
        } catch (ProtocolException ex) {
        		status = 1;
            code = "72400";
            msg = ex.getMessage();
        } catch (UnsupportedEncodingException ex) {
        		status = 1;
            code = "72500";
            msg = ex.getMessage();
        } catch (JsonSyntaxException ex) {
        		status = 1;
            code = "72203";
            msg = ex.getMessage();
        } catch (IOException ex) {
        		status = 1;
            code = "72201";
            msg = ex.getMessage();
        } 
        
        
        jsonObject.addProperty("responseCode", code);
        jsonObject.addProperty("responseData", msg);
        
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][KakaoTalk][ResultReady]["+this.txId+"] End");
        
        return object;
	}
    
    
    
    
    /**
     * 전자서명 검증
     * @param signData
     * @return
     */
    public String verifySigned(String signData) {
        // Decodes signData into CMS SignedData and verifies the first signer against the
        // certificate matched by its signer id. It returns JSON with the user certificate as PEM,
        // the signed content text, responseCode and responseData.
        ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "### KakaoTalk.verifySigned Start");
    
    	  int responseCode = 0; 
    	  String responseData = ""; 
    	  
          
          
          
          Gson gson = new Gson();
          String userCertStr = ""; 
          String signContentStr = "";
          byte[] certByte =null;
          CMSSignedData cmsSignedData = null;
          
          JsonObject resultJson = new JsonObject();
          
          // The log calls in the catch blocks use this local config, while the first and last log
          // lines use this.config.
          ZaldenorConfig config = null;
          
          try {
              config = new ZaldenorConfig();
          } catch (Exception e) {
              System.out.println("ZaldenorConfig Create Error."+ e.getMessage());
          }


          try {

              // Registers BouncyCastle so that the "BC" provider name used by the verifier builder
              // can be resolved. Adding it again returns -1 and changes nothing.
              Security.addProvider(new BouncyCastleProvider());

              // Input starting with MI or mi is decoded as base64, and anything else is decoded as
              // a hex string.
              if(checkBase64(signData)){
                      cmsSignedData = new CMSSignedData(XWBase64Decoder.decode(signData));
              }
              else{
                      cmsSignedData = new CMSSignedData(hexStringToByteArray(signData));
              }
          
              Store certs = cmsSignedData.getCertificates();    
            Iterator it = cmsSignedData.getSignerInfos().getSigners().iterator();

            
            // Reads the encapsulated content, so signData must carry the signed text inside the
            // CMS structure.
            byte[] content = (byte[]) cmsSignedData.getSignedContent().getContent(); // 파싱한 전자서명 원문 

            
            signContentStr = new String(content, "UTF-8");
                            
            // Only the first signer is examined, even if more are present.
            SignerInformation signer = (SignerInformation) it.next();
            
            
            //  인증서
            X509CertificateHolder holder = (X509CertificateHolder) certs.getMatches(null).iterator().next();

            X509Certificate x= new JcaX509CertificateConverter().getCertificate(holder);        
            new JcaX509CertificateConverter().getCertificate(holder);  
            // Picks the certificate whose identifiers match the signer's SID. That certificate
            // verifies the signature and becomes the returned user certificate.
            X509CertificateHolder cert = (X509CertificateHolder) certs.getMatches(signer.getSID()).iterator().next();
            
            // 서명
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
                // A failed signature check returns at once with 23010, without userCertStr or
                // signContentStr.
                responseCode = 23010;
                responseData = "Signature Verifier fail.";
                
                resultJson.addProperty("responseCode", responseCode);
                resultJson.addProperty("responseData", responseData);
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned Signature Verifier fail.");
                return gson.toJson(resultJson);
            }
                    
            // 사용자 인증서 추출 Byte[] certByte
            X509Certificate userCert = null;
            try {
                // The matched holder is converted to an X509Certificate so that its DER encoding
                // can be taken below.
                userCert = new JcaX509CertificateConverter().getCertificate(cert);
            } catch (CertificateException e) {
                responseCode = 23010;
                responseData = e.getMessage();
                resultJson.addProperty("responseCode", responseCode);
                resultJson.addProperty("responseData", responseData);
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CertificateException : " + responseData);
                return gson.toJson(resultJson);

            }

            // certByte stays null when an exception fires before this line; the encoding step
            // below then handles it inside its own try.
            certByte = userCert.getEncoded();
            
            
            Signature sig = Signature.getInstance(userCert.getSigAlgName());
            sig.initVerify(userCert.getPublicKey());
            sig.update(signContentStr.getBytes());
            

          } catch (CMSException e) {
              // Each caught exception maps to its own code, and the method still continues to
              // build the reply with whatever fields were set.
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

          
          // 사용자 인증서 문자열 생성
          String certStr = "";

            try {

                // The base64 encoding of the DER bytes has no PEM markers, so the check below
                // fails and the string gets wrapped.
                certStr = XWBase64Encoder.encode(certByte);

                if(!checkCertPEM(certStr)) {
                    certStr = genCertStrToPem(certStr);
                }
                

            } catch (Exception e) {
                // Any exception from encoding or wrapping is logged, and certStr keeps the value
                // it had reached.
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.checkSimplAuth create Certificate exception : " + e.getMessage());
            }
          
          // Both strings are empty when parsing failed before they were set.
          resultJson.addProperty("userCertStr", certStr);
          resultJson.addProperty("signContentStr", signContentStr);
          resultJson.addProperty("responseCode", responseCode);
          resultJson.addProperty("responseData", responseData);
          
          ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "### KakaoTalk.verifySigned End");
          
            return gson.toJson(resultJson);
    }


    
    /**
     * Url Safe base64 문자열을 일반 base64 형태로 변환 (padding 추가)
     * @param target
     * @return
     */
    public String decodeUrlSafe(String target) {
        String str = "";
        // The padding count comes from the length. For example, length 10 gives mod4 2 and two
        // "=", length 11 gives one "=", and length 8 gives (4-0)%4 = 0 and none.
        int mod4 = target.length() % 4;
        int tempMod4 = (4 - mod4) % 4;

        if (target != null) {
            // Maps the URL-safe alphabet back to the standard one: - becomes + and _ becomes /.
            str = target.replaceAll("-", "+").replaceAll("_", "/");
        }
        
        while (0 < tempMod4) {
            str += "=";
            tempMod4--;
        }

        return str;
    }
    
    
    
    public boolean checkCertPEM(String reqCert) {
        // Returns true when reqCert is null. Otherwise it requires the header followed by a
        // newline, and a newline followed by the footer and a trailing newline. For example, text
        // without the final newline after the footer fails.
        boolean checkPEM = true;
        if (reqCert != null) {
            if (reqCert.indexOf(PEMStart + "" + newLine) < 0 || reqCert.indexOf("" + newLine + PEMEnd + "" + newLine) < 0)
                checkPEM = false;
        }

        return checkPEM;
    }
    
    
    /**
     * 시작과 끝에 PEM 헤더 추가
     * @param certStr
     * @return
     */
    public String genCertStrToPem(String certStr) {
        
        // Text not starting with MI or mi is treated as raw and base64-encoded first.
        if(!checkBase64(certStr)) {
            certStr = XWBase64Encoder.encode(certStr.getBytes());
        }
        
        // Normalises a URL-safe alphabet and pads to a multiple of 4 before wrapping.
        String tempCertStr = decodeUrlSafe(certStr);
        
        // PEM으로 들어온 인증서를 강제로 변경추가부분 삭제
        if (tempCertStr.indexOf(PEMStart) >= 0) {
            tempCertStr.replace(PEMStart, "");
        }
        if (tempCertStr.indexOf(PEMEnd) >= 0) {
            tempCertStr.replace(PEMEnd, "");
        }

        // Produces header, newline, body, newline, footer, newline, which is exactly the layout
        // checkCertPEM looks for.
        return PEMStart + "" + newLine + tempCertStr + "" + newLine + PEMEnd + "" + newLine;
    }
    
    
    /**
     * CI Data 복호화
     * @param exData
     * @return
     */
    public String deEnvelopeData(String exData) {

        String sendData = "";
        int responseCode = 0;
        
        Gson gson = new Gson();
        JsonObject resultJson = new JsonObject();
        
        try {
            // Builds a config only to detect a creation error. On failure a plain error string is
            // returned, not JSON.
            new ZaldenorConfig();
        } catch (Exception e) {
            System.out.println("ZaldenorConfig Create Error.("+ e.toString()+")");
            return "ZaldenorConfig Create Error.("+ e.toString()+")";
        }
        
        //리턴파라미터 받기
        String envCi = exData;
        
        //CI Decode 
        String deEnvCi = "";

        // Decrypts with the key and IV read straight from config rather than the instance fields,
        // using the same AES/CTR/NoPadding mode as the encryption.
        deEnvCi = this.cipher.aesDecrypt(envCi, this.config.getKakaoTalkAESKey(), this.config.getKakaoTalkAESIv(), true, "AES/CTR/NoPadding");
        
        // responseCode is 0 on every return from this point, and responseData holds the decrypted
        // text.
        resultJson.addProperty("responseCode", responseCode);
        resultJson.addProperty("responseData", deEnvCi);
        
        sendData = gson.toJson(resultJson);
        
        return sendData;

    }
    
    
    /**
     * 카카오톡 전자서명 요청 준비 BODY
     */
    public String getSignReadyRequestBody(){
        // Fields are added in a fixed order. The first empty required field is logged and makes
        // the whole body an empty string, and the later fields are not checked.
        JsonObject object = new JsonObject();
        
        String encData = "";
        
        object.addProperty("type", this.type);
        
        if(this.enc_version == null || "".equals(this.enc_version)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk enc_version is empty");
            return "";
        }
        
        object.addProperty("enc_version", this.enc_version);
        
        if(this.phone_no == null || "".equals(this.phone_no)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk phone_no is empty");
            return "";
        }
        
        // phone_no, name and birthday are each encrypted with the same key and IV; enc_version and
        // count are sent in plain text.
        object.addProperty("phone_no", this.cipher.aesEncrypt(this.phone_no, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        
        if(this.name == null || "".equals(this.name)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk name is empty");
            return "";
        }
        
        object.addProperty("name", this.cipher.aesEncrypt(this.name, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        
        if(this.birthday == null || "".equals(this.birthday)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk birthday is empty");
            return "";
        }
        
        object.addProperty("birthday", this.cipher.aesEncrypt(this.birthday, this.aesKey, this.aesIv, true, "AES/CTR/NoPadding"));
        
        
        if(this.count == null || "".equals(this.count)){
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "KakaoTalk count is empty");
            return "";
        }
        
        object.addProperty("count", this.count);
        
        // Raw CR, LF or CRLF in the serialized text become <br>. Because \r\n is tried first, a
        // CRLF pair yields one <br>, not two.
        return new Gson().toJson(object).replaceAll("\\r\\n|\\r|\\n|\\n\\r", "<br>");
        
    }
    
    
    /**
     * Admin 전송 데이터 생성
     * @param respCode
     * @param sendData
     * @return
     */
    public String generateAdminRequest(int respCode, String sendData) {
            // Wraps the reply of a sign or result call into the admin payload.
            String adminSendData = "";
            Gson gson = new Gson();     
            JsonObject json = new JsonObject();
            
            // The id sent to the admin is the SHA256 hash of the configured AES key, so the key
            // itself is not sent.
            json.addProperty("authId", this.cipher.getHash("SHA256", this.config.getKakaoTalkAESKey()));
            json.addProperty("authName", "KakaoTalk");
            // These service details come from the config getters without the _new suffix, which
            // differ from the ones used to build the request URLs.
            json.addProperty("authURL", this.config.getKakaoTalkHost());
            json.addProperty("authSign", this.config.getKakaoTalkSignUrl());
            json.addProperty("authResult", this.config.getKakaoTalkResultUrl());
            json.addProperty("authPrice", this.config.getKakaoTalkPrice());

            
            json.addProperty("aspCode", respCode);
            json.addProperty("aspData", sendData);
            
            adminSendData = gson.toJson(json);
            
            return adminSendData;      	
    }
    
    /**
     * Only the two-character prefix is checked. verifySigned uses it to choose between base64 and
     * hex, and genCertStrToPem uses it to decide whether to encode first.
     */
    public boolean checkBase64(String data){
    	boolean isBase64 = false;
    	
    	if(data.startsWith("MI")){
    		isBase64 = true;
    	}
    	else if(data.startsWith("mi")){
    		isBase64 = true;
    	}
    	
    	return isBase64;
    }
    
   /**
    * Turns each pair of hex digits into one byte. For example, "0A1f" gives (0<<4)+10 = 10 and
    * (1<<4)+15 = 31. An odd length throws StringIndexOutOfBoundsException on the last character. A
    * non-hex character gives Character.digit -1, which is added into the byte without any error.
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
    * 
    * @param signedData
    * @return
    */
   public String getSignContentStr(String signedData){
	   
	   // Takes the JSON text of the data element and strips every bracket and double quote. For
	   // example, {"data":["abc"]} gives abc and ["a","b"] gives a,b. Brackets and quotes inside
	   // the values are removed as well.
	   String signedContent = "";
	   	   
	    // Gson을 사용하여 JSON 데이터 파싱
	   JsonObject jsonObject = (JsonObject) new JsonParser().parse(signedData);

	    // "data" 값 추출
	    String contentValue = jsonObject.get("data").toString();
	    		
	    signedContent = contentValue.replace("[", "").replace("]", "").replace("\"", "");
	    
		return signedContent;
	   
   }
   
    
    
    
    public  String getHost() {
        return host;
    }

    /**
     * URL building does not read this value; setting it has no effect on requests.
     */
    public  void setHost(String host) {

        this.host = host;
    }

    public  String getTargetAuthorization() {
        return targetAuthorization;
    }

    /**
     * The value is sent as the Target-Authorization header on every request after this call.
     */
    public  void setTargetAuthorization(String targetAuthorization) { this.targetAuthorization = targetAuthorization; }

    public  String getAuthorization() {
        return authorization;
    }

    public  void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public  String getSettle_id() {
        return settle_id;
    }

    /**
     * URL building reads settle_id from config, so this value is only returned by the getter.
     */
    public  void setSettle_id(String settle_id) {
        this.settle_id = settle_id;
    }

    public  String getAesKey() {
        return aesKey;
    }

    /**
     * Changes encryption in getSignReadyRequestBody and reqSign. deEnvelopeData and
     * generateAdminRequest still read the key from config.
     */
    public  void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public  String getAesIv() {
        return aesIv;
    }

    public  void setAesIv(String aesIv) {
        this.aesIv = aesIv;
    }

    public  String getExpried_in() {
        return expried_in;
    }

    /**
     * The request bodies do not read this value or return_url.
     */
    public  void setExpried_in(String expried_in) {
        this.expried_in = expried_in;
    }

    public  String getReturn_url() {
        return return_url;
    }

    public  void setReturn_url(String return_url) {
        this.return_url = return_url;
    }

    public  String getTxId() {
        return txId;
    }

    /**
     * Must be set before either result call on an instance that did not run reqSignReady, because
     * those calls put txId in their URLs.
     */
    public  void setTxId(String txId) {
        this.txId = txId;
    }
    
    public  String getDocument_TxIds() {
        return document_txIds;
    }

    /**
     * Expects JSON array text such as ["d1"], which is the form reqSign parses.
     */
    public  void setDocument_TxIds(String document_txIds) {
        this.document_txIds = document_txIds;
    }
    
    public String getEnc_version() {
        return enc_version;
    }

    /**
     * Required by getSignReadyRequestBody and sent in plain text.
     */
    public void setEnc_version(String enc_version) {
        this.enc_version = enc_version;
    }
    
    public String getType() {
        return type;
    }

    /**
     * Sent unchanged as the type field of the ready body.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getPhone_no() {
        return phone_no;
    }

    /**
     * Required by getSignReadyRequestBody and encrypted there; it is also used to build
     * envUserInfo in reqSign.
     */
    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }

    public String getName() {
        return name;
    }

    /**
     * Encrypted into the ready body and again into receiver_name in the sign body.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Required by getSignReadyRequestBody and encrypted there.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    
    public String getRequestTitle() {
        return requestTitle;
    }

    public  String[] getDocumentsData() {
    	return documentsData;
    }
    /**
     * The array length must equal the number of document ids returned by reqSignReady, or reqSign
     * returns 72208.
     */
    public void setDocumentsData(String[] documentsData) {
        this.documentsData = documentsData;
    }
    
    public String getCount() {
        return count;
    }

    /**
     * Required by getSignReadyRequestBody and sent as-is, as a string.
     */
    public void setCount(String count) {
        this.count = count;
    }
 
    
    /**
     * Becomes request_type in delegate_info of the sign body.
     */
    public void setRequestTitle(String requestTitle) {
        this.requestTitle = requestTitle;
    }

    public String getRequestOrgName() {
        return requestOrgName;
    }

    /**
     * Becomes request_organization in delegate_info of the sign body.
     */
    public void setRequestOrgName(String requestOrgName) {
        this.requestOrgName = requestOrgName;
    }

    public String getProductCode() {
        return productCode;
    }

    
    /**
     * Setting K3521 makes reqSign require a scheme in the sign response.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
    

}
