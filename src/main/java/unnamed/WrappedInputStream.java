/*
 * Forwards each InputStream operation to a public, replaceable source stream, so subclasses can
 * override single methods; close passes any failure out without declaring it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {
    public InputStream source;
    
    public WrappedInputStream(final InputStream is) {
        source = is;
    }
    
    public int available()
        throws IOException {
        return source.available();
    }
    
    public int read()
        throws IOException {
        return source.read();
    }
    
    public int read(final byte buffer[])
        throws IOException {
        // Goes through the three-argument read so a subclass overriding only that method also
        // covers this one.
        return read(buffer, 0, buffer.length);
    }
    
    public int read(final byte buffer[],
        final int offset,
        final int length)
        throws IOException {
        return source.read(buffer, offset, length);
    }
    
    public long skip(final long l)
        throws IOException {
        return source.skip(l);
    }
    
    public void close() throws IOException {
        try {
            source.close();
        }
        catch (Throwable thrown) {
            // Checked and unchecked failures alike leave close unwrapped, since the erased cast in
            // rethrow changes nothing.
            throw rethrow(thrown);
        }
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
