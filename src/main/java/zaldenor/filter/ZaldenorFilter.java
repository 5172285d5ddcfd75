/*
 * Servlet filter that, when a request carries a non-empty "q" parameter, builds a ZaldenorServlet
 * from a new ZaldenorConfig and the raw request and response, logs a trace line, and passes that
 * object's own request and response down the chain in place of the originals. Requests without "q"
 * pass through untouched. ZaldenorServletException or ZaldenorServletConfigException raised inside
 * the try block becomes a 403 or 500 error.
 */
package zaldenor.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorServlet;
import zaldenor.servlet.ZaldenorServletConfigException;
import zaldenor.servlet.ZaldenorServletException;

public class ZaldenorFilter implements Filter {

	public ZaldenorFilter() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		ZaldenorHttpServletRequest xReq = null;
        ZaldenorHttpServletResponse xRes = null;
        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpRes = (HttpServletResponse)response;

		String qValue = httpReq.getParameter("q");
        // An empty value counts as absent, so "?q=" takes the plain pass-through branch.
        if( qValue != null && (!"".equals(qValue)) ) {
	        try {
	        	ZaldenorServlet zaldenorServlet = new ZaldenorServlet( new ZaldenorConfig(), httpReq, httpRes );

	        	xReq = zaldenorServlet.request;
	        	xRes = zaldenorServlet.response;

	        	// A missing "p" parameter is appended as the text "null".
	        	ZaldenorLog.write ( zaldenorServlet.getZaldenorSession().getZaldenorConfig(), ZaldenorLog.LOG_TRACE, new StringBuffer("ZaldenorFilter.doFilter : ZaldenorServlet Created. q=[").append(httpReq.getParameter("q")).append("], p=[").append(httpReq.getParameter("p")).append("]").toString() );

	        	// Downstream filters and the servlet see the ZaldenorServlet's request and
	        	// response, not the container's.
	        	chain.doFilter( xReq, xRes );

			} catch(ZaldenorServletException xse) {
				xse.printStackTrace();
				// The error goes out on the original response, because xRes is still null if the
				// ZaldenorServlet constructor threw.
				httpRes.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch(ZaldenorServletConfigException xsce) {
				xsce.printStackTrace();
				httpRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
	    } else {
	    	chain.doFilter( httpReq, httpRes );
	    }
	}

	public void destroy() {
	}
}
