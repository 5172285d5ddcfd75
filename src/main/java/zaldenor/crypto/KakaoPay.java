/*
 * Decodes a signed CMS message, checks the first signer's signature with Bouncy Castle, and
 * returns the signed text and the signer's certificate as a JSON string. verifySigned takes either
 * base64 or hex input; it picks the decoder with checkBase64 and hexStringToByteArray, and it
 * prepares the certificate text with checkCertPEM and genCertStrToPem. Every outcome, including
 * failures, comes back as JSON with a numeric responseCode and a responseData message, so the
 * public methods do not throw checked exceptions. deEnvelopeData performs no decryption: it echoes
 * its input as responseData with code 0.
 */
package zaldenor.crypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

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

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;
import zaldenor.util.XWBase64Encoder;

public class KakaoPay {
	/* Zaldenor 설정 */
	ZaldenorConfig config;

	/* 정상적인 인증서 구분 PEM Format */
	String PEMStart = "-----BEGIN CERTIFICATE-----";
	/**
	 * These PEM marker strings are shared by genCertStrToPem, which writes them, and checkCertPEM,
	 * which looks for them.
	 */
	String PEMEnd = "-----END CERTIFICATE-----";
	/**
	 * The line separator is a bare LF, so checkCertPEM does not match markers that are followed by
	 * CRLF.
	 */
	String newLine = "\n";

	/**
	 * 인증서 복원 및 원문추출
	 * 
	 * @param config
	 */
	public KakaoPay(ZaldenorConfig config) {
		// verifySigned does not read this field; it loads its own ZaldenorConfig for logging.
		this.config = config;
	}

