package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reader that decodes UTF-8 data from an input stream.
 *
 */
public final class Utf8Reader extends LineReader {
    /** The backing input stream. */
    private InputStream input;

    public Utf8Reader(InputStream input) {
        // this cannot be passed to super, so reader is pointed at this object right after.
        super(null, (byte) 0);
        this.reader = this;
        this.input = input;
    }

    /** Decodes one character of UTF-8 from the input stream, or returns -1 at
     * the end of the stream. Only sequences of one to three bytes are
     * accepted; anything else raises an IOException.
     */
    private static int readCodePoint(InputStream input) throws IOException {
        int next;
        if ((next = input.read()) == -1) return -1;

        if ((next & 0x80) == 0) {
            return next;
        } else if ((next & 0xE0) == 0xC0) {
            int temp;
            // A missing byte (-1) also fails the continuation test, so a truncated sequence raises
            // IOException instead of returning -1.
            if (((temp = input.read()) & 0xC0) != 0x80) {
                throw new IOException("Invalid UTF-8 bytes: " + next + " " + temp);
            }
            return ((next & 0x1F) << 6)
                | (temp & 0x3F);
        } else if ((next & 0xF0) == 0xE0) {
            int temp1 = input.read();
            int temp2 = input.read();
            if ((temp1 & 0xC0) != 0x80 || (temp2 & 0xC0) != 0x80) {
                throw new IOException("Invalid UTF-8 bytes: " + next + " " + temp1 + " " + temp2);
            }
            // Three bytes give at most 0xFFFF, which fits in a char. Example: E2 82 AC gives
            // 0x20AC.
            return ((next & 0xF) << 12)
                | ((temp1 & 0x3F) << 6)
                | (temp2 & 0x3F);
        } else {
            // Four-byte lead bytes and stray continuation bytes end here.
            throw new IOException("Invalid UTF-8 bytes: " + next);
        }
    }

    public final boolean ready() throws IOException {
        // Counts bytes only; a whole character may still be incomplete.
        return (this.input.available() > 0);
    }

    public final int read() throws IOException {
        return readCodePoint(this.input);
    }

    public final int read(char[] destination, int offset, int length)
      throws IOException {
        for (int i = 0; i < length; i++) {
            int next;
            if ((next = readCodePoint(this.input)) == -1) {
                // -1 is returned only when nothing was read; a partial read returns its count.
                if (i == 0) {
                    return -1;
                } else {
                    return i;
                }
            }
            destination[offset++] = (char) next;
        }
        return length;
    }

    public final void close() throws IOException {
        this.input.close();
    }
}
