package zaldenor.servlet;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a configuration file into a DOM document with the JDK's XML parser.
 */
public class XMLConfigReader
{
	private Document document;

	/**
	 * @param file the configuration file.
	 * @param validate whether the parser validates the file against its DTD.
	 */
	public XMLConfigReader(File file, boolean validate)
	throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(file);
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (SAXException e)
		{
			throw new IOException("XMLConfigReader : " + file + " : " + e.getMessage());
		}
	}

	public Document getDocument()
	{
		return document;
	}
}
