/*
 * Runs a two-step remote signing exchange as JSON over HTTP POST, and checks the CMS signature
 * that comes back. The caller fills the request fields through the setters and calls reqSign,
 * which builds its body with getSignRequestBody, posts it and returns a JSON summary. The caller
 * then copies certTxId from that reply into setCertTxId and calls reqSignResult on the same
 * instance, whose body reuses the stored reqTxId. Both calls turn the caught exceptions and
 * service errors into responseCode and responseData, and when an admin URL is configured they
 * report the outcome through generateAdminRequest. verifySigned separately decodes a Base64 or hex
 * CMS SignedData, verifies it with Bouncy Castle and returns the signed text and the signer
 * certificate.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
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
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

import zaldenor.crypto.common.SimpleSignUtil;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Encoder;

/**
 * Instances keep per-transaction state in fields that several calls share, so the result query
 * reads what the sign call and the setters stored on the same object.
 */
public class SamsungPass {
	/**
	 * Built from the same config; it does the AES encryption of the personal fields and the hash
	 * in generateAdminRequest.
	 */
	Cipher cipher;
	ZaldenorConfig config;
	String authorization;
	String clientId;
	/**
	 * Sent as the Content-Type header of both requests; setContentType changes it for both.
	 */
	String contentType = "application/json;charset=utf8";
	/**
	 * getSignRequestBody fills this with a new random value on each reqSign, and
	 * getSignResultRequestBody requires it. The result call must therefore run on the instance
	 * that made the sign call, or after setReqTxId.
	 */
	String reqTxId = "";
	/**
	 * Optional in both bodies: a null or empty value is left out of the JSON instead of stopping
	 * the build.
	 */
	String companyCd = "";
	String serviceTycd = "";
	String phoneNo = "";
	String userNm = "";
	String birthday = "";
	String reqTitle = "";
	String reqContent = "";
	String reqCSPhoneNo = "";
	/**
	 * getSignRequestBody overwrites this from the configured minute offset, so a value set through
	 * setReqEndDttm does not reach the sign request.
	 */
	String reqEndDttm = "";
	String signTarget = "";
	String signTargetTycd = "";
	/**
	 * reqSign never fills this itself. The caller copies it from reqSign's returned JSON through
	 * setCertTxId before calling reqSignResult, which builds no body without it.
	 */
	String certTxId = "";
	String key;
	
	/**
	 * The client ID, authorization value and key are copied once here, so later changes to config
	 * do not reach these fields.
	 */
	public SamsungPass(ZaldenorConfig config) {
		this.config = config;
		this.clientId = this.config.getSamsungPassClientID();
		this.authorization = this.config.getSamsungPassAuthorization();
		this.key = this.config.getSamsungPassKey();
		this.cipher = new Cipher(this.config);
	}
	
	/**
	 * Posts the sign request and returns JSON with responseCode, responseData and rtnMsgSub. When
	 * the service answered with a resultCode, it also holds resultCode, clientMessage and
	 * systemMessage, plus reqTxId and certTxId on an ok result. responseCode keeps the HTTP status
	 * when a resultCode came back, and a null or empty url falls back to the configured base URL
	 * plus the sign path.
	 */
	public String reqSign(String url)
	{
		URL obj = null;
		HttpURLConnection con = null;
		BufferedReader rd = null; 
		
		String result = "";
		int responseCode = 0;
		String responseData = "";
		String rtnMsgSub = "";
		
		JsonObject resObject = new JsonObject();
		
		// This log line still shows the previous reqTxId (empty on a first call), because the new
		// one is made later inside getSignRequestBody.
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Sign][" + this.reqTxId + "] Start");
		
		// Outcome class for the admin report: 0 for an ok result, 2 when the service answered with
		// another resultCode, and 1 for a missing resultCode or any caught exception.
		int aspCode = 0;
		
