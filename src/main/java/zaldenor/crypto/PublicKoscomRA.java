/*
 * Validates caller input and forwards registration, certificate lookup, status change, user ID
 * change, revocation and user-status requests to a ZaldenorLib instance, passing the RA host, port
 * and protocol read from ZaldenorConfig. Each request method first checks required strings and
 * allowed codes locally. When a check fails it sets errno and errMsg and returns a negative code
 * without calling the library. After a library call, results are either copied into this object's
 * fields (registration, user ID change, off-limits) or left in the library's own fields, which the
 * paired getResponseFrom* getter decodes by key. The list views size the library's per-row arrays
 * to the requested count and remember that count, so the getter can bound its 1-based index, and a
 * request must be read back through its getter before the next request replaces its results.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Wraps ZaldenorLib calls to the RA host, port and protocol taken from ZaldenorConfig. Every public
 * call returns a status code and leaves it in errno. The matching getResponseFrom* method reads
 * the results of the most recent call on this instance, so a later call overwrites what an earlier
 * one left behind. errMsg is written only on failure paths and never cleared, so after a success
 * getLastErrorMsg can still return an older message.
 */
public class PublicKoscomRA
{
    /**
     * Library handle created in the constructor and owned by this instance. The view methods write
     * result-array sizes straight into its public fields before calling it, and several getters
     * decode its fields directly, so its state holds the response half of many request/response
     * pairs.
     */
    private ZaldenorLib xecurelib;
    /**
     * Supplies the RA host, port, protocol, admin host and port, and the agent setting passed on
     * each call. The host is read again on every request, so a null host is found per call rather
     * than at construction.
     */
    private ZaldenorConfig config;
    /**
     * Set on every local validation failure and by most library calls, which store the library's
     * return value here; getLastError reads it back.
     */
    private int errno;
    /**
     * Validation failures store a local literal here, while library failures store the library's
     * errMsg bytes decoded with the platform default charset.
     */
    private String errMsg;

    /**
     * Filled by the last successful registerNewUser, registerRenewUser or registerUpdateUser;
     * registerNlNewUser refreshes only this field and the code. These are decoded copies, so each
     * keeps its value until a later successful registration assigns it again.
     */
    private String reguser_Message;
    /**
     * Assigned only by registerNlNewUser, so CODE from getResponseFromRegUser can come from an
     * older call when another registration method ran since.
     */
    private String reguser_Code;
    private String reguser_RegDate;
    private String reguser_RegSerial;
    /**
     * Replaced only when the library returns a non-null company; otherwise the earlier value
     * stays, which is null on a fresh instance.
     */
    private String reguser_Company;
    private String reguser_UserName;
    private String reguser_UserId;
    private String reguser_Ssn;
    private String reguser_RefCode;
    private String reguser_AuthCode;
    private String reguser_PolicyType;
    private String reguser_RootHash;
    /**
     * Response pair from the last successful changeUserID, read through
     * getResponseFromChangeUserID.
     */
    private String change_uid_Code;
    private String change_uid_Message;
    /**
     * Row count of the last accepted viewCertificate call; getResponseFromCertView returns null
     * for any index above it.
     */
    private int viewcert_rec_req_num;
    /**
     * Same bound for viewCertificateNew and its getter, kept separate so the two certificate views
     * do not limit each other's indexes.
     */
    private int viewcertNew_rec_req_num;
    /**
     * Same bound for viewUserStatus and getResponseFromUserStatusView.
     */
    private int viewuserstatus_rec_req_num;
    /**
     * Assigned together with the message below, and only when offLimitsIssued gets 0 from the
     * library.
     */
    private String offLimitsIssued_Code;
    private String offLimitsIssued_Message;

    /**
     * Each instance owns its own ZaldenorLib, and the result fields live on that object, so the
     * getters here see only this instance's calls.
     */
    public PublicKoscomRA(ZaldenorConfig xecureconfig)
    {
        // Kept for host, port and protocol lookups and for the log writes done on each request.
        config = xecureconfig;
        // Library built from the same config; every request from this object goes through this one
        // handle.
        xecurelib = new ZaldenorLib(xecureconfig);
    }

    /**
     * Accepts only the exact strings "1", "2" and "3"; anything else, such as "01" or " 1",
     * records -1104. The registration methods run their null and empty check first, so a null
     * never reaches equals here.
     */
    private boolean checkUserType(String userType)
    {
        if(!(userType.equals("1") || userType.equals("2") || userType.equals("3")))
	{
            errno = -1104;
            errMsg = "Invalid user type";
            return false;
	}
        else
	{
	    return true;
	}
    }

