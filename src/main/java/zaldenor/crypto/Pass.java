package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Encoder;

public class Pass {
	/* Zaldenor 설정 */
	ZaldenorConfig config;
	/* AES256/KEK/Envelope/전자서명 처리 */
	Cipher cipher;

	/* 정상적인 인증서 구분 PEM Format */
	String PEMStart = "-----BEGIN CERTIFICATE-----";
	String PEMEnd = "-----END CERTIFICATE-----";
	String newLine = "\n";

	/* Output JsonObejct */	
	JsonObject resultJsonObj = new JsonObject();
	
	/**
	 * 인증서 복원 및 원문추출
	 * 
	 * @param config
	 */
	public Pass(ZaldenorConfig config) {
		this.config = config;
		this.cipher = new Cipher(this.config);
	}

	/**
	 * 전자서명 검증
	 * @param signed [전자서명 DATA]
	 * @return 
	{
	  	"responseCode":0,
	  	"responseData":"Success",
	  	"signContentStr":"...",
	  	"userCertStr":"..."
	}
	 */
	public String verifySigned(String signed) {
		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Pass.verifySigned Start");
		
		/* Json의 응답 코드 */
		int responseCode = 0;
		/* Json의 응답코드 메시지 */
		String responseData = "";
		/* 이용기관 서명 COMMON NAME */
		String CN = "";
		/* Envelope DATA의 원문 */
		String contentStr = "";
		/* 이용기관 서명의 인증서 */
		String certPem = "";
		/* Json 변환 클래스 객체 */
		Gson gson = new Gson();

		/* 전자서명 검증 */
		SignVerifierM verifier = new SignVerifierM(this.config, signed);
		if (verifier.getLastError() == 0) {
			responseCode = 0;
			responseData = "Success";
			contentStr = verifier.getVerifiedMsg_Text();
			certPem = verifier.getSignerCertificate().getCertPem();
		} else {
			responseCode = verifier.getLastError();
			responseData = verifier.getLastErrorMsg();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Pass.verifySigned SignVerifierM fail.");
		}
		resultJsonObj.addProperty("responseCode", responseCode);
		resultJsonObj.addProperty("responseData", responseData);
		resultJsonObj.addProperty("signContentStr", contentStr);
		resultJsonObj.addProperty("userCertStr", certPem);

		ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Pass.verifySigned End");
		return gson.toJson(resultJsonObj);
	}
	
	/**
	 * 전송된 DATA 복호화
	 * @param encData [Envelope DATA]
	 * @return 
	{
	  	"responseCode":0,
	  	"responseData":"MOSAHIGRXVSEUCIOFYOPHDCLMTXSMRED"
	}
	 */
	public String deEnvelopeData(String encData) {
		/* PASS ClientSecret */
		String encKey = null;
		/* PASS ClientToken */
		String clientToken = "";
		/* Envelope DATA 복호화 결과 */
		String envlpDataJson = "";
		/* Json의 응답 코드 */
		int responseCode = 0;
		/* Json 변환 클래스 객체 */
		Gson gson = new Gson();
		/* 리턴을 위해 객체 생성 */
		JsonObject resultJsonObj = new JsonObject();

		/* 설정파일 생성 */
		ZaldenorConfig zaldenorConfig = null;
		try {
			zaldenorConfig = new ZaldenorConfig();
		} catch (Exception e) {
			return "ZaldenorConfig Create Error.(" + e.toString() + ")";
		}

		/* Envelope DATA 복호화: 개인키가 있으면 RSA, 없으면 ClientSecret으로 AES */
		if(this.config.getPassPrikey() != null && !this.config.getPassPrikey().equals("")) {
			envlpDataJson = cipher.rsaDecrypt(encData, this.config.getPassPrikey(), "RSA/ECB/PKCS1Padding");
		} else {
			envlpDataJson = cipher.aesDecrypt(encData, this.config.getPassClientSecret(), "", false, "AES/CBC/PKCS5Padding");
		}
		String responseData = envlpDataJson;
		resultJsonObj.addProperty("responseCode", responseCode);
		resultJsonObj.addProperty("responseData", responseData);
		return gson.toJson(resultJsonObj);
	}
	
	/**
	 * 인증서 PEM 복원
	 * 
	 * @param cert
	 * @return
	 */
	public String genCertStrToPem(String cert) {
		if (!checkBase64(cert)) {
			cert = XWBase64Encoder.encode(cert.getBytes());
		}
		String newCert = decodeUrlSafe(cert);
		if (newCert.indexOf(PEMStart) >= 0)
			newCert.replace(PEMStart, "");
		if (newCert.indexOf(PEMEnd) >= 0)
			newCert.replace(PEMEnd, "");

		return PEMStart + newLine + newCert + newLine + PEMEnd + newLine;
	}

	/**
	 * 인증서 PEM 체크
	 * 
	 * @param certStr
	 * @return
	 */
	public boolean checkCertPEM(String certStr) {
		if (certStr != null) {
			if (certStr.indexOf(PEMStart + newLine) < 0 || certStr.indexOf(newLine + PEMEnd + newLine) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * URL-safe Base64 문자열을 일반 Base64 문자로 바꾸고 '=' 패딩을 붙임 (디코딩은 하지 않음)
	 * 
	 * @param base64
	 * @return
	 */
	public String decodeUrlSafe(String base64) {
		String padded = "";
		int paddingSize = (4 - (base64.length() % 4)) % 4;
		padded = base64.replaceAll("-", "+");
		padded = padded.replaceAll("_", "/");
		
		while (0 < paddingSize) {
			padded = padded + '=';
			paddingSize -= 1;
		}
		
		return padded;
	}

	/**
	 * 전송된 인증서가 Base64 Encoding인지 별도로 판단하기 위한 함수
	 * 
	 * @param base64
	 * @return
	 */
	public boolean checkBase64(String base64) {
		if (base64.startsWith("MI"))
			return true;
		if (base64.startsWith("mi"))
			return true;
		return false;
	}
	
	/**
	 * hex to byte[] util.
	 * 
	 * @param s
	 * @return
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
