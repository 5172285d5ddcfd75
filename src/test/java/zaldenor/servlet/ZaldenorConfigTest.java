/*
 * Runs ZaldenorConfig's main in a child JVM on one configuration file per call and checks what it
 * prints, its exit code and, in one test, the log file it writes. main launches the child, gathers
 * its merged output and stores the exit code in the shared field exit, so each test reads exit
 * right after the call it concerns. mainOn writes an XML text to a temporary file first and then
 * calls main on it. The cases cover the shipped file, masking of secrets in the log, selective
 * transfer and IP sets, and the license path and E2E modes.
 */
package zaldenor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each configuration is loaded once per JVM, so every file is tried in a JVM of its own. */
public class ZaldenorConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit code of the last child started by main, set only after waitFor returns.
	 */
	private int exit;

	/**
	 * Reads all output before waitFor; a child that filled the pipe buffer would otherwise block,
	 * and waitFor would never return.
	 */
	private String main(String path) throws Exception {
		// Uses the running JVM's own java binary and class path, so the child finds ZaldenorConfig
		// and the test resources.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ZaldenorConfig.class.getName(), path)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		exit = p.waitFor();
		// Decoded as UTF-8; the assertions expect '\n' line ends.
		return out.toString("UTF-8");
	}

	private String mainOn(String xml) throws Exception {
		// Same file name on every call, so a second mainOn in one test overwrites the first file.
		File f = new File(tmp.getRoot(), "zaldenor_servlet.conf");
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return main(f.getPath());
	}

	@Test
	public void mainPrintsEverySectionOfTheFileAndFailsForAMissingOne() throws Exception {
		// Relative path, resolved against the working directory that the child inherits from the
		// test run.
		String out = main("conf/zaldenor_servlet.conf");
		assertEquals(0, exit);
		// Each line must be followed by '\n', so "IPCount : 0" would not match "IPCount : 01".
		for (String line : new String[] { "General-logDir : target", "Certificate-rootStoreDir : conf/keydb",
				"RmpCert-useRmp : 0", "PdaSettings-transferMode : none", "SFRA-addr : localhost",
				"PSFRA-addrPort : 7100", "XECURERA-addrPort : 7200", "XECURECA-addrPort : 7300",
				"KMB-sfraPort2 : 7001", "AuthorizedCertificateSettings : //cn=yessignCA,ou=LicensedCA,o=yessign,c=kr",
				"TSA-Port : 7400", "HashCount : 0", "IPCount : 0", "E2E e2eParam : none" })
			assertTrue(line, out.contains(line + "\n"));
		assertFalse(out.contains("warning"));

		// A path in the temporary folder that was never created; the child must exit with 1.
		main(new File(tmp.getRoot(), "none.conf").getPath());
		assertEquals(1, exit);
	}

	@Test
	public void theLogMasksPasswordsAndPinsThatMainPrints() throws Exception {
		// logDir is the temporary root, so the log named by logFile lands where the test reads it
		// below.
		String out = mainOn("<Z version=\"7.0\"><General logDir=\"" + tmp.getRoot() + "\" logFile=\"z.log\" logLevel=\"2\"/>"
				+ "<Certificate serverKeyPwd=\"pw-1\" encPIN=\"pin-2\"/><TimeStamp tsaPwd=\"pw-3\"/></Z>");
		// Standard output shows the secret values in clear; only the log must mask them.
		assertTrue(out.contains("Certificate-serverKeyPwd : pw-1\n") && out.contains("TSA-Pwd : pw-3\n"));
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "z.log").toPath()), "UTF-8");
		for (String line : new String[] { "Certificate-serverKeyPwd", "Certificate-encPIN", "TSA-Pwd" })
			assertTrue(line, log.contains(line + " : ****\n"));
		assertFalse(log.contains("pw-") || log.contains("pin-"));
	}

	@Test
	public void selectivePartialFileWithAnotherVersion() throws Exception {
		// Version 6.0 gives the version warning; the Other element's dir /x is not part of the
		// expected Transfer block.
		String out = mainOn("<Z version=\"6.0\"><General logLevel=\"10\"/>"
				+ "<PdaSettings transferMode=\"selective\"><Transfer dir=\"/a\"/><Transfer addr=\"10.0.0.1\"/>"
				+ "<Other dir=\"/x\"/><Transfer dir=\"/b\" addr=\"10.0.0.2\"/></PdaSettings>"
				+ "<InValidSearchIPSettings count=\"4\" ipSets=\"1.1.1.1,2.2.2.2,3.3.3.3,\"/>"
				+ "<E2E e2eParam=\"partial\" prefix=\"e2e_\"/></Z>");
		assertEquals(0, exit);
		assertTrue(out.contains("warning! conf. file version is missed or wrong!"));
		// All Transfer addresses print first, then all dirs, each group in document order, so
		// entries carrying only one attribute are kept.
		assertTrue(out.contains("PdaSettings-transferMode : selective\n"
				+ "PdaSettings-Transfer-addr : 10.0.0.1\nPdaSettings-Transfer-addr : 10.0.0.2\n"
				+ "PdaSettings-Transfer-dir : /a\nPdaSettings-Transfer-dir : /b\n"));
		// The count of 4 with three values and a trailing comma prints a fourth IPSets as null.
		assertTrue(out.contains("IPCount : 4\nIPSets : 1.1.1.1\nIPSets : 2.2.2.2\nIPSets : 3.3.3.3\nIPSets : null\n"));
		assertTrue(out.contains("E2E e2eParam : partial\nE2E prefix : e2e_\n"));
		// With no licenseFileLocation, the license path is built from the folder holding the
		// configuration file.
		assertTrue(out.contains("license file path[" + tmp.getRoot().getPath() + "/license_xw.exp]"));

		// Count 1 with two values: the first value must follow the count.
		out = mainOn("<Z version=\"7.0\"><General logLevel=\"10\"/><InValidSearchIPSettings count=\"1\" ipSets=\"1.1.1.1,2.2.2.2\"/></Z>");
		assertEquals(0, exit);
		assertTrue(out.contains("IPCount : 1\nIPSets : 1.1.1.1\n"));
	}

	@Test
	public void licenceLocationAndE2EOutsidePartialMode() throws Exception {
		String out = mainOn("<Z version=\"7.0\"><General logLevel=\"10\" licenseFileLocation=\"/opt/lic\"/>"
				+ "<E2E e2eParam=\"all\" prefix=\"e2e_\"/></Z>");
		// A location without a trailing slash gets one added.
		assertTrue(out.contains("license file path[/opt/lic/license_xw.exp]"));
		// The prefix prints as null when e2eParam is not partial.
		assertTrue(out.contains("E2E e2eParam : all\nE2E prefix : null\n"));
		assertFalse(out.contains("warning"));

		// A trailing slash gives the same path, not a doubled slash.
		out = mainOn("<Z version=\"7.0\"><General logLevel=\"10\" licenseFileLocation=\"/opt/lic/\"/>"
				+ "<E2E e2eParam=\"other\"/></Z>");
		assertTrue(out.contains("license file path[/opt/lic/license_xw.exp]"));
		// An unknown e2eParam prints as none.
		assertTrue(out.contains("E2E e2eParam : none\n"));
	}
}
