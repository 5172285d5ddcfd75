package zaldenor.servlet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A cursor over the elements of an XMLConfigReader's document. Each move returns false and
 * leaves the cursor where it was when there is no element of that name to move to.
 */
public class XMLConfigSeeker
{
	private Element root;
	private Element current;

	public XMLConfigSeeker(XMLConfigReader reader)
	{
		root = reader.getDocument().getDocumentElement();
		current = root;
	}

	public boolean setToRoot()
	{
		current = root;
		return current != null;
	}

	public boolean moveToFirstChild(String name)
	{
		return moveTo(current.getFirstChild(), name, true);
	}

	public boolean moveToNext(String name)
	{
		return moveTo(current.getNextSibling(), name, true);
	}

	public boolean moveToPrev(String name)
	{
		return moveTo(current.getPreviousSibling(), name, false);
	}

	/**
	 * @return the attribute's value, or null when the current element does not carry it.
	 */
	public String getAttribute(String name)
	{
		return current.hasAttribute(name) ? current.getAttribute(name) : null;
	}

	private boolean moveTo(Node node, String name, boolean forward)
	{
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
			{
				current = (Element) node;
				return true;
			}
			node = forward ? node.getNextSibling() : node.getPreviousSibling();
		}
		return false;
	}
}
