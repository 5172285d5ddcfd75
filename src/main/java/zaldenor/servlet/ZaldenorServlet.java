/*
 * Builds the request and response wrappers for one call, in a fixed order. It checks the
 * configuration, takes the session id from the q parameter and works out a browser letter from
 * User-Agent. It then marks transfer mode on the configuration and looks up the session. Only a
 * session found by the native library yields wrappers; otherwise the constructor throws.
 */
package zaldenor.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps a request of a valid session and its response, as ZaldenorFilter needs them: the session
 * id is taken from the q parameter and transfer mode is marked as ZaldenorHttpJspPage.service
 * does.
 */
public class ZaldenorServlet
{
	public ZaldenorHttpServletRequest request;
	public ZaldenorHttpServletResponse response;
	private ZaldenorSession zaldenorSession;

	public ZaldenorServlet(ZaldenorConfig config, HttpServletRequest req, HttpServletResponse res)
	throws ZaldenorServletException, ZaldenorServletConfigException
	{
		if (config == null)
			throw new ZaldenorServletConfigException("ZaldenorServlet : no configuration");

		String q = req.getParameter("q");
		int index = q == null ? -1 : q.indexOf(';');
		// The id is the text before the first ';'. For example, "abc;x" gives "abc" and "abc"
		// gives "abc". ";x" gives null, and so does a missing q.
		String sessionId = (q == null || index == 0) ? null : (index < 0 ? q : q.substring(0, index));

		String browserInfo = req.getHeader("User-Agent");
		String browserType;
		// A missing User-Agent counts as "M". "Gecko" counts only at index 1 or later, so a header
		// that starts with it gives "N".
		if (browserInfo == null || browserInfo.indexOf("MSIE") != -1)
			browserType = "M";
		else if (browserInfo.indexOf("Gecko") > 0)
			browserType = "G";
		else
			browserType = "N";

		// Both results are ignored; the calls run before the session is built so the configuration
		// is marked first.
		config.isTransferMode(req.getRequestURI());
		config.isTransferModebyAddr(req.getServerName());

		zaldenorSession = new ZaldenorSession(config, sessionId, req.getRequestURI(), browserType);
		// A null id here means the lookup in the native session table failed.
		if (zaldenorSession.getSessionId() == null)
			throw new ZaldenorServletException("ZaldenorServlet : invalid session id [" + sessionId + "]");

		request = new ZaldenorHttpServletRequest(zaldenorSession, req);
		response = new ZaldenorHttpServletResponse(zaldenorSession, res);
	}

	public ZaldenorSession getZaldenorSession()
	{
		return zaldenorSession;
	}
}
