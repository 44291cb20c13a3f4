/*
 * Gathers written bytes in memory and, on close, saves them under a name in RmsFileSystem2's
 * record store, either as a new record or as an update to the record at the given index.
 */
package unnamed;

import java.io.IOException;

/**
 * An OutputStream that writes to a record store of RmsFileSystem2 when closed
 *
 */
final class CacheOutputStream extends ByteBufferStream {
    private String key;
    private int index;
    private final RmsFileSystem2 owner;
    
    public CacheOutputStream(final RmsFileSystem2 store,
        final String name,
        final int index) {
        super((byte) 0);
        owner = store;
        this.key = name;
        this.index = index;
    }
    
    public final void close()
        throws IOException {
        // Index -1 means there is no record yet, so close takes a fresh id from the owner and
        // keeps it; a second close then updates that record instead of writing a new one.
        if (index == -1) {
            RmsFileSystem2.writeStore(index = owner.nextId(), key, buf, count);
        } else {
            RmsFileSystem2.updateStore(index, buf, count);
        }
    }
}
