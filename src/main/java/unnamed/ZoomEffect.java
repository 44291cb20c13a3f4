package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * &lt;zoom /&gt;<br>
 * &lt;bump /&gt;
 */
public final class ZoomEffect extends Transition {
    /** True for the bump variant */
    private boolean bump;
    /** Current scale in 16.16 fixed point */
    private int scale = 65536;

    /**
     * Constructs a <tt>&lt;zoom&gt;</tt> or <tt>&lt;bump&gt;</tt>
     * element.
     */
    public ZoomEffect(boolean bump) {
        super(-1, 0);
        this.bump = bump;
    }

    ////////////////////////////////////////////////////////////////////////////

    public final String getKind() {
        if (bump) {
            return "bump";
        } else {
            return "zoom";
        }
    }

    /** Render effect */
    protected final void updateFrame(int period, int scaleFactor) {
        // Compute scale factor
        if (!reverse) {
            scale = scaleFactor;
        } else {
            // In reverse the 16.16 scale runs from full size down to zero; a scaleFactor of 0x4000
            // (0.25) gives 0xC000 (0.75).
            scale = 65536 - scaleFactor;
        }
        // Modulate effect
        if (bump) {
            // The multiply runs before the shift. The sine argument is scale / 64, so full scale
            // 65536 gives 1024, and the offset is 0x8000 times the sine, shifted right by 16.
            scale += 0x08000 * FixedMath.sin((scale << 10) >> 16) >> 16;
        }
    }

    /**
     * Render frame data. Draws nothing while the scale is zero.
     */
    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        // Capture source page (if not already)
        if (sourcePixels == null) {
            // Reserve space to avoid image artifacts
            if (!captureScaled(g, x, y,
                bump ? width * 111 / 100 : width,
                bump ? height * 111 / 100 : height))
            {
                // Nothing is drawn for this frame when capture fails.
                return;
            }
        }

        // At zero scale the scaled size would be zero, so nothing is drawn.
        if (scale != 0) {
        // Display computed frame
        int scaledWidth = (width * scale) >> 16;
        int scaledHeight = (height * scale) >> 16;
        // The frame is centered: width 240 at scale 0x8000 gives scaledWidth 120 and offsetLeft
        // 60.
        int offsetLeft = (width - scaledWidth) / 2;
        int offsetTop = (height - scaledHeight) / 2;
        PixelBuffer.scaleNearest(sourcePixels, width, height, targetPixels,
            scaledWidth, scaledHeight);
        Component.drawRGBClipped(g, targetPixels, scaledWidth, x + offsetLeft,
            y + offsetTop, scaledWidth, scaledHeight, true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Factory

    /** Element loader */
    final Element create(Attributes attributes)
    {
        // The new effect takes this one's bump flag, so a zoom template makes a zoom and a bump
        // template makes a bump.
        ZoomEffect zoomEffect = new ZoomEffect(bump);
        super.copyAttributes(zoomEffect, attributes);
        return zoomEffect;
    }

}
