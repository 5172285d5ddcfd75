/*
 * Declares the package-private holder of every configuration value, one field per setting, grouped
 * by the section of the file it comes from. Nothing here parses or checks input: the initializers
 * are what any reader in this package sees until a loader assigns a value. Strings and arrays
 * start as null, numbers as 0 and flags as false. The one exception is transferMode, which starts
 * as the word none.
 */
package zaldenor.servlet;

/**
 * Holds every value ZaldenorConfig reads from the configuration file. The defaults let a file
 * without a section still load.
 */
class ZaldenorConfigData
{
	// General
	String licenceFile = null;
	String logDir = null;
	String logFile = null;
	/**
	 * A missing numeric setting reads as 0, not as an error, so code that uses a level or timeout
	 * must treat 0 as a real value.
	 */
	int logLevel = 0;
	int virtualIDTimeOut = 0;
	String useSIDCookie = null;
	String cookieDomainName = null;
	String useStartFunction = null;
	int responseBufferSize = 0;
	String errorPageURL = null;
	String clientVersion = null;
	/**
	 * Flags start false, so each feature flagged here stays off unless the file turns it on.
	 */
	boolean usePageCharset = false;

	// Certificate
	String certPolicy = null;
	String keydbDir = null;
	String serverCertDN = null;
	String serverKeyPwd = null;
	boolean serverCert_useHSM = false;
	int serverCert_slotID = 0;
	/**
	 * Byte-array settings stay null when absent, so a reader must test for null before using them.
	 */
	byte[] serverCert_encPIN = null;
	int serverCert_keyObjID = 0;
	int serverCert_certObjID = 0;

	// RmpCert
	int useRmp = 0;
	String rmpCertDN = null;
	String rmpKeyPwd = null;
	boolean rmpCert_useHSM = false;
	int rmpCert_slotID = 0;
	byte[] rmpCert_encPIN = null;
	int rmpCert_keyObjID = 0;
	int rmpCert_certObjID = 0;
	int useRmpAgent = 0;

	// PdaSettings
	String transferMode = "none";
	/**
	 * The transfer lists stay null, not empty, when the section is absent, so iterating them needs
	 * a null test first.
	 */
	String[] transferDir = null;
	String[] transferAddr = null;

	// SFRA
	String raHost = null;
	int raPort = 0;
	int raProtocol = 0;
	String raAdminHost = null;
	int raAdminPort = 0;
	int raSockTimeout = 0;

	// PSFRA
	String privateRaAddr = null;
	int privateRaPort = 0;
	int privateRaSocketTimeOut = 0;
	String privateSrvCertFN = null;
	String privateSrvKeyFN = null;
	String privateRaCertFN = null;
	String privateCaCertFN = null;

	// XECURERA
	String zaldenorRaCertDN = null;
	String zaldenorRaKeyPwd = null;
	String zaldenorRaHost = null;
	int zaldenorRaPort = 0;
	int zaldenorRaType = 0;
	int zaldenorRmpType = 0;

	// XECURECA
	String zaldenorCaCertDN = null;
	String zaldenorCaKeyPwd = null;
	boolean xcaCert_useHSM = false;
	int xcaCert_slotID = 0;
	byte[] xcaCert_encPIN = null;
	int xcaCert_keyObjID = 0;
	int xcaCert_certObjID = 0;
	String zaldenorCaHost = null;
	int zaldenorCaPort = 0;
	int zaldenorCaType = 0;
	int zaldenorCaRmpType = 0;

	// KMB
	String authorityCode = null;
	String raHost2 = null;
	int raPort2 = 0;

	// AuthorizedCertificateSettings
	String acceptableDnList = null;

	// TimeStamp
	String TsaCert = null;
	String TsaCertSerial = null;
	String TsaID = null;
	String TsaPwd = null;
	String TsaIP = null;
	int TsaPort = 0;

	// HashValue
	String hash_value = null;
	int hash_count = 0;

	// InValidSearchIPSettings
	int ipsets_count = 0;
	/**
	 * The array and its count are separate fields; nothing here keeps ipsets_count equal to the
	 * array's length.
	 */
	String[] ipsets = null;

	// E2E
	int e2eMethod = 0;
	/**
	 * The prefix stays null when the E2E section is absent, even though e2eMethod then reads 0.
	 */
	String e2ePrefix = null;
}
