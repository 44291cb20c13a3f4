/*
 * Stand-in for the device API javax.microedition.pim.PIMException (JSR-75),
 * not the real one: the checked exception the stand-in PIM classes throw.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
        super();
    }

    public PIMException(String message) {
        super(message);
    }
}
