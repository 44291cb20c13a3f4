/*
 * Fills the contact list with two contacts, reads them back through get-contacts, and checks the
 * property list each becomes, including names and addresses assembled from their parts. send-sms
 * is checked through the URL the host receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.pim.Contact;
import javax.microedition.pim.StubContactList;

import org.junit.Before;
import org.junit.Test;

/** send-sms and get-contacts (TelephonyFunctions, ContactAccessor) against the host and the PIM stand-in. */
public class TelephonyFunctionsTest {

    @Before
    public void startMidlet() {
        Host.start();
    }

    @Test
    public void getContactsReturnsEachContactWithItsFields() {
        // Cleared before filling and again in finally, so contacts never leak into other tests.
        StubContactList.clearContacts();
        // Every field is given directly; the birthday of 86400000 ms comes back as :birthday
        // 86400, that is, in seconds.
        StubContactList.addContact()
            .addString(Contact.FORMATTED_NAME, "Ann Lee")
            .addString(Contact.NICKNAME, "Annie")
            .addString(Contact.TEL, "+100200300")
            .addString(Contact.TEL, "+100200301")
            .addString(Contact.EMAIL, "ann@example.com")
            .addString(Contact.FORMATTED_ADDR, "1 Main St, Springfield")
            .addString(Contact.ORG, "Solvarex")
            .addDate(Contact.BIRTHDAY, 86400000L);
        // no formatted name: it is made from the name parts
        StubContactList.addContact()
            .addStringArray(Contact.NAME, new String[] {"Doe", "John", null, "Dr.", "Jr."})
            // no formatted address: it is made from the address parts
            .addStringArray(Contact.ADDR, new String[] {null, null, "2 Oak Rd", "Springfield", null, "12345", "USA"});
        try {
            // {"Doe", "John", null, "Dr.", "Jr."} gives "Dr. John Doe, Jr.": slot 3, then 1, then
            // 0, then ", " and slot 4, with the null slot 2 skipped.
            assertEquals("(\"Ann Lee\" \"Dr. John Doe, Jr.\")",
                String.valueOf(Scripts.eval("(mapcar (lambda (c) (getf c :name)) (get-contacts))")));
            // Fields the contact lacks come back as nil; phones, emails and addresses are always
            // lists, in this fixed key order.
            assertEquals("(:name \"Ann Lee\" :nickname \"Annie\" :phones (\"+100200300\" \"+100200301\")"
                + " :emails (\"ann@example.com\") :addresses (\"1 Main St, Springfield\") :urls nil"
                + " :title nil :organization \"Solvarex\" :birthday 86400 :note nil)",
                String.valueOf(Scripts.eval("(car (get-contacts))")));
            // The null slots 0, 1 and 4 are skipped: slot 2, slot 5, slot 3, then ", " and slot 6.
            assertEquals("(\"2 Oak Rd 12345 Springfield, USA\")",
                String.valueOf(Scripts.eval("(getf (car (cdr (get-contacts))) :addresses)")));
        } finally {
            StubContactList.clearContacts();
        }
    }

    @Test
    public void sendSmsHandsAnSmsUrlToTheHost() {
        Scripts.eval("(send-sms \"+100200300\" \"See you at 8 & bring 2+2\")");
        // The body is percent-encoded (space %20, & %26, + %2B) so it cannot break the query; the
        // number follows sms: unchanged.
        assertEquals(Arrays.asList("sms:+100200300?body=See%20you%20at%208%20%26%20bring%202%2B2"),
            Host.host.requests);
    }
}
