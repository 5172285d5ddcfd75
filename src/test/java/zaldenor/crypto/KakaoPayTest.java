/*
 * Checks that the signed-message verifier accepts a CMS SignedData message in base64 or in hex,
 * and that its JSON answer reports the content and the signer certificate. It also checks that the
 * same message is refused once one signature byte is changed. A fresh key pair and self-signed
 * certificate feed signed(), whose DER output is encoded both ways and passed through verify().
 */
package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import zaldenor.TestPki;

public class KakaoPayTest {

	/**
	 * Builds SHA256withRSA SignedData with the content encapsulated (the true argument) and the
	 * signer certificate embedded, so the DER alone carries everything the verifier reads back.
	 */
	private static byte[] signed(KeyPair keys, X509Certificate cert, String content) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return g.generate(new CMSProcessableByteArray(content.getBytes("UTF-8")), true).getEncoded();
	}

	private static JsonObject verify(String msg) {
		// The verifier gets a null configuration here, and its string answer is parsed as a JSON
		// object.
		return JsonParser.parseString(new KakaoPay(null).verifySigned(msg)).getAsJsonObject();
	}

	@Test
	public void verifiesBase64AndHexMessagesAndRefusesAnAlteredSignature() throws Exception {
		KeyPair keys = TestPki.keyPair();
		X509Certificate cert = TestPki.selfSigned("c=kr,o=Test,cn=signer", keys);
		byte[] der = signed(keys, cert, "pay 1000 won");

		for (String msg : new String[] { Base64.getEncoder().encodeToString(der), TestPki.hex(der) }) {
			JsonObject r = verify(msg);
			assertEquals(0, r.get("responseCode").getAsInt());
			assertEquals("pay 1000 won", r.get("signContentStr").getAsString());
			assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()), r.get("userCertStr").getAsString());
		}

		SignerInformation signer = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
		byte[] sig = signer.getSignature();
		// Finds the signature's hex inside the message's hex and replaces hex characters 20 and
		// 21, which are byte 10. The new value is 00, or 01 when byte 10 already is zero, so the
		// byte always changes; for example 3a becomes 00.
		String altered = TestPki.hex(der).replace(TestPki.hex(sig),
				TestPki.hex(sig).substring(0, 20) + (sig[10] == 0 ? "01" : "00") + TestPki.hex(sig).substring(22));
		assertNotEquals(0, verify(altered).get("responseCode").getAsInt());
	}
}
