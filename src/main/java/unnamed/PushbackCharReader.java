package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Lookahead character stream reader.
 */
public final class PushbackCharReader extends Reader {
    private Reader source;
    /** State tuple: (isCached, cachedChar) */
    private boolean pushedBack;
    /**
     * Holds the last char read, so unread can restore it without the caller passing it back.
     */
    private char pushedChar;

    /**
     * Wraps a <tt>Reader</tt>.
     */
    public PushbackCharReader(Reader source) {
        this.source = source;
        pushedBack = false;
        pushedChar = 0;
    }

    // -------------------------------------------------------------------------

    /** Tests if char is ready */
    public final boolean ready() throws IOException {
        if (pushedBack) return true; // Fast test

        // ready reads ahead a char and keeps it as pushed back so it is not lost, which means it
        // can block on the source.
        int c = source.read();
        if (c == -1) return false;
        pushedChar = (char) c; pushedBack = true; return true;
    }

    /** Reads a char */
    public final int read() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return pushedChar;
        }

        int c = source.read();
        if (c == -1) return -1;
        // Every char read is remembered for a later unread.
        return (pushedChar = (char)c);
    }

    // -------------------------------------------------------------------------

    /** Reads as many chars as possible */
    public final int read(char[] cbuf, int off, int len) throws IOException {
        // Fast test
        if (len == 0) return 0;
        // Read first char
        int c = read();
        if (c == -1) return -1;
        // Returns -1 only if no char was read at all; the end of the stream partway through gives
        // a short count.
        cbuf[off++] = (char) c;
        // Read all remaining chars
        int i = 1;
        for (; i < len; ++i) {
            if ((c = read()) == -1) return i;
            cbuf[off++] = (char) c;
        }
        return i;
    }

    /** Pushes latest used char back */
    public final void unread() throws IOException {
        // Only one char can be pushed back; a second unread before a read throws.
        if (pushedBack) throw new IOException("Pushback buffer overflow");
        pushedBack = true;
    }

    /** Closes underlying stream */
    public final void close() throws IOException { source.close(); }

}
