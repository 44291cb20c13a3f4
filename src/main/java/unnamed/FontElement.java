package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "font" element: a face, style and size (through FontCache) with the colours text is drawn in.
 */
public final class FontElement extends Element {
	/**
	 * Index i is style bit 1 << i: bold 1, italic 2, underlined 4, the values of Font.STYLE_BOLD,
	 * STYLE_ITALIC and STYLE_UNDERLINED.
	 */
	private static final String[] STYLE_NAMES = { "bold", "italic", "underlined" };

	public static final FontElement DEFAULT = new FontElement();

	private String face = "default";
	private int style = Font.STYLE_PLAIN;
	private int size = 14;
	/** Colour of plain text. */
	private int color = 0x000000;
	/** Colour of focused text, also of the caret and highlights. */
	private int focusColor = 0x0000ff;
	private FontFace metrics;

	public final String getKind() {
		return "font";
	}

	final void writeAttributes(NameList list) {
		super.writeAttributes(list);
		list.addElement("face");
		list.addElement("style");
		list.addElement("size");
		list.addElement("color");
		list.addElement("focus-color");
	}

	/** The metrics and drawing of this font. */
	public final FontFace getMetrics() {
		// Fetched lazily; setAttribute clears it so that a changed face, style or size takes
		// effect.
		if (metrics == null)
			metrics = FontCache.getFont(face, style, size);
		return metrics;
	}

	public final FontFace getFont() {
		return getMetrics();
	}

	/** The colour of plain text. */
	public final int getColor() {
		return color;
	}

	/** The colour of focused text, the caret and highlights. */
	public final int getFocusColor() {
		return focusColor;
	}

	/**
	 * Draws a line of text at x,y (top left).
	 * @param color the colour, -1 for the font's own
	 * @param focused draws in the focus colour
	 * @param pressed draws halfway between the text and the focus colour (a key is held)
	 */
	public final void drawText(Graphics g, String text, int x, int y, int color, boolean focused, boolean pressed) {
		int c = color != -1 ? color : this.color;
		if (focused)
			c = focusColor;
		// A held key mixes the colours 1:1 toward the other one, e.g. 0x000000 and 0x0000ff give
		// 0x00007f.
		if (pressed)
			c = Colors.blendColors(c, 1, focused ? this.color : focusColor, 1);
		g.setColor(c);
		getMetrics().drawText(g, text, x, y, 0);
		// metrics is set by getMetrics above. The underline is drawn one pixel below the ascent,
		// except with LcdFontMetrics.
		if ((style & Font.STYLE_UNDERLINED) != 0 && !(metrics instanceof LcdFontMetrics)) {
			int underline = y + metrics.getAscent() + 1;
			g.drawLine(x, underline, x + metrics.stringWidth(text) - 1, underline);
		}
	}

	private static int parseStyle(String value) {
		int style = Font.STYLE_PLAIN;
		// Comma-separated names, e.g. "bold, italic" gives 3; "plain" adds nothing and any other
		// name throws.
		String[] names = TextUtils.split(value, ',');
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			int index = ArrayUtils.indexOf(STYLE_NAMES, name);
			if (index != -1)
				style |= 1 << index;
			else if (!name.equals("plain"))
				throw new IllegalArgumentException("Invalid font style (" + value + ")");
		}
		return style;
	}

	private static String formatStyle(int style) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < STYLE_NAMES.length; i++) {
			if ((style & (1 << i)) != 0) {
				if (sb.length() != 0)
					sb.append(',');
				sb.append(STYLE_NAMES[i]);
			}
		}
		// No bits gives "plain", which parseStyle reads back as 0.
		return sb.length() != 0 ? sb.toString() : "plain";
	}

	public final void setAttribute(String key, Object value) {
		if (key.equals("face"))
			face = (String) value;
		else if (key.equals("style"))
			style = parseStyle((String) value);
		else if (key.equals("size"))
			size = ((Integer) value).intValue();
		else if (key.equals("color"))
			color = Colors.parseColor((String) value);
		else if (key.equals("focus-color"))
			focusColor = Colors.parseColor((String) value);
		else {
			super.setAttribute(key, value);
			return;
		}
		// Only keys handled here reach this line, since inherited keys return above.
		metrics = null;
	}

	public final Object getAttribute(String key) {
		if (key.equals("face"))
			return face;
		else if (key.equals("style"))
			return formatStyle(style);
		else if (key.equals("size"))
			return Element.boxInt(size);
		else if (key.equals("color"))
			return Colors.formatColor(color);
		else if (key.equals("focus-color"))
			return Colors.formatColor(focusColor);
		else
			return super.getAttribute(key);
	}

	final Element create(Attributes attrs) {
		FontElement font = new FontElement();
		Element.load(font, attrs);
		// Face and size default to the receiver's values; style and colours keep a new element's
		// defaults.
		font.face = attrs.getStringOr("face", face);
		String value;
		if ((value = attrs.getStringOr("style", null)) != null)
			font.style = parseStyle(value);
		font.size = attrs.getIntOr("size", size);
		if ((value = attrs.getStringOr("color", null)) != null)
			font.color = Colors.parseColor(value);
		if ((value = attrs.getStringOr("focus-color", null)) != null)
			font.focusColor = Colors.parseColor(value);
		return font;
	}
}
