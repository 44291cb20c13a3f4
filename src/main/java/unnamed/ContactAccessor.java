/*
 * Reads the fields of one PIM contact as strings, string arrays and dates, and turns any exception
 * from the contact into a null result. Single-valued getters read index 0. Multi-valued getters
 * copy every value of a field and return null when there are none. When the formatted name or
 * formatted address cannot be read, the result is built instead by joining the structured parts
 * through getNamePart and appendPart.
 */
package unnamed;

import java.util.Date;

import javax.microedition.pim.Contact;

public final class ContactAccessor {

    private Contact c;

    public ContactAccessor(Contact c) {
	this.c = c;
    }

    /**
     * Yields null when the attribute array is too short for the index, so a shorter array drops
     * that part instead of throwing.
     */
    private static String getNamePart(String[] attributes, 
				      int index) 
    {
	return ((index < attributes.length) ? attributes[index] : null);
    }

    /**
     * Null parts are skipped, and the separator goes only between parts, so the first part added
     * never gets one; e.g. "Dr", null, "Ann" joined with " " gives "Dr Ann".
     */
    private static void appendPart(StringBuffer buf, 
				   String part, 
				   String separator) 
    {
	if (part != null) {
	    if (buf.length() != 0) {
		buf.append(separator);
	    }
	    buf.append(part);
	}
    }

    public final String getDisplayName() {
	// Any exception here, such as the field being absent, switches to building the name from the
	// structured NAME array.
	try {
	    return c.getString(Contact.FORMATTED_NAME,0);
	} catch (Exception e) {
	    try {
		String[] attrs = c.getStringArray(Contact.NAME,0);
		StringBuffer buf = new StringBuffer();
		// The prefix separator never applies because the prefix is added first; a suffix joins
		// with a comma, e.g. "Ann Lee, Jr". If all parts are null, the result is an empty string,
		// not null.
		appendPart(buf,getNamePart(attrs,Contact.NAME_PREFIX),"");
		appendPart(buf,getNamePart(attrs,Contact.NAME_GIVEN)," ");
		appendPart(buf,getNamePart(attrs,Contact.NAME_OTHER)," ");
		appendPart(buf,getNamePart(attrs,Contact.NAME_FAMILY)," ");
		appendPart(buf,getNamePart(attrs,Contact.NAME_SUFFIX),", ");
		return buf.toString();
	    } catch (Exception ex) {
		return null;
	    }
	}
    }

    public final String getNickname() {
	try {
	    return c.getString(Contact.NICKNAME,0);
	} catch (Exception e) {
	    return null;
	}
    }

    public final String[] getPhoneNumbers() {
	try {
	    String[] str = 
		new String[c.countValues(Contact.TEL)];
	    for(int i = 0; i < str.length; i++) {
		str[i] = c.getString(Contact.TEL,i);
	    }
	    // An empty field gives null rather than an empty array, so callers only need a null test.
	    if (str.length>0)
		return str;
	    else
		return null;
	} catch (Exception e) {
	    return null;
	}
    }

    public final String[] getEmailAddresses() {
	try {
	    String[] str = 
		new String[c.countValues(Contact.EMAIL)];
	    for(int i = 0; i < str.length; i++) {
		str[i] = c.getString(Contact.EMAIL,i);
	    }
	    if (str.length>0)
		return str;
	    else
		return null;
	} catch (Exception e) {
	    return null;
	}
    }

    public final String[] getPostalAddresses() {
	try {
	    String[] str = 
		new String[c.countValues(Contact.FORMATTED_ADDR)];
	    for(int i = 0; i < str.length; i++) {
		str[i] = c.getString(Contact.FORMATTED_ADDR,i);
	    }
	    // Having no formatted addresses is routed into the catch below on purpose, so it takes the
	    // same structured path as a failed read of FORMATTED_ADDR.
	    if (str.length>0)
		return str;
	    else // none formatted: build them from the structured addresses
		throw new IndexOutOfBoundsException();
	} catch (Exception e) {
	    try {
		String[] str = 
		    new String[c.countValues(Contact.ADDR)];
		for(int i = 0; i < str.length; i++) {
		    String[] attrs = 
			c.getStringArray(Contact.ADDR,i);
		    StringBuffer buf = new StringBuffer();
		    // Parts are joined in a fixed order; e.g. street "1 Main St", postal code "12345",
		    // locality "Town" and country "Land" give "1 Main St 12345 Town, Land".
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_STREET),"");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_EXTRA)," ");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_POBOX)," ");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_POSTALCODE)," ");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_LOCALITY)," ");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_REGION),", ");
		    appendPart(buf,getNamePart(attrs,Contact.ADDR_COUNTRY),", ");
		    str[i] = buf.toString();
		}
		// Null here means the contact has neither formatted nor structured addresses.
		if (str.length>0)
		    return str;
		else
		    return null;
	    } catch (Exception ex) {
		return null;
	    }
	}
    }

    public final String[] getUrls() {
	try {
	    String[] str = 
		new String[c.countValues(Contact.URL)];
	    for(int i = 0; i < str.length; i++) {
		str[i] = c.getString(Contact.URL,i);
	    }
	    if (str.length>0)
		return str;
	    else
		return null;
	} catch (Exception e) {
	    return null;
	}
    }

    public final String getTitle() {
	try {
	    return c.getString(Contact.TITLE,0);
	} catch (Exception e) {
	    return null;
	}
    }

    public final String getOrganization() {
	try {
	    return c.getString(Contact.ORG,0);
	} catch (Exception e) {
	    return null;
	}
    }       

    public final Date getBirthday() {
	try {
	    // getDate gives milliseconds since the epoch, which are wrapped in a Date.
	    return new Date(c.getDate(Contact.BIRTHDAY,0));
	} catch (Exception e) {
	    return null;
	}
    }

    public final String getNote() {
	try {
	    return c.getString(Contact.NOTE,0);
	} catch (Exception e) {
	    return null;
	}
    }
}
