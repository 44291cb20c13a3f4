/*
 * Not part of JSR-75: the stand-in's ContactList implementation, over one
 * in-memory list of contacts shared by every opened list. A test fills it:
 *
 *   StubContactList.addContact()
 *       .addString(Contact.FORMATTED_NAME, "Ann Lee")
 *       .addString(Contact.TEL, "+100200300")
 *       .addStringArray(Contact.NAME, new String[] {"Lee", "Ann", null, null, null})
 *       .addDate(Contact.BIRTHDAY, 0L);
 *
 * and empties it with StubContactList.clearContacts().
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class StubContactList implements ContactList {
    /**
     * Static: shared by every opened list and kept across tests until clearContacts is called.
     */
    private static final Vector contacts = new Vector();

    private boolean closed;

    StubContactList() {
    }

    /** Adds an empty contact to the in-memory list and returns it to fill. */
    public static StubContact addContact() {
        StubContact c = new StubContact();
        contacts.addElement(c);
        return c;
    }

    /** Removes every contact from the in-memory list. */
    public static void clearContacts() {
        contacts.removeAllElements();
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("List is closed");
        }
        Vector copy = new Vector(contacts.size());
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                copy.addElement(contacts.elementAt(i));
            }
        }
        return copy.elements();
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("List is already closed");
        }
        closed = true;
    }
}
