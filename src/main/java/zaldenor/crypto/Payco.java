/*
 * Supports the client side of a simple-sign flow: it verifies a signed message through
 * SignVerifierM, decrypts enveloped data with AES using the configured client secret and IV, and
 * turns certificate text into PEM. verifySigned and deEnvelopeData return JSON objects with
 * responseCode and responseData, where verifySigned reports 0 for success. genCertStrToPem relies
 * on checkBase64 and decodeUrlSafe, and checkCertPEM tests for the header and footer layout that
 * genCertStrToPem writes.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Encoder;

/* PAYCO Class */
public class Payco {
	ZaldenorConfig config;
	Cipher cipher;
	/**
	 * These markers are both stripped from input and used to rebuild output in genCertStrToPem and
	 * checkCertPEM.
	 */
	String PEMStart = "-----BEGIN CERTIFICATE-----";
	String PEMEnd = "-----END CERTIFICATE-----";
	String newLine = "\n";

	public Payco(ZaldenorConfig config) {
		this.config = config;
		this.cipher = new Cipher(this.config);
	}

	/**
	 * Simple Sign verify
	 * @param planStr
	 * @return String
	 */
	public String verifySigned(String planStr) {
		// Verification happens in the SignVerifierM constructor. A last error of 0 yields the
		// verified text and the signer certificate PEM; otherwise the error code and message are
		// returned with empty content and certificate.
		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Payco.verifySigned Start");
		
		SignVerifierM signVerifierMImpl = null;
		int responseCode = 0;
		String responseData = "";
		String signContentStr = "";
		String userCertStr = "";

		Gson gson = new Gson();
		JsonObject jsonResult = new JsonObject();

		signVerifierMImpl = new SignVerifierM(config, planStr);

		if(signVerifierMImpl.getLastError() == 0) {
			responseData = "Success";
			signContentStr = signVerifierMImpl.getVerifiedMsg_Text();
			userCertStr = signVerifierMImpl.getSignerCertificate().getCertPem();
		} else {
			responseCode = signVerifierMImpl.getLastError();
			responseData = signVerifierMImpl.getLastErrorMsg();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Payco.verifySigned SignVerifierM fail.");
		}

		jsonResult.addProperty("responseCode", responseCode);
		jsonResult.addProperty("responseData", responseData);

		jsonResult.addProperty("signContentStr", signContentStr);
		jsonResult.addProperty("userCertStr", userCertStr);

		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Payco.verifySigned End");

		return gson.toJson(jsonResult);
	}


	/**
	 * Simple Sign envelope data DeEnvelope
	 * @param envelopedData
	 * @return String
	 */
	public String deEnvelopeData(String envelopedData) {
		// Decryption below reads this.config, not this local config; a failure creating the local
		// one is only printed.
		ZaldenorConfig config = null;
		String deEnvelopeData = null;
		int responseCode = 0;

		Gson gson = new Gson();
		JsonObject jsonResult = new JsonObject();

		try {
			config = new ZaldenorConfig();
		} catch (Exception e) {
			System.out.println("ZaldenorConfig Create Error."+e.toString());
		}

		// Unlike the Pass client, this call passes an explicit IV from config and the flag true.
		deEnvelopeData = cipher.aesDecrypt(envelopedData, this.config.getPaycoClientSecret(), this.config.getPaycoIV(), true, "AES/CBC/PKCS5Padding");

		jsonResult.addProperty("responseCode", responseCode);
		jsonResult.addProperty("responseData", deEnvelopeData);

		return gson.toJson(jsonResult);
	}

	/**
	* Cert String to PEM
	* @param cert
	* @return String
	*/
	public String genCertStrToPem(String cert) {
		// Example: a PEM input is reduced to its bare body, such as MIIB..., which starts with MI
		// and is kept. decodeUrlSafe then maps - and _ and pads the body to a multiple of 4, and
		// the result is rewrapped as one body line between the markers, followed by a trailing
		// newline.
		String base64UrlEncoderStr = null;

		// PEM header and footer lines come off before the base64 check and the URL-safe step.
		cert = cert.replace(PEMStart, "").replace(PEMEnd, "").replaceAll("\\s", "");

		/* base64 encode check */
		boolean isBase64Encoding = this.checkBase64(cert);

		if(!isBase64Encoding) {
			// Text failing the prefix test is treated as raw and base64-encoded from getBytes(),
			// which uses the platform default charset.
			base64UrlEncoderStr = XWBase64Encoder.encode(cert.getBytes());
		} else {
			base64UrlEncoderStr = cert;
		}

		/* URL Safe */
        base64UrlEncoderStr = decodeUrlSafe(base64UrlEncoderStr);

		if(base64UrlEncoderStr.indexOf(PEMStart) >= 0 ) {
			base64UrlEncoderStr = base64UrlEncoderStr.replace(PEMStart, "");
		}

		if(base64UrlEncoderStr.indexOf(PEMEnd) >= 0 ) {
			base64UrlEncoderStr = base64UrlEncoderStr.replace(PEMEnd, "");
		}

		return PEMStart + newLine + base64UrlEncoderStr + newLine + PEMEnd + newLine;
	}

	/**
	* Cert PEM Check
	* @param certPEM
	* @return boolean
	*/
	public boolean checkCertPEM(String certPEM) {
		boolean valid = true;

		if(certPEM != null) {
			// A null input counts as valid. Otherwise, the begin marker must be followed by a
			// newline and the end marker must sit between newlines, which genCertStrToPem output
			// always satisfies.
			if(certPEM.indexOf(PEMStart + newLine) < 0  || certPEM.indexOf(newLine + PEMEnd + newLine) < 0) {
				valid = false;
			}
		}

		return valid;
	}

	/**
	* Check Base64
	* @param str
	* @return boolean
	*/
	public boolean checkBase64(String str) {
		boolean valid = false;

		// Only the first two characters are tested; the rest of the string is not validated as
		// base64.
		if(str.startsWith("MI")) {
			return true;
		}

		if(str.startsWith("mi")) {
			return true;
		}

		return valid;
	}


	/**
	* URL Safe String
	* @param str
	* @return String
	*/
	public String decodeUrlSafe(String str) {
		String base = "";
        // Example: length 10 gives (4 - 2) % 4 = 2 padding characters; length 12 gives (4 - 0) % 4
        // = 0, so an already aligned string gets none.
        int padchars = (4 - str.length() % 4) % 4;
        base = str.replaceAll("-", "+").replaceAll("_", "/");
        for (; 0 < padchars; padchars--) {
            base = base + "=";
        }
        return base;
	}

	/**
	* String to Byte
	* @param s
	* @return byte[]
	*/
	public byte[] hexStringToByteArray(String s) {
		// Reads two hex digits per byte; for example, "0aFF" becomes {0x0A, (byte)0xFF}. An odd
		// length throws StringIndexOutOfBoundsException at the last pair, and a non-hex character
		// turns into -1 through Character.digit.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for(int i = 0; i < len; i += 2){
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16)) ;
		}
		return data;
	}
}
