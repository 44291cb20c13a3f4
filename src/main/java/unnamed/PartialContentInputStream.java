/*
 * Reads a connection's input stream but stops at the length the connection reports, counting
 * consumed bytes in position. A length of -1 means no cap, so reads run until the source ends.
 * Closing closes the stream, then the connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

final class PartialContentInputStream extends WrappedInputStream {

    private HttpConnection connection;
    private int position;
    private int limit;

    public PartialContentInputStream(HttpConnection connection) throws IOException {
        super(connection.openInputStream());
        this.connection = connection;

        // The long length is narrowed to int.
        int range = (int) connection.getLength();
        // unknown length: read until the source ends
        if (range == -1) {
            range = Integer.MAX_VALUE;
        }
        position = 0;
        limit = range;
    }

    public final int available() throws IOException {
        // With a known limit this reports the bytes still allowed, whatever the source has
        // buffered. For example, limit 1000 and position 400 give 600.
        if (limit != Integer.MAX_VALUE) {
            return limit - position;
        }
        return super.source.available();
    }

    public final int read() throws IOException {
        // At the limit this returns end of stream without touching the source.
        if (position >= limit) {
            return -1;
        }
        int result = super.source.read();
        if (result != -1) {
            position++;
        }
        return result;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (position >= limit) {
            return -1;
        }
        // Clamps len so reads cannot pass the limit. For example, position 900, limit 1000 and len
        // 256 give len 100. A -1 from the source leaves position unchanged.
        if (position + len > limit) {
            len = limit - position;
        }
        int result = super.source.read(b, off, len);
        if (result != -1) {
            position += result;
        }
        return result;
    }

    public final long skip(long n) throws IOException {
        if (position >= limit) {
            return 0;
        }
        // Clamped like read. Only positive skip counts advance position.
        if (position + n > limit) {
            n = limit - position;
        }
        long result = super.source.skip(n);
        if (result > 0) {
            position += result;
        }
        return result;
    }

    public final void close() throws IOException {
        // If closing the stream throws, the connection is not closed.
        super.close();
        connection.close();
    }

}
