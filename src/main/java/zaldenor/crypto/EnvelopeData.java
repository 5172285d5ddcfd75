package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.util.XWBase64Decoder;

/**
 * Opens what the client enveloped (CMS EnvelopedData, base64) to the server certificate of the
 * key store, with the server key, and gives its text in this object's charset.
 */
public class EnvelopeData
{
	private ZaldenorConfig config;
	private String charset;
	private int errno;
	private String errMsg;

	public EnvelopeData(ZaldenorConfig config)
	{
		this(config, "UTF-8");
	}

	public EnvelopeData(ZaldenorConfig config, String charset)
	{
		this.config = config;
		this.charset = charset;
	}

	/** @return the clear text, or null with getLastError() and getLastErrorMsg() telling why. */
	public String deEnvelopeData(String text)
	{
		try
		{
			ZaldenorLib xecurelib = new ZaldenorLib(config);
			byte[] clear = xecurelib.deEnvelopeData(XWBase64Decoder.decode(text));
			if (clear == null)
			{
				errno = xecurelib.errno;
				errMsg = new String(xecurelib.errMsg);
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.deEnvelopeData : " + errMsg);
				return null;
			}
			return new String(clear, charset);
		}
		catch (Exception e)
		{
			errno = -3020;
			errMsg = "EnvelopeData.deEnvelopeData : " + e.getMessage();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, errMsg);
			return null;
		}
	}

	public int getLastError()
	{
		return errno;
	}

	public String getLastErrorMsg()
	{
		return errMsg == null ? "" : errMsg;
	}
}
