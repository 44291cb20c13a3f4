/*
 * Loads images by file name, decoding them either at natural size or scaled, and keeps each
 * decoded image in one shared in-memory cache. getScaledImage resolves the path, builds a cache
 * key from the path and the requested size, and on a miss calls loadImageWithRetry. On an
 * OutOfMemoryError, loadImageWithRetry clears this cache and the font pages and tries once more.
 * Any Exception from loading is logged, and the caller's default image is returned instead.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * Every caller shares this cache, and each entry is given a weight of width*height*3 when it
     * is stored.
     */
    private static final LruCache cache = new MemoryCache();

    private ImageLoader() {
    }

    /**
     * Runs three trials: collect garbage, create a 32x32 RGB image from 1024 ints, then collect
     * again. Returns true when the largest drop in free heap across the trials is more than 1024
     * bytes.
     */
    public static boolean isMemoryShared() {
        int maxUsed = 0;
        Runtime runtime = Runtime.getRuntime();
        for (int i = 0; i < 3; i++) {
            Platform.collectGarbage();
            long start = runtime.freeMemory();
            Image.createRGBImage(new int[1024], 32, 32, false);
            Platform.collectGarbage();
            long end = runtime.freeMemory();
            if (start - end > maxUsed) {
                maxUsed = (int) (start - end);
            }
        }
        if (maxUsed > 1024) {
            return true;
        }
        return false;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Width and height of -1 together mean natural size; any other pair is passed to decodeScaled.
     * Errors from close are swallowed so they cannot replace the decoded image or an exception
     * already in flight.
     */
    private static Image loadImage(String filename, int width, int height) throws IOException {
        InputStream in = FileManager.openInputStream(filename);
        try {
            String mimeType = MimeType.getMimeType(filename, "image");
            ImageDecoder decoder = ImageCodecRegistry.forType(mimeType);
            Image image;
            if (width == -1 && height == -1) {
                image = decoder.decode(in);
            } else {
                image = decoder.decodeScaled(in, width, height);
            }
            return image;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static Image loadImageWithRetry(String filename, int width, int height) {
        try {
            try {
                return loadImage(filename, width, height);
            } catch (OutOfMemoryError err) {
                // Both caches are cleared and garbage is collected before the single retry, to
                // free memory for the second decode.
                Log.warn("Out of memory, clearing caches", err);
                cache.clear();
                FontCache.clearFontPages();
                Platform.collectGarbage();
                try {
                    return loadImage(filename, width, height);
                } catch (OutOfMemoryError err2) {
                    // This checked Exception escapes through rethrow without a throws clause, and
                    // getScaledImage catches it.
                    throw new Exception("Image is too large (out of memory)");
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public static Image getImage(String filename) {
        return getImageOrDefault(filename, null);
    }

    public static Image getImageOrDefault(String filename, Image defaultImage) {
        return getScaledImage(filename, -1, -1, defaultImage, true);
    }

    static Image getScaledImage(String filename, int width, int height, Image defaultImage, boolean useCache) {
        try {
            filename = FileManager.resolveLink(FileManager.resolvePath(filename));
            String key = filename;
            // For example, "/img/a.png" scaled to 32x16 gets the key "/img/a.png (32x16)", so each
            // size is cached apart from the natural-size entry.
            if (!(width == -1 && height == -1)) {
                key = new StringBuffer().append(key).append(" (").append(width).append("x").append(height).append(")").toString();
            }
            Image image = (Image) cache.get(key);
            if (image == null) {
                image = loadImageWithRetry(filename, width, height);
                // With useCache false, the cache is still read; a freshly loaded image is just not
                // added to it.
                if (useCache) {
                    cache.put(key, image, (image.getWidth() * image.getHeight()) * 3);
                }
            }
            return image;
        } catch (Exception ex) {
            Log.error(new StringBuffer().append("Cannot load image ").append(filename).toString(), ex);
            return defaultImage;
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(ex), so the compiler sees that
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
