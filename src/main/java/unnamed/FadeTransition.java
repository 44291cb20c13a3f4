/*
 * Fades a captured region in or out by scaling the alpha of its pixels according to the
 * transition's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FadeTransition extends Transition {
			
	private int alpha = 255;


	/**
	 * Creates a fade transition.
	 */
	public FadeTransition() {
		super(-1, 0);
	}
	
	public final String getKind() {
		return "fade";
	}
	
	/**
	 * pos is scaled by 2^16, so with pos 32768 alpha is 255*32768 >> 16 = 127 going forward, and
	 * 255 - 127 = 128 in reverse.
	 */
	protected final void updateFrame(int length, int pos) {
		if (!reverse)
			alpha =     255 *     pos  >> 16;
		else
			alpha = 255 - (255 * (pos) >> 16);
	}	
				
	protected final void paintContent(Graphics real, int x, int y, int w, int h) {
		// The source pixels are captured once, on the first paint; if capture fails nothing is
		// drawn.
		if (sourcePixels == null)
			if (!captureRegion(real, x, y))
				return;
		// At alpha 0 the region is fully transparent, so the scaling and drawing are skipped.
		if (alpha != 0) {
			PixelBuffer.scaleAlpha (sourcePixels, w, h, targetPixels, alpha);
			Component.drawRGBClipped(real, targetPixels, w, x, y, w, h, true);
		}
	}	

	Element create(Attributes readBase) {
		FadeTransition z = new FadeTransition();
		super.copyAttributes(z, readBase);
		return z;
	}	
}
