package unnamed;

import java.util.Hashtable;

/**
 * A registry of named objects.
 */
public final class ObjectRegistry {
    
	/**
	 * Keyed by element name.
	 */
	final Hashtable elements = new Hashtable();
	
	/**
	 * Never returns null; an unknown id throws.
	 */
	public final Element get(String id) {
		Element element;
		if ((element = (Element) elements.get(id)) == null)
			throw new IllegalArgumentException("Unknown object '" + id + "'");
		else
			return element;
	}

	/**
	 * Adds a named element.
	 * @throws IllegalArgumentException an object of the same name exists.
	 */
	public final void register(Element element) {
		if (elements.containsKey(element.name))
			throw new IllegalArgumentException("Duplicate object '" + element.name + "'");
		elements.put(element.name, element);
	}

	/** Removes a named element if it is the one registered under its name. */
	public final void unregister(Element element) {
		// Identity check, so another element registered under the same name is not removed.
		if (elements.get(element.name) == element)
			elements.remove(element.name);
	}
}
