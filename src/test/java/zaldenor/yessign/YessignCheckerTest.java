/*
 * Starts one SsnCheckServer for the whole class from an issued.txt record of serial, SSN and CA
 * DN. It runs ZaldenorChecker and ZaldenorCheckerV2 against that server, checking each return code
 * against getLastError and getLastErrorMsg. Other cases use a null host, a port with no listener
 * and a local socket whose reply is not a number. The last case checks that trace logging starts
 * only once the level is raised.
 */
package zaldenor.yessign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;

import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Against the check-server stand-in on this machine. */
public class YessignCheckerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * SER and SSN are the pair written to issued.txt, and CA is the DN on the same record.
	 */
	static final String HOST = "127.0.0.1", SER = "1234567", SSN = "8001011234567";
	static final String CA = "cn=yessignCA,ou=LicensedCA,o=yessign,c=kr";
	static SsnCheckServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		File issued = tmp.newFile("issued.txt");
		Files.write(issued.toPath(), ("# serial|ssn|ca dn\n" + SER + "|" + SSN + "|" + CA + "\n").getBytes());
		// Passes port 0 and reads the bound port back through getPort, so no fixed port is needed.
		server = new SsnCheckServer(0, issued.getPath());
		server.start();
		port = server.getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void answersEachCaseWithItsCode() throws Exception {
		ZaldenorChecker c = new ZaldenorChecker();
		// Codes seen: 0 for a match, 1 for a wrong SSN, 2 for an unknown serial, 9 for a serial
		// holding a newline.
		assertEquals(0, c.checkYessignSSN(HOST, port, SER, SSN, 1, 1));
		assertEquals(0, c.getLastError());
		assertEquals("OK", c.getLastErrorMsg());

		assertEquals(1, c.checkYessignSSN(HOST, port, SER, "8001011234568", 1, 1));
		assertEquals(1, c.getLastError());
		assertEquals(2, c.checkYessignSSN(HOST, port, "7654321", SSN, 1, 1));
		assertEquals("unknown serial number", c.getLastErrorMsg());
		assertEquals(9, c.checkYessignSSN(HOST, port, SER + "\nBROKEN", SSN, 1, 1));

		ZaldenorCheckerV2 v2 = new ZaldenorCheckerV2();
		// V2 also sends the CA DN; a DN other than the recorded one gives 3.
		assertEquals(0, v2.checkYessignSSN(HOST, port, CA, SER, SSN, 1, 1));
		assertEquals(3, v2.checkYessignSSN(HOST, port, "cn=other,c=kr", SER, SSN, 1, 1));
		assertEquals(3, v2.getLastError());
	}

	@Test
	public void takesTheSsnInHex() {
		ZaldenorChecker c = new ZaldenorChecker();
		// Takes the SSN hex-encoded; with the same input, a last argument of 1 gives 0 and 0 gives
		// 1.
		assertEquals(0, c.checkYessignSSN2(HOST, port, SER, Hex.toHexString(SSN.getBytes()), 1, 1, 1));
		assertEquals(1, c.checkYessignSSN2(HOST, port, SER, Hex.toHexString(SSN.getBytes()), 1, 1, 0));
	}

	@Test
	public void failsWithoutAHostOrAServer() throws Exception {
		ZaldenorChecker c = new ZaldenorChecker();
		// A null host gives 900 with this exact message.
		assertEquals(900, c.checkYessignSSN(null, port, SER, SSN, 1, 1));
		assertEquals("serviceIP is null.", c.getLastErrorMsg());
		int closed;
		// The socket is closed when the block ends, leaving a port with no listener; connecting
		// there gives 950 from both checkers.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(950, c.checkYessignSSN(HOST, closed, SER, SSN, 1, 1));
		assertEquals(950, new ZaldenorCheckerV2().checkYessignSSN(HOST, closed, CA, SER, SSN, 1, 1));
	}

	@Test
	public void closesTheConnectionWhenTheReplyIsNoNumber() throws Exception {
		List<Boolean> closedByClient = new ArrayList<>();
		try (ServerSocket s = new ServerSocket(0)) {
			// Serves the four calls below, one per checker method. Each connection gets a "busy"
			// reply and a shut-down output, then is read until the client closes it. Reaching end
			// of stream within 3 s adds true, and a timeout or other error adds false.
			Thread noNumber = new Thread(() -> {
				for (int call = 0; call < 4; call++)
					try (Socket a = s.accept()) {
						a.getOutputStream().write("busy\n".getBytes());
						a.shutdownOutput();
						a.setSoTimeout(3000);
						while (a.getInputStream().read() >= 0);
						closedByClient.add(true);
					} catch (Exception e) {
						closedByClient.add(false);
					}
			});
			noNumber.start();
			int p = s.getLocalPort();
			assertEquals(950, new ZaldenorChecker().checkYessignSSN(HOST, p, SER, SSN, 1, 1));
			assertEquals(950, new ZaldenorChecker().checkYessignSSN2(HOST, p, SER, SSN, 1, 1, 0));
			assertEquals(950, new ZaldenorCheckerV2().checkYessignSSN(HOST, p, CA, SER, SSN, 1, 1));
			assertEquals(950, new ZaldenorCheckerV2().checkYessignSSN2(HOST, p, CA, SER, SSN, 1, 1, 0));
			// join makes the worker's additions to the list visible here before it is compared.
			noNumber.join();
		}
		assertEquals(Arrays.asList(true, true, true, true), closedByClient);
	}

	@Test
	public void writesTheTraceOnceTheLevelAllowsIt() throws Exception {
		File dir = tmp.newFolder("log");
		// At the starting level the first check must create no file in the folder.
		ZaldenorLog.logInit(dir.getPath(), "yss");
		new ZaldenorChecker().checkYessignSSN(HOST, port, SER, SSN, 1, 1);
		assertEquals(0, dir.list().length);

		ZaldenorLog.logSetlevel(ZaldenorLog.LOG_TRACE);
		new ZaldenorChecker().checkYessignSSN(HOST, port, SER, SSN, 1, 1);
		// The only file must be named yss plus eight digits plus .log and hold the request and
		// response lines.
		String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
		assertTrue(dir.listFiles()[0].getName().matches("yss\\d{8}\\.log"));
		assertTrue(log.contains("[SSNCHECK] Request serviceCode[1], clientSER[" + SER + "]"));
		assertTrue(log.contains("[SSNCHECK] Response Code[0], Message[OK]"));
	}
}
