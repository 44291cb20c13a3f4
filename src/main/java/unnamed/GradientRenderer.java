package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills a rectangle with a vertical gradient of color.
 */
public final class GradientRenderer {
	/**
	 * Maps each 0-255 component to what the display can show. rTable[255] == 0 marks the tables as
	 * not yet filled, so a display that shows full red as 0 refills them on every call.
	 */
	private static final byte[] rTable = new byte[256]; // Lookup tables for each color component
	private static final byte[] gTable = new byte[256];
	private static final byte[] bTable = new byte[256];

	/**
	 * Despite the names, leftColor is the top row and rightColor is approached at the bottom. Red
	 * 0 to 255 over height 4 gives rows 0, 63, 127, 191.
	 */
	static void fillGradient(Graphics g, int left, int top, int width, int height, int leftColor, int rightColor) {
		// Nothing to render on empty rectangles
		if (width == 0 || height == 0) {
			return;
		}

		// Initialize lookup tables with the colors the display can show
		if (rTable[255] == 0) {
			for (int i = 0; i < 256; ++i) {
				rTable[i] = (byte)(g.getDisplayColor(i << 16) >> 16);
				gTable[i] = (byte)(g.getDisplayColor(i << 8) >> 8);
				bTable[i] = (byte)(g.getDisplayColor(i));
			}
		}
		
		int left1 = (leftColor >> 16) & 0xff, right1 = (rightColor >> 16) & 0xff;
		int left2 = (leftColor >> 8) & 0xff, right2 = (rightColor >> 8) & 0xff;
		int left3 = leftColor & 0xff, right3 = rightColor & 0xff;
		
		// Gradually fill in the rectangles
		// Consecutive rows of the same color are grouped into one rectangle
		int currentColor = -1, n = 0;
		for (int y = 0; y < height; ++y) {
			// Push the color if it has actually changed
			int rgb = ((rTable[left1 + y * (right1 - left1) / height] & 0xFF) << 16) |
			          ((gTable[left2 + y * (right2 - left2) / height] & 0xFF) << 8) |
			          ((bTable[left3 + y * (right3 - left3) / height] & 0xFF));
			// Rows of the same color are merged into one fillRect when the color changes.
			if (rgb != currentColor) {
				if (n > 0) {
					g.setColor(currentColor);
					g.fillRect(left, top + y - n, width, n);
				}
				currentColor = rgb;
				n = 0;
			}
			
			// Grow the rectangle
			++n;
		}

		// Flush rectangle
		if (n > 0) {
			g.setColor(currentColor);
			g.fillRect(left, top + height - n, width, n);
		}
	}
}
