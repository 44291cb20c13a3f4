package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Set of objects kept as the keys of a Hashtable. Iteration follows the table's order, not the
 * order of insertion.
 */
public final class ObjectSet implements NameList {
    // The dummy value to associate with an Object in the backing Hashtable
    private static final Object PRESENT = "";

    private Hashtable elements = new Hashtable();

    public final int size() {
        return this.elements.size();
    }

    /** HashSet interface. */
    public final boolean contains(Object o) {
        return this.elements.containsKey(o);
    }

    /** HashSet interface. */
    public final Enumeration keys() {
        return this.elements.keys();
    }

    /** HashSet interface. */
    public final boolean addElement(Object o) {
        // put returns the previous value, which is null only for a new key, so true means the
        // element was added. A null element makes Hashtable throw NullPointerException.
        return (this.elements.put(o, PRESENT) == null);
    }

    /** Adds every element of the array; true if the set changed. */
    public final boolean addAll(Object[] values) {
        boolean changed = false;
        for (int i = 0; i < values.length; i++) {
            // Adding continues after the first change, so every element is added.
            if (addElement(values[i])) changed = true;
        }
        return changed;
    }

    /** Converts the set to an array. If the given array is null or too small, a new
     *  array will be allocated and returned. Otherwise the given array is filled
     *  and returned; entries past the size of the set are kept as they are.
     */
    public final Object[] toArray(Object[] arguments) {
        int size = this.elements.size();
        if (arguments == null || arguments.length < size) {
            arguments = new Object[size];
        }
        int index = 0;
        Enumeration e = this.elements.keys();
        while (e.hasMoreElements()) {
            // The enumeration yields exactly size keys, so the index never passes the array's
            // bounds.
            arguments[index++] = e.nextElement();
        }
        return arguments;
    }

    /**
     * Example: an empty set gives "[]", two elements give "[a, b]".
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        int index = 0;
        Enumeration e = this.elements.keys();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (index != 0) buffer.append(", ");
            buffer.append(o);
            index++;
        }
        buffer.append(']');
        return buffer.toString();
    }
}
