/*
 * Stand-in for the device API com.nokia.mid.ui.DirectUtils (Nokia UI API),
 * not the real one. getFont(face, style, height) answers a plain LCDUI
 * Font: the given face (FACE_SYSTEM if not a known face), the given style
 * bits, and the SIZE_SMALL/MEDIUM/LARGE whose pixel height is nearest to
 * the height asked for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

public class DirectUtils {
    private DirectUtils() {
    }

    public static Font getFont(int face, int style, int height) {
        if (face != Font.FACE_SYSTEM && face != Font.FACE_MONOSPACE && face != Font.FACE_PROPORTIONAL) {
            face = Font.FACE_SYSTEM;
        }
        style &= Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED;

        // Only three sizes can result here; the Nokia call aims at the pixel height itself.
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        Font best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.length; i++) {
            Font f = Font.getFont(face, style, sizes[i]);
            int diff = Math.abs(f.getHeight() - height);
            if (diff < bestDiff) {
                best = f;
                bestDiff = diff;
            }
        }
        return best;
    }
}
