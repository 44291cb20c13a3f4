/*
 * Stand-in for the device API javax.microedition.pim.PIMList (JSR-75),
 * not the real one: lists its items and closes.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
