/*
 * Copies one session's keys and details out of the native library's session table, found by id.
 * The constructor runs the lookup once. A missing or unknown id leaves every field except config
 * and userAgent unset, and a null getSessionId() tells callers the lookup failed. Cipher reads the
 * public key strings and algorithm numbers as they are stored here.
 */
package zaldenor.servlet;

import zaldenor.crypto.jni.ZaldenorLib;

/**
 * A client's session, found by its id in the session table of the native library. When the id
 * is unknown, getSessionId() is null.
 */
public class ZaldenorSession
{
	private ZaldenorConfig config;
	private String sessionId;
	private String userAgent;
	private int authType;
	private String peerPem;
	private String userId;

	public String client_key;
	public String client_IV;
	public String client_MAC_key;
	public String server_key;
	public String server_IV;
	public String server_MAC_key;
	public int bulk_cipher_algorithm;
	public int hash_algorithm;

	public ZaldenorSession(ZaldenorConfig config, String sessionId, String requestURI, String browserType)
	{
		this.config = config;
		this.userAgent = browserType;

		ZaldenorLib lib = new ZaldenorLib(config);
		// A null id returns before the native call; a nonzero result from getSession means the id
		// is unknown.
		if (sessionId == null || lib.getSession(sessionId.getBytes()) != 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorSession : unknown session id [" + sessionId + "]");
			// Returning here keeps sessionId null, which is the only failure signal
			// ZaldenorServlet checks.
			return;
		}
		this.sessionId = sessionId;
		// These strings are hex, which Cipher decodes and cuts to key length.
		client_key = new String(lib.sess_client_key);
		client_IV = new String(lib.sess_client_IV);
		client_MAC_key = new String(lib.sess_client_MAC_key);
		server_key = new String(lib.sess_server_key);
		server_IV = new String(lib.sess_server_IV);
		server_MAC_key = new String(lib.sess_server_MAC_key);
		bulk_cipher_algorithm = lib.sess_bulk_cipher_algorithm;
		hash_algorithm = lib.sess_hash_algorithm;
		authType = lib.sess_auth_type;
		// Only the peer PEM and the user id are null-checked; the key arrays are converted without
		// a check.
		peerPem = lib.sess_peer_pem == null ? null : new String(lib.sess_peer_pem);
		userId = lib.sess_user_id == null ? null : new String(lib.sess_user_id);
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public ZaldenorConfig getZaldenorConfig()
	{
		return config;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public int getAuthType()
	{
		return authType;
	}

	public String getPeerPem()
	{
		return peerPem;
	}

	public String getUserId()
	{
		return userId;
	}
}
