/*
 * Drives ZaldenorFilter and a ZaldenorHttpJspPage subclass with requests from TestClient. Each
 * request's q parameter is a session id, a semicolon and an encrypted block of the query. Pages
 * mark sensitive output between the BEGIN and END tags. The filter or page replaces each marked
 * part with script that calls BlockDec, which the client's decScripts turns back into text; in
 * transfer mode the replacement is a header carrying the server keys. Each test uses fresh
 * clients, so tests share no session state.
 */
package zaldenor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

import zaldenor.TestClient;
import zaldenor.TestConfig;
import zaldenor.filter.ZaldenorFilter;
import zaldenor.servlet.jsp.ZaldenorHttpJspPage;
import zaldenor.util.RawEnc;

/**
 * The filter and the JSP page with a configuration that has E2E partial (prefix e2e_), the SID
 * cookie, the page charset and selective transfer mode for /transfer.jsp and transfer.example.
 */
public class SessionPagesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Markers that pages put around output that must reach the browser encrypted.
	 */
	static final String BEGIN = "<!---BEGIN_ENC--->", END = "<!---END_ENC--->";

	@BeforeClass
	public static void configure() throws Exception {
		// Each pair is a setting as it stands and the value that replaces it.
		TestConfig.load(tmp.getRoot(), "useSIDCookie=\"false\"", "useSIDCookie=\"true\"",
				"usePageCharset=\"false\"", "usePageCharset=\"true\"",
				"<E2E e2eParam=\"none\"/>", "<E2E e2eParam=\"partial\" prefix=\"e2e_\"/>",
				"<PdaSettings transferMode=\"none\"/>", "<PdaSettings transferMode=\"selective\">"
						+ "<Transfer dir=\"/transfer.jsp\"/><Transfer addr=\"transfer.example\"/></PdaSettings>");
	}

	/** The parameters a page reads, sorted: name=value; for every value. */
	static String params(HttpServletRequest req) {
		// A TreeMap orders entries by name, so the output does not depend on request order, while
		// values of one name keep their own order. For example, c=3&d=x%26y&c=four gives
		// c=3;c=four;d=x&y;.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			StringBuilder sb = new StringBuilder();
			for (String v : req.getParameterValues(name))
				sb.append(name).append('=').append(v).append(';');
			sorted.put(name, sb.toString());
		}
		return String.join("", sorted.values());
	}

	static void printParams(ServletRequest req, javax.servlet.ServletResponse res) throws IOException {
		PrintWriter out = res.getWriter();
		out.print("<html>" + BEGIN + params((HttpServletRequest) req) + END + "</html>");
		out.flush();
	}

	/** Runs the filter; the chain prints the parameters unless another chain is given. */
	static void filter(HttpServletRequest req, HttpServletResponse res, FilterChain... chain) throws Exception {
		// The default chain prints the parameters inside one marked section.
		new ZaldenorFilter().doFilter(req, res, chain.length > 0 ? chain[0] : SessionPagesTest::printParams);
	}

	@Test
	public void filterDecryptsQueryAndPostAndEncryptsThePage() throws Exception {
		TestClient c = new TestClient();
		filter(TestClient.request("GET", "/params.jsp", "q", c.sid() + ";" + c.enc("a=1&b=two")), c.response());
		// The page holds the BlockDec script instead of the plain parameters.
		assertTrue(c.written.toString().contains("document.write(BlockDec(s));"));
		assertFalse(c.written.toString().contains("a=1"));
		assertEquals("a=1;b=two;", c.decScripts(c.written.toString()));

		TestClient p = new TestClient();
		// For POST, q holds just the session id and the encrypted body travels in p.
		filter(TestClient.request("POST", "/params.jsp", "q", p.sid(), "p", p.enc("c=3&d=x%26y&c=four")), p.response());
		assertEquals("c=3;c=four;d=x&y;", p.decScripts(p.written.toString()));

		HttpServletResponse refused = mock(HttpServletResponse.class);
		// A session id the server does not know gets 403 instead of a page.
		filter(TestClient.request("GET", "/params.jsp", "q", "0123456789;" + c.enc("a=1")), refused);
		verify(refused).sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	@Test
	public void filterPassesARequestWithoutQUntouched() throws Exception {
		HttpServletRequest req = TestClient.request("GET", "/params.jsp", "a", "plain");
		HttpServletResponse res = mock(HttpServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		filter(req, res, chain);
		// Without q, the chain receives the same request and response objects, and the wrapper
		// still returns plain parameters.
		verify(chain).doFilter(req, res);
		assertEquals("plain", new ZaldenorHttpServletRequest(req).getParameter("a"));
	}

	/** What the container hands a page at init: no init parameters, so ZaldenorConfDir is used. */
	static ServletConfig servletConfig() {
		ServletConfig sc = mock(ServletConfig.class);
		when(sc.getServletContext()).thenReturn(mock(ServletContext.class));
		return sc;
	}

	static class Page extends ZaldenorHttpJspPage {
		Page() throws Exception {
			init(servletConfig());
		}

		public void _jspService(HttpServletRequest req, HttpServletResponse res) throws IOException {
			PrintWriter out = res.getWriter();
			// Prints the session id the wrapper resolved, then the parameters, as one marked
			// section.
			out.print(BEGIN + "sid=" + ((ZaldenorHttpServletRequest) req).getZaldenorSessionId() + ";" + params(req) + END);
			out.flush();
		}
	}

	@Test
	public void jspPageServesAValidSessionAndRedirectsOthers() throws Exception {
		TestClient c = new TestClient();
		HttpServletResponse res = c.response();
		new Page().service(TestClient.request("GET", "/page.jsp", "q", c.sid() + ";" + c.enc("a=1&b=two")), res);
		assertEquals("sid=" + c.sid() + ";a=1;b=two;", c.decScripts(c.written.toString()));

		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		// The first request sets a SID cookie that holds the session id.
		verify(res).addCookie(cookie.capture());
		assertEquals("SID", cookie.getValue().getName());
		assertEquals(c.sid(), cookie.getValue().getValue());

		c.written.getBuffer().setLength(0);
		HttpServletRequest later = TestClient.request("GET", "/page.jsp");
		// A later request without q finds the session through that cookie, even among other
		// cookies, and sees no parameters.
		when(later.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x"), cookie.getValue() });
		new Page().service(later, c.response());
		assertEquals("sid=" + c.sid() + ";", c.decScripts(c.written.toString()));

		// A missing q, a q without a session id and a q with an unknown id all redirect to the
		// error page.
		for (String q : new String[] { null, ";" + c.enc("a=1"), "0123456789;" + c.enc("a=1") }) {
			HttpServletResponse r = mock(HttpServletResponse.class);
			new Page().service(TestClient.request("GET", "/page.jsp", "q", q), r);
			verify(r).sendRedirect("http://localhost:8080/error.html");
		}
	}

	@Test
	public void prefixedValuesAreDecryptedAgainInPartialE2E() throws Exception {
		TestClient c = new TestClient();
		// Only the value whose name has the e2e_ prefix is decrypted a second time; plain keeps
		// its encrypted text.
		String q = c.enc("e2e_pin=" + c.enc("1234") + "&plain=" + c.enc("5678"));
		filter(TestClient.request("GET", "/params.jsp", "q", c.sid() + ";" + q), c.response());
		assertEquals("e2e_pin=1234;plain=" + c.enc("5678") + ";", c.decScripts(c.written.toString()));
	}

	@Test
	public void transferModeWritesTheKeyHeaderOnlyForListedPathsAndAddresses() throws Exception {
		// Transfer mode applies to the listed path on any host and to any path on the listed
		// address. The page then carries the key header rather than BlockDec script.
		String[][] requests = { { "/transfer.jsp", "localhost" }, { "/params.jsp", "transfer.example" } };
		for (String[] r : requests) {
			TestClient c = new TestClient();
			HttpServletRequest req = TestClient.request("GET", r[0], "q", c.sid() + ";" + c.enc("a=1"));
			when(req.getServerName()).thenReturn(r[1]);
			filter(req, c.response());
			String page = c.written.toString();
			assertTrue(page, page.contains(transferHeader(c)));
			assertFalse(page.contains("BlockDec"));
		}
		Page page = new Page();
		for (String addr : new String[] { "transfer.example", "localhost" }) {
			TestClient c = new TestClient();
			HttpServletRequest req = TestClient.request("GET", "/page.jsp", "q", c.sid() + ";" + c.enc("a=1"));
			when(req.getServerName()).thenReturn(addr);
			page.service(req, c.response());
			// On the JSP page too, only localhost, which is not listed, gets BlockDec script;
			// transfer.example gets none.
			assertEquals(addr, addr.equals("localhost"), c.written.toString().contains("BlockDec"));
		}
	}

	static String transferHeader(TestClient c) {
		// The header lists the server MAC key, key and IV from the client's key map, followed by
		// UAGENT, BALGO and HALGO as fixed values.
		return "<!---BEGIN_ENC?SMACKEY=" + c.keys.get("server_MAC_key") + "&SKEY=" + c.keys.get("server_key") + "&SIV="
				+ c.keys.get("server_IV") + "&UAGENT=M&BALGO=2&HALGO=2&--->";
	}

	@Test
	public void transferModePassesEachBlockOnceWithItsHeader() throws Exception {
		for (boolean stream : new boolean[] { false, true }) {
			TestClient c = new TestClient();
			filter(TestClient.request("GET", "/transfer.jsp", "q", c.sid() + ";" + c.enc("a=1")), c.response(), (req, res) -> {
				// The prints split the markers across calls. Each BEGIN is replaced by the header
				// exactly once and END stays, which gives h x h y END z h p h h s1s2 END t.
				for (String p : new String[] { BEGIN + "x" + BEGIN + "y" + END + "z", BEGIN + "p" + BEGIN, BEGIN + "s1", "s2" + END + "t" })
					if (stream)
						res.getOutputStream().print(p);
					else
						res.getWriter().print(p);
			});
			String h = transferHeader(c);
			assertEquals(h + "x" + h + "y" + END + "z" + h + "p" + h + h + "s1s2" + END + "t",
					stream ? c.streamed.toString("UTF-8") : c.written.toString());
		}
	}

	@Test
	public void rawEncUsesKeysTakenFromTheSessionId() throws Exception {
		TestClient c = new TestClient();
		TestClient rule = new TestClient();
		// A second client whose six keys all equal the first 40 characters of the session id shows
		// that RawEnc takes its keys from that prefix.
		for (String k : new String[] { "client_key", "client_IV", "client_MAC_key", "server_key", "server_IV",
				"server_MAC_key" })
			rule.keys.put(k, c.sid().substring(0, 40));
		String[] got = new String[2];
		String secret = rule.enc("secret");
		// RawEnc runs inside the chain, where the request carries the session.
		filter(TestClient.request("GET", "/raw.jsp", "q", c.sid() + ";" + c.enc("a=1")), c.response(), (req, res) -> {
			RawEnc raw = new RawEnc();
			got[0] = raw.encrypt("hello", null, (HttpServletRequest) req);
			got[1] = raw.decrypt(null, secret, (HttpServletRequest) req);
		});
		assertEquals("hello", rule.dec(got[0]));
		assertEquals("secret", got[1]);
	}

	@Test
	public void forwardReachesAPageThatReadsTheDecryptedParameters() throws Exception {
		TestClient c = new TestClient();
		HttpServletRequest req = TestClient.request("GET", "/forward.jsp", "q", c.sid() + ";" + c.enc("a=fwd"));
		RequestDispatcher container = mock(RequestDispatcher.class);
		when(req.getRequestDispatcher("/second.jsp")).thenReturn(container);
		filter(req, c.response(), (r, s) -> ((HttpServletRequest) r).getRequestDispatcher("/second.jsp").forward(r, s));
		ArgumentCaptor<ServletRequest> forwarded = ArgumentCaptor.forClass(ServletRequest.class);
		verify(container).forward(forwarded.capture(), any());
		// The request handed on by forward still returns the decrypted value fwd.
		assertEquals("fwd", forwarded.getValue().getParameter("a"));
	}

	@Test
	public void aBlockThatDoesNotOpenFallsBackToThePlainParameter() throws Exception {
		TestClient good = new TestClient();
		String block = good.enc("a=secret");
		// Changes the block's last character so the block no longer decrypts, and the chain then
		// reads the plain a parameter.
		String q = good.sid() + ";" + block.substring(0, block.length() - 1) + (block.endsWith("0") ? "1" : "0");
		String[] seen = new String[1];
		filter(TestClient.request("GET", "/params.jsp", "q", q, "a", "plain"), good.response(),
				(req, res) -> seen[0] = req.getParameter("a"));
		assertEquals("plain", seen[0]);
		ZaldenorSession session = new ZaldenorSession(null, good.sid(), "/", "M");
		// Dropping the first two characters also makes BlockDecrypt return null, and so does
		// setting bulk_cipher_algorithm to 7 for the intact block.
		assertNull(new zaldenor.crypto.Cipher(null).BlockDecrypt(session, block.substring(2)));
		session.bulk_cipher_algorithm = 7;
		assertNull(new zaldenor.crypto.Cipher(null).BlockDecrypt(session, block));
	}

	@Test
	public void aTagSplitAcrossTwoPrintsStillEncrypts() throws Exception {
		TestClient c = new TestClient();
		filter(TestClient.request("GET", "/p.jsp", "q", c.sid() + ";" + c.enc("a=1")), c.response(), (req, res) -> {
			PrintWriter out = res.getWriter();
			// The BEGIN tag arrives in three pieces, through print, write and a second getWriter
			// call, and is still found. Text around the section passes through unchanged.
			out.print("<p>before<!---BEGI");
			out.write('N');
			res.getWriter().print("_ENC--->secret<!---END_ENC--->after</p>");
			res.getWriter().flush();
		});
		String page = c.written.toString();
		assertTrue(page.startsWith("<p>before<SCRIPT"));
		assertTrue(page.endsWith("after</p>"));
		assertEquals("secret", c.decScripts(page));
	}

	@Test
	public void netscapeTypeBrowsersGetUrlEncodedPartsSplitAfterScripts() throws Exception {
		TestClient c = new TestClient();
		HttpServletRequest req = TestClient.request("GET", "/p.jsp", "q", c.sid() + ";" + c.enc("a=1"));
		// With this User-Agent the section is URL-encoded, so the space becomes +, and it is split
		// after the script element into two BlockDec parts.
		when(req.getHeader("User-Agent")).thenReturn("Opera");
		filter(req, c.response(), (r, res) -> {
			res.getWriter().print(BEGIN + "<script>x()</script>b c" + END);
			res.getWriter().flush();
		});
		assertEquals(2, c.written.toString().split("BlockDec").length - 1);
		assertEquals(URLEncoder.encode("<script>x()</script>", "UTF-8") + "b+c", c.decScripts(c.written.toString()));
	}

	@Test
	public void theOutputStreamEncryptsToo() throws Exception {
		TestClient c = new TestClient();
		filter(TestClient.request("GET", "/p.jsp", "q", c.sid() + ";" + c.enc("a=1")), c.response(), (req, res) -> {
			javax.servlet.ServletOutputStream out = res.getOutputStream();
			out.print("<p>" + BEGIN + "a=" + req.getParameter("a") + END + "</p>");
			// A char and a boolean printed to the output stream after the section pass through
			// unchanged and are encoded as UTF-8.
			out.print('é');
			out.print(true);
			out.flush();
		});
		String page = c.streamed.toString("UTF-8");
		assertTrue(page.startsWith("<p><SCRIPT"));
		assertTrue(page.endsWith("</p>étrue"));
		assertEquals("a=1", c.decScripts(page));
	}

	@Test
	public void thePageCharsetParameterSetsTheCipherCharset() throws Exception {
		TestClient c = new TestClient();
		// The block holds the name URL-encoded in EUC-KR and encrypted with that charset, and the
		// charset parameter tells the filter to use EUC-KR.
		HttpServletRequest req = TestClient.request("GET", "/params.jsp", "q",
				c.sid() + ";" + c.enc("name=" + URLEncoder.encode("홍길동", "EUC-KR"), "EUC-KR"), "charset", "EUC-KR");
		String[] seen = new String[1];
		Map[] map = new Map[1];
		filter(req, c.response(), (r, res) -> {
			seen[0] = r.getParameter("name");
			r.setCharacterEncoding("EUC-KR");
			map[0] = r.getParameterMap();
		});
		// setCharacterEncoding(EUC-KR) reaches the underlying request twice, and the map read
		// after the chain's own call still holds the decoded name.
		verify(req, org.mockito.Mockito.times(2)).setCharacterEncoding("EUC-KR");
		assertEquals("홍길동", seen[0]);
		assertEquals(java.util.Arrays.asList("홍길동"), java.util.Arrays.asList((String[]) map[0].get("name")));
	}
}
