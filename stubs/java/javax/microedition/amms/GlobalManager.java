/*
 * Stand-in for the device API javax.microedition.amms.GlobalManager
 * (JSR-234), not the real one. It answers as a device without media
 * processors: no supported input types, and createMediaProcessor throws
 * MediaException.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {
    private GlobalManager() {
    }

    public static String[] getSupportedMediaProcessorInputTypes() {
        return new String[0];
    }

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        throw new MediaException("Media processor not supported: " + contentType);
    }
}
