package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose entries are stored as a count followed by
 * name and integer records
 *
 */
public final class BinaryRecordReader extends TarInputStream {
    private int remaining;
    private int count;
    
    /**
     * Create a BinaryRecordReader that reads from a given InputStream
     *
     * @param ins The InputStream to read
     */
    public BinaryRecordReader(final InputStream ins)
        throws IOException {
        super(new DataInputStream(ins));
        // The stream opens with a big-endian int count. It is read before any entry, so a stream
        // shorter than four bytes fails here.
        count = ((DataInputStream) source).readInt();
        remaining = count;
    }
    
    /**
     * Each record is a modified-UTF-8 name followed by an int stored as the mod date. Returns null
     * after count records, or at once if the count is zero or negative.
     */
    protected final TarEntry readHeader()
        throws IOException {
        if (remaining > 0) {
            final DataInputStream dataInputStream = (DataInputStream) source;
            final RecordEntry entry;
            (entry = new RecordEntry(dataInputStream.readUTF())).setModDate(dataInputStream.readInt());
            remaining--;
            return entry;
        }
        return null;
    }
    
    /**
     * Records are packed back to back, so there is nothing to skip.
     */
    protected final void skipPadding(final TarEntry entry) {
    }
}
