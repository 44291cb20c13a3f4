/*
 * Keeps objects in insertion order in a public Vector for use as a NameList, with bulk add,
 * copy-out to an array and a bracketed text form.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ObjectList
  implements NameList
{
  public Vector items;

  public ObjectList() {
    items = new Vector();
  }

  public final int size() {
    return items.size();
  }

  public final boolean addElement(Object value) {
    items.addElement(value);
    return true;
  }

  public final boolean addAll(Object[] values) {
    // Holding the Vector's lock keeps the whole batch together against other Vector calls.
    synchronized (items) {
      for (int i = 0; i < values.length; ++i) items.addElement(values[i]);
    }
    return true;
  }

  // copies the items into the given array, or a new one if it is too small
  public final Object[] toArray(Object[] array) {
    int size = items.size();
    // A large enough array is reused and entries past size are left untouched; for example, 3
    // items copied into an array of length 5 fill indices 0 to 2.
    if ((array == null) || (array.length < size)) {
      array = new Object[size];
    }

    int i = 0;
    Enumeration elements = items.elements();
    while (elements.hasMoreElements()) {
      array[i] = elements.nextElement();
      ++i;
    }

    return array;
  }
  
  public final String toString() {
    StringBuffer string = new StringBuffer("[");
    int i = 0;
    Enumeration items = this.items.elements();
    while (items.hasMoreElements()) {
      Object item = items.nextElement();
      if (i != 0) string.append(", ");
      string.append(item);
      ++i;
    }
    return string.append(']').toString();
  }

}
