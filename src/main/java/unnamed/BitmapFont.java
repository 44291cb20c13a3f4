/*
 * Renders text from a bitmap font: the constructor builds a resource path from the font name,
 * style bits and size, reads the glyph metrics from the .fnt file and loads the atlas from the
 * .png. Each glyph is packed into one long, stored in an array for chars below 256 and in a
 * hashtable keyed by IntKey above that, and the shared lookupKey is reset for each lookup. Drawing
 * first shifts the origin for the anchor, then builds or reuses a copy of the atlas tinted with
 * the current color, then copies each glyph's region and moves x on by its advance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font specialized to render ASCII and basic Latin-1 characters.
 */
@SuppressWarnings("unchecked")
final class BitmapFont implements FontFace {
	private int style, size;
	private int height, ascent, baseline;
	private Image atlas;
	Hashtable glyphCache;
	
	private final long[] asciiGlyphs = new long[256];
	private final Hashtable wideGlyphs = new Hashtable();
	private IntKey lookupKey = new IntKey(-1);
	
	BitmapFont(String fontName, int style1, int size1) throws IOException {
		style = style1;
		size = size1;
		
		// Open resources
		String resource = "/fonts/" + fontName;
		// Style bit 1 adds "_bold" and bit 2 adds "_italic", so name "sans", style 3, size 12
		// loads "/fonts/sans_bold_italic_12.fnt" and the matching .png.
		if ((style & 1) != 0) {
			resource += "_bold";
		}
		if ((style & 2) != 0) {
			resource += "_italic";
		}
		String suffix = resource + "_" + size;
		loadMetrics(suffix + ".fnt");
		atlas = ImageLoader.getImage(suffix + ".png");
		// A missing image aborts construction with an IOException rather than leaving a font with
		// no atlas.
		if (atlas == null) {
			throw new IOException("Cannot load image " + suffix + ".png");
		}

		// Create glyph cache
		glyphCache = new Hashtable();
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getAscent() {
		return ascent;
	}

	public int getBaseline() {
		return baseline;
	}
	
	/**
	 * Reads the header (version 0 to 2, one skipped byte, style, size), the 16-bit height and
	 * ascent, then glyph records until a zero char ends the list.
	 */
	private void loadMetrics(String resource) throws IOException {
		DataInputStream in = new DataInputStream(FileManager.openInputStream(resource));
		try {
			// Version
			int version = in.readByte();
			if (version < 0 || version > 2) {
				throw new IOException("Unsupported font version (" + version + ")");
			}

			in.readByte(); // Skipped
			
			// Font description
			int fontStyle = in.readByte();
			int fontSize = in.readByte();
			// Mismatches are only logged; the requested style and size are kept.
			if (fontStyle != style) {
				Log.info("Font style mismatch (" + fontStyle + " != " + style + ")");
			}
			if (fontSize != size) {
				Log.info("Font size mismatch (" + fontSize + " != " + size + ")");
			}

			// Metrics are 16-bit integers
			height = in.readShort();
			ascent = in.readShort();

			// Read character map
			for (char c; (c = in.readChar()) != 0; ) {
				long value = 0;
				value |= (long)in.readShort() << 48; // x
				value |= (long)in.readShort() << 32; // y
				value |= (long)in.readByte() << 24; // width
				value |= (long)in.readByte() << 16; // height
				if (version > 0) {
					value |= (long)in.readByte() << 8; // top
					value |= in.readByte(); // advance
				} else {
					// Version 0 files carry no top or advance, so the top is set to the ascent and
					// the advance copies the width byte.
					value |= ascent << 8; // Top at the ascent
					value |= (byte)(value >> 24); // Advance equals the width
				}
				if (version >= 2) {
					value |= (long)in.readByte() << 56; // Left offset
					in.readByte(); // Skipped
				}
				
				putGlyph(c, value);
			}
			
			// Use the default character if a glyph is missing
			for (char c = 32; c < 256; ++c) {
				if (getGlyph(c) == 0) {
					putGlyph(c, getGlyph('?'));
				}
			}

			// Compute the offset from the top of the 'x' glyph
			long x = getGlyph('x');
			if (x != 0) {
				// With ascent 10 and an 'x' top of 8 this gives 10 - 4 = 6; without an 'x' it
				// falls back to three quarters of the ascent, 7 for ascent 10.
				baseline = ascent - (byte)(x >> 8) / 2;
			} else {
				baseline = 3 * ascent / 4;
			}
		} finally {
			in.close();
		}
	}
	
	private void putGlyph(int c, long value) {
		if (c < 256) {
			asciiGlyphs[c] = value;
		} else {
			wideGlyphs.put(new IntKey(c), new long[] { value });
		}
	}
	
	private long getGlyph(int c) {
		if (c < 256) {
			return asciiGlyphs[c];
		}
		// Reusing lookupKey avoids allocating a key per lookup; unknown wide chars fall back to
		// the '?' glyph.
		long[] glyph = (long[])wideGlyphs.get(lookupKey.reset(c));
		if (glyph == null) {
			return asciiGlyphs['?'];
		}
		return glyph[0];
	}
	
	public int charWidth(char c) {
		long value = getGlyph(c);
		if (value != 0) {
			// The advance sits in the signed low byte of the packed value.
			return (byte)value;
		} else {
			return 0;
		}
	}
	
	public int stringWidth(String s) {
		return measureString(s, s.length());
	}

	public int measureString(String s, int length) {
		int w = 0;
		for (int i = 0; i < length; ++i) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}
	
	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawTextClipped(g, text, text.length(), x, y, anchor);
	}
	
	public void drawTextClipped(Graphics g, String text, int length, int x, int y, int anchor) {
		// Apply the anchor
		if (anchor != 0) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= measureString(text, length) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= measureString(text, length);
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				y -= baseline;
			} else if ((anchor & Graphics.BASELINE) != 0) {
				y -= ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			}
		}
		
		// Generate a colorized image for this color, cached per color
		int color = g.getColor();
		Image colorized = (Image)glyphCache.get(lookupKey.reset(color));
		if (colorized == null) {
			int w = atlas.getWidth(), h = atlas.getHeight();
			int[] data = Platform.allocIntArray(w * h);
			atlas.getRGB(data, 0, w, 0, 0, w, h);
			for (int i = 0, count = w * h; i < count; ++i) {
				// Bits 8 to 15 of each atlas pixel become the alpha, so a 0x80 value there draws
				// the color at half opacity.
				int shade = (data[i] << 16) & 0xff000000;
				data[i] = shade | (color & 0x00ffffff);
			}
			colorized = Image.createRGBImage(data, w, h, true);
			// One tinted atlas copy is kept for each distinct color drawn.
			glyphCache.put(new IntKey(color), colorized);
		}

		// Draw each character
		for (int i = 0; i < length; ++i) {
			long value = getGlyph(text.charAt(i));
			if (value != 0) {
				// The atlas region at the packed x and y is drawn shifted right by the left
				// offset, with its top placed at ascent minus top below y.
				PixelBuffer.drawRegion(g, colorized,
						((short)(value >> 48)) & 0xff,
						(short)(value >> 32),
						(byte)(value >> 24),
						(byte)(value >> 16),
						x + (byte)(value >> 56),
						y + ascent - (byte)(value >> 8),
						0);
				// Zero glyphs are skipped without moving x.
				x += (byte)value;
			}
		}
	}
}
