package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

/**
 * 보안서블릿의 설정값들을 초기화하고 설정값들을 사용하기 위한 Class이다.
 *
 *
 * 다음과 같은 사항들을 수행한다.<br/>
 * <ul>
 * 	<li>ZaldenorConfig(static) 기본 생성자 : 설정화일경로를 설정하지 않고 Class생성시 설정화일을 로딩한다.</li>
 *  <li>ZaldenorConfig(static) : 설정화일을 초기화 한다.
 *  	설정화일의 경로를 넘겨준다.</li>
 *  <li>printContents : 설정화일의 값들을 출력.</li>
 *  <li>isTransferMode : 설정에 따라서 PDA전송 여부를 돌려준다.</li>
 *  <li>getLicenseFile : 라이센스 화일 이름을 얻어온다.</li>
 *  <li>getLogPath : 로그화일 경로를 가져온다 .</li>
 *  <li>등 나머지 get 함수들 : 각 설정들을 사용하기 위해서 사용함.</li>
 * </ul>
 *
 * <b>예제 소스</b>
 *	<xmp>
 		try
 		{
			config = new ZaldenorConfig("c:/WAS/ZaldenorServer/conf/zaldenor_servlet.conf");
			//DEFAULT
			//config = new ZaldenorConfig();
			//현재 설정값들을 전부 출력한다.
			config.printContents();
		}
		catch(Exception e)
		{
			System.out.println("ERROR : Configuration file load failed.");
			System.exit(1);
		}
		//Rmp 사용에 대한 설정값을 가져온다.
		if(config.getUseRmp() == 1)
		{
			...
		}
 	</xmp>
 */
public class ZaldenorConfig
{
	//static members
	private static XMLConfigReader xmlReader = null;
	/**
	 * The reader and seeker exist only while a constructor is loading. They are null before and
	 * after, so every load, check and print method that uses xmlSeeker may run only inside
	 * readContents.
	 */
	private static XMLConfigSeeker xmlSeeker = null;

	/**
	 * This is the version the root element of the configuration file must carry exactly.
	 */
	private static String conf_ver = "7.0";

	/**
	 * Every configuration value is static, so all instances share one loaded configuration. Only
	 * the first constructor that completes decides which file is used. Later constructors, with
	 * any path, return without reading.
	 */
	private static String Conf_Name = null;
	private static String log_path = null;
	private static String license_file = null;

	//configuration data initialize
	private static ZaldenorConfigData data = new ZaldenorConfigData();
	/**
	 * isConfigSet turns true only after a full load in a constructor. isLoaded keeps readContents
	 * from parsing a second time.
	 */
	private static volatile boolean isConfigSet = false;
	private static boolean isLoaded = false;

	//session data
    private boolean flag_transferPdaByDir = false;
    /**
     * Unlike the configuration, these flags belong to each instance and record selective-mode
     * matches found by that instance only.
     */
    private boolean flag_transferPdaByAddr = false;

	/**
	 * 설정화일의 경로를 넘겨주면 설정파일을 로딩하는 생성자
	 *
	 * @param conf_path a file path that contains a configuration file.
	 * @exception FileNotFoundException
	 * @exception IOException
	 */
	public ZaldenorConfig(String conf_path)
	throws FileNotFoundException, IOException
	{
		// This is checked once without the lock and again inside it, so concurrent first calls
		// load only once and later calls skip the lock.
		if (isConfigSet)
			return;

		// The lock is on the static data object because it is shared by every instance.
		synchronized (data)
        {
            if (isConfigSet)
            	return;

            Conf_Name = conf_path;
            // If the file cannot be opened, the exception leaves isConfigSet false, so a later
            // constructor call tries again.
            xmlReader = new XMLConfigReader(new File(conf_path), false);
            xmlSeeker = new XMLConfigSeeker(xmlReader);

            // readContents must run while xmlSeeker is set, because every load method and
            // checkVersion read through it.
            readContents();

            // The references are dropped once all values have been copied into data. From here on
            // nothing can read the file again.
            xmlReader = null;
            xmlSeeker = null;
            System.gc();

            String filesep = System.getProperty("file.separator");

			// licenseFileLocation names a directory. A trailing '/' or '\' is kept as it is, and
			// otherwise the platform separator is added. For example, "/opt/lic" becomes
			// "/opt/lic/license_xw.exp" on a '/' platform.
			if (data.licenceFile != null && !data.licenceFile.equals(""))
			{
				if (data.licenceFile.charAt(data.licenceFile.length() - 1) == '/'
					|| data.licenceFile.charAt(data.licenceFile.length() - 1) == '\\')
					license_file = data.licenceFile +"license_xw.exp";
				else
					license_file = data.licenceFile +filesep+"license_xw.exp";
			}
			else
			{
				// make licence_file path using config path
				int l_slash = conf_path.lastIndexOf("/");
	    		// The later of the last '/' and the last '\' marks where the directory ends, so
	    		// mixed separators work. For example,
	    		// "c:/WAS/ZaldenorServer/conf/zaldenor_servlet.conf" gives
	    		// "c:/WAS/ZaldenorServer/conf/license_xw.exp".
	    		int l_backslash = conf_path.lastIndexOf("\\");

	    		if (l_slash > l_backslash)
	    			l_backslash = l_slash;

	    		// A path with no separator leaves only the bare file name, which is resolved
	    		// against the working directory.
	    		if (l_backslash <= -1)
	    		{
	    			//현재 디렉토리를 지정합니다.
	    			license_file = "license_xw.exp";
	    		}
	    		else
	    		{
	    			// A path that ends in a separator is treated as a directory, and the file name
	    			// is appended directly.
	    			if (l_backslash+1 == conf_path.length())
	    				license_file = conf_path + "license_xw.exp" ;
	    			else
	    				license_file = conf_path.substring(0,l_backslash+1) + "license_xw.exp" ;
	    		}
			}

            // This is set before logging, so a failure while logging still leaves the
            // configuration marked as loaded.
            isConfigSet = true;

            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig : configuration file path[" +Conf_Name+ "]");

            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig : license file path[" +license_file+ "]");

            // The settings dump goes into memory first so it can be logged as one message. 10240
            // is only the initial capacity, and the buffer grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
            printContents(new PrintStream(out));

            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig settings : \n" +maskSecrets(out.toString()));
        }
	}


