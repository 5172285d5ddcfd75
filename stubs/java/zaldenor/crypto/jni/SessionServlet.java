/*
 * STAND-IN for the session handshake that the browser client performs against the product's
 * session server. It creates a session in ZaldenorLib's session table and hands the client its
 * session id and keys as plain text, one "name=value" a line.
 *
 * Parameters (all optional): bulk (1 = SEED, 2 = AES; default 2), hash (1 = HmacSHA1,
 * 2 = HmacSHA256; default 2), cert (a certificate PEM, recorded as the session's peer certificate
 * with auth type 1) and userid (the user id; else the certificate's cn). Any other bulk or hash,
 * like a cert that is no certificate, is refused with 400 and makes no session.
 */
package zaldenor.crypto.jni;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Hex;

public class SessionServlet extends HttpServlet
{
	private static final SecureRandom random = new SecureRandom();

	private static String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Hex.toHexString(b);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		String cert = req.getParameter("cert");
		String userId = req.getParameter("userid");
		String bulk = param(req, "bulk"), hash = param(req, "hash");
		if (bulk == null || hash == null)
		{
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "bulk and hash must be 1 or 2");
			return;
		}
		if (cert != null && cert.length() > 0)
		{
			ZaldenorLib lib = new ZaldenorLib(null);
			if (lib.extractCertInfo(cert.getBytes()) != 0)
			{
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, new String(lib.errMsg));
				return;
			}
			if (userId == null)
				userId = cn(new String(lib.cert_Subject));
		}
		else
			cert = null;

		String[] names = { "client_key", "client_IV", "client_MAC_key", "server_key", "server_IV", "server_MAC_key",
				"bulk_cipher_algorithm", "hash_algorithm" };
		String[] s = { hex(16), hex(16), hex(32), hex(16), hex(16), hex(32), bulk, hash,
				cert == null ? "0" : "1", cert, userId };
		String sessionId = hex(23);
		ZaldenorLib.sessions.put(sessionId, s);

		res.setContentType("text/plain");
		StringBuilder out = new StringBuilder("sid=").append(sessionId).append('\n');
		for (int i = 0; i < names.length; i++)
			out.append(names[i]).append('=').append(s[i]).append('\n');
		res.getWriter().print(out);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		doGet(req, res);
	}

	private static String param(HttpServletRequest req, String name)
	{
		String v = req.getParameter(name);
		return v == null || v.length() == 0 ? "2" : "1".equals(v) || "2".equals(v) ? v : null;
	}

	private static String cn(String dn)
	{
		for (String part : dn.split(","))
			if (part.startsWith("cn="))
				return part.substring(3);
		return null;
	}
}
