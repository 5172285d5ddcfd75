/*
 * Hands servlet code a response whose body stream and writer are Zaldenor wrappers created lazily
 * around those of res. The constructor takes the config from the session, and each wrapper is
 * built from the session, that config's buffer size and, when the page-charset flag is on, the
 * character encoding res reports at that moment. Each wrapper is then cached in a field. A charset
 * set after the first getOutputStream or getWriter call is therefore not passed to that wrapper.
 */
package zaldenor.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps a servlet response so that body output goes through Zaldenor stream and writer wrappers,
 * while every header, status, cookie and buffer call passes straight to res.
 */
public class ZaldenorHttpServletResponse implements HttpServletResponse{
	private boolean bCallSessionStart;
	
	/**
	 * The wrapped response, set once in the constructor; every forwarding method and both wrapper
	 * builders read it.
	 */
	public HttpServletResponse res;
	private ZaldenorConfig config;
	/**
	 * Null until the first getWriter call, then reused; it is cached apart from the output stream
	 * wrapper.
	 */
	private ZaldenorPrintWriter zaldenor_servlet_writer=null;
	private ZaldenorOutputStream zaldenor_servlet_outputstream=null;
	private ZaldenorSession zaldenorSession;
	
	/**
	 * The session must not be null, since its config is read here and used by every later log call
	 * and wrapper build.
	 */
	public ZaldenorHttpServletResponse(ZaldenorSession zaldenorSession,HttpServletResponse res){
		this.res=res;
		this.zaldenorSession=zaldenorSession;
		this.config = zaldenorSession.getZaldenorConfig();
		this.bCallSessionStart = false;
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletResponse.constructor");
	}
	
	public void addCookie(Cookie cookie) {
		res.addCookie(cookie);
	}

	public boolean containsHeader(String name) {
		return res.containsHeader(name);
	}

	public String encodeRedirectURL(String url) {
		return res.encodeRedirectURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return res.encodeRedirectUrl(url);
	}

	public String encodeURL(String url) {
		return res.encodeURL(url);
	}

	public String encodeUrl(String url) {
		return res.encodeUrl(url);
	}
	
	public String getCharacterEncoding() {
		return res.getCharacterEncoding();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		// getCharacterEncoding is asked on every call, before the cache check, so the log shows
		// the current charset even when the cached wrapper is returned.
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletResponse.getOutputStream :" + getCharacterEncoding());
		if(zaldenor_servlet_outputstream != null) return zaldenor_servlet_outputstream;
		// With the flag on, the encoding string passed is whatever res reports now, for example
		// the charset of an earlier setContentType call.
		if(config.getUsePageCharset()){
			// The buffer size comes from the Zaldenor config, not from setBufferSize on this
			// response.
			zaldenor_servlet_outputstream = new ZaldenorOutputStream(zaldenorSession,res.getOutputStream(),config.getResponseBufferSize(), getCharacterEncoding());
		}else{
			zaldenor_servlet_outputstream = new ZaldenorOutputStream(zaldenorSession,res.getOutputStream(),config.getResponseBufferSize());
		}
		// The first call builds the wrapper around res's stream; later calls return it.
		return zaldenor_servlet_outputstream;
	}

	public PrintWriter getWriter() throws IOException {
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletResponse.getWriter : "+getCharacterEncoding());
		// The same charset, buffer-size and first-call rules as getOutputStream apply.
		if(zaldenor_servlet_writer != null) return zaldenor_servlet_writer;
		if(config.getUsePageCharset()){
			// res.getWriter is asked only on this first call, so the underlying writer is fixed
			// from then on.
			zaldenor_servlet_writer = new ZaldenorPrintWriter(zaldenorSession,res.getWriter(),config.getResponseBufferSize(), getCharacterEncoding());
		}else{
			zaldenor_servlet_writer = new ZaldenorPrintWriter(zaldenorSession,res.getWriter(),config.getResponseBufferSize());
		}
		return zaldenor_servlet_writer;
	}

	public void sendError(int sc) throws IOException {
		res.sendError(sc);
	}

	public void sendError(int sc, String msg) throws IOException {
		res.sendError(sc, msg);
	}

	public void sendRedirect(String location) throws IOException {
		res.sendRedirect(location);
	}

	public void setContentLength(int len) {
		res.setContentLength(len);
	}

	/**
	 * A charset given here changes what getCharacterEncoding reports, and so what a wrapper made
	 * afterwards receives.
	 */
	public void setContentType(String type) {
		res.setContentType(type);
	}

	public void setDateHeader(String name, long date) {
		res.setDateHeader(name, date);
	}

	public void setHeader(String name, String value) {
		res.setHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		res.setIntHeader(name, value);
	}

	public void setStatus(int sc) {
		res.setStatus(sc);
	}

	public void setStatus(int sc, String sm) {
		res.setStatus(sc, sm);
	}
	
	public void addDateHeader(String name, long date) {
		res.addDateHeader(name, date);
	}

	public void addHeader(String name, String value) {
		res.addHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		res.addIntHeader(name, value);
	}

	/**
	 * Only res is flushed; the cached Zaldenor wrappers are not called here.
	 */
	public void flushBuffer() throws IOException {
		res.flushBuffer();
	}

	/**
	 * Reports res's buffer, which can differ from the config buffer size given to the wrappers.
	 */
	public int getBufferSize() {
		return res.getBufferSize();
	}

	public Locale getLocale() {
		return res.getLocale();
	}

	public boolean isCommitted() {
		return res.isCommitted();
	}

	/**
	 * Clears res only; the cached wrappers stay in their fields and are returned by later
	 * getWriter or getOutputStream calls.
	 */
	public void reset() {
		res.reset();
	}

	public void resetBuffer() {
		res.resetBuffer();
	}

	public void setBufferSize(int size) {
		res.setBufferSize(size);
	}

	/**
	 * By the servlet rules a locale can also set the charset, which then reaches a wrapper only if
	 * set before it is built.
	 */
	public void setLocale(Locale locale) {
		res.setLocale(locale);
	}

	
	
}
