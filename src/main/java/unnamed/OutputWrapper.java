/*
 * Collects writes in a 4096-byte array and hands them to the wrapped stream in one write when the
 * array fills or on flush.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects small writes to a file system's output stream into larger ones.
 */
public final class OutputWrapper extends ForwardingOutputStream {
    private final byte[] buffer = new byte[4096];
    private int count;

    // The byte argument is ignored.
    public OutputWrapper(final OutputStream out, final byte unused) {
        super(out);
    }

    public final void write(final int b) throws IOException {
        if (count == buffer.length)
            flushBuffer();
        buffer[count++] = (byte) b;
    }

    public final void write(final byte[] b, final int off, final int len) throws IOException {
        // A write at least as large as the buffer first sends the pending bytes, keeping their
        // order, then goes straight through.
        if (len >= buffer.length) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        // If the bytes don't fit in the space left, the pending ones go out first, so the array
        // never overflows.
        if (len > buffer.length - count)
            flushBuffer();
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    public final void flush() throws IOException {
        flushBuffer();
        out.flush();
    }
}
