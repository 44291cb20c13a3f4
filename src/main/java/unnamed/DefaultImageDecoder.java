/*
 * Decodes images with the platform's Image.createImage and reports PNG as its only MIME type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The platform's own decoder (Image.createImage); MIDP guarantees PNG only.
 */
final class DefaultImageDecoder extends ImageDecoder {
    
    public final Enumeration getMimeTypes() {
        Vector result = new Vector(1);
        result.addElement("image/png");
        return result.elements();
    }
    
    public final ImageDecoder createDecoder() {
        // The decoder keeps no per-image state, so this one instance is returned as every decoder.
        return this;
    }
    
    public final Image decode(InputStream in) throws IOException {
        return Image.createImage(in);
    }
}
