package zaldenor.util;

import java.util.ArrayList;

/**
 * A list of values that is filled with append and read back in order: reset puts the cursor
 * before the first value and each nextElement gives the next one, or null past the last.
 */
public class LinkedList
{
	private ArrayList items = new ArrayList();
	private int cursor = 0;

	public void append(Object value)
	{
		items.add(value);
	}

	public int size()
	{
		return items.size();
	}

	public void reset()
	{
		cursor = 0;
	}

	public Object nextElement()
	{
		return cursor < items.size() ? items.get(cursor++) : null;
	}
}
