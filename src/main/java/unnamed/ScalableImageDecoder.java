package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A decoder that scales while it decodes (scaleStream).
 */
public abstract class ScalableImageDecoder extends ImageDecoder {
    
    public abstract Image scaleStream(InputStream in, int width, int height);
    
    public Image decode(InputStream in) {
        // Passes -1 for both bounds, so scaleStream must accept -1 as no limit.
        return scaleStream(in, -1, -1);
    }
    
    public Image decodeScaled(InputStream in, int maxWidth, int maxHeight) {
        return scaleStream(in, maxWidth, maxHeight);
    }
    
    /**
     * Returns the input to hand to the scaler: the stream itself.
     */
    static Object prepareInput(InputStream in, int width, int height) {
        // The width and height are not used here.
        return in;
    }
}
