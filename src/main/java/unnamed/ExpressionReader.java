/*
 * Parses a Lisp-style text syntax into Value objects, one top-level form per read() call. readForm
 * skips blanks and ';' comments, then dispatches on the first significant character to readList,
 * readString, readAtom or a quote prefix, each of which recurses back into readForm. All input
 * goes through one LineCountingReader. Its unread() lets a routine hand back the character it just
 * read, and its counters give error positions. quoteDepth and commaDepth are shared across the
 * recursion, and stringTable lets equal string literals share one StringValue until close().
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class ExpressionReader {
	/**
	 * Maps each string literal's text to the StringValue already returned for it, so repeated
	 * literals yield the same object.
	 */
	private Hashtable stringTable = new Hashtable();
	private LineCountingReader source;
	/**
	 * A comma is legal only while commaDepth does not exceed quoteDepth, the number of enclosing
	 * backquotes.
	 */
	private int quoteDepth,
		commaDepth;


	public ExpressionReader(Reader in) {
		source = new LineCountingReader(new PushbackCharReader(in));
	}

	public final void close() throws IOException {
		stringTable = null;
		source.reader.close();
	}

	public final Value read() {
		try {
			try {
				return readForm();
			} catch(EOFException error) {
				throw error;
			} catch(IOException error) {
				throw new IOException(error.getMessage()
					+ " at line " + source.lineNumber + ", column " + source.columnNumber);
			}
		} catch(IOException error) {
			// rethrow lets the checked IOException escape although read() declares none.
			throw rethrow(error);
		}
	}

	private Value readForm() throws IOException {
		int charCode;

		while((charCode = source.read()) != -1) {
			final char c = (char) charCode;

			if(c == ';') {
				skipLineComment();
			} else if("\t \r\n".indexOf(c) == -1) {
				switch(c) {
					case '(':
						return readList();
					case ')':
						throw new IOException("Unexpected close parenthesis");
					case '"':
						return readString();
					case '\'':
						// Wraps the following form in a one-element cell and pushes QUOTE onto it.
						// The backquote and comma cases do the same with their own symbols.
						return new ConsCellImpl(readForm()).push(LispSymbol.QUOTE);
					case '`':
						++quoteDepth;
						ConsCellImpl form = new ConsCellImpl(readForm());

						--quoteDepth;
						return form.push(LispSymbol.QUASIQUOTE);
					case ',': {
						++commaDepth;
						// For `(a ,b) the comma gives 1, equal to quoteDepth, so it is accepted. A
						// bare ,b gives 1 > 0 and fails, as does ,,b inside one backquote (2 > 1).
						if(commaDepth > quoteDepth)
							throw new IOException("Comma not inside a backquote");

						LispSymbol symbol = LispSymbol.UNQUOTE;

						if((charCode = source.read()) == -1)
							throw new EOFException("End of expression");
						// "@" selects UNQUOTE_SPLICING; any other character is pushed back as the
						// start of the unquoted form.
						if((char) charCode == '@') {
							symbol = LispSymbol.UNQUOTE_SPLICING;
						} else {
							source.unread();
						}

						form = new ConsCellImpl(readForm());

						--commaDepth;
						return form.push(symbol);
					}
					default:
						source.unread();
						return readAtom();
				}
			}
		}
		// Null means only whitespace or comments remained before end of input.
		return null;
	}

	private void skipLineComment() throws IOException {
		int charCode;

		while((charCode = source.read()) != -1 && (char) charCode != '\n') ;
	}

	private Value readString() throws IOException {
		StringBuffer str = new StringBuffer();
		String strValue;
		int charCode;
		char c;

		while(true) {
			if((charCode = source.read()) == -1) throw new EOFException("End of expression");
			if(((c = (char) charCode) == '"')) break;
			// The escaped character is taken literally, so backslash-n yields the letter n and
			// backslash-quote a quote.
			if(c == '\\') {
				if((charCode = source.read()) == -1) throw new EOFException("End of expression");
				c = (char) charCode;
			}
			str.append(c);
		}
		StringValue value =
			(StringValue) stringTable.get(strValue = str.toString());

		if(value == null) {
			stringTable.put(strValue, value = new StringValue(strValue));
		}
		return value;
	}

	/**
	 * Once notNumber is set or a radix prefix is seen, characters are appended unchecked. The
	 * flags then pick the radix integer, symbol, float or decimal integer branch.
	 */
	private Value readAtom() throws IOException {
		StringBuffer atomBuffer = new StringBuffer();
		int pos = 0, intRadix = 0;
		boolean notNumber = false,
			isFloat = false,
			isExp = false;
		int charCode;
		char c;

		while((charCode = source.read()) != -1) {
			final String DELIM = "\t \r\n\"();";

			if(DELIM.indexOf((char) charCode) != -1) {
				source.unread();
				break;
			}
			c = (char) charCode;
			if(!notNumber && intRadix <= 0) {
				switch(c) {
					// The pairs #b, #o and #x set the radix and drop both characters, so #x1F
					// parses 1F as 31. Any other pair is kept and later rejected as a symbol name.
					case '#':
						if((charCode = source.read()) == -1)
							throw new EOFException("End of expression");

						char c2;

						if(((c2 = (char) charCode) == 'b')) {
							intRadix = 2;
						} else if(c2 == 'o') {
							intRadix = 8;
						} else if(c2 == 'x') {
							intRadix = 16;
						} else {
							atomBuffer.append(c).append(c2);
						}
						notNumber = true;
						break;
					case 'E':
					case 'e':
						char char_before;

						// An exponent letter keeps the token numeric only once and only after a
						// digit or "."; 1.5e3 is a float, e3 and 1e2e3 are symbols.
						if(pos == 0 || isExp) {
							notNumber = true;
						} else if((((char_before = atomBuffer.charAt(pos - 1)) < '0'
						|| (char_before > '9'))
						&& char_before != '.')) {
							notNumber = true;
						}
						isExp = true;
						atomBuffer.append(c);
						break;
					case '+':
					case '-':
						// A sign stays numeric only at the start or after an exponent letter: -12
						// and 1e-3 are numbers, 1-2 is a symbol.
						if(pos > 0
						&& (char_before = atomBuffer.charAt(pos - 1)) != 'e'
						&& char_before != 'E') {
							notNumber = true;
						}
						atomBuffer.append(c);
						break;
					case '.':
						// .5 and -.5 stay numeric, while 1.2.3 or 1e2.5 become symbols.
						if(isFloat || isExp) notNumber = true;
						else if(pos > 0
						&& (((char_before = atomBuffer.charAt(pos - 1)) < '0'
						|| char_before > '9') && char_before != '+'
						&& char_before != '-')) {
							notNumber = true;
						}
						isFloat = true;
						atomBuffer.append(c);
						break;
					case '0': case '1': case '2': case '3': case '4': case '5':
					case '6': case '7': case '8': case '9':
						atomBuffer.append(c);
						break;
					default:
						atomBuffer.append(c);
						notNumber = true;
						break;
				}
				++pos;
			} else {
				atomBuffer.append(c);
			}
		}

		String valueString = atomBuffer.toString();

		// Checked before notNumber, which the radix case also sets. A prefix with no digits, such
		// as "#x" alone, fails as not a number in base 16.
		if(intRadix > 0) {
			try {
				return new NumberValue(Integer.parseInt(valueString, intRadix));
			} catch(NumberFormatException error) {
				throw new IOException(valueString
					+ " is not a number in base " + intRadix);
			}
		} else if("-".equals(valueString) || "+".equals(valueString)
		|| notNumber) {
			if(valueString.charAt(0) == '#')
				throw new IOException("Illegal symbol name: " + valueString);

			return NodeRegistry.getOrCreate(valueString);
		} else {
			try {
				if(isFloat || isExp)
					return new FloatValue(Float.parseFloat(valueString));

				// Strip a leading plus sign before parsing the integer.
				if(valueString.charAt(0) == '+')
					valueString = valueString.substring(1);

				return new NumberValue(Integer.parseInt(valueString));
			} catch(NumberFormatException error) {
				throw new IOException(valueString + " is not a number");
			}
		}
	}

	/**
	 * listEnd tracks the last cell and takes setCdr's result after each append. "()" yields
	 * Value.EMPTY, and input ending before ")" throws EOFException.
	 */
	private Value readList() throws IOException {
		Pair listHead = Value.EMPTY, listEnd = listHead;
		int charCode;
		char c;

		while(true) {
			if((charCode = source.read()) == -1) throw new EOFException("End of expression");

			if((c = (char) charCode)
			!= (';')) {
				if("\t \r\n".indexOf(c) == -1) {
					if(c == ')') {
						break;
					} else {
						source.unread();
						if(listHead == Value.EMPTY) {
							listHead = (listEnd = new ConsCellImpl(readForm()));
						} else {
							listEnd = listEnd.setCdr(new ConsCellImpl(readForm()));
						}
					}
				}
			} else {
				skipLineComment();
			}
		}
		return listHead;
	}

	// Throws the given exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
