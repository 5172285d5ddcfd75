package zaldenor.servlet;

/**
 * Thrown when a request carries no valid Zaldenor session.
 */
public class ZaldenorServletException extends Exception
{
	public ZaldenorServletException(String message)
	{
		super(message);
	}
}
