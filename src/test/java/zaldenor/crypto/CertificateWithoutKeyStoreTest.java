package zaldenor.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestConfig;
import zaldenor.TestPki;

public class CertificateWithoutKeyStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void verifyFailsWithoutRootStoreDir() throws Exception {
		Certificate c = new Certificate(TestConfig.load(tmp.getRoot(), "rootStoreDir=\"conf/keydb\"", ""),
				TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,cn=a", TestPki.keyPair()).getEncoded()));
		assertEquals(-3010, c.VerifyCertificate());
		assertEquals(-3010, c.getLastError());
	}
}
