package unnamed;

import java.io.Reader;

/**
 * A simple reader of single characters from a string.
 *
 */
public final class StringCharReader extends Reader {

    /**
     * The string to read characters from.
     */
    private String text;

    /**
     * Current position in the text.
     */
    private int pos;

    /**
     * Length of the text.
     */
    private int length;

    /**
     * Creates a new <code>StringCharReader</code>.
     *
     * @param text the string to read from.
     */
    public StringCharReader(final String text) {
        // text must not be null, since its length is taken at once.
        this.text = text;
        this.pos = 0;
        // The length is fixed at construction; only text is released by close.
        this.length = text.length();
    }

    /**
     * Tell whether characters remain to be read.
     *
     * @return true if the stream is ready.
     */
    public final boolean ready() {
        // True while characters remain, so it turns false exactly when read starts returning -1.
        return pos < length;
    }

    /**
     * Read a single character.
     *
     * @return The character read, or -1 if the end of the stream has been
     * reached.
     */
    public final int read() {
        if (pos >= length) {
            return -1;
        } else {
            return text.charAt(pos++);
        }
    }

    /**
     * Read characters into a portion of an array.
     *
     * @param  cbuf  Destination buffer
     * @param  offset Offset at which to start storing characters
     * @param  length   Maximum number of characters to read
     *
     * @return The number of characters read, or -1 if the end of the
     * stream has been reached.
     */
    public final int read(
            final char[] cbuf,
            final int offset,
            final int length) {

        // A zero-length request returns 0 even at end of text, as Reader requires.
        if (length == 0) {
            return 0;
        } else if (pos >= this.length) {
            return -1;
        } else {
            // The parameter length is the request; this.length is the text length. For example, 10
            // characters with pos 7 and a request of 5 copies 3.
            final int len = Math.min(length, this.length - pos);
            final int start = pos;
            final int end = pos + len;
            text.getChars(start, end, cbuf, offset);
            pos += len;
            return len;
        }
    }

    /**
     * Skip the given number of characters.
     *
     * @param  n The number of characters to skip.
     *
     * @return The number of characters actually skipped.
     */
    public final long skip(long n) {
        // Skipping at end of text returns 0.
        if (pos >= length) {
            return 0;
        } else {
            // Never moves pos past the end of the text.
            final long len = Math.min(n, length - pos);
            pos += len;
            return len;
        }
    }

    public final void close() {
        // Only the text reference is released; pos and length are kept.
        text = null;
    }
}
