/*
 * Stand-in for the device API javax.microedition.pim.PIMItem (JSR-75),
 * not the real one: only the read members the program calls. Reading a
 * value index that is not there throws IndexOutOfBoundsException, as on a
 * device.
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    long getDate(int field, int index);
}
