package unnamed;

import java.util.Hashtable;

/**
 * Provides localized string resources.
 */
public final class Localizer {
    /** ISO 639 language code */
    private String language;
    /** Stash of the localization values. Key: {@code String}, value: any object. */
    private final Hashtable values;
    /**
     * Takes the first two characters of the locale, so "en-US" becomes "en". A locale shorter than
     * two characters throws during class initialization.
     */
    private static final String defaultLanguage =
            Platform.getProperty("microedition.locale", "en").substring(0,2);
    /**
     * Holds one Localizer per language code. getInstance only ever asks for defaultLanguage, so
     * this holds at most that one entry.
     */
    private static final Hashtable instances = new Hashtable();

    private Localizer(String language) {
        this.values = new Hashtable();
        this.language = language;
    }

    /**
     * Provides a locale handler of the default language.
     * @return
     *  the default {@code Localizer}
     */
    public static Localizer getInstance() {
        String language = defaultLanguage;
        // Created on first request and reused afterwards, so values put into it stay visible to
        // every later caller.
        Localizer me = (Localizer) instances.get(language);
        if (me == null) {
            me = new Localizer(language);
            instances.put(language, me);
        }
        return me;
    }

    /**
     * Get this {@code Localizer}'s language code.
     * @return
     *  the language code
     */
    public final String getLanguage() {
        return this.language;
    }

    /**
     * Set an object value.
     * @param key
     *  the key associated with this value
     * @param value
     *  the value being set
     */
    public final void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Get an object value.
     * @param key
     *  the key associated with this value
     * @return
     *  the value being fetched
     */
    public final Object get(String key) {
        return values.get(key);
    }

    /**
     * Get a {@code String} value.
     * @param key
     *  the key associated with this value
     * @return
     *  the value being fetched
     */
    public final String getString(String key) {
        // A value stored under this key through put that is not a String makes this cast throw
        // ClassCastException.
        return (String) values.get(key);
    }

    /**
     * Get a {@code String} value, with a default if not found.
     * @param key
     *  the key associated with this value
     * @param defaultValue
     *  the value returned in case no string value was found
     * @return
     *  this value if found, defaultValue otherwise
     */
    public final String getString(String key, String defaultValue) {
        // The default is used only when the key is absent. A non-String value still throws in
        // getString.
        String value = getString(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
}