	/** The settings dump for the log: the value of each password and PIN line is masked. */
	private static String maskSecrets(String settings)
	{
		return settings.replaceAll("(?m)^(\\S+-(\\w*Pwd|encPIN) : ).*$", "$1****");
	}

	/**
	 * ZaldenorConfDir 시스템 속성의 디렉토리, 없으면 user.home 아래 ZaldenorConf 디렉토리에
	 * 존재하는 설정화일을 로딩하는 생성자
	 *
	 * @exception FileNotFoundException
	 * @exception IOException
	 */
    public ZaldenorConfig()
    throws FileNotFoundException, IOException
    {
        if (isConfigSet)
            return;

        synchronized (data) {
            if (isConfigSet)
                return;

            String user_home = System.getProperty("user.home");
            // The ZaldenorConfDir property takes precedence over user.home. For example, with no
            // property and user.home "/home/app", the file read is
            // "/home/app/ZaldenorConf/zaldenor_servlet.conf" on a '/' platform.
            String conf_path = System.getProperty("ZaldenorConfDir");
            String filesep = System.getProperty("file.separator") ;


            if (conf_path != null)
            {
                // A separator is added only when the property does not already end in '/' or '\'.
                if (!(conf_path.charAt(conf_path.length()-1) == '/'
                    || conf_path.charAt(conf_path.length()-1) == '\\'))
                    conf_path = conf_path + filesep;
            }
            else
            {
                if (user_home.charAt(user_home.length()-1) == '/'
						|| user_home.charAt(user_home.length()-1) == '\\') // user_home경로의 마지막 문자가 file separator일 경우에는 추가 하지 않는다.
	            	conf_path = user_home + "ZaldenorConf" +filesep;
		        else
                	conf_path = user_home + filesep + "ZaldenorConf" +filesep;
            }

            Conf_Name = conf_path + "zaldenor_servlet.conf";
            xmlReader = new XMLConfigReader(new File(Conf_Name),false);
            xmlSeeker = new XMLConfigSeeker(xmlReader);

            readContents();
            
            if (data.licenceFile != null && !data.licenceFile.equals(""))
            {
				if (data.licenceFile.charAt(data.licenceFile.length() - 1) == '/'
					|| data.licenceFile.charAt(data.licenceFile.length() - 1) == '\\')
					license_file = data.licenceFile +"license_xw.exp";
				else
					license_file = data.licenceFile +filesep+"license_xw.exp";
            }
            else
            {
			    // With no licenseFileLocation, the license file is looked for in the same
			    // directory as the configuration file.
			    license_file = conf_path + "license_xw.exp";
            }

			xmlReader = null;
			xmlSeeker = null;
            System.gc();

            isConfigSet = true;

            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig : configuration file path[" +Conf_Name+ "]");
            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig : license file path[" +license_file+ "]");

            ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
            printContents(new PrintStream(out));
            ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT,
                    "ZaldenorConfig settings : \n" +maskSecrets(out.toString()));
        }
    }

    /**
     * Each load method starts again from the root, so the call order does not depend on where the
     * previous method left the cursor. A missing section leaves its fields unchanged, and the
     * boolean results are ignored.
     */
    private synchronized boolean readContents()
    {
    	if (isLoaded)
    		return true;

        loadGeneral();
        loadCertificate();
        loadRmpCert();
        loadZaldenorRA();
        loadZaldenorCA();
        loadPdaSettings();
        loadSFRA();
        loadPSFRA();
        loadKMB();
		loadAuthorizedCertificateSettings();
		loadTimeStamp();
        loadHashValue();
        loadInValidSearchIPSettings();
		loadE2E();

        // The version is checked only after all sections have been read. A missing or different
        // version only logs a warning, and the values loaded are still used.
        if (!checkVersion(conf_ver))
        {
            System.out.println("ZaldenorConfig : warning! conf. file version is missed or wrong! "
					+ "\n\t\t required version is "+ conf_ver);

            // Any failure while writing the warning to the log is ignored, so it never stops
            // loading.
            try
            {
            	ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
	                "ZaldenorConfig : warning! conf. file version is missed or wrong! "
					+ "\n\t\t required version is "+ conf_ver);
			}
			catch (Exception e)
			{

			}
		}

		// Marked loaded even after a version warning.
		isLoaded = true;

        return true;
    }

    /**
     * 설정화일의 각 설정값들을 출력한다.
     * 이 메소드를 부르게 되면 System.out쪽으로 설정값이 표시되게 된다.
     *
     */
    public void printContents()
    {
        printContents(System.out);
    }



    /**
     * 설정화일을 Print할때 위치를 지정할 수 있다.
     *
     * @param out PrintStream class.
     */
    public void printContents(PrintStream out)
    {
        printGeneral(out);
        printCertificate(out);
        printRmpCert(out);
        printPdaSettings(out);
        printSFRA(out);
        printPSFRA(out);
        printZaldenorRA(out);
        printZaldenorCA(out);
        printKMB(out);
		printAuthorizedCertificateSettings(out);
        printTimeStamp(out);
        printHashValue(out);
        printInValidSearchIPSettings(out);
        printE2E(out);
    }


    /**
     * null and non-numeric values both become 0, and only the non-numeric case is logged. For
     * example, "30s" gives 0 and a log entry.
     */
    private int parseIntWOException(String val)
    {
        int retval = 0;

        if (val == null)
        {
            return retval;
        }
        try
        {
            retval = Integer.parseInt(val);
        } catch (NumberFormatException ne)
        {
        	ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
				"ZaldenorConfig: \"" + val + "\"" + " in config. file is not number.");

            retval = 0;
        }
        return retval;
    }

    /**
     * 라이센스 화일의 이름을 돌려준다.
     *
     * @return String object.
     */
    public String getLicenseFile()
    {
    	return license_file;
    }

    /**
     * PDA 인지 검사를 하고 결과를 돌려준다.
     * 설정화일의 PdaSettings 항목이 selective 를 가지고 있을때 이 메소드를 사용한다.
     *
     * @return boolean return.
     */
    public boolean isTransferMode()
    {
        // In selective mode the result depends only on the flags that the last isTransferMode(String)
        // and isTransferModebyAddr calls set on this same instance. Without such a call it is
        // false. Any value other than none, all or selective also gives false.
        if (data.transferMode.equals("none"))
            return false;
        else if (data.transferMode.equals("all"))
            return true;
        else if (data.transferMode.equals("selective"))
            return (flag_transferPdaByDir | flag_transferPdaByAddr);
        else
            return false;
    }


    /**
     * 현재 디렉토리명이 PDA인지 확인하고 결과를 돌려준다.
     * PDA인지 확인하기 위해서 은 설정화일안에 디렉토리 이름을 가지고 있고 이 디렉토리 이름과
     * 비교하여 같은 디렉토리가 있는지를 확인한다.
	 *
     * @param dirname String object.
     * @return boolean return.
     */
    public boolean isTransferMode(String dirname)
    {
        flag_transferPdaByDir = false;
        if (data.transferMode.equals("all"))
        {
            return true;
        }
        else if (data.transferMode.equals("none"))
        {
            return false;
        }
        else if ( data.transferMode.equals("selective") && data.transferDir != null)
        {
            for (int i = 0; i < data.transferDir.length; i++)
            {
                // In selective mode with a directory list, dirname must not be null, because
                // equals is called on it.
                if (dirname.equals(data.transferDir[i]) == true)
                {
                    flag_transferPdaByDir = true;
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * IP 주소가 PDA인지 확인하고 결과를 돌려준다.
	 *
     * @param addr If the address is PDA.
     * @return boolean return.
     */
    public boolean isTransferModebyAddr(String addr)
    {
        flag_transferPdaByAddr = false;
        if (data.transferMode.equals("all"))
        {
            return true;
        }
        else if (data.transferMode.equals("none"))
        {
            return false;
        }
        else if ( data.transferMode.equals("selective") && data.transferAddr != null)
        {
            for (int i = 0; i < data.transferAddr.length; i++)
            {
                // In selective mode with an address list, addr must not be null, because equals is
                // called on it.
                if (addr.equals(data.transferAddr[i]) == true)
                {
                    flag_transferPdaByAddr = true;
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * 설정정보화일명을 돌려준다.
	 *
     * @return plain text
     */
    public String getConfPath()
    {
        return Conf_Name;
    }

    /**
     * 로그화일명을 돌려준다.
	 *
     * @return String object return.
     */
    public String getLogPath()
    {
        // The result is cached in the static log_path, so changes to logDir or logFile after the
        // first call are not seen. For example, logDir "/var/log" and logFile "zaldenor.log" give
        // "/var/log/zaldenor.log". If both are null, the result is "".
        if (log_path != null)
        {
            return log_path;
        }
        else
        {
            if (data.logDir != null)
                log_path = data.logDir + "/";
            else
                log_path = "";

            if (data.logFile != null)
                log_path += data.logFile;

            return log_path;
        }
    }

	/**
	 * 사인된 메시지를 저장하는 경로를 돌려준다.
	 *
	 */
	public String getSignedMsgFilePath()
	{
		// The signedmsg folder in logDir, beside the log files.
		return (data.logDir != null ? data.logDir + "/" : "") + "signedmsg/";
	}


    /**
     * The root's version attribute must match conf_ver exactly. For example, "7.0" passes, while
     * "7" or a missing attribute fails.
     */
    private boolean checkVersion(String confver)
    {
        boolean retval = false;
        if (xmlSeeker.setToRoot())
        {
            String version = xmlSeeker.getAttribute("version");
            if (version != null)
            {

				if (version.equals(confver))
					retval = true;
				else
					retval = false;
            }
        }
        return retval;
    }

    private boolean loadGeneral()
    {
        boolean retval = false;

		if (xmlSeeker.setToRoot())
		{
			if (xmlSeeker.moveToFirstChild("General"))
			{
				String str;

				data.licenceFile = xmlSeeker.getAttribute("licenseFileLocation");
				data.logDir = xmlSeeker.getAttribute("logDir");
				data.logFile = xmlSeeker.getAttribute("logFile");

				str = xmlSeeker.getAttribute("logLevel");
				if (str != null)
				{
					data.logLevel = parseIntWOException(str);
				}

				// 가상번호 TimeOut
				str = xmlSeeker.getAttribute("VIDTimeout");
				if (str != null)
				{
					data.virtualIDTimeOut = parseIntWOException(str);
				}

				data.useSIDCookie = xmlSeeker.getAttribute("useSIDCookie");
				data.cookieDomainName = xmlSeeker.getAttribute("cookieDomainName");

				data.useStartFunction = xmlSeeker.getAttribute("useStartSession");

				str = xmlSeeker.getAttribute("responseBufferSize");
				if (str != null)
				{
					data.responseBufferSize = parseIntWOException(str);
				}

				data.errorPageURL = xmlSeeker.getAttribute("errorPageURL");

				// Client 의 버전 정보
				data.clientVersion = xmlSeeker.getAttribute("clientVersion");

				// 폼 페이지가 가지고 있는 캐릭터셋에 대한 사용여부
				// 설정값이 없는 경우도 있기 때문에 NullCheck 한다.
				str = xmlSeeker.getAttribute("usePageCharset");
				// Only the exact text "true" turns this on. A missing attribute gives false.
				if (str != null)
				{
					data.usePageCharset =
						str.equals("true");
				}
				else
				{
					data.usePageCharset = false;
				}

				retval = true;
			}
		}

        return retval;
    }

    /**
     * Every print method falls back to System.out when given null.
     */
    private void printGeneral(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("General-licenseFileLocation : " +data.licenceFile);
        out.println("General-logDir : " + data.logDir);
        out.println("General-logFile : " + data.logFile);
        out.println("General-logLevel : " + data.logLevel);
        out.println("General-VIDTimeout : " + data.virtualIDTimeOut);
        out.println("General-useSIDCookie : " + data.useSIDCookie);
        out.println("General-cookieDomainName : " + data.cookieDomainName);
        out.println("General-useStartSession : " + data.useStartFunction);
        out.println("General-responseBufferSize : " + data.responseBufferSize);
        out.println("General-errorPageURL : " + data.errorPageURL);
        out.println("General-clientVersion : " + data.clientVersion);
        out.println("General-usePageCharset : " + data.usePageCharset);
    }

    private boolean loadCertificate()
    {
        boolean retval = false;
        String str = null;

        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("Certificate")) {
            data.certPolicy = xmlSeeker.getAttribute("certPolicy");
            data.keydbDir = xmlSeeker.getAttribute("rootStoreDir");
            data.serverCertDN = xmlSeeker.getAttribute("serverCertDN");
			data.serverKeyPwd = xmlSeeker.getAttribute("serverKeyPwd");
			str = xmlSeeker.getAttribute("useHSM");
			// In every certificate section, useHSM is true only for the exact text "true". A
			// missing encPIN is stored as null, and the PIN bytes use the platform default
			// charset. A missing numeric attribute keeps its earlier value.
			data.serverCert_useHSM = (str == null ? false : str.equals("true"));
			str = xmlSeeker.getAttribute("slotID");
			// A slotID that is not a number becomes 0, not the earlier value.
			data.serverCert_slotID = (str == null ? data.serverCert_slotID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("encPIN");
			data.serverCert_encPIN = (str == null ? null : str.getBytes());
			str = xmlSeeker.getAttribute("keyObjectID");
			data.serverCert_keyObjID = (str == null ? data.serverCert_keyObjID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("certObjectID");
			data.serverCert_certObjID = (str == null ? data.serverCert_certObjID : parseIntWOException(str));
            retval = true;
        }
        return retval;
    }

    private void printCertificate(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("Certificate-certPolicy : " + data.certPolicy);
        out.println("Certificate-rootStoreDir : " + data.keydbDir);
        out.println("Certificate-serverCertDN : " + data.serverCertDN);
		out.println("Certificate-serverKeyPwd : " + data.serverKeyPwd);
		out.println("Certificate-useHSM : " + data.serverCert_useHSM);
		out.println("Certificate-slotID : " + data.serverCert_slotID);
		String val = (data.serverCert_encPIN == null ? "null" : new String(data.serverCert_encPIN));
		out.println("Certificate-encPIN : " + val);
		out.println("Certificate-keyObjectID : " + data.serverCert_keyObjID);
		out.println("Certificate-certObjectID : " + data.serverCert_certObjID);
    }

    private boolean loadRmpCert()
    {
        boolean retval = false;

		String str = null;

        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("RmpCert")) {
            str = xmlSeeker.getAttribute("useRmp");
            // A missing useRmp keeps its earlier value, and a non-numeric one becomes 0.
            data.useRmp =
                    (str == null ? data.useRmp : parseIntWOException(str));
            data.rmpCertDN = xmlSeeker.getAttribute("DN");
			data.rmpKeyPwd = xmlSeeker.getAttribute("keyPwd");
			str = xmlSeeker.getAttribute("useHSM");
			data.rmpCert_useHSM = (str == null ? false : str.equals("true"));
			str = xmlSeeker.getAttribute("slotID");
			data.rmpCert_slotID = (str == null ? data.rmpCert_slotID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("encPIN");
			data.rmpCert_encPIN = (str == null ? null : str.getBytes());
			str = xmlSeeker.getAttribute("keyObjectID");
			data.rmpCert_keyObjID = (str == null ? data.rmpCert_keyObjID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("certObjectID");
			data.rmpCert_certObjID = (str == null ? data.rmpCert_certObjID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("useRmpAgent");
			data.useRmpAgent =
				(str == null ? data.useRmpAgent : parseIntWOException(str));
			retval = true;
        }

        return retval;
    }

    private void printRmpCert(PrintStream out)
    {
        if (out == null)
            out = System.out;

		out.println("RmpCert-useRmp : " + data.useRmp);
        out.println("RmpCert-DN : " + data.rmpCertDN);
		out.println("RmpCert-keyPwd : " + data.rmpKeyPwd);
		out.println("RmpCert-useHSM : " + data.rmpCert_useHSM);
		out.println("RmpCert-slotID : " + data.rmpCert_slotID);
		String val = (data.rmpCert_encPIN == null ? "null" : new String(data.rmpCert_encPIN));
		out.println("RmpCert-encPIN : " + val);
		out.println("RmpCert-keyObjectID : " + data.rmpCert_keyObjID);
		out.println("RmpCert-certObjectID : " + data.rmpCert_certObjID);
		out.println("RmpCert-useRmpAgent : " + data.useRmpAgent);
    }

    private boolean loadPdaSettings()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("PdaSettings"))
        {
            str = xmlSeeker.getAttribute("transferMode");
            // A PdaSettings section without transferMode counts as "none".
            data.transferMode = (str == null ? "none" : str);

            // In any mode but selective, the Transfer list is never read and transferDir and
            // transferAddr keep their earlier values.
            if(data.transferMode.equals("selective") == false)
                return true;

            int dir_max = 0;
            int addr_max = 0;

            // Counting comes first so each array has exactly as many slots as there are dir or
            // addr attributes. One Transfer node may carry both, and each is counted on its own.
            if (xmlSeeker.moveToFirstChild("Transfer"))
            {
				do
				{
					str = xmlSeeker.getAttribute("dir");
					dir_max += (str != null ? 1 : 0);

					str = xmlSeeker.getAttribute("addr");
					addr_max += (str != null ? 1:0);
				}
				while(xmlSeeker.moveToNext("Transfer"));

				if (dir_max > 0)
					data.transferDir = new String[dir_max];

				if (addr_max > 0)
					data.transferAddr = new String[addr_max];

				// 마지막 Transfer 노드부터 거꾸로 채운다.
				do
				{
					// The second pass walks back from the last Transfer node, where the first loop
					// left the cursor, and fills each array from its end. The arrays therefore
					// keep document order. For example, nodes dir=a, addr=x, dir=b give dir_max 2
					// and addr_max 1; b goes to transferDir[1], a to transferDir[0], and x to
					// transferAddr[0].
					if ((str = xmlSeeker.getAttribute("dir")) != null)
						data.transferDir [--dir_max] = str;
					if ((str = xmlSeeker.getAttribute("addr")) != null)
						data.transferAddr[--addr_max] = str;
				} while(xmlSeeker.moveToPrev("Transfer"));
			}
			retval = true;
		}
        return retval;
    }

    private void printPdaSettings(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("PdaSettings-transferMode : " + data.transferMode);

		if (data.transferAddr != null)
		{
			for (int i = 0; i < data.transferAddr.length; i++)
			{
				out.println("PdaSettings-Transfer-addr : " + data.transferAddr[i] );
			}
		}

		if (data.transferDir != null)
		{
			for (int i = 0; i < data.transferDir.length; i++)
			{
				out.println("PdaSettings-Transfer-dir : " + data.transferDir[i] );
			}
		}
	}

    private boolean loadSFRA()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("SFRA"))
        {
            data.raHost = xmlSeeker.getAttribute("addr");
			str = xmlSeeker.getAttribute("addrPort");
            data.raPort = (str == null ? data.raPort : parseIntWOException(str));
			str = xmlSeeker.getAttribute("protocol");
			data.raProtocol = (str == null ? data.raProtocol : parseIntWOException(str));
			data.raAdminHost = xmlSeeker.getAttribute("raAdminAddr");
			str = xmlSeeker.getAttribute("raAdminPort");
            data.raAdminPort = (str == null ? data.raAdminPort : parseIntWOException(str));
			str = xmlSeeker.getAttribute("raSockTimeout");
			data.raSockTimeout = (str == null ? data.raSockTimeout : parseIntWOException(str));
            retval = true;
        }
        return retval;
    }

    private void printSFRA(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("SFRA-addr : " + data.raHost);
        out.println("SFRA-addrPort : " + data.raPort);
		out.println("SFRA-sockTimeout : " + data.raSockTimeout);
    }

    private boolean loadPSFRA()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("PSFRA"))
        {
            data.privateRaAddr = xmlSeeker.getAttribute("addr");
			str = xmlSeeker.getAttribute("addrPort");
            data.privateRaPort = (str == null ? data.privateRaPort : parseIntWOException(str));
			str = xmlSeeker.getAttribute("socketTimeOut");
			data.privateRaSocketTimeOut = (str == null ? data.privateRaSocketTimeOut : parseIntWOException(str));
			data.privateSrvCertFN = xmlSeeker.getAttribute("serverCertFile");
			data.privateSrvKeyFN = xmlSeeker.getAttribute("serverKeyFile");
			data.privateRaCertFN = xmlSeeker.getAttribute("raCertFile");
			data.privateCaCertFN = xmlSeeker.getAttribute("caCertFile");
            retval = true;
        }
        return retval;
    }

    private void printPSFRA(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("PSFRA-addr : " + data.privateRaAddr );
        out.println("PSFRA-addrPort : " + data.privateRaPort );
        out.println("PSFRA-socketTimeOut : " + data.privateRaSocketTimeOut);
		out.println("PSFRA-serverCertFile : " + data.privateSrvCertFN );
		out.println("PSFRA-serverKeyFile : " + data.privateSrvKeyFN );
		out.println("PSFRA-raCertFile : " + data.privateRaCertFN );
        out.println("PSFRA-caCertFile : " + data.privateCaCertFN );
    }

    private boolean loadZaldenorRA()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("XECURERA"))
        {
            data.zaldenorRaCertDN = xmlSeeker.getAttribute("DN");
			data.zaldenorRaKeyPwd = xmlSeeker.getAttribute("keyPwd");
			data.zaldenorRaHost = xmlSeeker.getAttribute("addr");
			str = xmlSeeker.getAttribute("addrPort");
            data.zaldenorRaPort = (str == null ? data.zaldenorRaPort : parseIntWOException(str));
			str = xmlSeeker.getAttribute("raType");
			data.zaldenorRaType = (str == null ? data.zaldenorRaType : parseIntWOException(str));
			str = xmlSeeker.getAttribute("rmpType");
			data.zaldenorRmpType = (str == null ? data.zaldenorRmpType : parseIntWOException(str));
            retval = true;
        }
        return retval;
    }

    private void printZaldenorRA(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("XECURERA-DN : " + data.zaldenorRaCertDN );
        out.println("XECURERA-keyPwd : " + data.zaldenorRaKeyPwd );
        out.println("XECURERA-addr : " + data.zaldenorRaHost );
		out.println("XECURERA-addrPort : " + data.zaldenorRaPort );
		out.println("XECURERA-raType : " + data.zaldenorRaType );
		out.println("XECURERA-rmpType : " + data.zaldenorRmpType );
    }

    private boolean loadZaldenorCA()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("XECURECA"))
        {
            data.zaldenorCaCertDN = xmlSeeker.getAttribute("DN");
			data.zaldenorCaKeyPwd = xmlSeeker.getAttribute("keyPwd");
			str = xmlSeeker.getAttribute("useHSM");
			data.xcaCert_useHSM = (str == null ? false : str.equals("true"));
			str = xmlSeeker.getAttribute("slotID");
			data.xcaCert_slotID = (str == null ? data.xcaCert_slotID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("encPIN");
			data.xcaCert_encPIN = (str == null ? null : str.getBytes());
			str = xmlSeeker.getAttribute("keyObjectID");
			data.xcaCert_keyObjID = (str == null ? data.xcaCert_keyObjID : parseIntWOException(str));
			str = xmlSeeker.getAttribute("certObjectID");
			data.xcaCert_certObjID = (str == null ? data.xcaCert_certObjID : parseIntWOException(str));
			data.zaldenorCaHost = xmlSeeker.getAttribute("addr");
			str = xmlSeeker.getAttribute("addrPort");
            data.zaldenorCaPort = (str == null ? data.zaldenorCaPort : parseIntWOException(str));
			str = xmlSeeker.getAttribute("caType");
			data.zaldenorCaType = (str == null ? data.zaldenorCaType : parseIntWOException(str));
			str = xmlSeeker.getAttribute("carmpType");
			data.zaldenorCaRmpType = (str == null ? data.zaldenorCaRmpType : parseIntWOException(str));
            retval = true;
        }
        return retval;
    }

    private void printZaldenorCA(PrintStream out)
    {
        if (out == null)
            out = System.out;

        out.println("XECURECA-DN : " + data.zaldenorCaCertDN );
        out.println("XECURECA-keyPwd : " + data.zaldenorCaKeyPwd );
		out.println("XECURECA-useHSM : " + data.xcaCert_useHSM);
		out.println("XECURECA-slotID : " + data.xcaCert_slotID);
		String val = (data.xcaCert_encPIN == null ? "null" : new String(data.xcaCert_encPIN));
		out.println("XECURECA-encPIN : " + val);
		out.println("XECURECA-keyObjectID : " + data.xcaCert_keyObjID);
		out.println("XECURECA-certObjectID : " + data.xcaCert_certObjID);
        out.println("XECURECA-addr : " + data.zaldenorCaHost );
        out.println("XECURECA-addrPort : " + data.zaldenorCaPort );
        out.println("XECURECA-caType : " + data.zaldenorCaType );
        out.println("XECURECA-carmpType : " + data.zaldenorCaRmpType );
    }

    private boolean loadKMB()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("KMB"))
        {
            data.authorityCode = xmlSeeker.getAttribute("authorityCode");
			data.raHost2 = xmlSeeker.getAttribute("sfraAddr2");
			str = xmlSeeker.getAttribute("sfraPort2");
            data.raPort2 = (str == null ? data.raPort2 : parseIntWOException(str));
            retval = true;
        }
        return retval;
    }

    private void printKMB(PrintStream out)
    {
        if (out == null)
            out = System.out;
        out.println("KMB-authorityCode : " + data.authorityCode );
        out.println("KMB-sfraAddr2 : " + data.raHost2 );
        out.println("KMB-sfraPort2 : " + data.raPort2 );
    }

    // 허용된 위탁기관의 DN 목록을 읽는다.
    private boolean loadAuthorizedCertificateSettings()
    {
        boolean retval = false;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("AuthorizedCertificateSettings"))
        {
            // 허용된 DN 목록
            if (xmlSeeker.moveToFirstChild("CADN"))
            {
				// The list is reset only when at least one CADN child exists. Each value is
				// prefixed with "//", so values A and B give "//A//B". A CADN without value adds
				// "//null".
				data.acceptableDnList = "";
				do
				{
					data.acceptableDnList += "//" + xmlSeeker.getAttribute("value");

				} while(xmlSeeker.moveToNext("CADN"));
			}

			retval = true;
		}
        return retval;
    }

    private void printAuthorizedCertificateSettings(PrintStream out)
    {
        if (out == null)
            out = System.out;
        out.println("AuthorizedCertificateSettings : " + data.acceptableDnList );
    }

    // TimeStamp 정보를 읽는다.
    private boolean loadTimeStamp()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("TimeStamp"))
        {
            data.TsaCert = xmlSeeker.getAttribute("tsaCert");
			data.TsaCertSerial = xmlSeeker.getAttribute("tsaCertSerial");
			data.TsaID = xmlSeeker.getAttribute("tsaID");
			data.TsaPwd = xmlSeeker.getAttribute("tsaPwd");
			data.TsaIP = xmlSeeker.getAttribute("tsaIP");
			str = xmlSeeker.getAttribute("tsaPort");
			data.TsaPort = (str == null ? data.TsaPort : parseIntWOException(str));
			retval = true;
        }

        return retval;
    }

    // TimeStamp 설정값을 출력한다.
    private void printTimeStamp(PrintStream out)
    {
        if (out == null)
            out = System.out;
        out.println("TSA-Cert : " + data.TsaCert );
        out.println("TSA-Cert-Serial : " + data.TsaCertSerial );
		out.println("TSA-ID : " + data.TsaID );
		out.println("TSA-Pwd : " + data.TsaPwd );
        out.println("TSA-IP : " + data.TsaIP );
		out.println("TSA-Port : " + data.TsaPort );
    }

    // HashValue 와 HashValue Count 정보를 읽는다.
    private boolean loadHashValue()
    {
        boolean retval = false;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("HashValue"))
        {
            data.hash_value = xmlSeeker.getAttribute("value");
			str = xmlSeeker.getAttribute("count");
			data.hash_count = (str == null ? data.hash_count : parseIntWOException(str));
			retval = true;
		}
        return retval;
    }

    private void printHashValue(PrintStream out)
    {
        if (out == null)
            out = System.out;
        out.println("HashValue : " + data.hash_value );
        out.println("HashCount : " + data.hash_count );
    }

    // 유효하지 않은 접근 클라이언트 IP 를 읽어들인다.
    private boolean loadInValidSearchIPSettings()
    {
        boolean retval = false;
        int splitNum = -1;
        int start = 0;
        String str = null;
        if (xmlSeeker.setToRoot() &&
                xmlSeeker.moveToFirstChild("InValidSearchIPSettings"))
        {
			// IP 목록의 개수
			str = xmlSeeker.getAttribute("count");
			data.ipsets_count = (str == null ? data.ipsets_count : parseIntWOException(str));

			// 쉼표로 구분된 IP 목록
			str = xmlSeeker.getAttribute("ipSets");
			// The array holds count slots or every comma-separated entry in ipSets, whichever is
			// more. Slots beyond the parsed entries stay null.
			data.ipsets = new String[Math.max(data.ipsets_count, str == null ? 0 : str.split(",").length)];

			if (str != null)
			{
				int i = 0;
				int len = str.length();

				for (splitNum = str.indexOf(',', start);
					splitNum != -1 && splitNum <= len;
					splitNum = str.indexOf(',', splitNum+1))
				{
					data.ipsets[i++] = str.substring(start, splitNum);

					ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
						"IPSETS : " + data.ipsets[i-1]);

					start = splitNum + 1;
				}


				// The text after the last comma becomes the final entry. A trailing comma adds no
				// empty entry.
				if (start < len)
				{
					data.ipsets[i] = str.substring(start, len);

					ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
							"IPSETS : " + data.ipsets[i]);
				}
			}
			retval = true;
		}

		return retval;
    }



	// InValidSearchPreventIP 정보를 출력한다.
    private void printInValidSearchIPSettings(PrintStream out)
    {
        if (out == null)
            out = System.out;
        out.println("IPCount : " + data.ipsets_count );

		int i = 0;

		// This prints ipsets_count slots, so slots that were never filled print as null.
		for (i=0 ;i < data.ipsets_count; i++)
		{
			out.println("IPSets : " + data.ipsets[i]);
		}
	}


	private boolean loadE2E()
	{
		boolean retval = false;
		String str;

		if (xmlSeeker.setToRoot() &&
			xmlSeeker.moveToFirstChild("E2E"))
		{
			str = xmlSeeker.getAttribute("e2eParam");
	        // "all" maps to 2 and "partial" maps to 1. Anything else, or a missing attribute, maps
	        // to 0. printE2E maps these numbers back to the same words.
	        data.e2eMethod = (str != null
				? (str.equals("all") ? 2 : (str.equals("partial") ? 1 : 0))
				: 0);

			// The prefix is read only in partial mode, and an empty prefix is stored as null. In
			// other modes e2ePrefix keeps its earlier value.
			if (data.e2eMethod == 1)
			{
				str = xmlSeeker.getAttribute("prefix");
				data.e2ePrefix = (str != null && !str.equals("") ? str : null);
			}
			retval = true;
		}
		return retval;
	}


    private void printE2E(PrintStream out)
    {
        if (out == null) out = System.out;

        out.print("E2E e2eParam : ");

		switch (data.e2eMethod)
		{
		case 1:	out.println("partial"); break;
		case 2:	out.println("all"); break;
		default:	out.println("none"); break;
		}

        out.println("E2E prefix : " + data.e2ePrefix);
    }

    /**
     * 로그가 저장될 경로를 돌려준다.
	 *
     * @return String object return.
     */
    public String getLogDir()
    {
        return data.logDir;
    }

    /**
     * 로그화일의 이름을 리턴한다.
     *
     * @return String object return.
     */
    public String getLogFile()
    {
        return data.logFile;
    }

    /**
     * 로그레벨을 돌려준다.
     *
     * @return log level value.
     */
    public int getLogLevel()
    {
        return data.logLevel;
    }

    /**
     * 루트 인증서가 있는 폴더 명을 가져온다.
	 *
     * @return String object return.
     */
    public String getKeydbDir()
    {
        return data.keydbDir;
    }

    /**
     * StartSession() 의 사용 여부를 확인한다.
	 *
     * @return If start session is using.
     */
    public boolean useStartSession()
    {
        // Only the exact text "true" counts. A missing attribute gives false.
        return (this.data.useStartFunction != null ?
                    data.useStartFunction.equals("true") : false);
    }

    /**
     * 버퍼의 크기를 돌려준다.
     *
     * @return buffer size value.
     */
    public int getResponseBufferSize()
    {
        return this.data.responseBufferSize;
    }

    /**
     * SID 쿠키의 사용여부를 확인한다.
	 *
     * @return mean if SID cookie is used.
     */
    public boolean isUseSIDCookie()
    {
        // Only the exact text "true" counts. A missing attribute gives false.
        return (this.data.useSIDCookie != null ?
                    data.useSIDCookie.equals("true") : false);
    }

    /**
     * 쿠키를 사용할때 설정되는 도메인명을 돌려준다.
	 *
     * @return String object return.
     */
    public String getCookieDomainName()
    {
        return this.data.cookieDomainName;
    }

    /**
     * 보안 Server 의 host 를 돌려준다.
     *
     * @return String object return.
     */
    public String getRaHost()
    {
        return this.data.raHost;
    }

    /**
     * 보안 Server 의 port 를 돌려준다.
     *
     * @return port number.
     */
    public int getRaPort()
    {
        return this.data.raPort;
    }

    /**
     * 보안 Server 의 protocol 을 돌려준다.
     *
     * @return protocol number.
     */
    public int getRaProtocol()
    {
        return (data.raProtocol);
    }
    /**
     * 보안 Server 와의 Socket TimeOut  를 돌려준다.
     *
     * @return int Socket TimeOut values.
     */
    public int getRaSockTimeOut()
    {
        return this.data.raSockTimeout;
    }

    /**
     * 등록기관 server 의 host 를 돌려준다.
	 *
     * @return String return values.
     */
    public String getZaldenorRaHost()
    {
        return (data.zaldenorRaHost);
    }

    /**
     * 등록기관 server 의 port 를 돌려준다.
	 *
     * @return int return values.
     */
    public int getZaldenorRaPort()
    {
        return (data.zaldenorRaPort);
    }

    /**
     * 사설 인증기관 server 의 host 를 돌려준다.
	 *
     * @return String return values.
     */
    public String getZaldenorCaHost()
    {
        return (data.zaldenorCaHost);
    }

    /**
     * 사설 인증기관 server 의 Port 를 돌려준다.
	 *
     * @return Integer return values.
     */
    public int getZaldenorCaPort()
    {
        return (data.zaldenorCaPort);
    }

    /**
     * 인증서 정책을 돌려준다.
	 *
     * @return String certificate policy.
     */
    public String getCertPolicy()
    {
        return this.data.certPolicy;
    }

    /**
     * private 보안서버 인증서의 화일이름을 돌려준다.
	 *
     * @return String Certificate file name.
     */
    public String getPrivateSrvCertFN()
    {
        return data.privateSrvCertFN;
    }

    /**
     * private 보안서버의 key 화일의 화일이름을 돌려준다.
	 *
     * @return String KeyFile name.
     */
    public String getPrivateSrvKeyFN()
    {
        return data.privateSrvKeyFN;
    }

    /**
     * private 등록기관 인증서를 돌려준다.
	 *
     * @return String Certificate file name.
     */
    public String getPrivateRaCertFN()
    {
        return data.privateRaCertFN;
    }

    /**
     * private 인증기관 인증서를 돌려준다.
	 *
     * @return String Certificate file name.
     */
    public String getPrivateCaCertFN()
    {
        return data.privateCaCertFN;
    }

    /**
     * private SFRA의 host 정보를 돌려준다.
	 *
     * @return String SFRA Initialization values.
     */
    public String getPrivateRaAddr()
    {
        return data.privateRaAddr;
    }

    /**
     * private SFRA의 port 정보를 돌려준다.
	 *
     * @return int SFRA Initialization values.
     */
    public int getPrivateRaPort()
    {
        return data.privateRaPort;
    }

    /**
     * private SFRA socket timeout 을 돌려준다.
	 *
     * @return int Socket timeout values.
     */
    public int getPrivateRaSocketTimeOut()
    {
        return data.privateRaSocketTimeOut;
    }

    /**
     * 서버 인증서의 DN 을 돌려준다.
	 *
     * @return DN values.
     */
    public String getServerCertDN()
    {
        return data.serverCertDN;
    }

    /**
     * 서버 인증서 key 의 암호를 돌려준다.
	 *
     * @return password.
     */
    public String getKeyPwd()
    {
        return data.serverKeyPwd;
    }

    /**
     * Rmp 인증서의 DN 을 가져온다.
     */
    public String getRmpCertDN()
    {
        return data.rmpCertDN;
    }

    /**
     * Rmp 인증서 암호를 가져온다.
     */
    public String getRmpKeyPwd()
    {
        return data.rmpKeyPwd;
    }

    /**
     * Rmp 를 사용할것인지의 여부를 돌려준다.
	 *
     * @return If Rmp is used.
     */
    public int getUseRmp()
    {
        return data.useRmp;
    }

    /**
     * Rmp Agent 를 사용할것인지의 여부를 돌려준다.
	 *
     * @return If Rmp Agent is used.
     */
    public int getUseRmpAgent()
    {
        return data.useRmpAgent;
    }

    /**
     * 등록기관 인증서의 DN 을 돌려준다.
	 *
     * @return DN.
     */
    public String getZaldenorRACertDN()
    {
        return data.zaldenorRaCertDN;
    }

    /**
     * 등록기관 인증서의 key 비밀번호를 돌려준다.
	 *
     * @return password.
     */
    public String getZaldenorRAKeyPwd()
    {
        return data.zaldenorRaKeyPwd;
    }

    /**
     * RA의 형태를 돌려준다.
     */
    public int getZaldenorRAType()
    {
        return data.zaldenorRaType;
    }

    /**
     * RA의 RmpType을 돌려준다.
	 *
     * @return RmpType value.
     */
    public int getZaldenorRARmpType()
    {
        return data.zaldenorRmpType;
    }

    /**
     * 사설 인증기관 인증서 DN 을 돌려준다.
	 *
     * @return String object.
     */
    public String getZaldenorCACertDN()
    {
        return data.zaldenorCaCertDN;
    }

    /**
     * 사설 인증기관 인증서를 위한 패스워드를 돌려준다.
	 *
     * @return String object.
     */
    public String getZaldenorCAKeyPwd()
    {
        return data.zaldenorCaKeyPwd;
    }

    /**
     * 사설 인증기관 서버의 형태를 돌려준다.
	 *
     * @return CA Server type.
     */
    public int getZaldenorCAType()
    {
        return data.zaldenorCaType;
    }

    /**
     * 사설 인증기관 서버의 RmpType을 돌려준다.
	 *
     * @return value.
     */
    public int getZaldenorCARmpType()
    {
        return data.zaldenorCaRmpType;
    }

	public int getVirtualIDTimeOut()
	{
		return data.virtualIDTimeOut;
	}

	public String getAcceptableDnList()
	{
		return data.acceptableDnList;
	}

    public String getErrorPageURL()
    {return data.errorPageURL;}


    public String getAuthorityCode()
	{
		return data.authorityCode;
	}

	public String getRaHost2()
	{
		return data.raHost2;
	}

	public int getRaPort2()
	{
		return data.raPort2;
	}

	public String getRaAdminHost()
	{
		return data.raAdminHost;
	}

	public int getRaAdminPort()
	{
		return data.raAdminPort;
	}

	// Client의 버전 정보를 반환한다.
	public String getClientVersion()
	{
		return data.clientVersion;
	}

	// HSM 관련 설정값

	public boolean getServerUseHSM()
	{ return data.serverCert_useHSM; }

	public int getServerSlotID()
	{ return data.serverCert_slotID; }

	public byte[] getServerEncPIN()
	{ return data.serverCert_encPIN; }

	public int getServerKeyObjID()
	{ return data.serverCert_keyObjID; }

	public int getServerCertObjID()
	{ return data.serverCert_certObjID; }

	public boolean getRmpUseHSM()
	{ return data.rmpCert_useHSM; }

	public int getRmpSlotID()
	{ return data.rmpCert_slotID; }

	public byte[] getRmpEncPIN()
	{ return data.rmpCert_encPIN; }

	public int getRmpKeyObjID()
	{ return data.rmpCert_keyObjID; }

	public int getRmpCertObjID()
	{ return data.rmpCert_certObjID; }

	public boolean getZaldenorCAUseHSM()
	{ return data.xcaCert_useHSM; }

	public int getZaldenorCASlotID()
	{ return data.xcaCert_slotID; }

	public byte[] getZaldenorCAEncPIN()
	{ return data.xcaCert_encPIN; }

	public int getZaldenorCAKeyObjID()
	{ return data.xcaCert_keyObjID; }

	public int getZaldenorCACertObjID()
	{ return data.xcaCert_certObjID; }