    /**
     * Allowed codes are the nine two-character strings listed. Matching is exact, so "1" fails
     * where "01" passes, and a failure records -1105.
     */
    private boolean checkPolicyType(String policyType)
    {
        if(!(policyType.equals("01") || policyType.equals("02") || policyType.equals("03") 
                || policyType.equals("04") || policyType.equals("05") || policyType.equals("61") 
                || policyType.equals("62") || policyType.equals("68") || policyType.equals("69")))
        {
            errno = -1105;
            errMsg = "Invalid policy type";
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Cross-checks the two codes after each has passed on its own. For type "3" no branch applies,
     * so any policy that checkPolicyType accepts passes. Example: type "1" with "02" passes
     * checkPolicyType but fails here with -1106, while type "2" with "02" returns true.
     */
    private boolean checkUserAndPolicyType(String userType, String policyType)
    {
        if(userType.equals("1")) {
            if(!(policyType.equals("01") || policyType.equals("04")
                    || policyType.equals("62") || policyType.equals("69"))) {
                errno = -1106;
                /* policy type invalid for people cert '01, 04, 62, 69' */
                errMsg = "People Cert requires policy type '01, 04, 62, 69'";
                return false;
            }
        }
        else if (userType.equals("2")) {
            // Code 69 is the only policy accepted for both type "1" and type "2"; 03 passes only
            // for type "3".
            if(!(policyType.equals("02") || policyType.equals("05")
                       || policyType.equals("61") || policyType.equals("68") || policyType.equals("69"))) {
                errno = -1107;
                /* policy type invalid for company cert '02, 05, 61, 68, 69' */
                errMsg = "Company Cert requires policy type '02, 05, 61, 68, 69'";
                return false ;
            }
        }
        return true;
    }

    /**
     * Runs the required-field check, the three code checks and the host check in that order,
     * converts the strings to bytes and sends the registration. On 0 it copies the returned fields
     * into this object for getResponseFromRegUser. The first failing step decides the code, so an
     * empty userName returns -1101 even when the host is also missing.
     */
    public int registerNewUser(String userName, String userType, String userAddr, String userId,
    							String userDn, String ssn, String refCode, String policyType, 
    							String authCode, String rootHash, String companyName, String phone, 
					    		String email, String zipCode, String address, String addressDetail, 
					    		String mobile)
    {
        // Optional fields start as null and stay null when the caller passes null, so the library
        // receives null for an absent value rather than an empty array.
        byte [] userAddrBytes = null;
        byte [] authCodeBytes = null;
        byte [] rootHashBytes = null;
        byte [] companyBytes = null;
        byte [] phoneBytes = null;
        byte [] emailBytes = null;
        byte [] zipBytes = null;
        byte [] addressBytes = null;
        byte [] addrDetailBytes = null;
        byte [] mobileBytes = null;
        byte [] userDnBytes = null;
    
        // userName, userType, userId, ssn, refCode and policyType must each be non-null and
        // non-empty; the null test runs before length() so a null never throws. Example: refCode
        // "" returns -1101 before any code check runs.
        if (!(userName!=null && userName.length()>=1 && userType!=null && userType.length()>=1 && userId!=null && userId.length()>=1 && ssn!=null && ssn.length()>=1 && refCode!=null && refCode.length()>=1 && policyType!=null && policyType.length()>=1 ) )
        {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return -1101;
        }

        // The validators set errno and errMsg themselves, so returning errno passes their specific
        // code (-1104, -1105, -1106 or -1107) through unchanged.
        if(false == checkUserType(userType))
        {
            return errno;
        }

        if(false == checkPolicyType(policyType))
        {
            return errno;
        }

        // Runs after both single checks, so it only sees codes already known to be in their lists.
        if(false == checkUserAndPolicyType(userType, policyType))
        {
            return errno;
        }

        // String.getBytes() uses the platform default charset, so non-ASCII names or addresses are
        // sent in whatever encoding the JVM defaults to.
        if (userAddr!=null)
            userAddrBytes=userAddr.getBytes();
        if (userDn!=null)
            userDnBytes=userDn.getBytes();
        if (authCode!=null)
            authCodeBytes=authCode.getBytes();
        if (rootHash!=null)
            rootHashBytes=rootHash.getBytes();
        if (companyName!=null)
            companyBytes=companyName.getBytes();
        if (phone!=null)
            phoneBytes=phone.getBytes();
        if (email!=null)
            emailBytes=email.getBytes();
        if (zipCode!=null)
            zipBytes=zipCode.getBytes();
        if (address!=null)
            addressBytes=address.getBytes();
        if (addressDetail!=null)
            addrDetailBytes=addressDetail.getBytes();
        if (mobile!=null)
            mobileBytes=mobile.getBytes();
        
        // Checked only after the input checks. Without it, getBytes() on the host below would
        // throw NullPointerException instead of returning -3010.
        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.registerNewUser : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }

        // Required fields are converted inline because they were proven non-null above. Argument
        // order must match the library's parameter list exactly: most text fields are byte arrays,
        // so swapping two of them would still compile.
        int ret = xecurelib.registerNewUser(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userName.getBytes(), userType.getBytes(), userAddrBytes, userId.getBytes(), userDnBytes, ssn.getBytes(), refCode.getBytes(), policyType.getBytes(), authCodeBytes, rootHashBytes, companyBytes, phoneBytes, emailBytes, zipBytes, addressBytes, addrDetailBytes, mobileBytes );
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerNewUser : registerNewUser ret " + ret);
        // errno takes the library result on both branches, so getLastError reflects this call
        // whether it succeeded or not.
        errno = ret;
        if (ret == 0)
        {
            // Decoded with new String(byte[]), the platform default charset, matching how the
            // request bytes were built.
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerNewUser : reguser_Message " + reguser_Message);
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerNewUser : reguser_RegDate " + reguser_RegDate);
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerNewUser : reguser_RegSerial 1" + reguser_RegSerial);

            // Company is optional in the response; the null test avoids new String(null), and when
            // the company is absent the field keeps its previous value.
            if (xecurelib.reguser_Company != null)
            {
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerNewUser : reguser_RegSerial ");
                reguser_Company = new String(xecurelib.reguser_Company);
            }

            // These fields are decoded without a null test, so a successful response has to carry
            // each of them or the constructor throws NullPointerException.
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

            return 0;
        }
        else
        {
            // Failures here carry the library's own message; the local -110x and -3010 texts are
            // set only before the call.
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
    }

    /**
     * Same validation, conversion and response handling as registerNewUser, sent through the
     * library's renew call. It fills the same result fields, so the getter cannot tell which
     * registration method produced them.
     */
    public int registerRenewUser(String userName, String userType, String userAddr, String userId,
    							String userDn, String ssn, String refCode, String policyType, 
    							String authCode, String rootHash, String companyName, String phone, 
					    		String email, String zipCode, String address, String addressDetail, 
					    		String mobile)
    {
        byte [] userAddrBytes = null;
        byte [] authCodeBytes = null;
        byte [] rootHashBytes = null;
        byte [] companyBytes = null;
        byte [] phoneBytes = null;
        byte [] emailBytes = null;
        byte [] zipBytes = null;
        byte [] addressBytes = null;
        byte [] addrDetailBytes = null;
        byte [] mobileBytes = null;
        byte [] userDnBytes = null;

        if (!(userName!=null && userName.length()>=1 && userType!=null && userType.length()>=1 && userId!=null && userId.length()>=1 && ssn!=null && ssn.length()>=1 && refCode!=null && refCode.length()>=1 && policyType!=null && policyType.length()>=1 ) )
        {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return -1101;
        }

        if(false == checkUserType(userType))
        {
            return errno;
        }

        if(false == checkPolicyType(policyType))
        {
            return errno;
        }

        if(false == checkUserAndPolicyType(userType, policyType))
        {
            return errno;
        }

        if (userAddr!=null)
            userAddrBytes=userAddr.getBytes();
        if (userDn!=null)
            userDnBytes=userDn.getBytes();
        if (authCode!=null)
            authCodeBytes=authCode.getBytes();
        if (rootHash!=null)
            rootHashBytes=rootHash.getBytes();
        if (companyName!=null)
            companyBytes=companyName.getBytes();
        if (phone!=null)
            phoneBytes=phone.getBytes();
        if (email!=null)
            emailBytes=email.getBytes();
        if (zipCode!=null)
            zipBytes=zipCode.getBytes();
        if (address!=null)
            addressBytes=address.getBytes();
        if (addressDetail!=null)
            addrDetailBytes=addressDetail.getBytes();
        if (mobile!=null)
            mobileBytes=mobile.getBytes();

        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }

        // Arguments are in the same order as for the new-user call; only the library method
        // differs.
        int ret = xecurelib.registerRenewUser(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userName.getBytes(), userType.getBytes(), userAddrBytes, userId.getBytes(), userDnBytes, ssn.getBytes(), refCode.getBytes(), policyType.getBytes(), authCodeBytes, rootHashBytes, companyBytes, phoneBytes, emailBytes, zipBytes, addressBytes, addrDetailBytes, mobileBytes);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerRenewUser : registerNewUser ret " + ret);
        // Stored before the branch so success and failure both leave this call's status behind.
        errno = ret;
        if (ret == 0)
        {
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerRenewUser : reguser_Message " + reguser_Message);
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerRenewUser : reguser_RegDate " + reguser_RegDate);
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerRenewUser : reguser_RegSerial " + reguser_RegSerial);

            if (xecurelib.reguser_Company != null)
            {
                reguser_Company = new String(xecurelib.reguser_Company);
            }

            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_RefCode = new String(xecurelib.reguser_RefCode);
            reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

            return 0;
        }
        else
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
    }

    /**
     * Same validation, host check and conversion as registerNewUser, sent through the library's
     * update call.
     */
    public int registerUpdateUser(String userName, String userType, String userAddr, String userId,
    							String userDn, String ssn, String refCode, String policyType, 
    							String authCode, String rootHash, String companyName, String phone, 
					    		String email, String zipCode, String address, String addressDetail, 
					    		String mobile)
    {
        byte [] userAddrBytes = null;
        byte [] authCodeBytes = null;
        byte [] rootHashBytes = null;
        byte [] companyBytes = null;
        byte [] phoneBytes = null;
        byte [] emailBytes = null;
        byte [] zipBytes = null;
        byte [] addressBytes = null;
        byte [] addrDetailBytes = null;
        byte [] mobileBytes = null;
        byte [] userDnBytes = null;

        if (!(userName!=null && userName.length()>=1 && userType!=null && userType.length()>=1 && userId!=null && userId.length()>=1 && ssn!=null && ssn.length()>=1 && refCode!=null && refCode.length()>=1 && policyType!=null && policyType.length()>=1 ) )
        {
            errno = -1101;
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return -1101;
        }

        if(false == checkUserType(userType))
        {
            return errno;
        }

        if(false == checkPolicyType(policyType))
        {
            return errno;
        }

        if(false == checkUserAndPolicyType(userType, policyType))
        {
            return errno;
        }

        if (userAddr!=null)
            userAddrBytes=userAddr.getBytes();
        if (userDn!=null)
            userDnBytes=userDn.getBytes();
        if (authCode!=null)
            authCodeBytes=authCode.getBytes();
        if (rootHash!=null)
            rootHashBytes=rootHash.getBytes();
        if (companyName!=null)
            companyBytes=companyName.getBytes();
        if (phone!=null)
            phoneBytes=phone.getBytes();
        if (email!=null)
            emailBytes=email.getBytes();
        if (zipCode!=null)
            zipBytes=zipCode.getBytes();
        if (address!=null)
            addressBytes=address.getBytes();
        if (addressDetail!=null)
            addrDetailBytes=addressDetail.getBytes();
        if (mobile!=null)
            mobileBytes=mobile.getBytes();

        // Placed after validation, as in the other registration methods, so bad input is reported
        // before a missing host.
        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }

        // Arguments are in the same order as for the new-user and renew calls.
        int ret = xecurelib.registerUpdateUser(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userName.getBytes(), userType.getBytes(), userAddrBytes, userId.getBytes(), userDnBytes, ssn.getBytes(), refCode.getBytes(), policyType.getBytes(), authCodeBytes, rootHashBytes, companyBytes, phoneBytes, emailBytes, zipBytes, addressBytes, addrDetailBytes, mobileBytes);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerUpdateUser : registerNewUser ret " + ret);
        errno = ret;
        if (ret == 0)
        {
            reguser_Message = new String(xecurelib.reguser_Message);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerUpdateUser : reguser_Message " + reguser_Message);
            reguser_RegDate = new String(xecurelib.reguser_RegDate);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerUpdateUser : reguser_RegDate " + reguser_RegDate);
            reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicKoscomRA.registerUpdateUser : reguser_RegSerial " + reguser_RegSerial);

            if (xecurelib.reguser_Company != null)
            {
                reguser_Company = new String(xecurelib.reguser_Company);
            }

            // RefCode and AuthCode are not copied in this branch, so after an update their getter
            // keys return whatever an earlier registration stored.
            reguser_UserName = new String(xecurelib.reguser_UserName);
            reguser_UserId = new String(xecurelib.reguser_UserId);
            reguser_Ssn = new String(xecurelib.reguser_Ssn);
            reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
            reguser_RootHash = new String(xecurelib.reguser_RootHash);

            return 0;
        }
        else
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
    }

