package unnamed;

import java.io.ByteArrayOutputStream;

/** Memory writing stream with fast buffer access */
public class ByteBufferStream extends ByteArrayOutputStream {

    /**
     * The byte argument only selects a 4096-byte initial capacity; its value is ignored.
     */
    public ByteBufferStream(byte readOnlyHack) {
    super(4096);
    }

    public ByteBufferStream() {
    super(1024);
    }

    /** Retrieves the internal buffer */
    public final byte[] getBuffer() { return buf; }

}
