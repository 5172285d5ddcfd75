package zaldenor.util;

/**
 * Base64 encoding (RFC 4648 alphabet, padded, one line).
 */
public class XWBase64Encoder
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
