/*
 * Editable single-line text field that is edited in place with phone-keypad multi-tap cycling, or
 * in a native TextBox opened with FIRE. Content lives in a StringBuffer with a caret, and each
 * change passes through validateText, which trims to maxChars, normalises decimal and phone
 * content and may fire the "onchange" handler. dispatchKey updates the cycling state (lastKey,
 * lastKeyTime, pendingChars, cycleIndex, upperCase), and paintContent reads that state to draw a
 * candidate strip or a blinking caret. commandAction handles the TextBox's OK or Cancel: it passes
 * the new value to a TextChangeTask, restores the saved screen and fires "onfire".
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

/**
 * Editable text input component. The input can be cleared by the user and
 * thereby be empty (has an empty text).
 * The input can be in any of the following modes: any, number, msisdn,
 * password, email and url.
 */
public final class TextInput extends Component implements javax.microedition.lcdui.CommandListener {

	/**
	 * Read once when the class is initialised and shared by every instance; the constructor copies
	 * them into title, okLabel and cancelLabel.
	 */
	private static final String defaultTitle = Localizer.getInstance().getString("MSG_INPUT_TITLE", "");
	private static final String defaultOk = Localizer.getInstance().getString("MSG_INPUT_OK", "OK");
	private static final String defaultCancel = Localizer.getInstance().getString("MSG_INPUT_CANCEL", "Cancel");

	/**
	 * setText reuses this buffer when it already exists, but validateText in decimal mode may
	 * replace it with a new buffer, so don't keep references to it.
	 */
	private StringBuffer text;

	// Current editing position
	private int caret;
	/**
	 * Drawn in place of the text only while the buffer is empty.
	 */
	private String hint;
	private FontElement font;
	private String title;
	private String okLabel, cancelLabel;
	/**
	 * -1 means no limit; validateText then skips trimming, and the TextBox opened by FIRE gets a
	 * size of 1024.
	 */
	private int maxChars;
	/**
	 * One of the TextField constraint constants produced by parseMode.
	 */
	private int mode;

	/**
	 * Non-null only while the native TextBox is showing; it blocks a second TextBox and makes
	 * commandAction ignore commands at other times.
	 */
	private javax.microedition.lcdui.Displayable savedDisplay = null;


	// Key tab for editing
	private static final String[] keyTable = { ".,-?!'@:;/()1", "abcçàâáä2", "deféèêë3", "ghiîïí4", "jkl5",
			"mnoôóöñ6", "pqrsß7", "tuvùûúü8", "wxyz9", null, "+0", " " };

	// Time and code of the last key press, used for cycling through characters
	private long lastKeyTime = 0;
	/**
	 * Holds the key code as a char; '\0' means no multi-tap cycle is in progress, which
	 * paintContent tests.
	 */
	private char lastKey = 0;
	// Character pool for next cycle cursor movement
	private String pendingChars = null;
	// Key used for index in the pendingchars string
	private int cycleIndex = -1;
	// Upper case toggled by '*'
	private boolean upperCase = false;
	
	public TextInput(int maxChars, int mode) {
		super();
		// The buffer must exist before setMaxChars and setMode, because their validateText call
		// reads it; here maxChars and mode still hold their default 0, so nothing is trimmed.
		this.setText((String) null);
		this.hint = null;
		this.font = FontElement.DEFAULT;
		this.setLabel("title", defaultTitle);
		this.setLabel("ok", defaultOk);
		this.setLabel("cancel", defaultCancel);
		this.setMaxChars(maxChars);
		this.setMode(mode);
	}

	public final String getKind() {
		return "input";
	}

	/**
	 * Appends this component's attribute names after those the superclass writes.
	 */
	final void writeAttributes(NameList attributes) {
		super.writeAttributes(attributes);
		attributes.addElement("text");
		attributes.addElement("hint");
		attributes.addElement("font");
		attributes.addElement("title");
		attributes.addElement("ok");
		attributes.addElement("cancel");
		attributes.addElement("max-chars");
		attributes.addElement("mode");
		attributes.addElement("onchange");
	}

	/**
	 * Drops the buffer and resets the caret before the superclass clears its own state.
	 */
	public final void clear() {
		this.text = null;
		this.caret = 0;
		super.clear();
	}

