/*
 * Buffers written bytes in memory and commits them to the owning RmsFileSystem only on close,
 * either storing a new record or overwriting an existing one, then recording the key as [index,
 * length] in the owner's entries and saving that index.
 */
package unnamed;

import java.io.IOException;

/**
 * An OutputStream that writes to a binary record store
 *
 */
final class CacheWriteStream extends ByteBufferStream {
    private String key;
    /**
     * A value of -1 means no record exists yet, so close allocates one through nextId.
     */
    private int index;
    private final RmsFileSystem owner;
    
    public CacheWriteStream(final RmsFileSystem store,
        final String url,
        final int index) {
        super((byte) 0);
        owner = store;
        this.key = url;
        this.index = index;
    }
    
    public final void close()
        throws IOException {
        if (index == -1) {
            try {
                int len = owner.writeNewFile(index = owner.nextId(), buf, count);
                owner.entries.put(this.key, new int[]{index, len});
                owner.saveIndex();
                return;
            } catch (final IOException e) {
                // Deletes the just-allocated record so a failed write leaves nothing behind before
                // the error is rethrown.
                owner.deleteStore(index);
                throw e;
            }
        }
        try {
            int len = owner.overwriteFile(index, buf, count);
            owner.entries.put(this.key, new int[]{index, len});
            owner.saveIndex();
            return;
        }
        catch (final IOException e) {
            // The key is removed and the index saved before the record is deleted, so the saved
            // table no longer points at it.
            owner.entries.remove(this.key);
            owner.saveIndex();
            owner.deleteStore(index);
            throw e;
        }
    }
}
