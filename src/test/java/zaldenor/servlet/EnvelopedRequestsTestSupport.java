/*
 * server() reads the certificate from conf/keydb/server.pem, and the one-argument envelope
 * addresses it. The two-argument form makes one key-transport recipient for the given certificate
 * and encrypts the content with AES-128-CBC.
 */
package zaldenor.servlet;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/** Envelopes as the client makes them: CMS EnvelopedData, base64. */
public class EnvelopedRequestsTestSupport {
	public static X509Certificate server() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream("conf/keydb/server.pem"));
	}

	/** An envelope to the server certificate of conf/keydb. */
	public static String envelope(byte[] content) throws Exception {
		return envelope(content, server());
	}

	public static String envelope(byte[] content, X509Certificate to) throws Exception {
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		// Both builders name the provider BC, which must be registered with the JCA before these
		// calls, or no envelope can be made.
		g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to).setProvider("BC"));
		return Base64.getEncoder().encodeToString(g.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded());
	}
}
