package zaldenor.crypto;

/**
 * Thrown when a text or byte array does not hold a certificate.
 */
public class InvalidCertificateFormatException extends Exception
{
	public InvalidCertificateFormatException()
	{
		super("Invalid certificate format");
	}
}