		try {
			if("".equals(url) || url == null)
			{
				url = config.getSamsungPassUrl() + config.getSamsungPassSign();
			}
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("Client-ID", clientId);
			con.setRequestProperty("Content-Type", contentType);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // The body is built at this point, so every reqSign call renews reqTxId, even when the
            // post then fails.
            byte[] postData = getSignRequestBody().getBytes("UTF-8");
			wr.write(postData, 0, postData.length);
			wr.flush();
			wr.close();
			
			// Non-200 replies are still read and parsed from the error stream, because the
			// service's JSON error body carries the resultCode and messages used below.
			responseCode = con.getResponseCode();
			if(responseCode == 200)
			{
				rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
			}
			else
			{
				// A reply without a body has no error stream.
				if(con.getErrorStream() == null) throw new IOException("HTTP " + responseCode + " without a body");
				rd = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			
			String line;
            // readLine drops line breaks, so the body is joined into one line; JSON parsing is not
            // affected.
            StringBuffer responseBody = new StringBuffer();
            while ((line = rd.readLine()) != null) {
            	responseBody.append(line);
            }

            rd.close();
            
            JsonParser jsonParse = new JsonParser();
            JsonObject object = (JsonObject) jsonParse.parse(responseBody.toString());
            
            // A body without resultCode counts as a failure with code 90100, even when the HTTP
            // status was 200.
            if(object.get("resultCode") != null)
            {
            	if("ok".equals(object.get("resultCode").getAsString()))
            	{
            		resObject.addProperty("reqTxId", object.get("reqTxId").getAsString());
                	resObject.addProperty("certTxId", object.get("certTxId").getAsString());
            	}
            	else
            	{
            		aspCode = 2;
            		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqSign fail. errorCode : " + " " + object.get("resultCode") + ", errorMsg : " + object.get("systemMessage"));
            		
            	}
            	// These three are read on ok and non-ok results alike, so the reply must carry
            	// clientMessage and systemMessage in both cases.
            	resObject.addProperty("resultCode", object.get("resultCode").getAsString());
            	resObject.addProperty("clientMessage", object.get("clientMessage").getAsString());
            	resObject.addProperty("systemMessage", object.get("systemMessage").getAsString());
            	
            	// responseData carries the service's clientMessage, while responseCode keeps the
            	// HTTP status.
            	responseData = object.get("clientMessage").getAsString();
            }
            else
            {
            	aspCode = 1;
            	responseCode = 90100;
            	responseData = "SamsungPass reqSign resultCode is null";
            	ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, responseData);
            }
		}catch(MalformedURLException me) {
			aspCode = 1;
        	responseCode = 72300;
        	responseData = me.getMessage();
        } catch (ProtocolException pe) {
        	aspCode = 1;
        	responseCode = 72400;
        	responseData = pe.getMessage();
        } catch (UnsupportedEncodingException ue) {
        	aspCode = 1;
        	responseCode = 72500;
        	responseData = ue.getMessage();
        } catch (JsonSyntaxException jse) {
        	aspCode = 1;
        	responseCode = 72203;
        	responseData = jse.getMessage();
		} catch (IOException ioe) {
			aspCode = 1;
        	responseCode = 72201;
        	responseData = ioe.getMessage();
		} 
		
		// These are added after the try, so every returned JSON has them, failure cases included.
		resObject.addProperty("responseCode", responseCode);
        resObject.addProperty("responseData", responseData);
        resObject.addProperty("rtnMsgSub", rtnMsgSub);
		
        Gson gson = new Gson();
        result = gson.toJson(resObject);
        // The admin report goes out only when an admin URL is configured. A failed report is only
        // logged and does not change the returned result.
        if(config.getAdminURL() != null && !"".equals(config.getAdminURL()))
        {
        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Sign] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
        	String adminUrl = "/xpass/admin/Auth/sign";
        	// The whole result JSON is nested as one string value inside the admin payload.
        	String adminPostData = generateAdminRequest(aspCode, result);
        	
