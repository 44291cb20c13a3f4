package unnamed;

import java.util.Hashtable;

/**
 * A registry of named objects.
 */
public final class ObjectRegistry {
    
	final Hashtable elements = new Hashtable();
	
	public final Element get(String id) {
		Element element;
		if ((element = (Element) elements.get(id)) == null)
			throw new IllegalArgumentException("Unknown object '" + id + "'");
		else
			return element;
	}
}