	/**
	 * Error codes used here: 23010 for signature or certificate failures, 34070 for a CMS parse
	 * error, 72500 for an encoding error, 73030 for an unknown algorithm and 34290 for an invalid
	 * key. On success, responseCode is 0 and responseData is empty.
	 */
	public String verifySigned(String signed) {
		/* Json의 응답 코드 */
		int responseCode = 0;
		/* Json의 응답코드 메시지 */
		String responseData = "";
		/* Json 변환 클래스 객체 */
		Gson gson = new Gson();
		/* 사용자 인증서 */
		String userCertStr = "";
		// These two values are filled inside the try block, so if an exception occurs first they
		// stay empty (or null for userCert) in the final JSON.
		String signContentStr = "";
		byte[] userCert = null;
		/* Json Format의 리턴을 위해 객체 생성 */
		JsonObject resultJsonObj = new JsonObject();
		/* 인증서 검증을 위해 설정값을 가져옴 */
		ZaldenorConfig zaldenorConfig = null;

		// If this fails, zaldenorConfig stays null and is still passed to every ZaldenorLog.write
		// call below.
		try {
			zaldenorConfig = new ZaldenorConfig();
		} catch (Exception e) {
			System.out.println("ZaldenorConfig Create Error." + e.getMessage());
		}

		try {
			// Registering the provider is required for the "BC" name used by the verifier builder.
			// A repeat call on later invocations leaves the provider list unchanged.
			Security.addProvider(new BouncyCastleProvider());

			byte[] b = null;
			// Input that starts with "MI" or "mi" is treated as base64; anything else is parsed as
			// hex, so a hex string with an odd length throws here.
			if (checkBase64(signed)) {
				// Base64 Encoding인지 혹은 Hex StringToByte 값인지 체크
				b = XWBase64Decoder.decode(signed);
			} else {
				b = hexStringToByteArray(signed);
			}

			// Malformed DER makes this throw CMSException, which produces code 34070.
			CMSSignedData s = new CMSSignedData(b);
			Store certStore = s.getCertificates();
			SignerInformationStore signers = s.getSignerInfos();
			Collection<?> c = signers.getSigners();
			Iterator<?> it = c.iterator();
			// The message must contain encapsulated content, because the text returned to the
			// caller comes from here and is decoded as UTF-8.
			byte[] signContent = (byte[]) s.getSignedContent().getContent();
			signContentStr = new String(signContent,"UTF-8");

			// Only the first signer is checked; any other signers are ignored.
			SignerInformation signer = (SignerInformation) it.next();

			Collection<?> certCollection = certStore.getMatches(null);
			Iterator<?> certIt = certCollection.iterator();

			// This certificate is only a placeholder. It is replaced at the later conversion by
			// the certificate that matches the signer.
			X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);

			// The certificate is looked up by the signer identifier, so the signature is checked
			// against the key that actually signed, not just the first certificate in the store.
			X509CertificateHolder certificateHolder = (X509CertificateHolder) certStore.getMatches(signer.getSID()).iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificateHolder))) {
				responseCode = 23010;
				responseData = "Signature Verifier fail.";
				// An early return on failure leaves out userCertStr and signContentStr, so callers
				// get only the code and message.
				resultJsonObj.addProperty("responseCode", responseCode);
				resultJsonObj.addProperty("responseData", responseData);
				ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned Signature Verifier fail.");
				return gson.toJson(resultJsonObj);
			}

			try {
				cert = new JcaX509CertificateConverter().getCertificate(certificateHolder);
			} catch (CertificateException e) {
				responseCode = 23010;
				responseData = e.getMessage();
				resultJsonObj.addProperty("responseCode", responseCode);
				resultJsonObj.addProperty("responseData", responseData);

				ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CertificateException : " + responseData);
				return gson.toJson(resultJsonObj);
			}

			// These DER bytes are base64-encoded after the try block to form userCertStr.
			userCert = cert.getEncoded();
			Signature clientSig = Signature.getInstance(cert.getSigAlgName());
			clientSig.initVerify(cert.getPublicKey());
			clientSig.update(signContentStr.getBytes());

		} catch (CMSException e) {
			responseCode = 34070;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CMSException : " + responseData);
		} catch (UnsupportedEncodingException e) {
			responseCode = 72500;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned UnsupportedEncodingException : " + responseData);
		} catch (CertificateException e) {
			responseCode = 23010;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned CertificateException : " + responseData);
		} catch (NoSuchAlgorithmException e) {
			responseCode = 73030;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned NoSuchAlgorithmException : " + responseData);
		} catch (InvalidKeyException e) {
			responseCode = 34290;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned InvalidKeyException : " + responseData);
		} catch (SignatureException e) {
			responseCode = 23010;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned SignatureException : " + responseData);
		} catch (OperatorCreationException e) {
			responseCode = 23010;
			responseData = e.getMessage();
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "KakaoPay.verifySigned OperatorCreationException : " + responseData);
		}

		// 인증서 입력/가공
		try {
			// If userCert is still null because of an earlier error, any exception from this step
			// is caught here, and userCertStr stays empty.
			userCertStr = XWBase64Encoder.encode(userCert);
			// The PEM wrapping is applied only when checkCertPEM accepts the string, so otherwise
			// userCertStr stays plain base64.
			if (checkCertPEM(userCertStr)) {
				userCertStr = genCertStrToPem(userCertStr);
			}
		} catch (Exception e) {
			ZaldenorLog.write(zaldenorConfig, ZaldenorLog.LOG_WARNING, "SignVerifier.checkSimplAuth create Certificate exception : " + e.getMessage());
		}

		resultJsonObj.addProperty("userCertStr", userCertStr);
		resultJsonObj.addProperty("signContentStr", signContentStr);
		resultJsonObj.addProperty("responseCode", responseCode);
		resultJsonObj.addProperty("responseData", responseData);
		return gson.toJson(resultJsonObj);
	}

	/**
	 * 전송된 DATA를 그대로 응답 Json에 담아 반환
	 * 
	 * @param data
	 * @return 
	{
	  	"responseCode":0,
	  	"responseData":"MOSAHIGRXVSEUCIOFYOPHDCLMTXSMRED"
	}
	 */
	public String deEnvelopeData(String data) {
		/* Json의 응답 코드 */
		int responseCode = 0;
		/* Json 변환 클래스 객체 */
		Gson gson = new Gson();
		/* 리턴을 위해 객체 생성 */
		JsonObject resultJsonObj = new JsonObject();
		responseCode = 0;
		String responseData = data;
		resultJsonObj.addProperty("responseCode", responseCode);
		resultJsonObj.addProperty("responseData", responseData);
		return gson.toJson(resultJsonObj);
	}

	/**
	 * 인증서 복원
	 * 
	 * @param cert
	 * @return
	 */
	public String genCertStrToPem(String cert) {
		// Text that does not start with "MI" or "mi" is first base64-encoded from its
		// platform-default bytes, and then it is normalised and wrapped between the BEGIN and END
		// lines, each ending in LF.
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
	 * 이용기관 인증서 PEM 체크
	 * 
	 * @param certStr
	 * @return
	 */
	public boolean checkCertPEM(String certStr) {
		// A null input returns true; otherwise both the header followed by LF and the footer
		// surrounded by LFs must be present.
		if (certStr != null) {
			if (certStr.indexOf(PEMStart + newLine) < 0 || certStr.indexOf(newLine + PEMEnd + newLine) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Base64 Encoding인지 확인을 위해 String 검증을 체크하는 함수
	 * 
	 * @param base64
	 * @return
	 */
	public boolean checkBase64(String base64) {
		// The check is case-sensitive and covers only these two prefixes, so "Mi" goes to the hex
		// path, and a null argument throws NullPointerException.
		if (base64.startsWith("MI"))
			return true;
		if (base64.startsWith("mi"))
			return true;
		return false;
	}

	/**
	 * URL-safe Base64 문자열을 일반 Base64 문자로 바꾸고 '=' 패딩을 붙임 (디코딩은 하지 않음)
	 * 
	 * @param base64
	 * @return
	 */
	public String decodeUrlSafe(String base64) {
		String padded = "";
		// The padding brings the length up to a multiple of 4: a length of 10 gives (4 - 2) % 4 =
		// 2 '=' characters, and a length of 8 gives (4 - 0) % 4 = 0.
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
	 * hex to byte[] util.
	 * 
	 * @param s
	 * @return
	 */
	public byte[] hexStringToByteArray(String s) {
		// Each pair of characters becomes one byte, high nibble first, so "0A1f" becomes {0x0A,
		// 0x1F}. An odd length throws StringIndexOutOfBoundsException on the last pair.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

}
