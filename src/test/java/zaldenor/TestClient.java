/*
 * Plays the browser's side against the server code. The constructor calls SessionServlet for a
 * session and keeps each "name=value" line of its reply in keys. enc and dec then build and open
 * blocks in the same layout Cipher uses: hex cipher text followed by a hex MAC. enc uses the
 * client keys and dec the server keys. request and response return Mockito mocks. Writer output
 * collects in written and stream output in streamed, and both are shared by every response the
 * object makes.
 */
package zaldenor;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Hex;

import zaldenor.crypto.jni.SessionServlet;

/** The browser client's part: a session from the handshake stand-in, its block cipher, and requests. */
public class TestClient {
	static {
		// SEED comes from the BouncyCastle provider, so the provider must be registered before any
		// cipher is built.
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	public final Map<String, String> keys = new HashMap<String, String>();
	public final StringWriter written = new StringWriter();
	public final ByteArrayOutputStream streamed = new ByteArrayOutputStream();

	/** Opens a session through the handshake stand-in; params: name, value, ... */
	public TestClient(String... params) throws Exception {
		HttpServletResponse res = response();
		new SessionServlet().service(request("GET", "/session", params), res);
		for (String line : written.toString().split("\n"))
			keys.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		// Clearing the buffer keeps the handshake lines out of what later responses write.
		written.getBuffer().setLength(0);
	}

	public String sid() {
		return keys.get("sid");
	}

	public static HttpServletRequest request(String method, String uri, String... params) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1] == null ? null : new String[] { params[i + 1] });
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn(method);
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getServerName()).thenReturn("localhost");
		when(req.getServerPort()).thenReturn(8080);
		// The header contains MSIE, so ZaldenorServlet classes every request made here as browser
		// "M".
		when(req.getHeader("User-Agent")).thenReturn("Mozilla/4.0 (compatible; MSIE 8.0)");
		// Only the first value of a name is returned, matching getParameter on a real request.
		when(req.getParameter(anyString())).thenAnswer(a -> {
			String[] v = map.get(a.getArgument(0));
			return v == null ? null : v[0];
		});
		when(req.getParameterValues(anyString())).thenAnswer(a -> map.get(a.getArgument(0)));
		when(req.getParameterNames()).thenAnswer(a -> java.util.Collections.enumeration(map.keySet()));
		return req;
	}

	public HttpServletResponse response() throws Exception {
		HttpServletResponse res = mock(HttpServletResponse.class);
		when(res.getWriter()).thenReturn(new PrintWriter(written, true));
		when(res.getCharacterEncoding()).thenReturn("UTF-8");
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				streamed.write(b);
			}
		});
		return res;
	}

	private Cipher cipher(int mode, String side) throws Exception {
		// "1" picks SEED; any other value, including a missing one, picks AES.
		String name = "1".equals(keys.get("bulk_cipher_algorithm")) ? "SEED" : "AES";
		Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding", "BC");
		// Keys and IVs are cut or zero-padded to 16 bytes, as Cipher does on the server.
		c.init(mode, new SecretKeySpec(Arrays.copyOf(Hex.decode(keys.get(side + "_key")), 16), name),
				new IvParameterSpec(Arrays.copyOf(Hex.decode(keys.get(side + "_IV")), 16)));
		return c;
	}

	private Mac mac(String side) throws Exception {
		// "1" picks HmacSHA1 and anything else HmacSHA256; the MAC key is used at full length.
		String name = "1".equals(keys.get("hash_algorithm")) ? "HmacSHA1" : "HmacSHA256";
		Mac m = Mac.getInstance(name);
		m.init(new SecretKeySpec(Hex.decode(keys.get(side + "_MAC_key")), name));
		return m;
	}

	/** A block as the client sends it: encrypted with the client keys, MAC behind. */
	public String enc(String text) throws Exception {
		return enc(text, "UTF-8");
	}

	public String enc(String text, String charset) throws Exception {
		// The client keys used here are the ones Cipher.BlockDecrypt checks and opens with.
		byte[] e = cipher(Cipher.ENCRYPT_MODE, "client").doFinal(text.getBytes(charset));
		return Hex.toHexString(e) + Hex.toHexString(mac("client").doFinal(e));
	}

	/** Opens a block the server wrote, checking its MAC with the server keys. */
	public String dec(String hex) throws Exception {
		byte[] b = Hex.decode(hex);
		Mac m = mac("server");
		// The MAC length follows the algorithm: 20 bytes for HmacSHA1, 32 for HmacSHA256. A
		// 48-byte block under HmacSHA256 thus leaves 16 bytes of cipher text.
		byte[] e = Arrays.copyOf(b, b.length - m.getMacLength());
		if (!Arrays.equals(m.doFinal(e), Arrays.copyOfRange(b, e.length, b.length)))
			throw new IllegalStateException("MAC");
		return new String(cipher(Cipher.DECRYPT_MODE, "server").doFinal(e), "UTF-8");
	}

	/** The clear text of every BlockDec script in a page, in order. */
	public String decScripts(String page) throws Exception {
		StringBuilder out = new StringBuilder();
		// Splitting on the script opening tag yields one piece per script; the text before the
		// first tag is skipped by the check below.
		for (String script : page.split("<SCRIPT LANGUAGE='JavaScript'>\n")) {
			if (!script.contains("BlockDec(s)"))
				continue;
			StringBuilder hex = new StringBuilder();
			// A block may be spread over many "s += '...';" lines; their hex is joined in order
			// before one dec call.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("s \\+= '([0-9a-f]*)';").matcher(script);
			while (m.find())
				hex.append(m.group(1));
			out.append(dec(hex.toString()));
		}
		return out.toString();
	}
}
