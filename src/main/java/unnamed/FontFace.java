/*
 * Declares font metrics and text drawing: the size of a line, a character or a string, a measure
 * against a maximum width, and plain or horizontally clipped drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The metrics and drawing of a font.
 */
public interface FontFace {
	int getHeight();

	int getAscent();

	int getBaseline();

	int charWidth(char ch);

	int stringWidth(String text);

	int measureString(String str, int maxWidth);

	void drawText(Graphics g, String str, int x, int y, int baseline);

	void drawTextClipped(Graphics g, String str, int x, int y, int clipX, int clipWidth);
}