    /**
     * Registration keyed by userId and certSerial only. name, phone and mobile are optional, and
     * no user or policy type check runs. On success only Message and Code are refreshed, leaving
     * the other registration fields as earlier calls set them.
     */
    public int registerNlNewUser(String userId, String certSerial, String name, String phone, String mobile)
    {         
        byte [] nameBytes = null;
        byte [] phoneBytes = null;
        byte [] emailBytes = null;

        // Example: a null certSerial returns -1101 without reaching the host check or the library.
        if (!(userId!=null && userId.length()>=1 && certSerial!=null && certSerial.length()>=1) )
        {
            errno = -1101;
            errMsg = "missing UserId, certSerial";
            return -1101;
        }
        
        if (name!=null)
        	nameBytes=name.getBytes();
        if (phone!=null)
        	phoneBytes=phone.getBytes();
        if (mobile!=null)
        	emailBytes=mobile.getBytes();

        // Checked after the required-field test, as in the other registration methods.
        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.registerNlNewUser : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }

        // Optional arrays go through as null when the caller gave null.
        int ret = xecurelib.registerNlNewUser(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userId.getBytes(), certSerial.getBytes(), nameBytes, phoneBytes, emailBytes);
        errno = ret;
        if (ret == 0)
        {
            // Message and Code are decoded without null tests, so a successful response has to
            // carry both.
            reguser_Message = new String(xecurelib.reguser_Message);
            reguser_Code = new String(xecurelib.reguser_Code);
   
            return 0;
        }
        else
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
    }

    /**
     * Returns the stored copy for one exact, case-sensitive key, so "message" gives null just like
     * an unknown key. A null key throws NullPointerException from equals. Failure paths never
     * clear these fields, so check the call's status before reading them.
     */
    public String getResponseFromRegUser(String key)
    {
        if (key.equals("MESSAGE"))
            return reguser_Message;
        else if (key.equals("REGDATE"))
            return reguser_RegDate;
        else if (key.equals("CODE"))
            return reguser_Code;
        else if (key.equals("REGSERIAL"))
            return reguser_RegSerial;
        else if (key.equals("COMPANY"))
            return reguser_Company;
        else if (key.equals("USERNAME"))
            return reguser_UserName;
        else if (key.equals("USERID"))
            return reguser_UserId;
        else if (key.equals("SSN"))
            return reguser_Ssn;
        else if (key.equals("REFCODE"))
            return reguser_RefCode;
        else if (key.equals("AUTHCODE"))
            return reguser_AuthCode;
        else if (key.equals("POLICYTYPE"))
            return reguser_PolicyType;
        else if (key.equals("ROOTHASH"))
            return reguser_RootHash;
        else
            return null;
    }

    /**
     * Passes a fixed flags value of 1 plus the config's agent setting; the five-argument overload
     * is the same except that the caller supplies flags. Every string argument and the configured
     * host must be non-null, because each is converted with getBytes() directly.
     */
    public int modifyCertStatus(String policyType, String ssn, String userId, String serviceCode)
    {
        // The service-code test runs before any other argument is used, so a bad code is reported
        // as -1121 even if other arguments are null.
        if (serviceCode.equals("30") || serviceCode.equals("40") || serviceCode.equals("41"))
        {
            // errno receives the raw result; errMsg is refreshed only for a non-zero result.
            int ret = xecurelib.modifyCertStatus(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), policyType.getBytes(), ssn.getBytes(), userId.getBytes(), serviceCode.getBytes(), 1, config.getUseRmpAgent());
            errno = ret;
            if (ret != 0)
            {
                errMsg = new String(xecurelib.errMsg);
            }
            return ret;
        }
        else
        {
            errno = -1121;
            /* invalid service code for modification of cert status */
            errMsg = "Invalid service code for modification of cert status";
            return -1121;
        }
    }

    /**
     * Lists certificates for the given user, with flags fixed at 1. recStart and recReqNum are
     * passed straight to the library, which fills the viewcert_* arrays that
     * getResponseFromCertView reads.
     */
    public int viewCertificate(String userId, String userDn, String serviceCode, String ssn, int recStart, int recReqNum)
    {
        // Only "1", "2" and "3" pass. This check runs first, so a null serviceCode throws while an
        // invalid one returns -1122.
        if (!(serviceCode.equals("1") || serviceCode.equals("2") || serviceCode.equals("3")))
        {
            errno = -1122;
            /* invalid service code for cert view */
            errMsg = "Invalid service code for cert view ";
            return -1122;
        }

        // Only the upper bound is tested: 20 is accepted and 21 returns -1123. A negative count
        // makes the allocations below throw NegativeArraySizeException, and 0 allocates empty
        // arrays.
        if (recReqNum > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            /* Request Record number cannot exceed 20. */
            return -1123;
        }

        // The count is stored together with the array sizing so the getter's bound matches these
        // arrays. A call rejected above leaves the previous count and arrays in place.
        this.viewcert_rec_req_num = recReqNum;
        // Each per-row array is replaced by a new one sized to recReqNum, dropping the rows of the
        // previous view. Slots start null, or 0 in the int array, and the getter reports unfilled
        // rows that way.
        xecurelib.viewcert_Serial = new byte[recReqNum][];
        xecurelib.viewcert_UserId = new byte[recReqNum][];
        xecurelib.viewcert_UserDN = new byte[recReqNum][];
        xecurelib.viewcert_Ssn = new byte[recReqNum][];
        xecurelib.viewcert_Validfrom = new byte[recReqNum][];
        xecurelib.viewcert_Validto = new byte[recReqNum][];
        xecurelib.viewcert_Status = new byte[recReqNum][];
        xecurelib.viewcert_RecNum = new int[recReqNum];
        xecurelib.viewcert_PolicyType = new byte[recReqNum][];


        // userId, userDn, ssn and the configured host must be non-null, since each is converted
        // with getBytes() directly.
        int ret = xecurelib.viewCertificate(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userId.getBytes(), userDn.getBytes(), serviceCode.getBytes(), ssn.getBytes(),recStart,recReqNum, 1, config.getUseRmpAgent());
        // A negative result is an error carrying a library message. A zero or positive result is
        // returned unchanged and also stored in errno.
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
        }


    /**
     * Same as the six-argument form except that flags comes from the caller instead of being fixed
     * at 1.
     */
    public int viewCertificate(String userId, String userDn, String serviceCode, String ssn, int recStart, int recReqNum, int flags)
    {
        if (!(serviceCode.equals("1") || serviceCode.equals("2") || serviceCode.equals("3")))
        {
            errno = -1122;
            /* invalid service code for cert view */
            errMsg = "Invalid service code for cert view ";
            return -1122;
        }

        if (recReqNum > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            /* Request Record number cannot exceed 20. */
            return -1123;
        }

        // Sizing and the stored count follow the same rules as in the six-argument form.
        this.viewcert_rec_req_num = recReqNum;
        xecurelib.viewcert_Serial = new byte[recReqNum][];
        xecurelib.viewcert_UserId = new byte[recReqNum][];
        xecurelib.viewcert_UserDN = new byte[recReqNum][];
        xecurelib.viewcert_Ssn = new byte[recReqNum][];
        xecurelib.viewcert_Validfrom = new byte[recReqNum][];
        xecurelib.viewcert_Validto = new byte[recReqNum][];
        xecurelib.viewcert_Status = new byte[recReqNum][];
        xecurelib.viewcert_RecNum = new int[recReqNum];
        xecurelib.viewcert_PolicyType = new byte[recReqNum][];


        // The only difference from the six-argument call is the caller's flags value.
        int ret = xecurelib.viewCertificate(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userId.getBytes(), userDn.getBytes(), serviceCode.getBytes(), ssn.getBytes(),recStart,recReqNum, flags, config.getUseRmpAgent());
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
        }

    /**
     * Five-argument form of modifyCertStatus: same service-code rule, with the caller's flags in
     * place of 1.
     */
    public int modifyCertStatus(String policyType, String ssn, String userId, String serviceCode, int flags)
    {
        if (serviceCode.equals("30") || serviceCode.equals("40") || serviceCode.equals("41"))
        {
            // The agent setting still comes from config, whatever flags the caller passes.
            int ret = xecurelib.modifyCertStatus(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), policyType.getBytes(), ssn.getBytes(), userId.getBytes(), serviceCode.getBytes(), flags, config.getUseRmpAgent());
            errno = ret;
            if (ret != 0)
            {
                errMsg = new String(xecurelib.errMsg);
            }
            return ret;
        }
        else
        {
            errno = -1121;
            /* invalid service code for modification of cert status */
            errMsg = "Invalid service code for modification of cert status";
            return -1121;
        }
    }

    /**
     * Reads one field of one row from the last viewCertificate. TOTALRECNUM ignores index; every
     * other key treats index as 1-based. Example: after recReqNum 5, index 5 reads slot 4 and
     * index 6 returns null. Index must be at least 1, because 0 reads slot -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getResponseFromCertView(String key, int index)
    {
        if (key.equals("TOTALRECNUM"))
        {
            // Both branches give the same number. It is boxed as an Integer because the method
            // returns Object.
            if (xecurelib.viewcert_TotalRecNum == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcert_TotalRecNum);
        } 
        else
        {
            // The bound is the count stored at request time, not the library's total, so rows
            // outside the requested window cannot be reached.
            if ( index > this.viewcert_rec_req_num)
            {
                return null;
            }
            else
            {
                // Each text key decodes its slot with the default charset and returns null for a
                // slot the library left empty.
                if (key.equals("SERIAL"))
                {
                    if (xecurelib.viewcert_Serial[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_Serial[index-1]);
                    }
                }
                else if (key.equals("USERID"))
                {
                    if (xecurelib.viewcert_UserId[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_UserId[index-1]);
                    }
                }
                else if (key.equals("USERDN"))
                {
                    if (xecurelib.viewcert_UserDN[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_UserDN[index-1]);
                    }
                }
                else if (key.equals("SSN"))
                {
                    if (xecurelib.viewcert_Ssn[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_Ssn[index-1]);
                    }
                }
                else if (key.equals("VALIDFROM"))
                {
                    if (xecurelib.viewcert_Validfrom[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_Validfrom[index-1]);
                    }
                }
                else if (key.equals("VALIDTO"))
                {
                    if (xecurelib.viewcert_Validto[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_Validto[index-1]);
                    }
                }
                else if (key.equals("STATUS"))
                {
                    if (xecurelib.viewcert_Status[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_Status[index-1]);
                    }
                }
                else if (key.equals("RECNUM"))
                {
                    // int slots default to 0, so an unfilled row and a row numbered 0 both give
                    // Integer 0.
                    if (xecurelib.viewcert_RecNum[index-1] == 0)
                    {
                        return new Integer(0);
                    }
                    else
                    {
                        return new Integer(xecurelib.viewcert_RecNum[index-1]);
                    }
                }
                else if (key.equals("POLICYTYPE"))
                {
                    if (xecurelib.viewcert_PolicyType[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcert_PolicyType[index-1]);
                    }
                }
                else
                {
                    // Unknown keys return null only after the index test, so an out-of-range index
                    // also gives null whatever the key.
                    return null;
                }
            }
        }
    }

    /**
     * Requires non-empty regDate and receiptNo. userId, ssn and the configured host must be
     * non-null, since each is converted directly. Results stay in the library's resultview_*
     * fields for getResponseFromResultView.
     */
    public int viewRegisterUserResult(String regDate, String receiptNo, String userId, String ssn)
    {
        if (regDate!=null && receiptNo!=null && regDate.length()>= 1 && receiptNo.length()>=1)
        {
            int ret = xecurelib.viewRegisterUserResult(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), regDate.getBytes(), receiptNo.getBytes(), userId.getBytes(), ssn.getBytes());
            // Only a negative result updates errno and errMsg; a zero or positive result is
            // returned without changing either.
            if (ret < 0)
            {
                errno = ret;
                errMsg = new String(xecurelib.errMsg);
            }
            return ret;
        }
        else
        {
            errno = -1131;
            errMsg = "등록일시와 접수일련번호가 입력이 되지 않았습니다.";
            return -1131;
        }
    }

    /**
     * Decodes one field from the library on every call, so the value reflects the library's field
     * at read time rather than a copy taken when the view ran. SERIAL maps to the certificate
     * serial field and DN to the Dn field. Each branch builds a new String from the bytes, so a
     * null library field throws NullPointerException.
     */
    public String getResponseFromResultView(String key)
    {
        if (key.equals("MESSAGE"))
        {
            return new String(xecurelib.resultview_Message);
        }
        else if (key.equals("REGDATE"))
        {
            return new String(xecurelib.resultview_RegDate);
        }
        else if (key.equals("REGSERIAL"))
        {
            return new String(xecurelib.resultview_RegSerial);
        }
        else if (key.equals("REGTYPE"))
        {
            return new String(xecurelib.resultview_RegType);
        }
        else if (key.equals("COMPANY"))
        {
            return new String(xecurelib.resultview_Company);
        }
        else if (key.equals("USERNAME"))
        {
            return new String(xecurelib.resultview_UserName);
        }
        else if (key.equals("USERID"))
        {
            return new String(xecurelib.resultview_UserId);
        }
        else if (key.equals("SSN"))
        {
            return new String(xecurelib.resultview_Ssn);
        }
        else if (key.equals("REFCODE"))
        {
            return new String(xecurelib.resultview_RefCode);
        }
        else if (key.equals("AUTHCODE"))
        {
            return new String(xecurelib.resultview_AuthCode);
        }
        else if (key.equals("EVENTDATE"))
        {
            return new String(xecurelib.resultview_EventDate);
        }
        else if (key.equals("SERIAL"))
        {
            return new String(xecurelib.resultview_CertSerial);
        }
        else if (key.equals("EVENTTYPE"))
        {
            return new String(xecurelib.resultview_EventType);
        }
        else if (key.equals("VALIDFROM"))
        {
            return new String(xecurelib.resultview_Validfrom);
        }
        else if (key.equals("VALIDTO"))
        {
            return new String(xecurelib.resultview_Validto);
        }
        else if (key.equals("DN"))
        {
            return new String(xecurelib.resultview_Dn);
        }
        else if (key.equals("POLICYTYPE"))
        {
            return new String(xecurelib.resultview_PolicyType);
        }
        else if (key.equals("ROOTHASH"))
        {
            return new String(xecurelib.resultview_RootHash);
        }
        else
        {
            return null;
        }
    }

    /**
     * Both IDs must be non-empty; the host check comes next, then the library call. Code and
     * Message are copied only on success, so after a failure getResponseFromChangeUserID still
     * returns the previous pair.
     */
    public int changeUserID(String oldUserId, String newUserId)
    {
        if ( oldUserId!=null && oldUserId.length()>=1 && newUserId!=null && newUserId.length()>=1)
        {
            if (config.getKoscomRaHost() == null)
            {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.changeUserID : raHost value is null. Check zaldenor_servlet.conf");
                // raHost value is null - 서버정보 값이 존재하지 않음
                errno = -3010;
                errMsg = "raHost value is null. Check zaldenor_servlet.conf";
                return -3010;
            }
            
            // Uses the regular RA endpoint and protocol, like the registration calls.
            int ret = xecurelib.changeUserID( config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), oldUserId.getBytes(), newUserId.getBytes());
            errno = ret;
            if (ret == 0)
            {
                change_uid_Code = new String(xecurelib.change_uid_Code);
                change_uid_Message = new String(xecurelib.change_uid_Message);
            }
            else
            {
                errMsg = new String(xecurelib.errMsg);
                return ret;
            }
            return 0;
        }
        else
        {
            errno = -1101;
            errMsg = "missing old_user_id, new_user_id ";
            return -1101;
        }
    }

    /**
     * Returns the stored copies, or null for an unknown key or before any successful change.
     */
    public String getResponseFromChangeUserID(String key)
    {
        if (key.equals("MESSAGE"))
        {
            return change_uid_Message;
        }
        else if (key.equals("CODE"))
        {
            return change_uid_Code;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sends to the admin host and port instead of the regular RA endpoint, with no protocol
     * argument and the caller's timeOut passed through. policyType, ssn and userId must be
     * non-empty, and the admin host must be configured because it is converted with getBytes()
     * directly. Results are left in the library's forceRevoke_* fields.
     */
    public int forceRevokeCertificate(String policyType, String ssn, String userId, int timeOut)
    {
        int ret;
        if ((policyType != null && policyType.length() >=1 ) && (ssn != null && ssn.length() >=1) && (userId != null && userId.length() >=1) )
        {
            ret = xecurelib.forceRevokeCertificate( config.getKoscomRaAdminHost().getBytes(), config.getKoscomRaAdminPort(), policyType.getBytes(), ssn.getBytes(), userId.getBytes(), timeOut);
            // errno takes ret on both branches; errMsg is refreshed only for negative values.
            if (ret < 0)
            {
                errno = ret;
                errMsg = new String(xecurelib.errMsg);
            }
            else
            {
                errno = ret;
            }
            return ret;
        }
        else 
        {
            errno = -1101;
            errMsg = "missing policy_type, ssn, user_id";
            return -1101;
        }
    }

    /**
     * Decodes the library's forceRevoke_* bytes on each call. CORPCODE is the only key with a null
     * guard and returns an empty string when the library holds no corp code; the other keys throw
     * NullPointerException on a null field. Unknown keys return null.
     */
    public String getResponseFromForceRevoke(String key) 
    {
        if (key.equals("CODE")) 
            return new String(xecurelib.forceRevoke_code);
        else if (key.equals("MESSAGE"))
            return new String(xecurelib.forceRevoke_message);
        else if (key.equals("CORPCODE")) 
        {
            if(xecurelib.forceRevoke_corpcode == null)
                return new String("");
            else
                return new String(xecurelib.forceRevoke_corpcode);
        }
        else if (key.equals("POLICYTYPE")) 
            return new String(xecurelib.forceRevoke_policytype); 
        else if (key.equals("SSN")) 
            return new String(xecurelib.forceRevoke_ssn);
        else if (key.equals("USERID"))  
            return new String(xecurelib.forceRevoke_userid);
        else
            return null;
    }

    /**
     * Confirmation call with no response fields: on success nothing is stored except errno.
     * policyType and ssn must be non-empty, and the configured host must be non-null because it is
     * converted directly.
     */
    public int certIssueConfirm(String policyType, String ssn)
    {
        if ((policyType != null && policyType.length() >=1 ) && (ssn != null && ssn.length() >=1) )
        {
            int ret = xecurelib.certIssueConfirm( config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), policyType.getBytes(), ssn.getBytes());
            errno = ret;
            // Success needs no copying, so this branch is empty and control falls through to
            // return 0.
            if (ret == 0)
            {
            }
            else
            {
                errMsg = new String(xecurelib.errMsg);
                return ret;
            }
            return 0;
        }
        else
        {
            errno = -1101;
            errMsg = "missing policy_type, ssn ";
            return -1101;
        }
    }
    
    /**
     * Same service-code and 20-row rules as viewCertificate. The host null test runs before the
     * arrays are resized, so a -3010 leaves the previous viewcertNew rows readable. Two extra
     * per-row arrays, TokenUsing and CorpName, are filled, and flags is fixed at 1.
     */
    public int viewCertificateNew(String userId, String userDn, String serviceCode, String ssn, int recStart, int recReqNum)
    {
        if (!(serviceCode.equals("1") || serviceCode.equals("2") || serviceCode.equals("3")))
        {
            errno = -1122;
            /* invalid service code for cert view */
            errMsg = "Invalid service code for cert view ";
            return -1122;
        }

        if (recReqNum > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            /* Request Record number cannot exceed 20. */
            return -1123;
        }

        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.viewCertificateNew : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "koscomRaHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }

        // The count and every viewcertNew_* array are set together so the getter's bound equals
        // the array length. Example: recReqNum 3 gives arrays of length 3 and valid indexes 1 to
        // 3.
        this.viewcertNew_rec_req_num = recReqNum;
        xecurelib.viewcertNew_PolicyType = new byte[recReqNum][];
        xecurelib.viewcertNew_Serial = new byte[recReqNum][];
        xecurelib.viewcertNew_UserId = new byte[recReqNum][];
        xecurelib.viewcertNew_UserDN = new byte[recReqNum][];
        xecurelib.viewcertNew_Ssn = new byte[recReqNum][];
        xecurelib.viewcertNew_Validfrom = new byte[recReqNum][];
        xecurelib.viewcertNew_Validto = new byte[recReqNum][];
        xecurelib.viewcertNew_Status = new byte[recReqNum][];
        xecurelib.viewcertNew_RecNum = new int[recReqNum];
        xecurelib.viewcertNew_TokenUsing = new byte[recReqNum][];
        xecurelib.viewcertNew_CorpName = new byte[recReqNum][];

        // As in viewCertificate, userId, userDn and ssn must be non-null.
        int ret = xecurelib.viewCertificateNew(config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userId.getBytes(), userDn.getBytes(), serviceCode.getBytes(), ssn.getBytes(),recStart,recReqNum, 1, config.getUseRmpAgent());
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
    }

    /**
     * Variant of viewCertificateNew with caller-supplied flags; otherwise identical.
     */
    public int viewCertificateNew(String userId, String userDn, String serviceCode, String ssn, int recStart, int recReqNum, int flags)
    {
        if (!(serviceCode.equals("1") || serviceCode.equals("2") || serviceCode.equals("3")))
        {
            errno = -1122;
            /* invalid service code for cert view */
            errMsg = "Invalid service code for cert view ";
            return -1122;
        }

        if (recReqNum > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            /* Request Record number cannot exceed 20. */
            return -1123;
        }

        // Runs before any array is replaced, so a rejected call keeps the earlier results intact.
        if (config.getKoscomRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.viewCertificateNew : raHost value is null. Check zaldenor_servlet.conf");
            // raHost value is null - 서버정보 값이 존재하지 않음
            errno = -3010;
            errMsg = "koscomRaHost value is null. Check zaldenor_servlet.conf";
            return -3010;
        }
        
        this.viewcertNew_rec_req_num = recReqNum;
        xecurelib.viewcertNew_PolicyType = new byte[recReqNum][];
        xecurelib.viewcertNew_Serial = new byte[recReqNum][];
        xecurelib.viewcertNew_UserId = new byte[recReqNum][];
        xecurelib.viewcertNew_UserDN = new byte[recReqNum][];
        xecurelib.viewcertNew_Ssn = new byte[recReqNum][];
        xecurelib.viewcertNew_Validfrom = new byte[recReqNum][];
        xecurelib.viewcertNew_Validto = new byte[recReqNum][];
        xecurelib.viewcertNew_Status = new byte[recReqNum][]; 
        xecurelib.viewcertNew_RecNum = new int[recReqNum];
        xecurelib.viewcertNew_TokenUsing = new byte[recReqNum][];
        xecurelib.viewcertNew_CorpName = new byte[recReqNum][];

        // Differs from the six-argument call only in passing the caller's flags.
        int ret = xecurelib.viewCertificateNew( config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userId.getBytes(), userDn.getBytes(), serviceCode.getBytes(), ssn.getBytes(),recStart,recReqNum, flags, config.getUseRmpAgent());
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
    }

    /**
     * Same rules as getResponseFromCertView applied to the viewcertNew_* arrays, with TOKENUSING
     * and CORPNAME as extra keys. Example: after recReqNum 2, ("CORPNAME", 2) reads slot 1 and
     * ("CORPNAME", 3) returns null.
     */
    public Object getResponseFromCertViewNew(String key, int index)
    {
        if (key.equals("TOTALRECNUM"))
        {
            if (xecurelib.viewcertNew_TotalRecNum == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcertNew_TotalRecNum);
        }
        else
        {
            // The bound comes from viewcertNew_rec_req_num, so a plain viewCertificate call does
            // not change which indexes are valid here.
            if ( index > this.viewcertNew_rec_req_num)
            {
                return null;
            }
            else
            {
                if (key.equals("SERIAL"))
                {
                    if (xecurelib.viewcertNew_Serial[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_Serial[index-1]);
                    }
                }
                else if (key.equals("USERID"))
                {
                    if (xecurelib.viewcertNew_UserId[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_UserId[index-1]);
                    }
                }
                else if (key.equals("USERDN"))
                {
                    if (xecurelib.viewcertNew_UserDN[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_UserDN[index-1]);
                    }
                }
                else if (key.equals("SSN"))
                {
                    if (xecurelib.viewcertNew_Ssn[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_Ssn[index-1]);
                    }
                }
                else if (key.equals("VALIDFROM"))
                {
                    if (xecurelib.viewcertNew_Validfrom[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_Validfrom[index-1]);
                    }
                }
                else if (key.equals("VALIDTO"))
                {
                    if (xecurelib.viewcertNew_Validto[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_Validto[index-1]);
                    }
                }
                else if (key.equals("STATUS"))
                {
                    if (xecurelib.viewcertNew_Status[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_Status[index-1]);
                    }
                }
                else if (key.equals("RECNUM"))
                {
                    if (xecurelib.viewcertNew_RecNum[index-1] == 0)
                    {
                        return new Integer(0);
                    }
                    else
                    {
                        return new Integer(xecurelib.viewcertNew_RecNum[index-1]);
                    }
                }
                else if (key.equals("POLICYTYPE"))
                {
                    if (xecurelib.viewcertNew_PolicyType[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_PolicyType[index-1]);
                    }
                }
                else if (key.equals("TOKENUSING"))
                {
                    if (xecurelib.viewcertNew_TokenUsing[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_TokenUsing[index-1]);
                    }
                }
                else if (key.equals("CORPNAME"))
                {
                    if (xecurelib.viewcertNew_CorpName[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewcertNew_CorpName[index-1]);
                    }
                }
                else
                {
                    return null;
                }
            }
        }
    }

    /**
     * Checks that userType and ssn are non-empty, then the 20-row limit, then the host, and only
     * then resizes the viewUserStatus_* arrays, so a rejected call leaves the previous rows
     * readable. userType is not matched against the 1/2/3 list used by registration.
     */
    public int viewUserStatus(String userType, String ssn, int recStart, int recReqNum)
    {
        if ( (userType != null && userType.length() >=1 ) && (ssn != null && ssn.length() >=1))
        {
            if (recReqNum > 20)
            {
                errno = -1123;
                errMsg = "Request Record number cannot exceed 20.";
                /* Request Record number cannot exceed 20. */
                return -1123;
            }

            // A missing host returns -3010 here, before the arrays and stored count are touched.
            if (config.getKoscomRaHost() == null)
            {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.viewUserStatus : raHost value is null. Check zaldenor_servlet.conf");
                // raHost value is null - 서버정보 값이 존재하지 않음
                errno = -3010;
                errMsg = "koscomRaHost value is null. Check zaldenor_servlet.conf";
                return -3010;
            }


            // Eleven per-row arrays are sized to recReqNum: ten of bytes and one of ints. Example:
            // recReqNum 20 makes indexes 1 to 20 valid in the getter.
            this.viewuserstatus_rec_req_num = recReqNum;
            xecurelib.viewUserStatus_Code = new byte[recReqNum][];
            xecurelib.viewUserStatus_Message = new byte[recReqNum][];
            xecurelib.viewUserStatus_IsLimited = new byte[recReqNum][];
            xecurelib.viewUserStatus_LimitsCorpType = new byte[recReqNum][];
            xecurelib.viewUserStatus_LimitsRegDate = new byte[recReqNum][];
            xecurelib.viewUserStatus_UserStatusCode = new byte[recReqNum][];
            xecurelib.viewUserStatus_UserRegDate = new byte[recReqNum][];
            xecurelib.viewUserStatus_UserRegCorpName = new byte[recReqNum][];
            xecurelib.viewUserStatus_PolicyType = new byte[recReqNum][];
            xecurelib.viewUserStatus_UserId = new byte[recReqNum][];
            xecurelib.viewUserStatus_RecNum = new int[recReqNum];
            
            // No flags or agent setting are passed on this call, unlike the certificate views.
            int ret = xecurelib.viewUserStatus( config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userType.getBytes(), ssn.getBytes(),recStart,recReqNum);
            if (ret < 0)
            {
                errno = ret;
                errMsg = new String(xecurelib.errMsg);
            }
            else
            {
                errno = ret;
            }
            return ret;
        }
        else
        {
            errno = -1101;
            errMsg = "missing user_type, ssn";
            return -1101;
        }
    }

    /**
     * Reads one field of one user-status row. It uses the same 1-based index and upper bound as
     * the certificate getters, and TOTALRECNUM ignores index.
     */
    public Object getResponseFromUserStatusView(String key, int index)
    {
        if (key.equals("TOTALRECNUM"))
        {
            if (xecurelib.viewUserStatus_TotalRecNum == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewUserStatus_TotalRecNum);
        }
        else
        {
            // index must be at least 1, because 0 would read slot -1 and throw
            // ArrayIndexOutOfBoundsException.
            if (index > this.viewuserstatus_rec_req_num)
            {
                return null;
            }
            else
            {
                if (key.equals("CODE"))
                {
                    if (xecurelib.viewUserStatus_Code[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_Code[index-1]);
                    }
                }
                else if (key.equals("MESSAGE"))
                {
                    if (xecurelib.viewUserStatus_Message[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_Message[index-1]);
                    }
                }
                else if (key.equals("ISLIMITED"))
                {
                    if (xecurelib.viewUserStatus_IsLimited[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_IsLimited[index-1]);
                    }
                }
                else if (key.equals("LIMITSCORPTYPE"))
                {
                    if (xecurelib.viewUserStatus_LimitsCorpType[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_LimitsCorpType[index-1]);
                    }
                }
                else if (key.equals("LIMITSREGDATE"))
                {
                    if (xecurelib.viewUserStatus_LimitsRegDate[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_LimitsRegDate[index-1]);
                    }
                }
                else if (key.equals("USERSTATUSCODE"))
                {
                    if (xecurelib.viewUserStatus_UserStatusCode[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_UserStatusCode[index-1]);
                    }
                }
                else if (key.equals("USERREGDATE"))
                {
                    if (xecurelib.viewUserStatus_UserRegDate[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_UserRegDate[index-1]);
                    }
                }
                else if (key.equals("USERREGCORPNAME"))
                {
                    if (xecurelib.viewUserStatus_UserRegCorpName[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_UserRegCorpName[index-1]);
                    }
                }
                else if (key.equals("POLICYTYPE"))
                {
                    if (xecurelib.viewUserStatus_PolicyType[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {
                        return new String(xecurelib.viewUserStatus_PolicyType[index-1]);
                    }
                }
                else if (key.equals("USERID"))
                {
                    if (xecurelib.viewUserStatus_UserId[index-1] == null)
                    {
                        return null;
                    }
                    else
                    {

                        return new String(xecurelib.viewUserStatus_UserId[index-1]);
                    }
                }
                else if (key.equals("RECNUM"))
                {
                    // An unfilled slot and a stored 0 both come back as Integer 0.
                    if (xecurelib.viewUserStatus_RecNum[index-1] == 0)
                    {
                        return new Integer(0);
                    }
                    else
                    {
                        return new Integer(xecurelib.viewUserStatus_RecNum[index-1]);
                    }
                }
                else
                {
                    return null;
                }
            }
        }
    }


    /**
     * Requires non-empty userType and ssn, checks the host, then calls the library. Code and
     * message are copied only on success, so after a failure the getter still returns the previous
     * pair.
     */
    public int offLimitsIssued(String userType, String ssn)
    {
        if ( (userType != null && userType.length() >=1 ) && (ssn != null && ssn.length() >=1 ))
        {
            if (config.getKoscomRaHost() == null)
            {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicKoscomRA.offLimitsIssued : raHost value is null. Check zaldenor_servlet.conf");
                // raHost value is null - 서버정보 값이 존재하지 않음
                errno = -3010;
                errMsg = "koscomRaHost value is null. Check zaldenor_servlet.conf";
                return -3010;
            }
            
            // Uses the regular RA host, port and protocol, with no flags argument.
            int ret = xecurelib.offLimitsIssued( config.getKoscomRaHost().getBytes(), config.getKoscomRaPort(), config.getKoscomRaProtocol(), userType.getBytes(), ssn.getBytes());
            errno = ret;
            // A failure stores the library's message. A success stores the response pair instead
            // and leaves errMsg as it was.
            if (ret != 0)
            {
                errMsg = new String(xecurelib.errMsg);
            }
            else
            {
                offLimitsIssued_Code = new String(xecurelib.offLimitsIssued_Code);
                offLimitsIssued_Message = new String(xecurelib.offLimitsIssued_Message);
            }
            return ret;
        }
        else
        {
            errno = -1101;
            errMsg = "missing user_type, ssn ";
            return -1101;
        }
    }

    /**
     * Stored copies from the last successful offLimitsIssued, or null for an unknown key or on a
     * fresh instance.
     */
    public String getResponseFromOffLimitsIssued(String key)
    {
        if (key.equals("MESSAGE"))
        {
            return offLimitsIssued_Message;
        }
        else if (key.equals("CODE"))
        {
            return offLimitsIssued_Code;
        }
        else
        {
            return null;
        }
    }

    /**
     * Status of the most recent call that recorded one; 0 on a fresh instance, since errno is an
     * int field.
     */
    public int getLastError()
    {
        return errno;
    }

    /**
     * Never returns null: before any failure has been recorded, the empty string is returned.
     */
    public String getLastErrorMsg()
    {
        if (errMsg == null)
            return "";
        else
            return errMsg;
    }

}
