/*
 * Accepts enveloped requests in place of a session id. It overrides only service and keeps init,
 * the config check and the error paths of ZaldenorHttpJspPage. After the same missing-config 500
 * and transfer-mode calls, the request is wrapped in a ZaldenorHttpServletRequestEnv. A request
 * that is not enveloped goes to doStartSession or sendError. Any other request reaches
 * _jspService.
 */
package zaldenor.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorHttpServletRequestEnv;
import zaldenor.servlet.ZaldenorLog;

/*
 * JSP page base that accepts enveloped requests instead of session-id based ones.
 */ 
public abstract class ZaldenorHttpJspPageEnv extends ZaldenorHttpJspPage
{
    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String remoteAddr = request.getRemoteAddr();

        if (xecConfig == null)
        {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return;
        }

        xecConfig.isTransferMode(req.getRequestURI());
        xecConfig.isTransferModebyAddr(request.getServerName());

        // The wrapper is built before the envelope check because isEnveloped is asked of it, and
        // the same object is then handed to the page.
        ZaldenorHttpServletRequestEnv envRequest = new ZaldenorHttpServletRequestEnv(xecConfig, req);

        if (!envRequest.isEnveloped())
        {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPageEnv.service : [" + remoteAddr + "] invalid request.");

            if (xecConfig.useStartSession())
                doStartSession(req, res);
            else
                sendError(req, res);

            return;
        }

        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpJspPageEnv.service : [" + remoteAddr + "]");

        // Unlike the parent class, the response is passed through unwrapped.
        _jspService(envRequest, res);
    }
}
