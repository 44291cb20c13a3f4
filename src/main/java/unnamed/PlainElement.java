package unnamed;

/**
 * The "string" element: a named piece of text (its label, the text inside the element in a
 * page), for pages and scripts to look up by name.
 */
public final class PlainElement extends Element {
	private String text;

	public final String getKind() {
		return "string";
	}

	public final void setLabel(String label) {
		text = label;
	}

	public final String getLabel() {
		return text;
	}

	/**
	 * Makes a fresh element instead of returning this one; Element.load applies the attributes to
	 * it.
	 */
	final Element create(Attributes attrs) {
		PlainElement element = new PlainElement();
		Element.load(element, attrs);
		return element;
	}
}
