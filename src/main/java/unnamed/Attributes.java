/*
 * Declares read access to an element's attributes by key: a presence check, key enumeration and
 * typed getters, several of which take a default value, plus a lookup of an element by handle.
 */
package unnamed;

import java.util.Enumeration;

/**
 * A map of element attributes.
 */
public interface Attributes {
	boolean hasKey(String key);

	Enumeration enumerateKeys();

	Object getAttribute(String key);

	boolean isSet(String key);

	boolean getFlag(String key, boolean defaultValue);

	int getInt(String key);

	int getIntOr(String key, int defaultValue);

	String getStringValue(String key);

	String getStringOr(String key, String def);

	Object getObject(String key);

	Element getResource(String handle);
}
