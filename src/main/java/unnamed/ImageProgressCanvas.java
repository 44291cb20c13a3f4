package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A standard progress canvas displaying an image in middle of it and a bar of
 * progress.
 */
public final class ImageProgressCanvas extends ProgressCanvas {
    private Image image;
    private int backgroundColor;

    /** Loads the image at path, if valid. Determines bg color from img. */
    public ImageProgressCanvas(String path) {
        // A missing or unreadable image leaves image null, and only the bar is drawn.
        try {
            this.image = Image.createImage(path);
        } catch (Exception e) {
            // handled manually as image may sometimes be null
        }
        if (image != null) {
            int[] pixels = new int[1];
            // The top-left pixel sets the fill colour, so the surrounding area matches the image
            // edge.
            image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            this.backgroundColor = pixels[0];
        } else
            this.backgroundColor = 0xFFFFFF;
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, width, height);
        if (image != null) {
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int bottom = height - 2;
        int fullWidth = width - 4;
        int fullHeight = 4;
        // Inverting keeps the bar in contrast with the background; white 0xFFFFFF gives black 0.
        int tint = (~backgroundColor) & 0xFFFFFF;

        g.setColor(Colors.blendColors(backgroundColor, 1, tint, 1));
        g.fillRect(2, bottom-fullHeight, fullWidth, fullHeight);

        g.setColor(tint);
        // With width 240, fullWidth is 236 and progress 50 fills 118 pixels.
        g.fillRect(2, bottom-fullHeight, fullWidth * this.progress / 100, fullHeight);
    }
}
