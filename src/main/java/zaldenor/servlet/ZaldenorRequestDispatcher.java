package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Forwards and includes through the container's dispatcher for the path, handing on the
 * Zaldenor request and response, so the target still reads the decrypted parameters.
 */
public class ZaldenorRequestDispatcher implements RequestDispatcher
{
	private String path;
	private HttpServletRequest request;

	public ZaldenorRequestDispatcher(String path, HttpServletRequest request)
	{
		this.path = path;
		this.request = request;
	}

	public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException
	{
		request.getRequestDispatcher(path).forward(req, res);
	}

	public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException
	{
		request.getRequestDispatcher(path).include(req, res);
	}
}
