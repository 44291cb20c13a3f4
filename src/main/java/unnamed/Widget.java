/*
 * Views one numbered widget of a suite, reading its suite attributes "Widget-<index>" as a comma
 * list and "Widget-<index>-<name>" as properties.
 */
package unnamed;

public final class Widget  {
	public int index;
	public WidgetSuite suite;

	
	Widget (WidgetSuite suite, int index) {
		this.index = index;
		this.suite = suite;
	}

	public final String getProperty (String s) {
		return suite.getAttribute("Widget-" + index + "-" + s);
	}	
	
	/**
	 * Gives the i-th trimmed item of the comma list, or null when that item is empty or missing.
	 * For "a, b,,c", i 1 gives "b", i 2 gives null and i 4 gives null.
	 */
	public final String getListItem (int i) {
		String c = suite.getAttribute("Widget-" + index);
		int p = 0, r = c.indexOf(',');
		while (i-- > 0) {
			if (r == -1)
				return null;
			p = r + 1;
			r = c.indexOf(',', p);
		}
		c = r == -1 ? c.substring(p) : c.substring(p, r);
		if ((c = c.trim()).length() == 0)
			return null;
		else
			return c;
	}

	public final String toString() { 
		return suite.getAttribute("Widget-" + index);
	}
}
