package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A JME compatible implementation which reads from a .tar file. EntryType
 * reference and some other fields of TarEntry aren't supported.
 */
public class TarInputStream extends WrappedInputStream {
    private TarEntry currentEntry;
    private long remaining;

    /**
     * Creates a new input stream to read a tar archive
     */
    public TarInputStream(InputStream source) {
        super(source);
    }
    /**
     * Reads the info of the next entry and positions the stream to
     * the beginning of its content.
     */
    public final TarEntry nextEntry()
            throws IOException {
        if (currentEntry != null) {
            // Unread data of the current entry is consumed before the next header. A short skip
            // means the stream ended early.
            if ((remaining -= skipBytes(source, remaining)) > 0)
                throw new EOFException("End of archive");
            // Padding of the previous entry is skipped before the next header.
            skipPadding(currentEntry);
            currentEntry = null;
        }
        currentEntry = readHeader();
        // A null entry marks the end block. remaining then stays 0 from the skip above, or from
        // its initial value.
        if (currentEntry != null)
            remaining = currentEntry.size;
        return currentEntry;
    }

    public int available() {
        // Reports 1 rather than a count; it only tells whether entry data remains.
        return remaining == 0 ? 0 : 1;
    }

    /**
     * Reads a single byte from current entry data, considering it's limits.
     */
    public int read() throws IOException {
        // Reading stops at the entry boundary, so callers see -1 at the end of each entry.
        if (remaining == 0)
            return -1;
        --remaining;
        return source.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0)
            return -1;
        // The request is capped by remaining, so a read never crosses into padding or the next
        // header.
        int n = source.read(b, off, (int)Math.min(this.remaining, len));
        remaining -= n;
        return n;
    }

    public long skip(long n)
            throws IOException {
        long actual = skipBytes(source, (int)Math.min(this.remaining, n));
        this.remaining -= actual;
        return actual;
    }

    public void close() {
        // State is cleared first, so read and available report end of data even if closing the
        // source fails.
        try {
            this.currentEntry = null;
            this.remaining = 0;
            source.close();
        } catch (Throwable t) {throw rethrow(t);}
    }
    /**
     * Reads the next header from the input stream. Note, that this method
     * does not check the checksum; a block of only zeros ends the archive.
     * @return the created entry or null if a zeroblock reached.
     */
    protected TarEntry readHeader()
            throws IOException {
        // Headers are fixed 512-byte blocks; the loop repeats because one read may return fewer
        // bytes.
        byte[] buf = new byte[512];
        int t = -1;
        for (int offset = 0; offset < 512; offset += t) {
            if ((t = source.read(buf, offset, 512-offset)) == -1)
                throw new EOFException("End of archive");
        }
        // An all-zero block ends the archive, and no further block is read.
        if (isZeroBlock(buf)) // Silently abort
            return null;
        // 0...100 filename
        // 100...8 file mode
        // 108...8 UID
        // 116...8 GID
        // 124...12 size in bytes
        // 136...12 mtime
        // 148...8 chksum
        // 156...1 Link indicator
        // 157...100 nameOfLinkedFile
        String filename = new String(buf, 0, 100, "ISO-8859-1");
        String size = new String(buf, 124, 12, "ISO-8859-1");
        String lastModified = new String(buf, 136, 12, "ISO-8859-1");
        TarEntry result = new TarEntry(filename.trim());
        // Size is octal text: "00000001750" gives 1000.
        result.setSize(Integer.parseInt(size.trim(), 8));
        Long.parseLong(lastModified.trim(), 8);
        // Type flag '5' marks a directory; every other type is treated as a file.
        result.directory = ((char)buf[156]) == '5';
        return result;
    }
    /**
     * Read and discard all bytes within the padding.
     */
    protected void skipPadding(TarEntry entry)
                    throws IOException {
        if (entry.size > 0) {
            // No padding when the size is a multiple of the block size
            int t = (512 - ((int) entry.size) % 512) % 512;
            // Size 1000 leaves 488 bytes in its last block, so 24 are skipped. Skipping fewer
            // means the input was truncated.
            if ((t -= skipBytes(this.source, t)) > 0)
                throw new EOFException("End of archive");
        }
    }

    /** Used when skipping */
    private static byte[] skipBuffer;
    private static long skipBytes(InputStream in, long count)
                throws IOException {
        long remaining = count;
        // One shared 4096-byte scratch buffer, allocated on first use; its contents are discarded.
        if (skipBuffer == null)
            skipBuffer = new byte[4096];
        byte[] skipBuf = skipBuffer;
        int t;
        // Stops early at end of stream, which the caller sees as a result below count.
        while (remaining > 0 && (t = in.read(skipBuf, 0, (int)Math.min(skipBuf.length, remaining))) >= 0)
            remaining -= t;
        return count - remaining;
    }
    /**
     * Checks if given buffer only has zeros.
     * @param buf buffer to test for zeros
     * @return true if buffer contains only zeros, false otherwise.
     */
    private static boolean isZeroBlock(byte[] buf) {
        for (int i = 0; i < buf.length; i++)
            if (buf[i] != 0)
                return false;
        return true;
    }
    /**
     * Throws any Throwable, checked ones included, without declaring it. The return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