        	boolean isSuccess = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), adminUrl, adminPostData);
        	if(!isSuccess)
        	{
        		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Sign][" + aspCode + "][" + reqTxId + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/sign" + ")");
        	}
        }

        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Sign][" + aspCode + "][" + this.reqTxId + "] End");
		
		return result;
	}
	
	/**
	 * Builds the sign request JSON from the fields. At the first missing required field it logs
	 * which one and returns an empty string. Only companyCd is optional; the phone number, name
	 * and birthday pass through cipher.aesEncrypt, and the other values are sent as set.
	 */
	public String getSignRequestBody()
	{
		String result = "";
		String tempData = "";
		
		JsonObject object = new JsonObject();
		
		// The new reqTxId is stored before any field is checked, so even a call that stops at a
		// later missing field replaces the previous ID.
		this.reqTxId = SimpleSignUtil.getRandomData(20);
		if("".equals(this.reqTxId)) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqTxId is empty");
			// An empty ID from getRandomData stops the build before any field is added.
			return result;
		}
		object.addProperty("reqTxId", this.reqTxId);
		
		// companyCd
		if(this.companyCd != null && !"".equals(this.companyCd))
		{
			object.addProperty("companyCd", this.companyCd);
		}
		
		// serviceTycd
		if(this.serviceTycd != null && !"".equals(this.serviceTycd))
		{
			object.addProperty("serviceTycd", this.serviceTycd);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass serviceTycd is empty");
			return result;
		}
		
		// phoneNo
		if(this.phoneNo != null && !"".equals(this.phoneNo))
		{
			// Uses the configured key and IV with the AES/CBC/PKCS5Padding transformation. The
			// same settings serve userNm and birthday, here and in getSignResultRequestBody.
			tempData = cipher.aesEncrypt(this.phoneNo, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("phoneNo", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass phoneNo is empty");
			return result;
		}
		
		// userNm
		if(this.userNm != null && !"".equals(this.userNm))
		{
			tempData = cipher.aesEncrypt(this.userNm, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("userNm", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass userNm is empty");
			return result;
		}
		
		// birthday
		if(this.birthday != null && !"".equals(this.birthday))
		{
			tempData = cipher.aesEncrypt(this.birthday, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("birthday", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass birthday is empty");
			return result;
		}
		
		// reqTitle
		if(this.reqTitle != null && !"".equals(this.reqTitle))
		{
			object.addProperty("reqTitle", this.reqTitle);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqTitle is empty");
			return result;
		}
		
		// reqContent
		if(this.reqContent != null && !"".equals(this.reqContent))
		{
			object.addProperty("reqContent", this.reqContent);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqContent is empty");
			return result;
		}
		
		// reqCSPhoneNo
		if(this.reqCSPhoneNo != null && !"".equals(this.reqCSPhoneNo))
		{
			object.addProperty("reqCSPhoneNo", this.reqCSPhoneNo);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqCSPhoneNo is empty");
			return result;
		}
		
		// reqEndDttm
		this.reqEndDttm = SimpleSignUtil.getAddMinute(Integer.parseInt(config.getSamsungPassReqEndDttm()));
		if(this.reqEndDttm != null && !"".equals(this.reqEndDttm))
		{
			object.addProperty("reqEndDttm", this.reqEndDttm);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqEndDttm is empty");
			return result;
		}
		
		// signTarget
		if(this.signTarget != null && !"".equals(this.signTarget))
		{
			object.addProperty("signTarget", this.signTarget);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass signTarget is empty");
			return result;
		}
		
		// signTargetTycd
		if(this.signTargetTycd != null && !"".equals(this.signTargetTycd))
		{
			object.addProperty("signTargetTycd", this.signTargetTycd);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass signTargetTycd is empty");
			return result;
		}
		
		Gson gson = new Gson();
		// Any CR, LF or CRLF sequence in the serialized JSON text becomes <br>.
		result = gson.toJson(object).replaceAll("\\r\\n|\\r|\\n", "<br>");

		return result;
	}
	
	/**
	 * Posts the result query for a transaction started by reqSign and returns the same fields as
	 * reqSign. On an ok result it adds the user's phoneNo, userNm and birthday; for any reply with
	 * a resultCode it adds the enveloped ci, signedData and resultDttm. reqTxId and certTxId must
	 * be set first. Error codes, aspCode values and the admin report follow reqSign, using the
	 * result path.
	 */
	public String reqSignResult(String url)
	{
		URL obj = null;
		HttpURLConnection con = null;
		BufferedReader rd = null;
		
		String result = "";
		int responseCode = 0;
		String responseData = "";
		String rtnMsgSub = "";
		String ci = "";
		
		JsonObject resObject = new JsonObject();
		
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Result][" + this.reqTxId + "] Start");
		
		int aspCode = 0;

		try {
			if("".equals(url) || url == null)
			{
				url = config.getSamsungPassUrl() + config.getSamsungPassResult();
			}
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			// setRequestProperty replaces a header already set, so the later this.contentType
			// value is the one sent.
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); 
			con.setRequestProperty("Authorization", authorization);
			con.setRequestProperty("Client-ID", clientId);
			con.setRequestProperty("Content-Type", this.contentType);
			con.setDoOutput(true);
			
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            byte[] postData = getSignResultRequestBody().getBytes("UTF-8");
			wr.write(postData, 0, postData.length);
			wr.flush();
			wr.close();
			
			responseCode = con.getResponseCode();
			if(responseCode == 200)
			{
				rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
			}
			else
			{
				// A reply without a body has no error stream.
				if(con.getErrorStream() == null) throw new IOException("HTTP " + responseCode + " without a body");
				rd = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			
			String line;
            StringBuffer responseBody = new StringBuffer();
            while ((line = rd.readLine()) != null) {
            	responseBody.append(line);
            }

            rd.close();
            
            JsonParser jsonParse = new JsonParser();
            JsonObject object = (JsonObject) jsonParse.parse(responseBody.toString());
            if(object.get("resultCode") != null)
            {
            	if("ok".equals(object.get("resultCode").getAsString()))
            	{
            		resObject.addProperty("reqTxId", object.get("reqTxId").getAsString());
                	resObject.addProperty("certTxId", object.get("certTxId").getAsString());
            	}
            	else
            	{
            		aspCode = 2;
            		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqSignResult fail. errorCode : " + " " + object.get("resultCode") + ", errorMsg : " + object.get("systemMessage"));
            	}
            	
            	resObject.addProperty("resultCode", object.get("resultCode").getAsString());
            	resObject.addProperty("clientMessage", object.get("clientMessage").getAsString());
            	resObject.addProperty("systemMessage", object.get("systemMessage").getAsString());
            	
            	// The user fields come with an ok result only.
            	if("ok".equals(object.get("resultCode").getAsString()))
            	{
            		resObject.addProperty("phoneNo", object.get("phoneNo").getAsString());
            		resObject.addProperty("userNm", object.get("userNm").getAsString());
            		resObject.addProperty("birthday", object.get("birthday").getAsString());
            	}
            	
            	// A missing or JSON-null ci is only logged; ci stays empty and is still passed to
            	// envelopeData below.
            	if((object.get("ci") == null || object.get("ci").isJsonNull())) {
            		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "SamsungPass.reqSignResult - ci is null.");
            	} else {
            		
            		ci = object.get("ci").getAsString();
            		
            		if("".equals(ci)) {
            			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "SamsungPass.reqSignResult - ci is empty.");
            		}
            	}
            	// ci is wrapped by EnvelopeData for the server certificate PEM that ZaldenorLib
            	// returns, so the returned JSON carries that output and not the plain ci.
            	EnvelopeData ed = new EnvelopeData(config);
				ZaldenorLib lib = new ZaldenorLib(config);
				String pemCert = new String(lib.getServerCertPem());
				
            	resObject.addProperty("ci", ed.envelopeData(pemCert, ci));
            	// The reply must carry signedData and resultDttm whenever it has a resultCode,
            	// because they are read for non-ok results too.
            	resObject.addProperty("signedData", object.get("signedData").getAsString());
            	resObject.addProperty("resultDttm", object.get("resultDttm").getAsString());
            	
            	responseData = object.get("clientMessage").getAsString();
            }
            else
            {
            	aspCode = 1;
            	responseCode = 90100;
            	responseData = "SamsungPass reqSignResult resultCode is null";
            	ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, responseData);
            }
		}catch(MalformedURLException me) {
			aspCode = 1;
        	responseCode = 72300;
        	responseData = me.getMessage();
        } catch (ProtocolException pe) {
        	aspCode = 1;
        	responseCode = 72400;
        	responseData = pe.getMessage();
        } catch (UnsupportedEncodingException ue) {
        	aspCode = 1;
        	responseCode = 72500;
        	responseData = ue.getMessage();
        } catch (JsonSyntaxException jse) {
        	aspCode = 1;
        	responseCode = 72203;
        	responseData = jse.getMessage();
		} catch (IOException ioe) {
			aspCode = 1;
        	responseCode = 72201;
        	responseData = ioe.getMessage();
		} 
		
		resObject.addProperty("responseCode", responseCode);
        resObject.addProperty("responseData", responseData);
        resObject.addProperty("rtnMsgSub", rtnMsgSub);
        
        Gson gson = new Gson();
        result = gson.toJson(resObject);
        if(config.getAdminURL() != null && !"".equals(config.getAdminURL()))
        {
        	ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Result] Admin Connection.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
        	String adminUrl = "/xpass/admin/Auth/result";
        	String adminPostData = generateAdminRequest(aspCode, result);
        	
        	boolean isSuccess = SimpleSignUtil.simpleSignDBConnection(config.getAdminURL(), adminUrl, adminPostData);
        	if(!isSuccess)
        	{
        		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Result][" + aspCode + "][" + reqTxId + "] Admin Connection fail.(" + config.getAdminURL() + "/xpass/admin/Auth/result" + ")");
        	}
        }
        

        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "[SimpleSign][SamsungPass][Result][" + aspCode + "][" + this.reqTxId + "] End");
		
		return result;
	}
	
	/**
	 * Builds the result query body. reqTxId and certTxId are required, companyCd is optional, and
	 * the phone number, name and birthday are encrypted again as in getSignRequestBody. At the
	 * first missing required field it logs a warning and returns an empty string.
	 */
	public String getSignResultRequestBody()
	{
		String result = "";
		String tempData = "";
		
		JsonObject object = new JsonObject();
		
		// reqTxId
		if(this.reqTxId != null && !"".equals(this.reqTxId))
		{
			object.addProperty("reqTxId", this.reqTxId);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass reqTxId is empty");
			return result;
		}

		// certTxId
		if(this.certTxId != null && !"".equals(this.certTxId))
		{
			object.addProperty("certTxId", this.certTxId);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass certTxId is empty");
			return result;
		}
		
		// companyCd
		if(this.companyCd != null && !"".equals(this.companyCd))
		{
			object.addProperty("companyCd", this.companyCd);
		}
		
		// phoneNo
		if(this.phoneNo != null && !"".equals(this.phoneNo))
		{
			tempData = cipher.aesEncrypt(this.phoneNo, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("phoneNo", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass phoneNo is empty");
			return result;
		}
		
		// userNm
		if(this.userNm != null && !"".equals(this.userNm))
		{
			tempData = cipher.aesEncrypt(this.userNm, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("userNm", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass userNm is empty");
			return result;
		}
		
		// birthday
		if(this.birthday != null && !"".equals(this.birthday))
		{
			tempData = cipher.aesEncrypt(this.birthday, config.getSamsungPassKey(), config.getSamsungPassIV(), true, "AES/CBC/PKCS5Padding");
			object.addProperty("birthday", tempData);
		}
		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass birthday is empty");
			return result;
		}
		
		Gson gson = new Gson();
		result = gson.toJson(object).replaceAll("\\r\\n|\\r|\\n", "<br>");

		return result;
	}
	
	/**
	 * Verifies a CMS SignedData given as Base64 or hex text. Returns JSON with responseCode (0 on
	 * success), responseData, the signed content as a UTF-8 string and the signer certificate in
	 * Base64. Each caught checked exception maps to a fixed code; unchecked exceptions leave the
	 * method.
	 */
	public String verifySigned(String signedData)
	{
		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "### SamsungPass.verifySigned Start");

		Gson gson = new Gson();
		JsonObject resObject = new JsonObject();
		
		int responseCode = 0;
		String responseData = ""; 
		String signContentStr = ""; 
		byte[] userCert = null;
		
		try {
			// Security.addProvider returns -1 and leaves the provider list unchanged when the
			// provider is already installed, so repeated calls add nothing. The provider backs the
			// "BC" name that both verifier builders use.
			Security.addProvider(new BouncyCastleProvider());

			
			// Base64 or hex check
			byte[] signByte = null;
			// Hex text cannot contain M or i, so a leading MI or mi picks Base64 and anything else
			// is decoded as hex.
			if(checkBase64(signedData)) {
				signByte  = Base64.decodeBase64(signedData);
			}else {
				signByte = hexStringToByteArray(signedData);
			}
        	CMSSignedData signedmsg = new CMSSignedData(signByte); 
            Store certStore = signedmsg.getCertificates();
            SignerInformationStore signerStore = signedmsg.getSignerInfos();
            Collection c = signerStore.getSigners();
            
            X509CertificateHolder certificateHolder = null;
            byte[] signContent = null;
            
            // The content is read from the message itself, so the message must encapsulate its
            // content. The bytes are decoded as UTF-8 and returned as signContentStr.
            signContent = (byte[]) signedmsg.getSignedContent().getContent();
            signContentStr = new String(signContent, "UTF-8");

            // only the first signer is checked
            Iterator it = c.iterator(); 
            // The message needs at least one signer and a certificate that matches its SID;
            // otherwise next() throws NoSuchElementException, which is not among the caught
            // exceptions.
            SignerInformation signer = (SignerInformation) it.next(); 
            Collection certCollection = certStore.getMatches(signer.getSID()); 
            
            Iterator certIt = certCollection.iterator();

            certificateHolder = (X509CertificateHolder)certIt.next();
            
            // A second iterator over the same collection yields the same first certificate, so
            // both verifications use one certificate.
            Iterator certItTest = certCollection.iterator();

            X509CertificateHolder certviTest = (X509CertificateHolder)certItTest.next();
            
            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certviTest);
            // A failed check here returns early with 23010, and that JSON has only responseCode
            // and responseData, without signContentStr or userCertStr.
            if(!signer.verify(verifier)) {
            	ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### SamsungPass.verifySigned Check Line 450");
            	responseCode = 23010;
            	responseData = "Signature Verifier fail.";
            	resObject.addProperty("responseCode", responseCode);
                resObject.addProperty("responseData", responseData);
                
                ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned " + responseData);
                return gson.toJson(resObject);
            }
            
            X509Certificate cert = null;

            try {
				// A conversion failure also returns early with 23010 and only the two response
				// fields.
				cert = new JcaX509CertificateConverter().getCertificate(certificateHolder);
				
			} catch (CertificateException certieex) 
			{
				responseCode = 23010;
				responseData = certieex.getMessage();
				
				resObject.addProperty("responseCode", responseCode);
				resObject.addProperty("responseData", responseData);
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned CertificateException : "  + responseData);
				return gson.toJson(resObject);
			}
            
            // These four values are written only to the trace log.
            String sigAlgName = cert.getSigAlgName();
            String publicKeyBase64 = XWBase64Encoder.encode(cert.getPublicKey().getEncoded());
            String signContentStrBase64 = XWBase64Encoder.encode(signContentStr.getBytes("UTF-8"));
            String signatureBase64 = XWBase64Encoder.encode(signer.getSignature());
            
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SamsungPass.verifySigned certfiResult.sigAlgName : " + sigAlgName);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SamsungPass.verifySigned certfiResult.publicKeyBase64 : " + publicKeyBase64);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SamsungPass.verifySigned signContentStr.signContentStrBase64 : " + signContentStrBase64);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SamsungPass.verifySigned signer.signatureBase64 : " + signatureBase64);
            
            // userCert gets a value only once the certificate has been converted.
            userCert = cert.getEncoded();
            
            /*
			 * sign 체크 부분
			 * */
			/* JCE verify: the signer's own algorithm over the signed attributes, where there are any */
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SamsungPass.verifySigned signContentStr : " + signContentStr);

			// This check uses a verifier built from the converted X509Certificate, and its result
			// alone sets the final code: 0 with Success, or 23010.
			boolean valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
			
			if(valid)
			{
				responseCode =  0;
				responseData = "Success";
			}
			else
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "### SamsungPass.verifySigned Check Line 530");
				responseCode = 23010;
				responseData = "Signature Verifier fail.";
				
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned " + responseData);
			}
		} catch (CMSException cmse){
			// Unlike the early returns, the catch branches fall through to the common ending, so
			// their JSON still has signContentStr and userCertStr, with whatever values were
			// reached.
			responseCode = 34070;
			responseData = cmse.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned CMSException : " + responseData);
		}
		catch(UnsupportedEncodingException use) {
			responseCode = 72500;
			responseData = use.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned UnsupportedEncodingException : " + responseData);

		}
		catch (CertificateException certieex) 
		{
			responseCode = 23010;
			responseData = certieex.getLocalizedMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned CertificateException : "  + responseData);
		}
		catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData = e.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned NoSuchAlgorithmException : " + responseData);
		}
		catch (InvalidKeyException e) {
			responseCode = 34290;
			responseData = e.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned InvalidKeyException : " + responseData);
		}
		catch (SignatureException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned SignatureException : " + responseData);
		}
		catch (OperatorCreationException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned OperatorCreationException : " + responseData);
		}
		catch (NoSuchProviderException e) {
			responseCode = 23010;
			responseData = e.getLocalizedMessage();

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SamsungPass.verifySigned NoSuchProviderException : " + responseData);
		}
		
		resObject.addProperty("responseCode", responseCode);
        resObject.addProperty("responseData", responseData);
        resObject.addProperty("signContentStr", signContentStr);
        resObject.addProperty("userCertStr", XWBase64Encoder.encode(userCert));
        
        ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "### SamsungPass.verifySigned End");
        return gson.toJson(resObject);
	}
	
	/**
	 * hex to byte[]로 반환
	 * @param res : hex string
	 * @return perr : byte[]
	 */
	private byte[] hexStringToByteArray(String res) {

	    // Each pair of characters makes one byte, high digit first. For "0aff", i=0 gives
	    // (0<<4)+10 = 10 and i=2 gives (15<<4)+15 = 255, stored as byte -1. An odd length makes
	    // charAt(i + 1) throw StringIndexOutOfBoundsException. A non-hex character gives
	    // Character.digit -1, which still produces a byte rather than an error.
	    int len = res.length();
	    byte[] perr = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	perr[i / 2] = (byte) ((Character.digit(res.charAt(i), 16) << 4) + Character.digit(res.charAt(i + 1), 16));
	    }
	    return perr;
	}
	
	/**
	 * Tests only the first two characters and is case-sensitive, so a mixed form such as "Mi" goes
	 * to the hex path; a null source throws NullPointerException.
	 */
	private boolean checkBase64(String source) {
		
		if(source.startsWith("MI")) {
			return true;
		}else if(source.startsWith("mi")) {
			return true;
		}else {
			return false;
		}
	}
	
	public String getAuthorization() {
		return authorization;
	}
	/**
	 * Replaces the Authorization header value for later reqSign and reqSignResult calls.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
	public String getClientId() {
		return clientId;
	}
	/**
	 * Takes no argument and has an empty body, so clientId keeps the value read in the
	 * constructor.
	 */
	public void setClientId() {
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getReqTxId() {
		return reqTxId;
	}
	/**
	 * Lets a fresh instance query the result of an earlier transaction; the next reqSign on this
	 * instance overwrites the value.
	 */
	public void setReqTxId(String reqTxId) {
		this.reqTxId = reqTxId;
	}
	public String getCompanyCd() {
		return companyCd;
	}
	public void setCompanyCd(String companyCd) {
		this.companyCd = companyCd;
	}
	public String getServiceTycd() {
		return serviceTycd;
	}
	public void setServiceTycd(String serviceTycd) {
		this.serviceTycd = serviceTycd;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getUserNm() {
		return userNm;
	}
	public void setUserNm(String userNm) {
		this.userNm = userNm;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getReqTitle() {
		return reqTitle;
	}
	public void setReqTitle(String reqTitle) {
		this.reqTitle = reqTitle;
	}
	public String getReqContent() {
		return reqContent;
	}
	public void setReqContent(String reqContent) {
		this.reqContent = reqContent;
	}
	public String getReqCSPhoneNo() {
		return reqCSPhoneNo;
	}
	public void setReqCSPhoneNo(String reqCSPhoneNo) {
		this.reqCSPhoneNo = reqCSPhoneNo;
	}
	public String getReqEndDttm() {
		return reqEndDttm;
	}
	public void setReqEndDttm(String reqEndDttm) {
		this.reqEndDttm = reqEndDttm;
	}
	public String getSignTarget() {
		return signTarget;
	}
	public void setSignTarget(String signTarget) {
		this.signTarget = signTarget;
	}
	public String getSignTargetTycd() {
		return signTargetTycd;
	}
	public void setSignTargetTycd(String signTargetTycd) {
		this.signTargetTycd = signTargetTycd;
	}
	public String getCertTxId() {
		return certTxId;
	}
	/**
	 * Must be called with the certTxId from reqSign's reply before reqSignResult.
	 */
	public void setCertTxId(String certTxId) {
		this.certTxId = certTxId;
	}
	
	/**
	 * Wraps a reqSign or reqSignResult outcome for the admin endpoint. The client ID is sent only
	 * as its SHA256 hash from cipher.getHash. The configured URL, sign and result paths and price
	 * are copied from config. aspData is the caller's result JSON as one string, so it ends up
	 * escaped inside this JSON.
	 */
	public String generateAdminRequest(int aspCode, String aspData)
	{
		Gson gson = new Gson();
		JsonObject resObject = new JsonObject();
		
		resObject.addProperty("authId", cipher.getHash("SHA256", this.config.getSamsungPassClientID()));
		resObject.addProperty("authName", "SamsungPass");
		resObject.addProperty("authURL", this.config.getSamsungPassUrl());
		resObject.addProperty("authSign", this.config.getSamsungPassSign());
		resObject.addProperty("authResult", this.config.getSamsungPassResult());
		resObject.addProperty("authPrice", this.config.getSamsungPassPrice());
		resObject.addProperty("aspCode", aspCode);
		resObject.addProperty("aspData", aspData);
		
		return gson.toJson(resObject);
   }

}
