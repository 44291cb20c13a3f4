package unnamed;

/**
 * The context a script runs in.
 */
public interface Scope {
	void setValue(String key, Object value);

	Object getProperty(String key);

	void setRegistry(ObjectRegistry registry);
}
