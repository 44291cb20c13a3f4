package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.FormatControl;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * An AMMS-based image scaler.
 */
public final class MediaImageScaler extends ScalableImageDecoder {
  private String mediaType;

  /**
   * One instance per image type. It reports only that type and creates its processors for it.
   */
  public MediaImageScaler(String mimeType) {
    this.mediaType = mimeType;
  }

  public final Enumeration getMimeTypes() {
    Vector mediaTypes = new Vector(1);

    mediaTypes.addElement(mediaType);

    return mediaTypes.elements();
  }

  /**
   * Returns a list of all image media types for which scaling is supported.
   */
  public static Enumeration getSupportedInputTypes() {
    Vector mimeTypes = new Vector();
    String[] mediaProcessorTypes = GlobalManager.getSupportedMediaProcessorInputTypes();
    
    // A null list from GlobalManager yields an empty enumeration.
    if (mediaProcessorTypes != null) {
      for (int i = 0; i < mediaProcessorTypes.length; i++) {
        if (mediaProcessorTypes[i].startsWith("image/")) {
          mimeTypes.addElement(mediaProcessorTypes[i]);
        }
      }
    }
      
    return mimeTypes.elements();
  }

  public final ImageDecoder createDecoder() {
    return this;
  }

  /**
   * Scales an image.
   *
   * @param imageStream the stream of image data to scale
   * @param width the desired width, in pixels
   * @param height the desired height, in pixels
   * @return the scaled image
   */
  public final Image scaleStream(InputStream imageStream, int width, int height) {
    Object input;

    // prepareInput may hand back a stream or an Image, and scaleObject accepts either.
    input = ScalableImageDecoder.prepareInput(imageStream, width, height);

    try {
      return scaleObject(input, width, height);
    }
    catch (MediaException e) {
      throw rethrow(e);
    }
  }

  /**
   * Scales an image.
   *
   * @param image the image data to scale
   * @param width the desired width, in pixels
   * @param height the desired height, in pixels
   * @return the scaled image
   * @exception IllegalArgumentException if the width or height is zero
   */
  public final Image scaleImage(Image image, int width, int height) {
    try {
      return scaleObject(image, width, height);
    }
    catch (MediaException e) {
      throw rethrow(e);
    }
  }

  /**
   * Zero width or height is rejected before any processor is created. A missing AMMS control
   * raises MediaException, which the public scale methods pass on unchecked.
   */
  private Image scaleObject(Object image, int width, int height) throws MediaException {
    if (width == 0 || height == 0) {
      throw new IllegalArgumentException();
    }
    else {
      MediaProcessor mediaProcessor = GlobalManager.createMediaProcessor(mediaType);

      if (image instanceof InputStream) {
        // -1 tells AMMS the stream length is unknown.
        mediaProcessor.setInput((InputStream) image, -1);
      }
      else {
        mediaProcessor.setInput((Image) image);
      }

      FormatControl formatControl;

      if ((formatControl = ((ImageFormatControl)
                            mediaProcessor.getControl("javax.microedition.amms.control.ImageFormatControl"))) == null) {
        throw new MediaException("Unsupported control type: ImageFormatControl");
      }
      
      OutputStream scaledImageStream;

      // Raw output is gathered as pixels. Any other format is collected as encoded bytes and
      // decoded by Image.createImage.
      if (formatControl.getFormat().equals("image/raw")) {
        scaledImageStream = new RawImageStream();
      }
      else {
        scaledImageStream = new ByteBufferStream((byte) 0);
      }

      mediaProcessor.setOutput(scaledImageStream);

      ImageTransformControl imageTransformControl = (ImageTransformControl)
          mediaProcessor.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
      
      if (imageTransformControl == null) {
        throw new MediaException("Unsupported control type: ImageTransformControl");
      }

      int originalWidth = imageTransformControl.getSourceWidth();
      int originalHeight = imageTransformControl.getSourceHeight();
      int targetWidth = ImageDecoder.scaledWidth(originalWidth, originalHeight, width, height);
      int targetHeight = ImageDecoder.scaledHeight(originalWidth, originalHeight, width, height);

      // The third argument is rotation, kept at 0.
      imageTransformControl.setTargetSize(targetWidth, targetHeight, 0);

      // The transform is only enabled when the size actually changes.
      boolean enable = targetWidth != originalWidth || targetHeight != originalHeight;

      // When the target size equals the source size, the transform is neither enabled nor
      // enforced.
      imageTransformControl.setEnabled(enable);
      imageTransformControl.setEnforced(enable);

      if (scaledImageStream instanceof RawImageStream) {
        RawImageStream rawStream = (RawImageStream) scaledImageStream;

        // The pixel buffer must exist and the position must start at 0 before complete() writes
        // the output into it.
        rawStream.pixels = new int[targetWidth * targetHeight];
        rawStream.position = 0;
        
        mediaProcessor.complete();

        return Image.createRGBImage(rawStream.pixels, targetWidth, targetHeight, true);
      }
      else {
        mediaProcessor.complete();

        return Image.createImage(((ByteBufferStream) scaledImageStream).getBuffer(),
          0, ((ByteBufferStream) scaledImageStream).size());
      }
    }
  }

  /**
   * Throws a checked exception without declaring it.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets T be inferred as RuntimeException, so a checked exception leaves
    // without a throws clause. Callers write throw rethrow(e) so the compiler sees the path end.
    throw (T) thrown;
  }
}
