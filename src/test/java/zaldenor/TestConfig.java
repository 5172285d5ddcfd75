package zaldenor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import zaldenor.servlet.ZaldenorConfig;

/** Loads conf/zaldenor_servlet.conf with some attributes changed, as this JVM's configuration. */
public class TestConfig {
	/** changes: text of the file, its replacement, ... */
	public static ZaldenorConfig load(File dir, String... changes) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("conf/zaldenor_servlet.conf")), "UTF-8");
		for (int i = 0; i < changes.length; i += 2)
			xml = xml.replace(changes[i], changes[i + 1]);
		File f = new File(dir, "zaldenor_servlet.conf");
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return new ZaldenorConfig(f.getPath());
	}
}
