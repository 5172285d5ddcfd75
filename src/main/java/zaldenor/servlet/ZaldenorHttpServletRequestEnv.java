/*
 * Builds the request's parameter table from envelope-protected data rather than session-encrypted
 * data. The constructor sets the charset, a Cipher used here only for URL decoding, and an
 * EnvelopeData, then decrypt opens the "eq" and "ep" parameters and parses each result into the
 * inherited formParms. It also fills the inherited query_string and posting_data, so the parent's
 * getters answer from the decoded table. No ZaldenorSession is set, and the parent's private
 * decrypt never runs because the one-argument parent constructor is used.
 */
package zaldenor.servlet;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.EnvelopeData;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequestEnv extends ZaldenorHttpServletRequest {
	/**
	 * True when at least one of "eq" or "ep" was opened; isEnveloped reports it.
	 */
	protected boolean isEnv=false;
	protected EnvelopeData envelope=null;
		
	public ZaldenorHttpServletRequestEnv( ZaldenorConfig c, HttpServletRequest  request) {
		super(request);
		super.req = request;
        // Replaces the table made by the parent constructor; config is set here because the
        // logging below reads it.
        super.formParms = new Hashtable();
        super.config = c;
        
        // Same charset choice as the parent: with page charsets on, a non-empty "charset" goes to
        // the request, Cipher and EnvelopeData, and an unsupported one falls back to defaults with
        // a warning.
        if (c.getUsePageCharset()){
            String sCharset = request.getParameter("charset");
            if (sCharset != null && sCharset.length() > 0) {
                try {
                    setReqCharacterEncoding(sCharset);
                    super.cipher_instance = new Cipher(c, sCharset);
                    envelope = new EnvelopeData(c, sCharset);
                    ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                                  "ZaldenorHttpServletRequestEnv.constructor: charset [" +
                                    sCharset + "]");

                } catch (java.io.UnsupportedEncodingException usex) {
                    super.cipher_instance = new Cipher(c);
                    envelope = new EnvelopeData(c);
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
                                  "ZaldenorHttpServletRequestEnv.constructor: UnsupportedEncodingException [" +
                                    sCharset + "]");
                }
            }else {
                super.cipher_instance = new Cipher(c);
                envelope = new EnvelopeData(c);
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.constructor");
            }
        }else {
            super.cipher_instance = new Cipher(c);
            envelope = new EnvelopeData(c);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.constructor");
        }

        isEnv = decrypt();
    }	

	// parse form parameters and build list
	//
	private void buildFormParameters( String  eparms ){

		int start, end, len;
		LinkedList  strlist;
        String parmvalue = "";
        String parmname;


	// Same pair splitting as the parent, but len is the full length and no second decryption is
	// applied. For "a=1&b=2", len is 7 and "b" gets "2" from 6 up to 7; start becomes 8 and the
	// loop ends. For "a=1&", parsing stops after "a" because start 4 is not below 4.
	if (eparms == null) 	return;

	// separate each name/value pair
	start = 0;
        len = eparms.length() ;

    	do {
			// get parameter name
			end = eparms.indexOf( '=', start );
			if (end == -1 )   break;
			parmname = eparms.substring( start, end );

			// get parameter value
			start = end + 1;
			end = eparms.indexOf( '&', start );
			if (end == -1 )   end = len;
			parmvalue = cipher_instance.urlDecode(eparms.substring( start, end ));

			// add parameter to Hashtable strlist
			if ( super.formParms.containsKey( parmname )==false ) {
				strlist = new LinkedList();
				super.formParms.put(parmname,strlist);
			}
			strlist = (LinkedList)super.formParms.get( parmname );
			strlist.append(parmvalue);

			start = end + 1;

		}  while ( start < len );
	}
	
	
	/*
	 * Decrypt the enveloped query string and build the formParms table.
	 */
	private boolean decrypt()
	{
		boolean nretval=false;
		String clear_qs=null;
		String enc_qs=null;
		
		// "eq" and "ep" are checked whatever the HTTP method; query values are parsed first, so
		// for a repeated name they come before post values.
		if ( (enc_qs=super.req.getParameter("eq")) != null) {
        	ZaldenorLog.write(super.config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequestEnv.decrypt : enveloped query string [" + enc_qs + "]");
			// A failed unwrap leaves the matching string null and logs the envelope's error code
			// and message.
			if ( (clear_qs=envelope.deEnvelopeData(enc_qs)) != null) {
	        	ZaldenorLog.write(super.config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequestEnv.decrypt : deEnveloped query string [" + clear_qs.length() + " chars]");
		        super.query_string=clear_qs;
				buildFormParameters (clear_qs);
				nretval = true;
			}
			else{
		        ZaldenorLog.write(super.config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope query string. [" + envelope.getLastError() + ":" + envelope.getLastErrorMsg() + "]");
			}
		}
		
		if ((enc_qs=super.req.getParameter("ep")) != null) {
        	ZaldenorLog.write(super.config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequestEnv.decrypt : enveloped post data [" + enc_qs + "]");
			if ( (clear_qs=envelope.deEnvelopeData(enc_qs)) != null) {
	        	ZaldenorLog.write(super.config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequestEnv.decrypt : deEnveloped post data [" + clear_qs.length() + " chars]");
		        super.posting_data=clear_qs;
				buildFormParameters (clear_qs);
				nretval = true;
			}
			else{
		        ZaldenorLog.write(super.config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope post data [" + envelope.getLastError() + ":" + envelope.getLastErrorMsg() + "]");
			}
		}

		// Reads the parameters again only to log when neither is present.
		if ((enc_qs=super.req.getParameter("eq")) == null && (enc_qs=super.req.getParameter("ep")) == null){
        	ZaldenorLog.write(super.config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : no enveloped data" );
		}
		
		return nretval;
	}
	
	public boolean isEnveloped(){
		return isEnv;	
	}
	
}
