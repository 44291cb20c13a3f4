/*
 * Holds an element's attribute strings, which are stored in the inherited ParamTable, and returns
 * them as typed values. A value that starts with "$" is treated as a variable reference and
 * resolved through ScriptElement.lookupVariable before it is parsed. The object is also its own
 * key enumeration: enumerateKeys rewinds one shared cursor and returns this, so only one key walk
 * can run at a time. The plain getters throw IllegalArgumentException when the key is absent,
 * while getFlag, getIntOr, getStringOr and getObject return the supplied default or null.
 */
package unnamed;

import java.util.Enumeration;

final class AttributeList extends ParamTable implements Attributes, Enumeration {
    /**
     * Cursor into super.m_keys shared by every caller of enumerateKeys. It is advanced by
     * nextElement.
     */
    private int position = 0;
    private ObjectRegistry element;

    public AttributeList(ObjectRegistry ctx) {
        this.element = ctx;
    }

    /**
     * Checks the raw stored value, so a "$" reference counts as present even before it is
     * resolved.
     */
    public final boolean hasKey(String str) {
        if (getValue(str) != null)
            return true;
        else
            return false;
    }

    public final Enumeration enumerateKeys() {
        position = 0;
        return this;
    }

    public final boolean hasMoreElements() {
        if (position < super.m_keys.size())
            return true;
        else
            return false;
    }

    public final Object nextElement() {
        return getKeyAt(this.position++);
    }

    /**
     * Resolves one level of indirection. A stored "$count" becomes the toString of the variable
     * named "count", and any other string is returned unchanged. A null result means the key is
     * absent.
     */
    private String getAttributeValue(String name) {
        String value;

        if ((value = getValue(name)) != null && value.startsWith("$")) {
            return ScriptElement.lookupVariable(value.substring(1)).toString();
        }

        return value;
    }

    public final Object getAttribute(String name) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            throw new IllegalArgumentException("Missing attribute '" + name + "'");
        return value;
    }

    public final boolean isSet(String name) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            throw new IllegalArgumentException("Missing attribute '" + name + "'");
        return Element.parseBoolean(value);
    }

    public final boolean getFlag(String name, boolean def) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            return def;
        return Element.parseBoolean(value);
    }

    public final int getInt(String name) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            throw new IllegalArgumentException("Missing attribute '" + name + "'");
        return Element.parseInt(value);
    }

    public final int getIntOr(String name, int def) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            return def;
        return Element.parseInt(value);
    }

    public final String getStringValue(String name) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            throw new IllegalArgumentException("Missing attribute '" + name + "'");
        return value;
    }

    public final String getStringOr(String name, String def) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            return def;
        return value;
    }

    /**
     * Unlike getAttribute, an absent key returns null here instead of throwing.
     */
    public final Object getObject(String name) {
        String value;
        if ((value = getAttributeValue(name)) == null)
            return null;
        return value;
    }

    /**
     * The resolved string is used as an id in the registry passed to the constructor. For example,
     * "$img" first resolves to a variable's text, and that text is then looked up.
     */
    public final Element getResource(String name) {
        String id;
        return (id = getAttributeValue(name)) != null ? this.element.get(id) : null;
    }
}
