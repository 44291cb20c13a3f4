/*
 * Wraps an LCDUI Font as a FontFace. It caches line height, a measured ascent and the widths of
 * the first 256 chars, each reduced by the font's letter spacing. The static helpers encode face
 * and size names as a face index shifted left 5 and a size index shifted left 3.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LcdFontMetrics implements FontFace {
	private static final String[] FACE_NAMES = { "system", "monospace", "proportional" };
	private static final String[] SIZE_NAMES = { "medium", "small", "large" };

	private Font font;
	private int lineHeight;
	private int ascent;
	private int letterSpacing;
	private final byte[] widths = new byte[0x100];


	LcdFontMetrics(Font font) {
		this.font = font;

		this.lineHeight = this.font.getHeight();
		this.ascent = computeAscent(this.font);
		// If charWidth('x') is 6 and "xx" measures 11, spacing is 1 and each cached width is one
		// less.
		letterSpacing = 2 * this.font.charWidth('x') - this.font.stringWidth("xx");
		for(int charIdx = 0; charIdx < widths.length; ++charIdx) {
			widths[charIdx] =
				(byte) (this.font.charWidth((char) charIdx) - letterSpacing);
		}
	}

	public static String[] getFaceNames() { return FACE_NAMES; }

	static int parseFace(String face) {
		int face_i;

		if((face_i = ArrayUtils.indexOf(FACE_NAMES, face)) == -1) {
			throw new IllegalArgumentException("Invalid font face (" + face + ")");
		}
		// "monospace" is index 1, giving 32; parseSize maps "large" to 16, and sizeName reads bits
		// 3 and 4 back.
		return face_i << 5;
	}

	static String sizeName(int textStyle) {
		return SIZE_NAMES[(textStyle >> 3) & 3];
	}

	static int parseSize(String size) {
		int size_i;

		if((size_i = ArrayUtils.indexOf(SIZE_NAMES, size)) == -1) {
			throw new IllegalArgumentException("Invalid font size (" + size + ")");
		}
		return size_i << 3;
	}

	/**
	 * Draws "x" white on black in an offscreen image and scans rows from the bottom up. The first
	 * row with a non-black pixel gives the row index plus one, or 0 if nothing was drawn.
	 */
	private static int computeAscent(Font font) {
		final int BLANK = 0xffffff;
		final char CHAR_TO_MEASURE = 'x';
		final int w = font.charWidth(CHAR_TO_MEASURE), h = font.getHeight(), ARGB = 0x000000;

		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(ARGB);
		g.fillRect(0, 0, w, h);
		g.setColor(ARGB ^ 0xffffff);
		g.setFont(font);
		g.drawString(CHAR_TO_MEASURE + "", 0, 0, 0);
		int[] data = new int[w * h];
		img.getRGB(
			data, 0, w, 0, 0, w, h);    // x, y, width, height.

		int y, x;
		for(y = h - 1; y >= 0; --y)
			for(x = 0; x < w; ++x)
				if((data[x + w * y] & BLANK) != (0x000000 & BLANK)) return y + 1;

		return 0;
	}

	public final int getHeight() { return lineHeight; }

	public final int getAscent() { return ascent; }

	public final int getBaseline() {
		// An ascent of 12 gives 9.
		return 3 * getAscent() / 4;
	}

	public final int charWidth(char c) {
		return (c < 0x100 ? widths[c] : font.charWidth(c) - letterSpacing);
	}

	public final int stringWidth(String str) { return measureString(str, str.length()); }

	public final int measureString(String text, int end) {
		int width = 0;

		for(int charIdx = 0; charIdx < end; ++charIdx)
			width += this.charWidth(text.charAt(charIdx));
		return width;
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawTextClipped(g, text, text.length(), x, y, anchor);
	}

	public final void drawTextClipped(Graphics g, String text, int length, int x, int y, int anchor) {
		// LCDUI text drawing rejects VCENTER, so it becomes TOP with y raised by the baseline.
		if((anchor & Graphics.VCENTER) != 0) {
			y -= getBaseline();
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(font);
		g.drawSubstring(text, 0, length, x, y, anchor);
	}
}
