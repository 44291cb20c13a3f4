/*
 * Runs two script operations, chosen by the procedure's id: one builds an sms: link from a number
 * and a message and asks the platform to open it, the other reads the phone book into a list with
 * one property list per contact. Contacts are read through a read-only PIM list that is closed
 * even when reading fails, and both PIM and I/O errors are turned into script conditions.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/* telephony: send-sms, get-contacts */
public final class TelephonyFunctions extends SpecialForm {

	/**
	 * Ids matched against op.id in evaluate; any other id is reported as an undefined function.
	 */
	private static final int SENDSMS = 0;
	private static final int GETCONTACTS = 1;

	protected final Value evaluate(Procedure op, Pair body, Environment env,
									 Environment curEnv) {
		switch (op.id) {
		case SENDSMS: {
			// (number text)
			String number = toText(evalBody(body, env)).text;
			// The message is the second argument, evaluated from the cdr of the argument list.
			String text = toText(evalBody(body.getCdr(), env)).text;
			return sendSms(number, text);
		}
		case GETCONTACTS: {
			return getContacts();
		}
		default: {
			throw undefinedFunction(op);
		}
		}
	}

	/* hands an sms: URL to the phone, as voice-call does with tel: */
	private static Value sendSms(String number, String text) {
		// spaces as %20: urlEncode writes '+', which an sms: URL keeps
		String body = TextUtils.replaceAll(HttpUtil.urlEncode(text), "+", "%20");

		try {
			// An empty resolved link yields nil without asking the platform; otherwise the result
			// is true only when openUrl reports success.
			String result = FileManager.resolveLink("sms:" + number + "?body=" + body);

			if (result.length() == 0) return nilValue;
			if (Platform.openUrl(result)) return trueValue;
			return nilValue;

		} catch (IOException err) {
			throw Condition.coerce(err);
		}
	}

	/* one property list per contact of the phone book */
	private static Value getContacts() {
		try {
			PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			try {
				// A dummy head cell means the first contact needs no special case; its cdr, the
				// real list, is what gets returned.
				ConsCellImpl head = new ConsCellImpl(nilValue);
				Pair last = head;
				for (Enumeration items = list.items(); items.hasMoreElements();) {
					ContactAccessor c = new ContactAccessor((Contact) items.nextElement());
					// Each contact is appended at the tail, so the list keeps the enumeration's
					// order; no contacts gives nil.
					last = last.setCdr(new ConsCellImpl(toPlist(c)));
				}
				return head.getCdr();
			} finally {
				list.close();
			}
		} catch (PIMException err) {
			throw Condition.coerce(err);
		}
	}

	private static Value toPlist(ContactAccessor c) {
		// put prepends, so the finished plist starts with :name and ends with :note, the reverse
		// of the call order.
		Pair plist = nilValue;
		Date birthday = c.getBirthday();
		plist = put(plist, ":note", Environment.toValue(c.getNote()));
		plist = put(plist, ":birthday", birthday == null ? (Value) nilValue
				: new NumberValue((int) (birthday.getTime() / 1000L)));
		plist = put(plist, ":organization", Environment.toValue(c.getOrganization()));
		plist = put(plist, ":title", Environment.toValue(c.getTitle()));
		plist = put(plist, ":urls", toValue(c.getUrls()));
		plist = put(plist, ":addresses", toValue(c.getPostalAddresses()));
		plist = put(plist, ":emails", toValue(c.getEmailAddresses()));
		plist = put(plist, ":phones", toValue(c.getPhoneNumbers()));
		plist = put(plist, ":nickname", Environment.toValue(c.getNickname()));
		plist = put(plist, ":name", Environment.toValue(c.getDisplayName()));
		return plist;
	}

	private static Pair put(Pair plist, String key, Value value) {
		return new ConsCellImpl(NodeRegistry.getOrCreate(key), new ConsCellImpl(value, plist));
	}

	private static Value toValue(String[] texts) {
		Pair list = nilValue;
		if (texts != null) {
			// Walking the array backwards while prepending keeps the original order; a null array
			// gives the empty list.
			for (int i = texts.length - 1; i >= 0; --i) {
				list = new ConsCellImpl(Environment.toValue(texts[i]), list);
			}
		}
		return list;
	}
}
