/*
 * Base for format decoders: subclasses list their MIME types, supply fresh instances and decode
 * streams. The shared helpers fit a decoded image into a bounding box and keep its aspect ratio,
 * with -1 meaning no limit on that side.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

public abstract class ImageDecoder {
    
    public abstract Enumeration getMimeTypes();
    
    public abstract ImageDecoder createDecoder();
    
    public abstract Image decode(InputStream in) throws IOException;
    
    public static int scaledWidth(int width, int height, 
                                  int maxWidth, int maxHeight) 
    {
        if (maxWidth == -1 && maxHeight == -1) {
            return width;
        }
        
        // The tighter ratio wins: 200x100 in a 100x100 box keeps width 100, and scaledHeight gives
        // 50, while 100x200 gets width 50 and height 100. Smaller images are enlarged the same
        // way.
        if ((maxWidth == -1) || 
            ((maxHeight != -1) && 
            ((width * maxHeight) < (maxWidth * height)))) 
        {
            maxWidth = maxHeight * width / height;
        }
        
        return maxWidth;
    }
    
    public static int scaledHeight(int width, int height,
                                   int maxWidth, int maxHeight) 
    {
        if (maxWidth == -1 && maxHeight == -1) {
            return height;
        }
        
        if ((maxWidth != -1) && 
            ((maxHeight == -1) || 
            ((width * maxHeight) >= (maxWidth * height)))) 
        {
            maxHeight = maxWidth * height / width;
        }
        
        return maxHeight;
    }
    
    public Image scale(Image image, int maxWidth, int maxHeight) {
        // Zero limits are rejected, and the image is resized only when the fitted size differs
        // from its own.
        if (maxWidth == 0 || maxHeight == 0) {
            throw new IllegalArgumentException();
        }
        
        int width  = image.getWidth();
        int height = image.getHeight();
        int w      = scaledWidth(width, height, maxWidth, maxHeight);
        int h      = scaledHeight(width, height, maxWidth, maxHeight);
        
        if (w != width || h != height) {
            image = RmsFileSystem.scaleImage(image, w, h);
        }
        
        return image;
    }
    
    public Image decodeScaled(InputStream in, int maxWidth, int maxHeight)
      throws IOException 
    {
        return scale(decode(in), maxWidth, maxHeight);
    }
}
