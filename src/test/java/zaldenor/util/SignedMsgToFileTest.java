/*
 * Checks that constructing SignedMsgToFile writes the given message to exactly one new file, found
 * by its suffix under target/signedmsg/ in a folder named for the current day as yyyyMMdd.
 */
package zaldenor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zaldenor.TestConfig;
import zaldenor.servlet.ZaldenorConfig;

public class SignedMsgToFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheMessageUnderTheDirectoryOfTheDay() throws Exception {
		// A log file name that ends in .log is a file of its own, not a folder.
		ZaldenorConfig cfg = TestConfig.load(tmp.getRoot(), "logFile=\"zaldenor_\"", "logFile=\"zaldenor.log\"");
		File day = new File("target/signedmsg/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		// The nanoTime suffix tells this run's file apart from files earlier runs left in the same
		// day's folder.
		String suffix = ".sig" + System.nanoTime();

		new SignedMsgToFile(cfg, "signed message", suffix);

		File[] files = day.listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(1, files.length);
		// The file name must be twenty digits followed by the suffix.
		assertTrue(files[0].getName().matches("\\d{20}" + java.util.regex.Pattern.quote(suffix)));
		assertEquals("signed message", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
	}
}
