/*
 * STAND-IN for the yessign SSN check server that ZaldenorChecker and ZaldenorCheckerV2 call.
 * A small TCP server: it reads one SSN_CHECK request as the checkers write it (a 4-digit length,
 * then KEY=value lines), answers a code on the first line and a message on the second, and closes
 * the connection. The answers come from a file of issued certificates, one a line:
 *
 *     serial|ssn|ca-dn        (ca-dn is checked only when the request carries CADN; '#' starts a comment)
 *
 * Codes: 0 match, 1 SSN does not match the serial, 2 unknown serial, 3 CA DN does not match,
 * 9 request not readable. With ISHEX=1 the SSN is the hex of its bytes.
 *
 * Start: java -cp target/classes zaldenor.yessign.SsnCheckServer <port> <file>
 */
package zaldenor.yessign;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SsnCheckServer extends Thread
{
	private final ServerSocket server;
	private final Map<String, String[]> issued = new HashMap<String, String[]>();

	public SsnCheckServer(int port, String file) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			String[] f = line.trim().split("\\|");
			if (f.length >= 2 && !line.trim().startsWith("#"))
				issued.put(f[0].trim(), f);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket s = server.accept())
			{
				OutputStream out = s.getOutputStream();
				out.write(answer(s).getBytes("UTF-8"));
				out.flush();
			}
			catch (IOException e)
			{
			}
		}
	}

	private String answer(Socket s)
	{
		Map<String, String> req = new HashMap<String, String>();
		String ssn;
		try
		{
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] len = new byte[4];
			in.readFully(len);
			byte[] body = new byte[Integer.parseInt(new String(len, "US-ASCII"))];
			in.readFully(body);
			String[] lines = new String(body, "UTF-8").split("\n");
			if (!lines[0].equals("SSN_CHECK"))
				throw new IOException();
			for (int i = 1; i < lines.length; i++)
				req.put(lines[i].substring(0, lines[i].indexOf('=')), lines[i].substring(lines[i].indexOf('=') + 1));
			ssn = req.get("SSNNUM");
			if ("1".equals(req.get("ISHEX")) && ssn != null)
				ssn = new String(org.bouncycastle.util.encoders.Hex.decode(ssn));
		}
		catch (Exception e)
		{
			return "9\nrequest can not be read\n";
		}
		String[] cert = issued.get(req.get("SERNUM"));
		if (cert == null)
			return "2\nunknown serial number\n";
		if (!cert[1].trim().equals(ssn))
			return "1\nSSN does not match the serial number\n";
		if (req.containsKey("CADN") && (cert.length < 3 || !cert[2].trim().equalsIgnoreCase(req.get("CADN"))))
			return "3\nCA DN does not match\n";
		return "0\nOK\n";
	}

	public static void main(String[] args) throws IOException
	{
		SsnCheckServer s = new SsnCheckServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("SSN check stand-in listening on 127.0.0.1:" + s.getPort());
		s.setDaemon(false);
		s.start();
	}
}
