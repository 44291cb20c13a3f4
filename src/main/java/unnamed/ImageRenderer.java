package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image scaled to a target size, rotated by a Sprite transform.
 */
final class ImageRenderer {
	private ImageRenderer() {
	}

	/**
	 * Draws the whole image at 0,0 scaled to width x height (the size after the transform).
	 */
	static void render(Graphics g, Image image, int width, int height, int transform) {
		// transforms of 90 and 270 degrees swap the axes
		boolean swap = transform / 4 != 0;
		// For a 90 or 270 degree transform the image is scaled to height x width, so that after
		// rotation it covers width x height.
		int dw = swap ? height : width;
		int dh = swap ? width : height;
		int sw = image.getWidth();
		int sh = image.getHeight();
		int[] src = Platform.allocIntArray(sw * sh);
		image.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = Platform.allocIntArray(dw * dh);
		PixelBuffer.scaleNearest(src, sw, sh, dst, dw, dh);
		// With no transform the scaled pixels are drawn directly, and no intermediate Image is
		// created.
		if (transform == 0)
			g.drawRGB(dst, 0, dw, 0, 0, dw, dh, false);
		else
			g.drawRegion(Image.createRGBImage(dst, dw, dh, false), 0, 0, dw, dh, transform, 0, 0, 0);
	}
}
