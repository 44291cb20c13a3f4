/*
 * Wraps a source stream so that reset can replay bytes. While a mark is active, bytes read from
 * the source are copied into a growing buffer. reset rewinds position to the buffer start, so
 * later reads drain the buffer before going back to the source. A source read that would push the
 * recorded bytes past the mark limit drops the mark instead of recording.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds mark and reset to an input stream: the bytes read after a mark are
 * kept in memory until the mark limit is passed.
 */
public final class MarkableInputStream extends WrappedInputStream {
    private byte[] buffer;
    private int count;
    private int position;
    /**
     * -1 means no active mark, and reset then throws.
     */
    private int markLimit = -1;

    // The byte argument is ignored.
    public MarkableInputStream(final InputStream source, final byte unused) {
        super(source);
    }

    public final boolean markSupported() {
        return true;
    }

    public final synchronized void mark(final int readLimit) {
        // Bytes read back after a reset and not consumed yet stay buffered
        if (position < count) {
            // Moving the unconsumed tail to the front makes it the start of the new mark; count 10
            // and position 4 leave 6 bytes at index 0.
            System.arraycopy(buffer, position, buffer, 0, count - position);
            count -= position;
        } else {
            count = 0;
        }
        position = 0;
        markLimit = readLimit;
    }

    public final synchronized void reset() throws IOException {
        if (markLimit < 0)
            throw new IOException("Stream not marked");
        position = 0;
    }

    public final int available() throws IOException {
        return count - position + source.available();
    }

    public final int read() throws IOException {
        final byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public final synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        // Replayed bytes are not recorded again, since they are already buffered, and they stay
        // there so a second reset replays them too.
        if (position < count) {
            final int n = Math.min(len, count - position);
            System.arraycopy(buffer, position, b, off, n);
            position += n;
            return n;
        }
        final int n = source.read(b, off, len);
        if (n > 0 && markLimit >= 0) {
            // Example: markLimit 100, count 80 and a 30-byte source read give 110, so the mark is
            // dropped and the 30 bytes are still returned.
            if (count + n > markLimit) {
                // Past the mark limit: the mark is dropped
                markLimit = -1;
                count = position = 0;
            } else {
                if (buffer == null || count + n > buffer.length) {
                    // The new size is at least count+n and at most markLimit; count 0, n 100 and
                    // markLimit 1000 give min(1000, max(100, 256)) = 256.
                    final byte[] grown = new byte[Math.min(markLimit, Math.max(count + n, 2 * count + 256))];
                    if (buffer != null)
                        System.arraycopy(buffer, 0, grown, 0, count);
                    buffer = grown;
                }
                System.arraycopy(b, off, buffer, count, n);
                position = count += n;
            }
        }
        return n;
    }

    public final long skip(final long n) throws IOException {
        // Skips at most 4096 bytes per call through read, so skipped bytes are recorded for a
        // later reset; it returns 0 at end of stream.
        final byte[] skipped = new byte[(int) Math.min(n, 4096)];
        final int k = read(skipped, 0, skipped.length);
        return k < 0 ? 0 : k;
    }
}
