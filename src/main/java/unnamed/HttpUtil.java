/*
 * Static helpers for URL query strings and HTTP dates. urlEncode and urlDecode convert between
 * text and percent-encoded UTF-8, and parseQuery and buildQuery apply them to every name and value
 * of a Properties map. The date methods convert between milliseconds and the "Day, DD Mon YYYY
 * HH:MM:SS GMT" form through one shared GMT Calendar, which is why both implementations are
 * synchronized; 0 maps to the string "0" and back.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Provides possibly missing utility methods.
 */
public final class HttpUtil {
	private static final String[] DAY_NAMES = {
		"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
	};
	private static final String[] MONTH_NAMES = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};
	/**
	 * Mutated by both date implementations, so it may only be touched under the class lock.
	 */
	private static final Calendar GMT_CALENDAR = Calendar
		.getInstance(TimeZone.getTimeZone("GMT"));

	private HttpUtil() { }


	/**
	 * Escapes the given string using the standard URL encoding method. Spaces are replaced by
	 * plus symbols, while characters other than letters, digits, '.', '-' and '*' are replaced
	 * by their UTF-8 bytes in hexadecimal notation.
	 */
	public static String urlEncode(String value) {
		final String HEX_DIGITS = "0123456789ABCDEF";
		StringBuffer result = new StringBuffer();
		char c;
		int length = value.length();

		for(int charIdx = 0; charIdx < length; ++charIdx) {
			if(((c = value.charAt(charIdx)) >= 'a' && c <= 'z')
			|| (c >= 'A' && c <= 'Z')
			|| (c >= '0' && c <= '9')) {
				result.append(c);
			} else if(c == '.' || c == '-' || c == '*') {
				result.append(c);
			} else if(c == ' ') {
				result.append('+');
			} else {
				// Append the character bytes as %[hex][hex].
				byte[] bytes;

				try {
					// A non-ASCII character yields several bytes; é becomes C3 A9 and is written
					// %C3%A9.
					bytes = String.valueOf(c).getBytes("UTF-8");
				} catch(UnsupportedEncodingException error) {
					throw rethrow(error);
				}

				for(int byteIdx = 0; byteIdx < bytes.length; ++byteIdx) {
					// Masking turns the signed byte into 0 to 255 so the shifts index the hex
					// digits correctly.
					int b = bytes[byteIdx] & 0xff;

					result.append('%')
						.append(HEX_DIGITS.charAt(b >> 4))
						.append(HEX_DIGITS.charAt(b & 0x0f));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Unescapes the given string from the standard URL encoding format. The decoded bytes are
	 * interpreted as UTF-8.
	 */
	public static String urlDecode(String value) {
		final String HEX_DIGITS = "0123456789ABCDEF";
		// Bytes are collected and decoded together at the end, so a character split over several
		// %XX escapes comes out whole.
		ByteBufferStream buffer = new ByteBufferStream((byte) 0);
		char c;
		int lastCharIndex = value.length();

		for(int charIdx = 0; charIdx < lastCharIndex; ++charIdx) {
			switch(c = value.charAt(charIdx)) {
				case '%':
					// Two characters must follow "%". A non-hex digit gives indexOf -1, which as a
					// char is 0xFFFF, so it fails the > 15 test; lowercase digits pass through
					// toUpperCase.
					if(charIdx + 2 >= lastCharIndex
					|| (c = (char) HEX_DIGITS.indexOf(Character.toUpperCase(value.charAt(++charIdx)))) == -1
					|| (int) c > 15) {
						throw new IllegalArgumentException(
							"Invalid encoded string (" + value + ")");
					} else {
						int nibbleH = c;

						if((c = (char) HEX_DIGITS.indexOf(Character.toUpperCase(value.charAt(++charIdx)))) == -1
						|| (int) c > 15) {
							throw new IllegalArgumentException(
								"Invalid encoded string (" + value + ")");
						} else {
							// %4A gives 4 * 16 + 10 = 74, the byte for J.
							buffer.write((char) ((nibbleH << 4) | c));
						}
					}
					break;
				case '+':
					buffer.write(' ');
					break;
				default:
					buffer.write(c);
					break;
			}
		}
		try {
			return new String(buffer.getBuffer(), 0, buffer.size(), "UTF-8");
		} catch(UnsupportedEncodingException error) {
			throw rethrow(error);
		}
	}


	/**
	 * Translates a URL query string into a Properties array of name-value pairs. Names and
	 * values are unescaped by this method.
	 */
	public static Properties parseQuery(String query) {
		int nameValueSeparatorPos;
		Properties query_info = new Properties((byte) 0);

		// Null or empty input yields an empty map.
		if(query == null || query.length() == 0) return query_info;

		String[] pairs = TextUtils.split(query, '&');

		for(int pairIdx = 0; pairIdx < pairs.length; ++pairIdx) {
			String name;

			nameValueSeparatorPos =
				(name = pairs[pairIdx]).indexOf('=');
			// A pair without "=" becomes a name with an empty value; only the first "=" splits, so
			// x=1=2 gives x = "1=2".
			if(nameValueSeparatorPos != -1) {
				name = name.substring(0, nameValueSeparatorPos);
			}

			String value = (nameValueSeparatorPos != -1
				? pairs[pairIdx].substring(nameValueSeparatorPos + 1)
				: "");

			query_info.put(urlDecode(name), urlDecode(value));
		}
		return query_info;
	}

	/**
	 * Translates an array of name-value pairs to a URL query string. The original pairs are not
	 * escaped, so this method appropriately does that, too.
	 */
	public static String buildQuery(Properties query_info) {
		if(query_info == null || query_info.size() == 0) return "";

		StringBuffer query = new StringBuffer();
		String name;
		int pairIdx = 0;
		Enumeration names = query_info.keys();

		while(names.hasMoreElements()) {
			String value = query_info.getProperty(name = (String) names.nextElement());

			if(pairIdx != 0) query.append('&');

			query.append(urlEncode(name)).append('=').append(urlEncode(value));
			++pairIdx;
		}
		return query.toString();
	}


	private static String twoDigits(int number) {
		if(number < 10) return "0" + number;
		else return number + "";
	}

	public static long parseHttpDate(String date) {
		if(date.equals("0")) return 0;
		else return parseDateImpl(date, ' ');
	}

	static synchronized long parseDateImpl(String date, char sep) {
		try {
			// The text up to the first space is skipped. Day, month and year are cut at sep, and
			// the month name becomes its 0-based index for Calendar.MONTH. Any exception,
			// including the time-zone check below, is reported as "Invalid date format".
			int day_i = date.indexOf(' ') + 1;
			final int day = Integer.parseInt
				(date.substring(day_i, day_i = date.indexOf(sep, day_i)));

			int month_i = day_i + 1;
			final int month = ArrayUtils.indexOf(MONTH_NAMES, date.substring(
				month_i, month_i = date.indexOf(sep, month_i)));

			int year_i = month_i + 1;
			final int year = Integer.parseInt
				(date.substring(year_i, year_i = date.indexOf(' ', year_i)));

			int hour_i = year_i + 1;
			final int hour = Integer.parseInt(date.substring(
				hour_i, hour_i = date.indexOf(':', hour_i)));

			int minute_i = hour_i + 1;
			final int minute = Integer.parseInt(date.substring(
				minute_i, minute_i = date.indexOf(':', minute_i)));

			int second_i = minute_i + 1;
			final int second = Integer.parseInt(date.substring(
				second_i, second_i = date.indexOf(' ', second_i)));

			if(!date.substring(second_i + 1).equals("GMT"))
				throw new IllegalArgumentException("The only legal time zone is GMT");

			GMT_CALENDAR.set(Calendar.DATE, day);
			GMT_CALENDAR.set(Calendar.MONTH, month);
			GMT_CALENDAR.set(Calendar.YEAR, year);
			GMT_CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
			GMT_CALENDAR.set(Calendar.MINUTE, minute);
			GMT_CALENDAR.set(Calendar.SECOND, second);
			// set() leaves other fields alone, so milliseconds from an earlier setTime on the
			// shared calendar must be cleared.
			GMT_CALENDAR.set(Calendar.MILLISECOND, 0);

			return GMT_CALENDAR.getTime().getTime();
		} catch(Exception error) {
			throw new IllegalArgumentException("Invalid date format (" + date + ")");
		}
	}

	public static String formatHttpDate(long date) {
		if(date == 0) return "0";
		else return formatDateImpl(date, ' ');
	}

	static synchronized String formatDateImpl(long date, char sep) {
		GMT_CALENDAR.setTime(new Date(date));

		final int day_i = GMT_CALENDAR.get(Calendar.DAY_OF_WEEK);
		final int day = GMT_CALENDAR.get(Calendar.DATE);
		final int month = GMT_CALENDAR.get(Calendar.MONTH);
		final int year = GMT_CALENDAR.get(Calendar.YEAR);
		final int hour = GMT_CALENDAR.get(Calendar.HOUR_OF_DAY);
		final int minute = GMT_CALENDAR.get(Calendar.MINUTE);
		final int second = GMT_CALENDAR.get(Calendar.SECOND);

		// DAY_OF_WEEK counts Sunday as 1, hence the minus one; MONTH is already 0-based. The year
		// is not padded.
		return DAY_NAMES[day_i - 1] + ", " + twoDigits(day)
			+ sep + MONTH_NAMES[month] + sep + year + ' '
			+ twoDigits(hour) + ':' + twoDigits(minute) + ':'
			+ twoDigits(second) + " GMT";
	}

	// Throws the given exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
