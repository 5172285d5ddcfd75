package zaldenor.util;

/**
 * Base64 decoding. Line breaks and other characters outside the alphabet are skipped.
 */
public class XWBase64Decoder
{
	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
