package unnamed;

public final class Widget  {
	public int index;
	public WidgetSuite store;

	
	Widget (WidgetSuite store, int index) {
		this.index = index;
		this.store = store;
	}

	public final String getProperty (String s) {
		return store.getAttribute("Widget-" + index + "-" + s);
	}	
	
	public final String getListItem (int i) {
		String c = store.getAttribute("Widget-" + index);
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
		return store.getAttribute("Widget-" + index);
	}
}
