package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Common base class for most UI objects. Unifies naming, attribute storage, and
 * common lifecycle management such as registry membership. Implements the
 * attribute listing and creation protocol used by page serialization.
 */
public abstract class Element {
    /** Reference for name to element id resolution. */
    ObjectRegistry registry;
    /** Name of this element may be used for identification and reference. */
    public String name;
    /** Some elements may declare additional attributes. */
    private Hashtable attributes;

    /** Element kind identifier used during serialization. */
    public abstract String getKind();
    /**
     * Writes element specific attributes into a list. Descendants are
     * expected to invoke the base method.
     */
    void writeAttributes(NameList list) {
        // name is always listed, even when unset, ahead of custom keys. The order of custom keys
        // follows Hashtable and is unspecified.
        list.addElement("name");
        if (attributes != null)
            for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
                list.addElement((String)e.nextElement());
            }
    }
    /**
     * Adds this element to registry if it has a name.
     * @throws IllegalArgumentException an object of the same name exists.
     */
    private void register() {
        // Elements without a name or registry are never registered; unregister applies the same
        // test.
        if (registry != null && name != null)
            registry.register(this);
    }

    /** Removes this element from registry if it had a name. */
    private void unregister() {
        if (registry != null && name != null)
            registry.unregister(this);
    }

    /**
     * Clears attributes. Descendants are expected to invoke the base method.
     */
    public void clear() {
        // Dropping the table keeps the rule that null means no custom attributes.
        if (attributes != null) {
            attributes.clear();
            attributes = null;
        }
        // Must run while registry and name are still set, because unregister does nothing once
        // either is null.
        unregister();
        registry = null;
        name = null;
    }
    /** Determines if this element is not owned by a page or similar. */
    public final boolean isDetached() {
        // True only once both are cleared, as after clear().
        return registry == null && name == null;
    }

    /** Associates the given object registry to this element. */
    public final void setRegistry(ObjectRegistry registry) {
        // Removal uses the old registry. The element is then registered in the new one under the
        // same name.
        unregister();
        this.registry = registry;
        register();
    }
    /** Assigns the name, registering the element under the new name. */
    public final void setName(String name) {
        // Removal uses the old name. If register throws for a duplicate, name already holds the
        // new value.
        unregister();
        this.name = name;
        register();
    }

    /**
     * Labels are ignored by default; descendants that show one override both methods.
     */
    public void setLabel(String label) { }
    public String getLabel() {return null; }
    /**
     * Stores an object within user supplied attributes.
     * @param key attribute to be set
     * @param value object to be stored, null to clear the key
     */
    private void storeAttribute(String key, Object value) {
        // A null value removes the key. The table is dropped once empty, so attributes stays null
        // when unused.
        if (value != null) {
            if (attributes == null)
                attributes = new Hashtable();
            attributes.put(key, value);
        } else if (attributes != null) {
            attributes.remove(key);
            if (attributes.size() == 0)
                attributes = null;
        }
    }
    /**
     * Parses a boolean value from string or yields false if the string is null.
     * @param b the string to parse into a boolean.
     * @return true only for "true" ignoring case, false otherwise.
     */
    static boolean parseBoolean(String b) {
        try {
            // Only "true" in any letter case gives true; null, "yes" or "1" give false.
            return b != null && b.equalsIgnoreCase("true");
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid boolean value ("
                    + b +")");
        }
    }
     /**
     * Parses a int value from string, accepting 0x and 0b prefixes.
     * @throws IllegalArgumentException if the string is invalid.
     * @param i the string to parse into an int.
     * @return integer parsed from the string.
     */
    static int parseInt(String i) {
        try {
            // Prefixes are lowercase only: "0x1F" gives 31 and "0b101" gives 5, but "0X1F" goes to
            // the decimal parser and is rejected.
            if (i.startsWith("0x"))
                return Integer.parseInt(i.substring(2), 16);
            else if (i.startsWith("0b"))
                return Integer.parseInt(i.substring(2), 2);
            else
                return Integer.parseInt(i);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid integer value ("
                    + i +")");
        }
    }

    /**
     * Parses an array of integers from a comma separated string.
     * @throws IllegalArgumentException if the string is invalid.
     * @param c comma delimited items
     * @return integer array parsed from the string.
     */
    static int[] parseIntArray(String c) {
        try {
            // Tokens are decimal only, with none of the 0x or 0b forms of parseInt; "1,2,3" gives
            // {1,2,3}.
            String[] tokens = TextUtils.split(c, ',');
            int[] result = new int[tokens.length];
            for (int i=0; i < result.length; i++)
                result[i] = Integer.parseInt(tokens[i]);
            return result;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid integer values ("
                    + c +")");
        }
    }
    /**
     * Unboxes a boolean attribute or yields false if the argument is null.
     */
    static boolean toBoolean(Object v) {
        // Any other non-null object counts as true, including the string "false".
        if (v instanceof Boolean)
            return ((Boolean)v).booleanValue();
        else
            return (v != null);
    }
    /**
     * Parses a comma separated int array attribute or yields null if the
     * argument is null.
     * @throws IllegalArgumentException if the string is invalid
     */
    static int[] toIntArray(Object v) {
        // Only String values are accepted; any other type throws ClassCastException.
        if (v != null)
            return parseIntArray((String)v);
        else
            return null;
    }
    /** Boxes a boolean. */
    static Object boxBoolean(boolean b) {
        return (b ? Boolean.TRUE : Boolean.FALSE);
    }
    /** Boxes an integer. */
    static Object boxInt(int i) {
        return new Integer(i);
    }
    /** Boxes an int array as String, null as null. */
    static Object formatIntArray(int[] i) {
        // Inverse of parseIntArray: {1,2,3} becomes "1,2,3", and an empty array gives an empty
        // string.
        if (i != null) {
            StringBuffer sb = new StringBuffer();
            for (int j=0; j < i.length; j++) {
                if (j != 0)
                    sb.append(',');
                sb.append(i[j]);
            }
            return sb.toString();
        } else
            return null;
    }
    /**
     * Assigns the given attribute. Default implementation assigns common
     * built in attributes such as name, label and underscore prefixed
     * custom attributes. Descendants are expected to handle their own
     * attributes and forward all unprocessed attributes in cascading
     * invocation of the parent implementation eventually hitting this one
     * serving as the last recourse. Unhandled attributes will cause this
     * method to throw IllegalArgumentException.
     * @param key name of the attribute
     * @param value attribute value.
     * @throws IllegalArgumentException attribute not handled or type mismatch.
     * @throws ClassCastException type mismatch during cast.
     */
    public void setAttribute(String key, Object value) {
        // Only underscore-prefixed keys are stored generically; any other key not handled by a
        // descendant is rejected here.
        if (key.equals("name"))
            setName((String)value);
        else if (key.equals("label"))
            setLabel((String)value);
        else if (key.startsWith("_"))
            storeAttribute(key, value);
        else
            throw new IllegalArgumentException("Invalid attribute '"+key+"'");
    }
    /**
     * Retrieves the value of the given attribute.
     * @throws IllegalArgumentException unhandled attribute
     */
    public Object getAttribute(String key) {
        // A custom key that was never set yields null rather than an exception.
        if (key.equals("name"))
            return name;
        else if (key.equals("label"))
            return getLabel();
        else if (key.startsWith("_"))
            return (attributes != null ? attributes.get(key) : null);
        else
            throw new IllegalArgumentException("Invalid attribute '"+key+"'");
    }

    /** Creates an instance of this element type, not registering it. */
    abstract Element create(Attributes list);
    /** Loads common attributes, namely name, label and _xxx. */
    static void load(Element e, Attributes l) {
        String v;
        // Uses setName, so the element is registered if a registry is already set.
        if ((v = l.getStringOr("name", null)) != null)
            e.setName(v);

        if ((v = l.getStringOr("label", null)) != null)
            e.setLabel(v);

        // Iterate through all custom attributes
        for (Enumeration attrs = l.enumerateKeys(); attrs.hasMoreElements(); ) {
            String key = (String)attrs.nextElement();
            if (key.startsWith("_"))
                e.storeAttribute(key, l.getAttribute(key));
        }
    }

    /** User friendly description of this element. */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        return RmsFileSystem2.appendElement(sb, this, "").toString();
    }
}
