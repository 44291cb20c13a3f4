/*
 * Stand-in for the device API javax.microedition.pim.PIM (JSR-75), not the
 * real one. getInstance() answers a PIM whose only list is the in-memory
 * contact list of StubContactList; openPIMList(CONTACT_LIST, mode) opens
 * it, other list types throw PIMException (no such list on this device).
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                    if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
                        throw new IllegalArgumentException("Invalid mode: " + mode);
                    }
                    if (pimListType == EVENT_LIST || pimListType == TODO_LIST) {
                        throw new PIMException("List type not supported: " + pimListType);
                    }
                    if (pimListType != CONTACT_LIST) {
                        throw new IllegalArgumentException("Invalid list type: " + pimListType);
                    }
                    // Mode is not kept: a WRITE_ONLY list still gives items here, where JSR-75
                    // throws SecurityException.
                    return new StubContactList();
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
