/*
 * Stand-in for the device API javax.microedition.pim.ContactList (JSR-75),
 * not the real one: a PIMList whose items are Contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