//> TSA Client Information

	public String getTSACert()
	{ return data.TsaCert; }

	public String getTSACertSerial()
	{ return data.TsaCertSerial; }

	public String getTSAId()
	{ return data.TsaID; }

	public String getTSAPwd()
	{ return data.TsaPwd; }

	public String getTSAIp()
	{ return data.TsaIP; }

	public int getTSAPort()
	{ return data.TsaPort; }

	public String getHashValue()
	{ return data.hash_value; }

	public int getHashCount()
	{
		return data.hash_count;
	}

	public int getInValidIPSetsCount()
	{
		return data.ipsets_count;
	}

	public String[] getInValidIPSets()
	{
		return data.ipsets;
	}

	public boolean getUsePageCharset()
	{
		return	data.usePageCharset;
	}

	public int getE2EMethod()
	{
		return data.e2eMethod;
	}


	public String getE2EPrefix()
	{
		return data.e2ePrefix;
	}

    public static void main(String[] args)
    {

        ZaldenorConfig config = null;

        try
        {
	        // The first argument is used as the full path to the configuration file. With no
	        // arguments, the constructor searches ZaldenorConfDir or user.home.
	        if (args.length > 0)
            	config = new ZaldenorConfig(args[0]);
			else config = new ZaldenorConfig();
        }
        catch(IOException ie)
        {
        	// FileNotFoundException is an IOException, so both file errors end here and stop the
        	// program with status 1.
        	ie.printStackTrace();
        	System.exit(1);
        }

        config.printContents();

    }
}
