/*
 * Serves JSP pages only to requests that carry a valid session id, as a base class for generated
 * pages. init stores the ServletConfig, runs jspInit, then loads a ZaldenorConfig from a path
 * taken from an init parameter, a system property or the user's home directory. service rejects
 * every request with a 500 while that config is missing. Otherwise it takes the session id from
 * the 'q' parameter or an SID cookie and builds a ZaldenorSession from it. Only a session with a
 * non-null id reaches _jspService, wrapped in the session-aware request and response; other
 * requests go to doStartSession or sendError.
 */
package zaldenor.servlet.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public abstract class ZaldenorHttpJspPage extends HttpServlet implements HttpJspPage
{
    
    protected ServletConfig config; 
    /**
     * Stays null until init loads the config file; any load failure leaves it null, which is what
     * service checks for.
     */
    protected ZaldenorConfig xecConfig = null;
    /**
     * Only set through setClassLoader; getClassLoader falls back to the class's own loader while
     * this is null.
     */
    protected ClassLoader cl;

    public ZaldenorConfig getZaldenorConfig()
    {
        return xecConfig;
    }

    public String getZaldenorConfigFilePath(ServletConfig config)
    {
        String xecConfigPath = config.getInitParameter("ZaldenorServletConfFilePath");
        
        if (xecConfigPath == null) 
        {
            xecConfigPath = "zaldenor_servlet.conf"; // use default value.
            
            String platformFileSep = System.getProperty("file.separator");
        
            String xechomeconf = System.getProperty("ZaldenorConfDir");
            
            if (xechomeconf != null) { // system property has priority when 'ZaldenorServletConfFilePath' servlet 'init' parameter is not given 
               // A trailing slash or backslash is reused rather than doubled, e.g. ZaldenorConfDir
               // "/opt/conf/" gives "/opt/conf/zaldenor_servlet.conf" and "/opt/conf" gives
               // "/opt/conf" + separator + "zaldenor_servlet.conf".
               if (xechomeconf.charAt(xechomeconf.length()-1) == '/' || xechomeconf.charAt(xechomeconf.length()-1) == '\\')
                  xecConfigPath = xechomeconf + xecConfigPath;
               else
                  xecConfigPath = xechomeconf + platformFileSep + xecConfigPath;
            }
            else { // web engine runner's home directory/ZaldenorConf/zaldenor_servlet.conf
               String userHome = System.getProperty("user.home");
               // With user.home "/home/web" and separator "/" this yields
               // "/home/web/ZaldenorConf/zaldenor_servlet.conf"; a home ending in a separator
               // skips the extra one.
               if (userHome.charAt(userHome.length()-1) == '/' || userHome.charAt(userHome.length()-1) == '\\')
                  xecConfigPath = userHome + "ZaldenorConf" + platformFileSep + xecConfigPath;
               else
                  xecConfigPath = userHome + platformFileSep + "ZaldenorConf" + platformFileSep + xecConfigPath;
            }
            config.getServletContext().log("ZaldenorHttpServlet:getZaldenorConfigFilePath(): [ZaldenorServletConfFilePath] is not specified. ZaldenorServletConfFilePath is set as ["+xecConfigPath+"]");
        }
            
        return xecConfigPath;
    }
    
    public void init(ServletConfig config) throws ServletException
    {   
        this.config =config;
        // jspInit runs before the config is loaded, so on this call an override sees xecConfig as
        // whatever it held before, null on first init.
        jspInit();
                
        try {
            xecConfig = new ZaldenorConfig(getZaldenorConfigFilePath(config)); 
            String msg = "ZaldenorHttpJspPage.init : conf file ["+getZaldenorConfigFilePath(config)+"]";
            config.getServletContext().log(msg);
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, msg);
        }
        catch (FileNotFoundException fex) {
            String msg = "ZaldenorHttpJspPage : conf file ["+getZaldenorConfigFilePath(config)+"] does not exist";
            config.getServletContext().log(msg);
        }
        catch (IOException iex) {
            String msg = "ZaldenorHttpJspPage : conf file ["+getZaldenorConfigFilePath(config)+"] can't be read";
            config.getServletContext().log(msg);			
        }
        catch (Exception ex) {
            config.getServletContext().log(ex, "FATAL: ZaldenorHttpJSP : init() error");
        }
    }                           	
               
    public final ServletConfig getServletConfig()
    {
        return config;
    }

    public String getServletInfo()
    {
        return "A Superclass for an HTTP JSP";
    }
    

    public final void destroy()
    {
        jspDestroy();
    }

    public void service( ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse) response;
        
	    String browserInfo = req.getHeader("User-Agent");
        String remoteAddr = request.getRemoteAddr();
        String browserType = null;
        if( xecConfig == null ) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");
            return ;
        }	
	
        // A missing User-Agent counts as "M"; "Gecko" only counts past index 0, e.g. "Mozilla/5.0
        // (X11) Gecko/1" gives "G", while anything else gives "N".
        if ( browserInfo == null || browserInfo.indexOf("MSIE") != -1)
            browserType = "M";
        else if ( browserInfo.indexOf("Gecko") > 0 )
            browserType = "G";
        else
            browserType = "N";

        String xecSessionId = getZaldenorSessionId(req, res);
        ZaldenorSession xecSession;
        
        if (xecSessionId == null) {        
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPage.service : ["+remoteAddr+"] invalid request. no session id.");
            if( xecConfig.useStartSession() )
                doStartSession(req, res);
            else
                sendError(req, res);
            return;
        }
        else {
            // Both return values are discarded, so only their effect on xecConfig matters; they
            // run before the session is built from it.
            xecConfig.isTransferMode(req.getRequestURI());
            xecConfig.isTransferModebyAddr(request.getServerName());
            
            xecSession = new ZaldenorSession(xecConfig, xecSessionId, req.getRequestURI(), browserType);
        }
            
        // The session is constructed even for a bad id; a null id afterwards is how an invalid or
        // expired session is recognised.
        if ( xecSession.getSessionId() == null )
        {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpJspPage.service : ["+remoteAddr+"] invalid session id , or expired session id. ["+xecSessionId+"]");
            if( xecConfig.useStartSession() )
                doStartSession(req, res);
            else
                sendError(req, res);
            return;
        }
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpJspPage.service : ["+remoteAddr+"]["+xecSessionId+"]");
        // The page sees only the wrapped request and response, both bound to the same session.
        _jspService(new ZaldenorHttpServletRequest(xecSession, req), new ZaldenorHttpServletResponse(xecSession, res));
   }

   protected void sendError(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
       if ( req.getServerPort() == 80 ) {
           res.sendRedirect("http://" +req.getServerName() + xecConfig.getErrorPageURL());
       } else {
           res.sendRedirect("http://" + req.getServerName() + ":" + req.getServerPort() + xecConfig.getErrorPageURL());
       }
   }
   
   // method executed when user request did not have any valid zaldenor session id ( that is, user's used servlet without translation )
   //
   // When overriding this method, please always make sure you generate redirection response for your translation servlet.
   //
   public void doStartSession(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
       // Left as is, enabling useStartSession behaves exactly like the sendError branch in
       // service.
       sendError(req, res);
   }
   
   protected String getZaldenorSessionId(HttpServletRequest req, HttpServletResponse res)
   {
      String zaldenorParameter;
      int index;
      
      // An empty 'q' is treated like a missing one and falls through to the cookie lookup.
      if ((zaldenorParameter = req.getParameter("q")) != null && !zaldenorParameter.equals("")) {
         // The id is the text before the first ';': "abc;x" gives "abc", "abc" gives "abc", and
         // ";x" gives null.
         if ((index = zaldenorParameter.indexOf(';')) == 0) {
            return null;
         }
         else if (index < 0)
            index = zaldenorParameter.length();

         String sessionId = zaldenorParameter.substring(0, index);
         if (xecConfig.isUseSIDCookie()) { 
            // The cookie path "/" lets later requests without 'q' be matched by the cookie branch
            // below.
            Cookie sidCookie = new Cookie("SID", sessionId);               
            sidCookie.setPath("/");
            String domainName = xecConfig.getCookieDomainName();
            if( domainName != null && !domainName.equals("")) {
               sidCookie.setDomain(domainName);                   
            }
            res.addCookie(sidCookie);
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + sessionId + "]");
         }
         
         return sessionId;
      }
      else if (xecConfig.isUseSIDCookie()) {
         ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");
         Cookie[] cookies = req.getCookies();
         if (cookies != null)
         {
            // The first cookie named SID wins; its value is returned unchecked.
            for (int i=0 ; i < cookies.length; i++)
            {
               String cookieName = cookies[i].getName();
               if (cookieName != null && cookieName.equals("SID")){
                  String retstr = cookies[i].getValue();
                  ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID ["+retstr+"]");
                  return retstr;
               }
            }
         }
            
         ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
         return null;
      }
       return null;
   }

    public void jspInit()
    {
    }

    public void jspDestroy()
    {
     }

    protected ClassLoader getClassLoader()
    {
        if(cl==null){
            return getClass().getClassLoader();
        }
        return cl;
    }

    /**
     * Package-private, so only classes in this package can replace the loader.
     */
    final void setClassLoader(ClassLoader classloader)
    {
        this.cl = classloader;
    }


    /**
     * Receives the session-wrapped request and response from service, never the raw ones.
     */
    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;
}
