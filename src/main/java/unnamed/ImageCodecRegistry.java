/*
 * Maps MIME types to image decoders. The static block registers the default decoder, then one
 * MediaImageScaler per type the media API reports, then the JPEG and GIF decoders only for types
 * still unclaimed. A later registration of a type replaces the earlier one. forType returns a new
 * decoder from createDecoder, or the shared default decoder when the type is unknown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds references to image codecs.
 */
public final class ImageCodecRegistry {
	private static final ImageDecoder defaultCodec = new DefaultImageDecoder();
	private static final Hashtable codecsByType = new Hashtable();
	
	static {
		// Register codecs
		register(defaultCodec);

		// Try and scan for additional media API codecs
		for (Enumeration i = MediaImageScaler.getSupportedInputTypes(); i.hasMoreElements(); ) {
			String contentType = (String)i.nextElement();
			register(new MediaImageScaler(contentType));
		}

		// Fallback codecs
		if (!codecsByType.containsKey("image/jpeg")) {
			register(new JpegDecoder());
		}
		if (!codecsByType.containsKey("image/gif")) {
			register(new GifDecoder());
		}
	}
	
	private ImageCodecRegistry() {
	}
	
	public static void register(ImageDecoder codec) {
		for (Enumeration i = codec.getMimeTypes(); i.hasMoreElements(); ) {
			String contentType = (String)i.nextElement();
			codecsByType.put(contentType, codec);
		}
	}
	
	public static String[] getSupportedTypes() {
		String[] output = new String[codecsByType.size()];
		int i = 0;
		for (Enumeration e = codecsByType.keys(); e.hasMoreElements(); ) {
			output[i++] = (String)e.nextElement();
		}
		return output;
	}
	
	public static ImageDecoder forType(String contentType) {
		ImageDecoder decoder = (ImageDecoder)codecsByType.get(contentType);
		return decoder != null ? decoder.createDecoder() : defaultCodec;
	}
}
