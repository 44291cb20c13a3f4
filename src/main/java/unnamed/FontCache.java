/*
 * Creates fonts on demand and keeps each one in a static table keyed by face name, style and size,
 * so a repeat request returns the same object. getFont is the entry point. On a miss, createFont
 * tries sources in order: a named LCDUI face, a bitmap font, a DirectUtils font, and finally the
 * nearest of the three standard LCDUI sizes. Its fallback steps call back into getFont, so those
 * fonts are cached as well.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Caches fonts by face, style and size.
 */
public final class FontCache {

    /**
     * Maps the key built in getFont to its font. Entries are never removed here; clearFontPages
     * only empties bitmap glyph caches.
     */
    private static final Hashtable/* <String, FontFace> */fonts = new Hashtable();

    /**
     * Raised before each construction attempt and lowered again when that attempt throws.
     */
    private static int fontCount = 0;

    private FontCache() {
    }

    public static void clearFontPages() {
        for (final Enumeration k = fonts.elements(); k.hasMoreElements();) {
            final FontFace font = (FontFace)k.nextElement();
            if (font instanceof BitmapFont) {
                ((BitmapFont)font).glyphCache.clear();
            }
        }
    }

    private static FontFace createFont(final String faceName, final int style, final int size) {
        final String[] faces = LcdFontMetrics.getFaceNames();

        if (ArrayUtils.indexOf(faces, faceName) != -1) {
            final int face = LcdFontMetrics.parseFace(faceName);
            fontCount++;
            return new LcdFontMetrics(javax.microedition.lcdui.Font.getFont(face, style, size));
        }

        if (Config.useBitmapFonts) {
            try {
               fontCount++;
               return new BitmapFont(faceName, style, size);
            }
            catch (final Throwable ex) {
                // A face that fails to load falls back to the default face at the same style and
                // size, and that font is then cached under the requested key too. If default
                // itself fails, the later branches run instead.
                Log.error("Cannot load font " + faceName + " (" + size + ")", ex);
                fontCount--;

                if (!faceName.equals("default"))  return getFont("default", style, size);
            }
        }

        // Calculate how many pixels we need
        // to get sane LCDUI font.
        if (Config.useNokiaFonts) {
            final int face = LcdFontMetrics.parseFace(faces[0]);
            // Example: size 12 gives 12 * 78 / 72 = 13, since integer division rounds down.
            final int realPixels = size * 78 / 72;

            try {
                fontCount++;
                return new LcdFontMetrics(DirectUtils.getFont(face, style, realPixels));
             }
             catch (final Throwable ex) {
                Log.error("Cannot load Nokia font (" + realPixels + ")", ex);
                fontCount--;
             }
        }

        // Probe the LCDUI font heights and pick the size
        // that best fits the requested pixel size.
        getFont(faces[0], style, Font.SIZE_SMALL);
        final int smallFontHeight = getFont(faces[0], style, Font.SIZE_MEDIUM).getHeight();
        final int mediumFontHeight = getFont(faces[0], style, Font.SIZE_LARGE).getHeight();

        final int pixelSize = size * 78 / 72;
        final int sizeCoerce;
        // Goes to SMALL when pixelSize is below the MEDIUM font's height and to MEDIUM when it is
        // below the LARGE font's height; otherwise LARGE. Example: pixelSize 13 with a MEDIUM
        // height of 15 picks SMALL.
        if (pixelSize < smallFontHeight) sizeCoerce = Font.SIZE_SMALL;
        else if (pixelSize < mediumFontHeight) sizeCoerce = Font.SIZE_MEDIUM;
        else sizeCoerce = Font.SIZE_LARGE;
        return getFont(faces[0], style, sizeCoerce);
    }

    public static FontFace getFont(final String faceName, final int style, final int size) {
        final String key = faceName + "#" + style + "#" + size;
        FontFace font = (FontFace)fonts.get(key);
        if (font == null) {
            font = createFont(faceName, style, size);
            fonts.put(key, font);
        }
        return font;
    }
}
