package unnamed;

/**
 * Takes the events of an XML parser.
 */
public interface XmlHandler {
	void startDocument();

	void endDocument();

	/**
	 * XmlParser passes the same table for every tag and clears it before the next, so copy what
	 * must be kept.
	 */
	void startElement(String name, ParamTable attributes) throws WrappedException;

	void endElement(String name) throws WrappedException;

	void characters(String text) throws WrappedException;
}
