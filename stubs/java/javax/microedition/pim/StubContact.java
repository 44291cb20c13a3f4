/*
 * Not part of JSR-75: the stand-in's Contact implementation. A contact
 * holds, per field id, a Vector of values (String, String[] or Long).
 * Tests fill it through addString / addStringArray / addDate (see
 * StubContactList.addContact).
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class StubContact implements Contact {
    private final Hashtable fields = new Hashtable();

    private Vector values(int field) {
        Vector v = (Vector) fields.get(new Integer(field));
        if (v == null) {
            v = new Vector();
            fields.put(new Integer(field), v);
        }
        return v;
    }

    private Object value(int field, int index) {
        Vector v = (Vector) fields.get(new Integer(field));
        if (v == null || index < 0 || index >= v.size()) {
            throw new IndexOutOfBoundsException("No value " + index + " for field " + field);
        }
        return v.elementAt(index);
    }

    /* Test helpers: add a value to a field; return this for chaining. */

    public StubContact addString(int field, String value) {
        values(field).addElement(value);
        return this;
    }

    public StubContact addStringArray(int field, String[] value) {
        values(field).addElement(value);
        return this;
    }

    public StubContact addDate(int field, long value) {
        values(field).addElement(new Long(value));
        return this;
    }

    /* PIMItem */

    public int countValues(int field) {
        // Returns 0 for any field id with no values, even one that is not a Contact field.
        // JSR-75's countValues throws UnsupportedFieldException for a field the list does not
        // support.
        Vector v = (Vector) fields.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        Object o = value(field, index);
        if (!(o instanceof String)) {
            throw new IllegalArgumentException("Field " + field + " is not a string field");
        }
        return (String) o;
    }

    public String[] getStringArray(int field, int index) {
        Object o = value(field, index);
        if (!(o instanceof String[])) {
            throw new IllegalArgumentException("Field " + field + " is not a string array field");
        }
        return (String[]) o;
    }

    public long getDate(int field, int index) {
        Object o = value(field, index);
        if (!(o instanceof Long)) {
            throw new IllegalArgumentException("Field " + field + " is not a date field");
        }
        return ((Long) o).longValue();
    }
}
