/*
 * Tests envelope handling with the server's certificate and key. A ZaldenorHttpJspPageEnv page
 * reads parameters from an enveloped query (eq) or post (ep) and sends requests without a usable
 * envelope to the error page. EnvelopeData reports why opening fails. A session opened with a
 * certificate exposes it through the request of ZaldenorServlet.
 */
package zaldenor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import zaldenor.TestClient;
import zaldenor.TestPki;
import zaldenor.crypto.Certificate;
import zaldenor.crypto.EnvelopeData;
import zaldenor.servlet.jsp.ZaldenorHttpJspPageEnv;

/** With conf/zaldenor_servlet.conf: the server certificate and key of conf/keydb. */
public class EnvelopedRequestsTest {

	static String envelope(String text, X509Certificate to) throws Exception {
		return EnvelopedRequestsTestSupport.envelope(text.getBytes("UTF-8"), to);
	}

	static X509Certificate server() throws Exception {
		return EnvelopedRequestsTestSupport.server();
	}

	/**
	 * A minimal page that initializes as a container would and echoes the sorted parameters it
	 * sees.
	 */
	static class EnvPage extends ZaldenorHttpJspPageEnv {
		EnvPage() throws Exception {
			init(SessionPagesTest.servletConfig());
		}

		public void _jspService(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print(SessionPagesTest.params(req));
		}
	}

	@Test
	public void theEnvPageReadsEnvelopedQueriesAndPosts() throws Exception {
		TestClient c = new TestClient();
		// Both requests write to the same client, so the output joins the GET's parameters and
		// then the POST's, with the repeated c kept in order.
		new EnvPage().service(TestClient.request("GET", "/env.jsp", "eq", envelope("a=1&b=two", server())), c.response());
		new EnvPage().service(TestClient.request("POST", "/env.jsp", "ep", envelope("c=3&c=%EA%B0%80", server())), c.response());
		assertEquals("a=1;b=two;c=3;c=가;", c.written.toString());
	}

	@Test
	public void theEnvPageRedirectsWithoutAnEnvelopeForTheServer() throws Exception {
		X509Certificate other = TestPki.selfSigned("c=kr,cn=other", TestPki.keyPair());
		// A request with no parameter and one with an envelope to another certificate each end in
		// a redirect to the configured error page, with no page output.
		String[][] requests = { {}, { "eq", envelope("a=1", other) } };
		for (String[] params : requests) {
			HttpServletResponse res = mock(HttpServletResponse.class);
			new EnvPage().service(TestClient.request("GET", "/env.jsp", params), res);
			verify(res).sendRedirect("http://localhost:8080/error.html");
			verify(res, never()).getWriter();
		}
	}

	@Test
	public void envelopeDataTellsWhyItFails() throws Exception {
		EnvelopeData e = new EnvelopeData(new ZaldenorConfig());
		assertEquals("a=1", e.deEnvelopeData(envelope("a=1", server())));

		// An envelope to another certificate returns null, with a nonzero code and a message
		// naming the server certificate.
		assertNull(e.deEnvelopeData(envelope("a=1", TestPki.selfSigned("c=kr,cn=other", TestPki.keyPair()))));
		assertTrue(e.getLastError() != 0);
		assertTrue(e.getLastErrorMsg().contains("not enveloped to the server certificate"));

		// Input that is not base64 also gives null, a nonzero code and a non-empty message.
		assertNull(e.deEnvelopeData("%%%not base64"));
		assertTrue(e.getLastError() != 0 && e.getLastErrorMsg().length() > 0);
	}

	@Test
	public void aSessionOpenedWithACertificateGivesItToThePage() throws Exception {
		String pem = TestPki.pem("CERTIFICATE", TestPki.selfSigned("c=kr,o=Test,cn=hong", TestPki.keyPair()).getEncoded());
		// The first client's session carries a certificate and the second client's does not.
		TestClient withCert = new TestClient("cert", pem), plain = new TestClient();

		ZaldenorServlet s = new ZaldenorServlet(new ZaldenorConfig(),
				TestClient.request("GET", "/p.jsp", "q", withCert.sid() + ";" + withCert.enc("a=1")), withCert.response());
		Certificate cert = s.request.getZaldenorUserCert();
		assertEquals(pem, cert.getCertPem());
		// The user id equals the certificate's cn, hong.
		assertEquals("hong", s.request.getZaldenorUserId());
		assertTrue(s.request.getZaldenorAuthType() != 0);

		s = new ZaldenorServlet(new ZaldenorConfig(),
				TestClient.request("GET", "/p.jsp", "q", plain.sid() + ";" + plain.enc("a=1")), plain.response());
		assertNull(s.request.getZaldenorUserCert());
		// Without a certificate the auth type is 0 and the user certificate is null.
		assertEquals(0, s.request.getZaldenorAuthType());
	}
}
