package unnamed;

import java.io.OutputStream;

/**
 * Collects "image/raw" output (4 bytes a pixel, ARGB, most significant
 * first) into an int array the caller sets up.
 */
final class RawImageStream extends OutputStream {
    int[] pixels;
    int position;
    
    public final void write(int b) {
        // Four bytes fill one int, e.g. bytes 0 to 3 go to pixels[0] and byte 4 starts pixels[1].
        // The four shifts push out earlier contents, so the array need not be cleared.
        int i = position >> 2;
        pixels[i] = (pixels[i] << 8) | (b & 0xFF);
        position++;
    }
}
