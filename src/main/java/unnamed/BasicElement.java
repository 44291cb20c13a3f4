package unnamed;

/**
 * The "data" element: a named element with no behaviour of its own that only keeps
 * custom (underscore) attributes, for pages and scripts to look up by name.
 */
public final class BasicElement extends Element {
	public final String getKind() {
		return "data";
	}

	/**
	 * Builds a new element from the attributes; no fields of the receiver are copied.
	 */
	final Element create(Attributes attrs) {
		BasicElement element = new BasicElement();
		Element.load(element, attrs);
		return element;
	}
}