	/**
	 * The label of an input is its text, so this just forwards to setText.
	 */
	public final void setLabel(String text) {
		this.setText(text);
	}

	public final String getLabel() {
		return this.text.toString();
	}

	/**
	 * Reuses the buffer, puts the caret at the end and validates with fire set to true, so
	 * onchange fires on every call even if the text did not change; null gives empty text.
	 */
	public final void setText(String text) {
		if (this.text == null)
			this.text = new StringBuffer();
		else
			this.text.setLength(0);
		if (text != null) {
			this.text.append(text);
		}
		this.caret = this.text.length();
		this.validateText(true);
	}

	/**
	 * Changes input return value labels
	 * 
	 * @param label
	 *            suggested label
	 * @param value
	 *            value for this label
	 */
	private void setLabel(String label, String value) {
		// Names other than title, ok and cancel are ignored.
		if (label.equals("title"))
			this.title = value;
		else if (label.equals("ok"))
			this.okLabel = value;
		else if (label.equals("cancel"))
			this.cancelLabel = value;
	}

	/**
	 * Passing false means onchange fires only if validation has to change the text.
	 */
	private void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
		this.validateText(false);
	}

	private void setMode(int mode) {
		this.mode = mode;
		this.validateText(false);
	}

	/**
	 * Focus is also allowed when there is no previous component, even if the superclass refuses
	 * it.
	 */
	protected final boolean canFocus(Component from) {
		if (super.canFocus(from))
			return true;
		else if (from == null)
			return true;
		return false;
	}

	/**
	 * Finds the index of first '.' within this string.
	 * 
	 * @param s
	 *            String buffer to find dot in
	 * @return Index of first '.' in s, -1 if not found
	 */
	private static int indexOfDot(StringBuffer s) {
		for (int i = 0, len = s.length(); i < len; i++) {
			if (s.charAt(i) == '.')
				return i;
		}
		return -1;
	}

	/**
	 * Checks whether a string starts with a certain character.
	 * 
	 * @param s
	 *            data buffer
	 * @param c
	 *            searched char
	 * @return true if s starts with c
	 */
	private static boolean startsWithChar(StringBuffer s, char c) {
		if (s.length() > 0 && s.charAt(0) == c)
			return true;
		return false;
	}

	/**
	 * Checks if a given content is a zero.
	 * 
	 * @param s
	 *            content to check (may be empty)
	 * @return <code>true</code> if the content equals "0"
	 */
	private static boolean isZero(StringBuffer s) {
		// True only for exactly "0", the placeholder that decimal mode puts in place of invalid or
		// empty text.
		return (s.length() == 1 && s.charAt(0) == '0');
	}

	/**
	 * Checks if the given content is a number.
	 * 
	 * @param s
	 *            content to check (may be empty)
	 * @return <code>true</code> if text content is a possible phone number,
	 *         <code>false</code> if it isn't
	 * @exception NullPointerException
	 *                if the passed string is <code>null</code>.
	 */
	private static boolean isNumeric(StringBuffer s) {
		// Digits may appear anywhere, but '+' keeps result true only at index 0; "+123" passes,
		// while "1+2" fails because result becomes false at index 1 and nothing later sets it
		// back.
		boolean result = true;
		for (int i = 0, len = s.length(); i < len; i++) {
			switch (s.charAt(i)) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			case '+':
				result = (i == 0);
				break;
			default:
				return false;
			}
		}
		// Empty content is never numeric, so validateText clears and fires for an empty phone
		// number.
		return result && (s.length() > 0);
	}

	/**
	 * Makes sure that the text (as well as the caret) of this input is 
	 * within the allowed bounds and fires the onchange handler if needed.
	 */
	private void validateText(boolean fire) {

		// maxChars
		if (this.maxChars != -1) {
			// Example: maxChars 5 and "abcdefg" with the caret at 7 becomes "abcde" with the caret
			// at 5.
			if (this.text.length() > this.maxChars) {
				this.text.delete(this.maxChars, this.text.length());
				if (this.caret > this.maxChars)
					this.caret = this.maxChars;
				fire = true;
			}
		}
		// Leading '.' gets a '0' prefix
		if (this.mode == TextField.DECIMAL) {
			// ".5" becomes "0.5" and the caret moves right by one so it stays on the same
			// character.
			if (startsWithChar(this.text, '.')) {

				this.text.insert(0, '0');
				this.caret++;

				fire = true;
			}
		}

		// Numbers
		if (this.mode == TextField.DECIMAL) {
			// isNumber turns true only after a character is accepted and stays false if the loop
			// breaks, so an empty buffer fails; "-1.5" passes, "1-2" and "1.2.3" fail, and "-" on
			// its own counts as a number.
			boolean isNumber = false;
			boolean containsDecimalPoint = false;
			int i = 0;
			int len = this.text.length();
			final StringBuffer buffer = this.text;
			loop: while (i < len) {
				switch (buffer.charAt(i)) {
				case '-':
					if (i != 0) {
						isNumber = false;
						break loop;
					}
					break;
				case '.':
					if (containsDecimalPoint) {
						isNumber = false;
						break loop;
					}
					containsDecimalPoint = true;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					break;
				default:
					isNumber = false;
					break loop;
				}
				i++;
				isNumber = true;
			}
			if (!(isNumber && buffer.length() > 0)) {
				// A fresh buffer replaces the old one, and the caret sits after the 0.
				this.text = new StringBuffer("0");
				this.caret = 1;

				fire = true;
			}
		}

		// Any phone content that is not digits with an optional leading '+' is wiped.
		if (this.mode == TextField.PHONENUMBER && !isNumeric(this.text)) {
			this.text.setLength(0);
			this.caret = 0;

			fire = true;
		}

		// The handler is given no argument; the new text is read from the component.
		if (fire) {
			Handler handler = this.getHandler("onchange");
			if (handler != null)
				handler.fire(this, null);
		}

	}

	public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
		// Commands arrive only from the TextBox opened by FIRE, so anything after it has closed is
		// ignored.
		if (this.savedDisplay == null)
			return;

		boolean ok = false;
		boolean cancel = false;
		if (c != null) {
			int commandType = c.getCommandType();
			ok = commandType == javax.microedition.lcdui.Command.OK;
			cancel = commandType == javax.microedition.lcdui.Command.CANCEL;
		}

		if (ok || cancel) {
			if (ok) {
				// d is the TextBox this component listens to; the text is handed to a
				// TextChangeTask run by TaskScheduler rather than set directly here.
				String textboxValue = ((javax.microedition.lcdui.TextBox) d).getString();
				TaskScheduler.execute(new TextChangeTask(this, textboxValue));
			}

			// 
			// Switch back to the previous screen
			// 
			javax.microedition.lcdui.Display.getDisplay(Platform.getMidlet()).setCurrent(this.savedDisplay);
			// Cleared after the previous screen is restored, so a later FIRE can open the TextBox
			// again.
			this.savedDisplay = null;

			Handler handler;
			// onfire fires for OK only, after the original screen is back.
			if (ok && ((handler = this.getHandler("onfire")) != null)) // fire
				handler.fire(this, "FIRE");
		}
	}

	/**
	 * Sets lastKeyTime to now but lastKey to '\0', so the next key press can never count as a
	 * repeated press in a cycle.
	 */
	private void resetKeyCycle() {
		this.lastKeyTime = Platform.currentTimeMillis();
		this.lastKey = '\0';
		this.pendingChars = null;
		this.cycleIndex = -1;
	}

	private char applyCase(char c) {
		// Apply upper case
		if (this.upperCase)
			c = Character.toUpperCase(c);
		return c;
	}

	/**
	 * true moves left. Returns false at either end, so dispatchKey passes the key on to the
	 * superclass.
	 */
	private boolean moveCaret(boolean value) {
		if (value) { // Move caret to left inside text
			if (this.caret > 0) {
				this.caret--;

				return true;
			}
		} else { // Move caret to right inside text
			if (this.caret < this.text.length()) {
				this.caret++;

				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the character before the caret and fires onchange; it does nothing at position 0.
	 */
	private boolean backspace() {
		if (this.caret > 0) {
			this.text.deleteCharAt(--this.caret);
			this.validateText(true);

			return true;
		}
		return false;
	}

	/**
	 * Printable key codes are either inserted or cycled through keyTable; other keys stop the
	 * cycle and are handled as game actions, and anything not consumed goes to the superclass.
	 */
	protected final boolean dispatchKey(int keyCode, int gameAction, boolean repeated) {
		// Same key pressed again within a second
		boolean doubleKey = false;
		long now = Platform.currentTimeMillis();
		// Example: '2' pressed at 0 ms and again at 600 ms counts as a double press, which cycles
		// the last character instead of inserting a new one.
		if (!repeated && keyCode == this.lastKey && (now - this.lastKeyTime) < 1000L)
			doubleKey = true;

		// Same key held for at least a second
		boolean tripleKey = false;
		// Repeat events do not update lastKeyTime, so holding a key for a second measures from the
		// first press.
		if (repeated && keyCode == this.lastKey && (now - this.lastKeyTime) >= 1000L)
			tripleKey = true;
		if (!repeated) {
			this.lastKeyTime = now;
			this.lastKey = (char) keyCode;
		}

		// keyCode 42 == '*'
		if (keyCode == 42 && this.mode != TextField.DECIMAL && this.mode != TextField.PHONENUMBER) {
			if (!repeated) {
				this.resetKeyCycle();
				this.upperCase = !this.upperCase;
				this.pendingChars = "abc";
				this.cycleIndex = 0;
			}
			return true;
		} else if (keyCode == 42 && this.mode == TextField.DECIMAL) {
			if (!repeated) {
				this.resetKeyCycle();
				if (startsWithChar(this.text, '-')) {
					this.text.delete(0, 1);
					if (this.caret > 0)
						this.caret--;
				} else {
					this.text.insert(0, '-');
					this.caret++;
				}
				this.validateText(true);
			}
			return true;
		}

		// Codes of 32 and up are treated as characters.
		if (keyCode >= 32) {
			char ks = (char) keyCode;

			String pendingChars;
			boolean removedZero = false;

			char c = ks;

			// Remove zero
			if (this.mode == TextField.DECIMAL && isZero(this.text) && this.caret == 1 && c != '0') {
				this.text.setLength(0);
				this.caret = 0;
				removedZero = true;
			}
			boolean fire = removedZero;

			if (this.mode == TextField.DECIMAL) {
				switch (c) {
				case '-':
					// A minus is accepted only at position 0 and only if none is there yet.
					pendingChars = (this.caret == 0 && !startsWithChar(this.text, '-')) ? "-" : null;
					break;
				case '#':
				case '.':
					// '#' or '.' gives a decimal point only if the text has none yet.
					pendingChars = (indexOfDot(this.text) == -1) ? "." : null;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					pendingChars = "" + c;
					break;
				default:
					pendingChars = null;
				}
			} else if (this.mode == TextField.PHONENUMBER) {
				switch (c) {
				case '*':
				case '+':
					// '*' or '+' gives a '+' only at position 0 and only if none is there yet.
					pendingChars = (this.caret == 0 && !startsWithChar(this.text, '+')) ? "+" : null;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':

					pendingChars = "" + c;
					break;
				default:
					pendingChars = null;
				}
			} else {
				// Find the pressed key.
				int keyIndex = "123456789*0#".indexOf(c);
				pendingChars = keyIndex != -1 ? keyTable[keyIndex] : "" + c;
			}

			// Pressed key _not_ mapped?
			this.pendingChars = pendingChars;
			// Unmapped key: the cycle ends and nothing is inserted.
			if (this.pendingChars == null) {
				this.resetKeyCycle();
				if (removedZero) {
					this.text.append('0');
					this.caret++;
				}
			} else {
				// Reached max chars?
				boolean reachedMaxChars = (this.maxChars != -1) && (this.text.length() >= this.maxChars);

				// Single candidates are inserted and the cycle is reset at once, so pressing the
				// same key again inserts a second character.
				if (this.pendingChars.length() == 1) { // Single character: insert directly
					this.cycleIndex = 0;
					// Append (only if no maxChars reached)
					if (!reachedMaxChars) {
						this.text.insert(this.caret++, this.applyCase(this.pendingChars.charAt(this.cycleIndex)));
					}
					this.resetKeyCycle();
					fire = !reachedMaxChars;
				} else if (tripleKey) { // Held key selects the last character
					// Holding a key replaces the character before the caret with the last entry of
					// the group, which is the digit for keys 2 to 9.
					this.cycleIndex = this.pendingChars.length() - 1;
					this.text.setCharAt(this.caret - 1, this.applyCase(this.pendingChars.charAt(this.cycleIndex)));
					fire = true;
					this.resetKeyCycle();
				} else if (doubleKey) {
					// Looks up the lowercase form of the character before the caret and moves to
					// the next candidate: "a" becomes "b", and "2" wraps to "a". A character not
					// in the group gives -1, then 0, so it becomes the first candidate.
					this.cycleIndex = this.pendingChars.indexOf(Character.toLowerCase(this.text.charAt(this.caret - 1)));
					this.cycleIndex = (this.cycleIndex + 1) % this.pendingChars.length();
					this.text.setCharAt(this.caret - 1, this.applyCase(this.pendingChars.charAt(this.cycleIndex)));
					fire = true;
				} else if (!repeated) {
					// A first press inserts the first candidate and keeps the cycle state, so a
					// second press within a second cycles it.
					this.cycleIndex = 0;
					// Append (only if no maxChars reached)
					if (!reachedMaxChars) {
						this.text.insert(this.caret++, this.applyCase(this.pendingChars.charAt(this.cycleIndex)));
					} else {
						this.resetKeyCycle();
					}
					fire = !reachedMaxChars;
				}

				// Validation runs only when the text changed; it may trim the text and fires
				// onchange.
				if (fire)
					this.validateText(true);
			}
			return true;
		}

		// Any non-character key ends a pending multi-tap cycle.
		this.resetKeyCycle();

		switch (gameAction) {
		case Canvas.LEFT:
			// Key code 0 is consumed without moving the caret; otherwise, at the text edge the key
			// falls through to the superclass.
			if (keyCode != 0 && !this.moveCaret(true))
				break;
			return true;
		case Canvas.RIGHT:
			if (keyCode != 0 && !this.moveCaret(false))
				break;
			return true;
		// The key is consumed even when there is nothing before the caret to delete.
		case 22: // backspace
			this.backspace();
			return true;
		case Canvas.FIRE: // open the native text box
			if (!repeated && this.savedDisplay == null) {
				String title = this.title;
				// The decimal "0" placeholder opens the box empty.
				String text = this.mode == TextField.DECIMAL && isZero(this.text) ? null : this.text.toString();
				int maxSize = this.maxChars != -1 ? this.maxChars : 1024;
				javax.microedition.lcdui.TextBox textBox;
				try {
					// The TextBox constructor throws IllegalArgumentException when the initial
					// text breaks the constraints or exceeds maxSize, so it is tried again with no
					// text.
					textBox = new javax.microedition.lcdui.TextBox(title, text, maxSize, this.mode);
				} catch (IllegalArgumentException e) {
					// Retry with no initial text.
					textBox = new javax.microedition.lcdui.TextBox(title, null, maxSize, this.mode);
				}

				textBox.addCommand(new javax.microedition.lcdui.Command(this.okLabel,
						javax.microedition.lcdui.Command.OK, 1));
				textBox.addCommand(new javax.microedition.lcdui.Command(this.cancelLabel,
						javax.microedition.lcdui.Command.CANCEL, 2));
				// This component receives OK and Cancel in commandAction.
				textBox.setCommandListener(this);

				javax.microedition.lcdui.Display midletDisplay = javax.microedition.lcdui.Display.getDisplay(Platform
						.getMidlet());
				// Saved so commandAction can return to it; being non-null also marks the TextBox
				// as open.
				this.savedDisplay = midletDisplay.getCurrent();
				midletDisplay.setCurrent(textBox);
			}
			return true;
		default:
		}
		return super.dispatchKey(keyCode, gameAction, repeated);
	}

	/**
	 * Stretches along one axis only: false when value is true, true otherwise.
	 */
	protected final boolean computeStretch(boolean value) {
		if (value)
			return false;
		else
			return true;
	}

	/**
	 * One font line high on one axis, and no minimum on the other.
	 */
	protected final int measureMin(int size, int otherSize, boolean yes) {
		if (yes) {
			return this.font.getMetrics().getHeight();
		} else
			return 0;
	}

	protected final int measurePreferred(int size, int otherSize, boolean yes) {
		if (yes)
			return this.font.getMetrics().getHeight();
		else
			return size;
	}

	final int getCacheMask() {
		return 0x7fff0000;
	}

	/**
	 * Takes the full width offered and one line of height.
	 */
	protected final void layoutContent(Size size, int width, int yes) {
		size.width = width;
		size.height = this.font.getMetrics().getHeight();
	}

	public final int getClip() {
		return -1;
	}

	protected final void paintContent(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {

		long now = Platform.currentTimeMillis();
		// A key pressed within the last second lets the password mask show that character and lets
		// the candidate strip appear.
		boolean recentKey = this.caret > 0 && this.lastKey != '\0' && (now - this.lastKeyTime) < 1000L;
		// "abc" is set only by the '*' case toggle, so this is true for one second after a toggle.
		boolean caseSwitched = "abc".equals(this.pendingChars) && (now - this.lastKeyTime) < 1000L;

		StringBuffer buffer = this.text;
		boolean empty = buffer.length() == 0;
		String text = empty && this.hint != null ? this.hint : buffer.toString();

		if (this.mode == TextField.PASSWORD && !empty) {

			// Masks every character except the one just before the caret, and only within a second
			// of typing it.
			int visibleIndex = recentKey ? (this.caret - 1) : -1;
			int length = text.length();
			char[] textChars = new char[length];
			for (int i = 0; i < textChars.length; i++)
				textChars[i] = visibleIndex != i ? '*' : text.charAt(i);
			text = new String(textChars);
		}
		FontFace currentFont = this.font.getMetrics();
		// Pixel width of the text up to the caret, which places the caret and the strip.
		int caretX = currentFont.measureString(text, this.caret);
		int ascent = currentFont.getAscent();

		// Align to the Right: x position is relative to the end of the line
		if (this.mode == TextField.DECIMAL && !empty) {
			int offset = width - 1 - currentFont.stringWidth(text);
			if ((caretX + offset) < 0)
				x = x - (caretX + offset);
			x += offset;
		} else if (caretX > (width - 1)) {
			x -= caretX - (width - 1);
		}

		boolean focused = isFocused();
		this.font.drawText(g, text, x, y, -1, focused && !empty, false);
		if (focused) { // If current focus is this input?
			if ((recentKey || caseSwitched) && this.cycleIndex != -1 && this.pendingChars != null) {
				// The candidates are rotated so the current one comes first: "jkl5" with
				// cycleIndex 1 gives "kl5j".
				String cycle = new StringBuffer().append(this.pendingChars.substring(cycleIndex)).append(
						this.pendingChars.substring(0, this.cycleIndex)).toString();
				if (this.upperCase)
					cycle = cycle.toUpperCase();
				int cycleWidth = currentFont.stringWidth(cycle);
				int fontHeight = currentFont.getHeight();
				// After a case toggle the strip starts at the caret, drawn over a box in the focus
				// colour using its inverse.
				if (caseSwitched) {
					g.setColor(this.font.getFocusColor());
					g.fillRect(x + caretX, y, cycleWidth, fontHeight);
					g.setColor(~this.font.getFocusColor());
					currentFont.drawText(g, cycle, x + caretX, y, 0);
				} else {
					// Otherwise the strip starts over the last typed character, so its box begins
					// one character width left of the caret.
					int charWidth = currentFont.charWidth(text.charAt(this.caret - 1));
					int background;
					// The foreground is the focus colour inverted and masked to 24 bits; fg2 mixes
					// background and foreground through Colors.blendColors with weights 0x01 and
					// 0x03 for the other candidates.
					int foreground = ~(background = this.font.getFocusColor()) & 0x00FFFFFF;
					int fg2 = Colors.blendColors(background, 0x01, foreground, 0x03);

					// Background
					g.setColor(background);
					g.fillRect((x + caretX) - charWidth, y, cycleWidth, fontHeight);

					// Blended foreground
					g.setColor(fg2);
					currentFont.drawText(g, cycle, (x + caretX) - charWidth, y, 0);

					// Current character inversed
					g.setColor(foreground);
					// The strip is drawn again through drawTextClipped with argument 1 in the
					// plain foreground colour, over the blended pass.
					currentFont.drawTextClipped(g, cycle, 1, (x + caretX) - charWidth, y, 0);
				}
			} else if ((now % 1000L) >= 500L) {
				// Blinking caret
				g.setColor(this.font.getFocusColor());
				g.drawLine(x + caretX, y, x + caretX, y + ascent);
			}
		}
	}

	/**
	 * Converts a mode name to an integer.
	 * 
	 * @param mode
	 *            mode name as String
	 * @return mode as int, see TextField constraints
	 */
	private static int parseMode(String mode) {
		// Unknown names throw IllegalArgumentException, and so do setAttribute("mode") and create,
		// which call this.
		if (mode.equals("any"))
			return TextField.ANY;
		else if (mode.equals("number"))
			return TextField.DECIMAL;
		else if (mode.equals("msisdn"))
			return TextField.PHONENUMBER;
		else if (mode.equals("password"))
			return TextField.PASSWORD;
		else if (mode.equals("email"))
			return TextField.EMAILADDR;
		else if (mode.equals("url"))
			return TextField.URL;
		else
			throw new IllegalArgumentException("Invalid input mode (" + mode + ")");
	}

	/**
	 * The value is cast to the attribute's type, so a wrong type throws ClassCastException; a null
	 * onchange value removes the handler.
	 */
	public final void setAttribute(String name, Object value) {
		if (name.equals("text"))
			this.setText((String) value); // Change text
		else if (name.equals("hint"))
			this.hint = (String) value; // Change hint
		else if (name.equals("font"))
			this.font = (FontElement) value; // Change font
		else if (name.equals("title") || name.equals("ok") || name.equals("cancel"))
			this.setLabel(name, (String) value);
		else if (name.equals("max-chars"))
			this.setMaxChars(((Integer) value).intValue());
		else if (name.equals("mode"))
			this.setMode(parseMode((String) value));
		else if (name.equals("onchange"))
			this.putHandler(name, value != null ? Component.toAction(value, false) : null);
		else
			super.setAttribute(name, value);
	}

	/**
	 * Turns the mode back into its name, so any constant not listed, such as TextField.ANY, reads
	 * as "any".
	 */
	public final Object getAttribute(String name) {
		if (name.equals("text"))
			return this.text.toString();
		else if (name.equals("hint"))
			return this.hint;
		else if (name.equals("font"))
			return this.font;
		else if (name.equals("title") || name.equals("ok") || name.equals("cancel"))
			if (name.equals("title"))
				return this.title;
			else if (name.equals("ok"))
				return this.okLabel;
			else if (name.equals("cancel"))
				return this.cancelLabel;
			else
				return null;
		else if (name.equals("max-chars"))
			return Element.boxInt(this.maxChars);
		else if (name.equals("mode"))
			switch (this.mode) {
			case TextField.DECIMAL:
				return "number";
			case TextField.PHONENUMBER:
				return "msisdn";
			case TextField.PASSWORD:
				return "password";
			case TextField.EMAILADDR:
				return "email";
			case TextField.URL:
				return "url";
			default:
				return "any";
			}
		else if (name.equals("onchange")) {
			Handler handler;
			if ((handler = this.getHandler(name)) != null) {
				return handler.toString();
			} else {
				return null;
			}
		} else {
			return super.getAttribute(name);
		}
	}
	/**
	 * The onchange handler is installed before setText, so the initial validation already fires
	 * it; a missing text leaves the field empty, or "0" in decimal mode.
	 */
	final Element create(Attributes attributes) {
		String text = attributes.getStringOr("text", (String) null);
		int maxChars = attributes.getIntOr("max-chars", -1);
		String modeName = attributes.getStringOr("mode", (String) null);
		int mode = modeName == null ? TextField.ANY : parseMode(modeName);

		TextInput input = new TextInput(maxChars, mode);
		Component.loadAttributes(input, attributes);

		Object fire;
		if ((fire = attributes.getObject("onchange")) != null) {
			input.putHandler("onchange", toAction(fire, false));
		}
		input.setText(text);

		// Add optional and protected attributes
		String hint;
		if ((hint = attributes.getStringOr("hint", (String) null)) != null) // Hint
			input.hint = hint;

		FontElement font;
		if ((font = (FontElement) attributes.getResource("font")) != null) // Font
			input.font = font;

		String title;
		if ((title = attributes.getStringOr("title", (String) null)) != null)
			input.setLabel("title", title);

		String ok;
		if ((ok = attributes.getStringOr("ok", (String) null)) != null)
			input.setLabel("ok", ok);

		String cancel;
		if ((cancel = attributes.getStringOr("cancel", (String) null)) != null)
			input.setLabel("cancel", cancel);

		return input;
	}
}
