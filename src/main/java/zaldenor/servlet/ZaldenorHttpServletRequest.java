/*
 * Wraps a servlet request so that form parameters sent encrypted are decrypted with the session's
 * Cipher and served through the standard parameter getters. The encrypted query is the text after
 * the first ';' of the "q" parameter, and for POST the encrypted body is the "p" parameter. The
 * two-argument constructor picks the cipher charset and runs decrypt, which calls
 * buildFormParameters once per encrypted source. That fills formParms with name to value-list
 * entries and keeps the decrypted strings in query_string and posting_data. The main parameter
 * getters answer from formParms when either string is non-null and otherwise delegate to the
 * wrapped request; most other methods pass straight through to req.
 */
package zaldenor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import zaldenor.crypto.Certificate;
import zaldenor.crypto.Cipher;
import zaldenor.crypto.InvalidCertificateFormatException;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequest extends HttpServletRequestWrapper
	implements HttpServletRequest{
	
    /**
     * Public handle on the wrapped request; every delegating method and the decryption steps read
     * it directly.
     */
    public HttpServletRequest req;
	/**
	 * Maps each decrypted parameter name to a LinkedList of its String values in arrival order,
	 * with query values before post values.
	 */
	protected Hashtable formParms ;
    protected ZaldenorConfig config;
	protected ZaldenorSession zaldenorSession;
	protected Cipher cipher_instance;
	/**
	 * Whole decrypted query text, or null when none was decrypted; together with posting_data it
	 * decides whether the parameter getters use formParms or the wrapped request.
	 */
	protected String query_string;
    /**
     * Whole decrypted post text, or null; getContentLength reports its character count.
     */
    protected String posting_data;

    /**
     * Leaves config, session and cipher null and runs no decryption, so parameter lookups go to
     * the wrapped request; the envelope subclass uses this form and sets those fields itself.
     */
    public ZaldenorHttpServletRequest(HttpServletRequest  request) {
		super(request);
		req = request;
		formParms = new Hashtable();
	}

    public ZaldenorHttpServletRequest( ZaldenorSession xs,  HttpServletRequest  request) {
		super(request);
		req = request;
        zaldenorSession = xs;
        formParms = new Hashtable();
        config = xs.getZaldenorConfig();

        // When page charsets are enabled and the request names a non-empty "charset", that
        // encoding is applied to the request and given to the Cipher; an encoding the platform
        // rejects falls back to the default Cipher with a warning, as does a missing charset or a
        // disabled setting.
        if (config.getUsePageCharset()){
            String sCharset = request.getParameter("charset");
            if (sCharset != null && sCharset.length() > 0) {
                try {
                    setReqCharacterEncoding(sCharset);
                    ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                  "ZaldenorHttpServletRequest.constructor: charset [" +
                                    sCharset + "]");
                    cipher_instance = new Cipher(config, sCharset);
                } catch (java.io.UnsupportedEncodingException usex) {
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
                                  "ZaldenorHttpServletRequest.constructor: UnsupportedEncodingException [" +
                                    sCharset + "]");
                    cipher_instance = new Cipher(config);
                }
            }else {
                cipher_instance = new Cipher(config);
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
            }
        }else {
            cipher_instance = new Cipher(config);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
        }
		
		// Must follow cipher creation because buildFormParameters decrypts and URL-decodes through
		// cipher_instance.
		decrypt();
	}
	
    /**
     * Single path for applying an encoding to the wrapped request, used by the constructor and
     * setCharacterEncoding and open to subclasses.
     */
    protected void setReqCharacterEncoding(String enc) throws java.io.UnsupportedEncodingException{
        req.setCharacterEncoding(enc);
    }

	// parse form parameters and build list
	//
	private String buildFormParameters( String  enc_parms ){

		int start, end, len;
		LinkedList  strlist;
        String decparmvalue = "";
        String parmname;
        // The whole encrypted block is decrypted at once; a null result stops parsing before
        // formParms is touched and makes the caller record null.
        String decparms = cipher_instance.BlockDecrypt( zaldenorSession, enc_parms );
        if  ( decparms == null )          return null;

		// separate each name/value pair
		//
		start = 0;
		// Splits name=value pairs on '=' and '&'. Example "a=1&b=2": len is 6; the first pass
		// reads name "a" up to the '=' at 1, value "1" from 2 to the '&' at 3, and sets start to
		// 4; the second reads "b" and, finding no '&', takes the value up to len + 1 = 7, leaving
		// start at 8, which ends the loop.
		len = decparms.length() - 1;

		do {
			end = decparms.indexOf( '=', start );

			// Text with no further '=' is dropped, and a segment without '=' is joined into the
			// next name: in "a=1&x&b=2" the second name read is "x&b".
			if (end == -1 )   break;

			parmname = decparms.substring( start, end );
			start = end + 1;
			end = decparms.indexOf( '&', start );
			if (end == -1 )   end = len + 1;

			// Only the value is URL-decoded; the name is used exactly as it appears in the
			// decrypted text, and a value cannot hold a raw '&'.
			decparmvalue = cipher_instance.urlDecode (decparms.substring( start, end ));
			// Repeated names append to one list, so getParameter sees the first occurrence and
			// getParameterValues sees all of them in order.
			if ( formParms.containsKey( parmname )==false ) {
				strlist = new LinkedList();
				formParms.put(parmname,strlist);
			}
			strlist = (LinkedList)formParms.get( parmname );
			// method 1 decrypts only prefixed parameters, method 2 decrypts all of them
			boolean ownDecrypt = false;
			// Any method value other than 1 or 2 leaves values as the block decryption produced
			// them.
			switch ( config.getE2EMethod() ) {
		      case 1:
		          String e2ePrefix=config.getE2EPrefix();
		          ownDecrypt = e2ePrefix != null && parmname != null && parmname.startsWith(e2ePrefix);
		          break;
	           case 2:
		          ownDecrypt = true;
		          break;
            }
			if ( ownDecrypt ) {
		         ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypt e2e.");
		         String ownValue = cipher_instance.BlockOwnDecrypt(zaldenorSession,decparmvalue);
		         // A null or empty result from the second decryption keeps the block-decrypted
		         // value instead of storing nothing.
		         if ( ownValue != null && ownValue.length() > 0) {
		               decparmvalue=ownValue;
		         }
			}
              strlist.append(decparmvalue);
			  start = end + 1;

		}  while ( start <= len );
        
		// Returns the full decrypted text, which the caller stores as query_string or
		// posting_data.
		return  decparms;
	}
	
	
	/*
	 * Decrypt the encrypted query string and build the formParms table.
	 */
	private void decrypt()
	{
        String enc_parms;

                // Without a session id nothing is decrypted and formParms is left as it is.
                if (zaldenorSession==null ||zaldenorSession.getSessionId()==null) {
                    	ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequest.decrypt : sid is null. decrypt fail.");
                    	return;
                }

		String[] eq_parm = new String[2];
        enc_parms = req.getParameter("q");
        if ( enc_parms == null ) return ;
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                    "ZaldenorHttpServletRequest.decrypt : encrypted query string [" +
                                    enc_parms + "]");

		// Only the text after the first ';' is decrypted; a ';' at index 0 or no ';' at all skips
		// the query part, while the POST step below still runs.
		int qm_index = enc_parms.indexOf( ';' );

        if ( qm_index > 0 && qm_index < enc_parms.length() ) {
            eq_parm[0] = enc_parms.substring( qm_index+1 );
            if ( eq_parm[0] == null ) return ;
            query_string =  buildFormParameters( eq_parm[0]  );
            if ( query_string != null ){
                 ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
					            "ZaldenorHttpServletRequest.decrypt : decrypted query string [" +
                                query_string.length() + " chars]");
            }else {
                 ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                 "ZaldenorHttpServletRequest.decrypt : decrypted query string is null." );
            }

        }

        // Post data is decrypted only for the exact method string "POST" and after the query part,
        // so post values follow query values in each list.
        if  ( ( req.getMethod() ).equals("POST") ) {
            eq_parm[1] = req.getParameter("p");
            if ( eq_parm[1] == null ) return ;
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                            "ZaldenorHttpServletRequest.decrypt : encrypted posting data [" +
                            eq_parm[1] + "]");
            posting_data = buildFormParameters ( eq_parm[1] );
            if ( posting_data != null ){
                    ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                    "ZaldenorHttpServletRequest.decrypt : decrypted posting data [" +
                                    posting_data.length() + " chars]");
            }else {
                 ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                 "ZaldenorHttpServletRequest.decrypt : decrypted posting data is null." );
            }
        }
	}
	
	
	/**
	+ Returns the value of the named attribute as an Object, or null if no attribute of the given name exists.
	*/
	public java.lang.Object getAttribute(java.lang.String name){
		return req.getAttribute( name );
	}

	/**
	 * Returns an Enumeration containing the names of the attributes available to this request.
	 */
	public java.util.Enumeration getAttributeNames(){
		return req.getAttributeNames();
	}

	/**
	 * Returns the name of the authentication scheme used to protect the servlet.
	 */
	public java.lang.String getAuthType(){
		return req.getAuthType();
	}

	/**
	 * Returns the name of the character encoding used in the body of this request.
	 */
	public java.lang.String getCharacterEncoding() {
		return req.getCharacterEncoding();
	}

	/**
	 * Returns the length of the decrypted posting data, or 0 if there is none.
	 */
	public int getContentLength() {
                // Counts characters of the decrypted post text, not bytes of the request body.
                if (posting_data != null) return posting_data.length();
		else			  return 0;
	}

	/**
	 * Returns the MIME type of the body of the request, or null if the type is not known.
	 */
	public java.lang.String getContentType() {
		return req.getContentType();
	}

	public Cookie[] getCookies(){
		return req.getCookies();
	}

	public long getDateHeader(String name) {
		return req.getDateHeader(name);
	}

	public String getHeader(String name) {
		return req.getHeader(name);
	}

	public java.util.Enumeration getHeaderNames(){
		return req.getHeaderNames();
	}

	public javax.servlet.ServletInputStream getInputStream()
                            			throws java.io.IOException {
    	return req.getInputStream();
	}

	public int getIntHeader(String name) {
		return req.getIntHeader(name);
	}

	public java.lang.String getMethod(){
		return req.getMethod();
	}

	/**
	 * Returns the value of a request parameter as a String, or null if the parameter does not exist.
	 */
	public java.lang.String getParameter(java.lang.String name) {
		String value  = "";
		
		// Until decryption has produced text, every lookup goes to the wrapped request.
		if ((query_string ==  null) && (posting_data == null)) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
							": get paremeter from HttpServletRequest - " + name  + "[" + req.getParameter( name ) + "]");
			return req.getParameter( name );
	    }
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
						":" + name);
		value = getParameterValue(name);
		// A name missing from formParms, or an empty table, is looked up in the wrapped request.
		if (value == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
							": get paremeter from HttpServletRequest - " + name  + "[" + req.getParameter( name ) + "]");
			return req.getParameter( name );
		}
		// a blank decrypted value falls back to a non-blank plain request value
		if (value.trim().equals("")) {
			// For a decrypted value of blanks and a plain value "x" the result is "x"; if the
			// plain value is null or blank the decrypted blank value is returned.
			String reqValue = req.getParameter( name );
			if (reqValue == null) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
								":" + name);
				return getParameterValue(name);
			}
			if (reqValue.trim().equals("")) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
								":" + name);
				return getParameterValue(name);
			}
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
							": get paremeter from HttpServletRequest - " + name  + "[" + req.getParameter( name ) + "]");
			return req.getParameter( name );
		}
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter " +
						":" + name);
		return getParameterValue(name);

	}
	
	/**
	 * Returns an Enumeration of String objects containing the names of the parameters contained in this request.
	 */
	public java.util.Enumeration getParameterNames(){
		        // In decrypted mode only names in formParms are listed, in Hashtable order,
		        // leaving out plain request parameters that getParameter can still fall back to.
		        if ((query_string ==  null) && (posting_data == null)) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameterNames " +
							    ": get paremeter names from HttpServletRequest ");
		                return  req.getParameterNames();
		        } else {
				return formParms.keys() ;
			}
	}

    	/**
         * Returns an Enumeration of String objects containing the names of the parameters contained in this request.
         */
        public java.util.Enumeration getParameterNames2(){
                // Always the wrapped request's own names, whether or not anything was decrypted.
                return  req.getParameterNames();
        }

	   /**
    	 * Returns the value of a request parameter as a String, or null if the parameter does not exist.
     	 */
    public java.lang.String getParameterValue(java.lang.String name) {
            String value = null;
            LinkedList strlist;

            // Reads formParms only, with no fallback: null when the table is empty or lacks the
            // name; the list is reset before the read so the first stored value is returned.
            if ( formParms.size() > 0 ) {
                    strlist = (LinkedList)formParms.get( name );
                    if ( strlist == null ) return value;
			

                    if ( strlist.size() > 0 ) {
                            strlist.reset();
                            value = (String)strlist.nextElement();
                    } else
                            value = null;
            }

            return value;
    }

	/**
	 * Returns an array of String objects containing all of the values the given request parameter has, or null if the parameter does not exist.
	 */
	public java.lang.String[] getParameterValues(java.lang.String name) {

		LinkedList strlist;
		String[] values = null;

               	// Until decryption yields text, values come from the wrapped request.
               	if ((query_string ==  null) && (posting_data == null)) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
									"ZaldenorHttpServletRequest.getParameterValues " +
									": get paremeters value from HttpServletRequest ");
                	return req.getParameterValues(name);
                }

		// An empty formParms gives null without asking the wrapped request, while a name missing
		// from a non-empty table falls back to it.
		if ( formParms.size() > 0 ) {
                        strlist = (LinkedList)formParms.get(name);
       	                if ( strlist == null ) {
							ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
										"ZaldenorHttpServletRequest.getParameterValues " +
										": get paremeters value from HttpServletRequest_eyebbrow ");
							return req.getParameterValues(name);

						}
			if ( strlist.size() > 0 ) {
				// Copies the list after resetting it, keeping arrival order: "a=1&a=2" gives the
				// array {"1", "2"}.
				values  = new String[strlist.size()];
				strlist.reset();

				for ( int i = 0 ; i < strlist.size(); i++ ) {
					values[i] = (String)strlist.nextElement();
				}
			} else {
		                values = null;
			}
		}

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
						"ZaldenorHttpServletRequest.getParameterValues():" +
						name);
		return values;
	}

	public java.lang.String getPathInfo(){
		return req.getPathInfo();
	}

	public java.lang.String getPathTranslated(){
		return req.getPathTranslated ();
	}

	public java.lang.String getProtocol(){
		return req.getProtocol();
	}

	public java.lang.String getQueryString() {
		// Returns the decrypted query text, not the raw URL query, and null when nothing was
		// decrypted.
		return  query_string;
	}

	public java.io.BufferedReader getReader()
								throws java.io.IOException {
		return req.getReader();
	}

	public java.lang.String getRealPath(java.lang.String path){
		return req.getRealPath ( path );
	}

	public java.lang.String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	public java.lang.String getRemoteHost(){
		return req.getRemoteHost();
	}

	public java.lang.String getRemoteUser(){
		return req.getRemoteUser();
	}

	public java.lang.String getRequestURI(){
		return req.getRequestURI();
	}

	public java.lang.StringBuffer getRequestURL(){
		return req.getRequestURL();
	}

    public java.util.Map getParameterMap() {
        // In decrypted mode a new Hashtable is built on each call, mapping each formParms name to
        // its getParameterValues array.
        if ((query_string ==  null) && (posting_data == null)) return req.getParameterMap();
        // The decrypted parameters, as getParameterNames and getParameterValues give them.
        Hashtable map = new Hashtable();
        for (Enumeration e = formParms.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

	/*
	 * Override the setCharacterEncoding to build the formParms again.
	 */
	public void  setCharacterEncoding( String env ) throws java.io.UnsupportedEncodingException{

		// set character encoding: This statement must be run before getInputStream().
        setReqCharacterEncoding(env);
        // With page charsets disabled only the wrapped request's encoding changes and formParms
        // keeps its entries; otherwise the table is cleared before decrypting again, because
        // buildFormParameters appends to existing lists and would duplicate every value.
        if (config.getUsePageCharset()){
            // re build the cipher_instance.
            cipher_instance = new Cipher(config, env);
            // decrypt the parameters again, into an empty table.
            formParms.clear();
            decrypt();
        }
	}

    	public String getRequestedSessionId() {
		return req.getRequestedSessionId();
	}

	public java.lang.String getScheme() {
		return req.getScheme();
	}

	public java.lang.String getServerName() {
		return req.getServerName();
	}

	public int getServerPort() {
		return req.getServerPort();
	}

	public java.lang.String getServletPath() {
		return req.getServletPath();
	}

	public   HttpSession getSession(){
		return req.getSession();
	}

	public   HttpSession getSession(boolean create){
		return req.getSession( create );
	}

	/*
	 * Return the authentication type of the Zaldenor session.
	 */
	public int getZaldenorAuthType(){
                // Needs a session, which only the two-argument constructor sets; after the
                // one-argument constructor zaldenorSession is null and this and the other session
                // getters throw NullPointerException.
                return zaldenorSession.getAuthType() ;
    }

    public ZaldenorSession getZaldenorSession(){
    	return zaldenorSession;
    }
    public String getZaldenorSessionId() {
                return zaldenorSession.getSessionId();
    }

	/*
	 * Return the Certificate of the user.
	 */
	public Certificate getZaldenorUserCert() {
		try {
			// A peer PEM that Certificate rejects as badly formatted yields null instead of an
			// exception.
			return new Certificate(config, zaldenorSession.getPeerPem());
		} catch (InvalidCertificateFormatException ex) {
			return null;
		}
	}

        /*
         * Return the user ID of the user.
		 */
        public java.lang.String getZaldenorUserId (){
                return zaldenorSession.getUserId();
        }

	public boolean isRequestedSessionIdFromCookie() {
		return req.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return req.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return req.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return req.isRequestedSessionIdValid();
	}

	public void setAttribute(java.lang.String name, java.lang.Object obj){
		req.setAttribute( name, obj );
	}

	@Override
	public String getContextPath() {
		return req.getContextPath();
	}

	@Override
	public Enumeration getHeaders(String name) {
		return req.getHeaders(name);
	}

	@Override
	public Principal getUserPrincipal() {
		return req.getUserPrincipal();
	}

	@Override
	public boolean isUserInRole(String role) {
		return req.isUserInRole(role);
	}

	@Override
	public Locale getLocale() {
		return req.getLocale();
	}

	@Override
	public Enumeration getLocales() {
		return req.getLocales();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// Puts the session on the wrapped request under "ZaldenorSession", then hands that
		// request, not this wrapper, to a ZaldenorRequestDispatcher.
		req.setAttribute("ZaldenorSession",zaldenorSession);
		return new ZaldenorRequestDispatcher(path, req);
	}

	@Override
	public boolean isSecure() {
		return req.isSecure();
	}

  @Override
  public void removeAttribute(String attributeName) {
    req.removeAttribute(attributeName);
  }

}
