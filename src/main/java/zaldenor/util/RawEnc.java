package zaldenor.util;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorSession;

public class RawEnc extends HttpServlet {
   String confFilePath = "/hdcard/zaldenor/xecureweb_ver5/conf/zaldenor_servlet.conf";

    /*
     * Decrypts data with key material taken from the session id in the 'q' parameter.
     */
    public String decrypt(String sslKey, String encryptedData, HttpServletRequest servletRequest) {
        ZaldenorConfig actXConfig = null;

        ZaldenorHttpServletRequest xRequest = (ZaldenorHttpServletRequest)servletRequest;
        String sessionId = xRequest.req.getParameter("q");
        sessionId = sessionId.substring(0, 46);

        // servlet 계층이 아닌 패키지에서 동작할 경우에는 ZaldenorConfig 생성시 file path 필요
        try {if (actXConfig == null) actXConfig = new ZaldenorConfig(confFilePath);} catch (Exception ex) {}
        Cipher cipher = new Cipher(actXConfig);
        
        ZaldenorSession xecSession = new ZaldenorSession(actXConfig, sessionId, servletRequest.getRequestURI(), "M");

        String sessionKeyMaterial = sessionId.substring(0, 40);
        xecSession.client_IV = sessionKeyMaterial;
        xecSession.client_key = sessionKeyMaterial;
        xecSession.client_MAC_key = sessionKeyMaterial;

        return cipher.BlockDecrypt(xecSession, encryptedData);
    }
    /*
     * Decrypts data with key material taken from the session id.
     */
    // added args
    //   - String sessID : 요청으로 부터 가져온 아닌 파라미터로 넘겨받은 값(유효한 SessionID)을 사용함.
    public String decrypt(String sslKey, String encryptedData, HttpServletRequest servletRequest, String sessID) {
        ZaldenorConfig actXConfig = null;

        String sessionId;
        if (sessID.length() == 46)
            sessionId = sessID;
        else
        {
            ZaldenorHttpServletRequest xRequest = (ZaldenorHttpServletRequest)servletRequest;
            sessionId = xRequest.req.getParameter("q");
            sessionId = sessionId.substring(0, 46);
        }

        // servlet 계층이 아닌 패키지에서 동작할 경우에는 ZaldenorConfig 생성시 file path 필요
        try {if (actXConfig == null) actXConfig = new ZaldenorConfig(confFilePath);} catch (Exception ex) {}
        Cipher cipher = new Cipher(actXConfig);
        
        ZaldenorSession xecSession = new ZaldenorSession(actXConfig, sessionId, servletRequest.getRequestURI(), "M");

        String sessionKeyMaterial = sessionId.substring(0, 40);
        xecSession.client_IV = sessionKeyMaterial;
        xecSession.client_key = sessionKeyMaterial;
        xecSession.client_MAC_key = sessionKeyMaterial;

        return cipher.BlockDecrypt(xecSession, encryptedData);
    }

    public String encrypt(String xhtml, String serverHash, HttpServletRequest servletRequest) {
        ZaldenorConfig actXConfig = null;

        String sessionId = servletRequest.getParameter("q");
        sessionId = sessionId.substring(0, 46);

        // servlet 계층이 아닌 패키지에서 동작할 경우에는 ZaldenorConfig 생성시 file path 필요
        try {if (actXConfig == null) actXConfig = new ZaldenorConfig(confFilePath);} catch (Exception ex) {}
        Cipher cipher = new Cipher(actXConfig);
        
        ZaldenorSession xecSession = new ZaldenorSession(actXConfig, sessionId, servletRequest.getRequestURI(), "M");

        String sessionKeyMaterial = sessionId.substring(0, 40);
        xecSession.server_IV = sessionKeyMaterial;
        xecSession.server_key = sessionKeyMaterial;
        xecSession.server_MAC_key = sessionKeyMaterial;

        return cipher.BlockEncrypt(xecSession, xhtml);
    }

}
