package unnamed;

/**
 * Takes the events of an XML parser.
 */
public interface ScriptHandler {
	void reset();

	void layout();

	void setHandler(String key, ParamTable args) throws WrappedException;

	void removeHandler(String key) throws WrappedException;

	void validate(String type) throws WrappedException;
}
