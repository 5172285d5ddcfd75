package zaldenor.servlet;

/**
 * Thrown when the Zaldenor configuration is missing.
 */
public class ZaldenorServletConfigException extends Exception
{
	public ZaldenorServletConfigException(String message)
	{
		super(message);
	}
}
