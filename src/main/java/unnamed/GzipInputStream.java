/*
 * Inflates a gzip stream lazily as callers read: the first read parses the gzip header, then a
 * state machine alternates between reading block headers and emitting bytes from stored or
 * Huffman-coded blocks, and after the last block skips the eight-byte trailer. Every output byte
 * also goes into a 32K circular window, so length and distance back references can copy earlier
 * output. Bits are taken least significant first through one bit buffer that all decoding steps
 * share, and it is cleared wherever the format returns to a byte boundary.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a response sent with "Content-Encoding: gzip": the gzip
 * header, then the deflate blocks (RFC 1951), then the trailer, which is
 * skipped unchecked.
 */
final class GzipInputStream extends WrappedInputStream {
    /**
     * The decoding states for state; before the gzip header is read, state is -1.
     */
    private static final int HEADER = 0, STORED = 1, CODES = 2, TRAILER = 3, END = 4;

    /**
     * Indexed by length symbol minus 257: length is base plus that many extra bits, e.g. symbol
     * 265 gives base 11 with 1 extra bit, so 11 or 12.
     */
    private static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Indexed by distance symbol 0 to 29, e.g. symbol 4 gives base 5 with 1 extra bit, so 5 or 6.
     */
    private static final int[] DISTANCE_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
        8193, 12289, 16385, 24577 };
    private static final int[] DISTANCE_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * The order in which a dynamic block header sends the 3-bit lengths of the code-length
     * alphabet.
     */
    private static final int[] CODE_LENGTH_ORDER = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    // The last 32K bytes written, for back references
    private final byte[] window = new byte[32768];
    /**
     * Next write position; it wraps with & 32767, which works because the window length is a power
     * of two.
     */
    private int windowPos;

    private int bitBuffer, bitCount;
    private int state = -1;
    private boolean lastBlock;
    /**
     * storedLeft counts the bytes left in a stored block; copyLength and copyDistance describe a
     * pending back reference, which the loop in read drains one byte per pass.
     */
    private int storedLeft, copyLength, copyDistance;

    // Canonical Huffman codes: number of codes of each length, symbols by code
    private int[] literalCounts, literalSymbols, distanceCounts, distanceSymbols;

    // The byte argument is ignored.
    GzipInputStream(InputStream source, byte unused) {
        super(source);
    }

    /**
     * Returns 0 only once the trailer has been read and 1 otherwise, without checking how much
     * input is actually buffered.
     */
    public final int available() throws IOException {
        return state == END ? 0 : 1;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        // The mask turns the signed byte into the 0 to 255 range that InputStream.read must
        // return.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public final long skip(long n) throws IOException {
        // Skips at most 4096 bytes per call by decoding them, so the window stays correct for
        // later back references.
        byte[] skipped = new byte[(int) Math.min(n, 4096)];
        int k = read(skipped, 0, skipped.length);
        return k < 0 ? 0 : k;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (state == -1) {
            readGzipHeader();
            state = HEADER;
        }
        int done = 0;
        while (done < len && state != END) {
            int c;
            // A pending copy comes first; because reading trails writing by copyDistance, a
            // distance shorter than the length repeats bytes, e.g. distance 1 and length 5 repeat
            // the last byte five times.
            if (copyLength > 0) {
                c = window[(windowPos - copyDistance) & 32767];
                copyLength--;
            } else if (state == STORED) {
                if (storedLeft == 0) {
                    state = lastBlock ? TRAILER : HEADER;
                    continue;
                }
                c = readByte();
                storedLeft--;
            } else if (state == CODES) {
                int symbol = decode(literalCounts, literalSymbols);
                if (symbol < 256) {
                    c = symbol;
                } else if (symbol == 256) {
                    state = lastBlock ? TRAILER : HEADER;
                    continue;
                } else {
                    symbol -= 257;
                    if (symbol >= 29)
                        throw new IOException("Invalid deflate length code");
                    // A distance symbol always follows a length symbol; the bytes themselves are
                    // produced on later passes through the copyLength branch.
                    copyLength = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                    symbol = decode(distanceCounts, distanceSymbols);
                    if (symbol >= 30)
                        throw new IOException("Invalid deflate distance code");
                    copyDistance = DISTANCE_BASE[symbol] + bits(DISTANCE_EXTRA[symbol]);
                    continue;
                }
            } else if (state == HEADER) {
                readBlockHeader();
                continue;
            } else {
                // CRC-32 and size of the content
                bitBuffer = bitCount = 0;
                // The eight bytes are read but not checked; the leftover bits are cleared first
                // because the trailer starts on a byte boundary.
                for (int i = 0; i < 8; i++)
                    readByte();
                state = END;
                continue;
            }
            window[windowPos] = (byte) c;
            windowPos = (windowPos + 1) & 32767;
            b[off + done++] = (byte) c;
        }
        // Returns -1 only when a non-empty request got no bytes, which happens once state is END.
        return done == 0 && len > 0 ? -1 : done;
    }

    /**
     * Truncated input fails with EOFException instead of ending the stream early.
     */
    private int readByte() throws IOException {
        int c;
        if ((c = source.read()) == -1)
            throw new EOFException("Unexpected end of gzip content");
        return c;
    }

    private void readGzipHeader() throws IOException {
        // The two gzip ID bytes, then compression method 8, deflate.
        if (readByte() != 0x1f || readByte() != 0x8b || readByte() != 8)
            throw new IOException("Invalid gzip header");
        int flags = readByte();
        // Six bytes: a four-byte time, the extra flags and the system byte.
        for (int i = 0; i < 6; i++)
            readByte(); // time, extra flags, system
        // FEXTRA: a little-endian two-byte length, then that many bytes.
        if ((flags & 4) != 0) {
            int extra = readByte() | (readByte() << 8);
            while (extra-- > 0)
                readByte();
        }
        if ((flags & 8) != 0)
            while (readByte() != 0) { } // file name
        if ((flags & 16) != 0)
            while (readByte() != 0) { } // comment
        // FHCRC: a two-byte header CRC, skipped unchecked.
        if ((flags & 2) != 0) {
            readByte();
            readByte();
        }
    }

    /**
     * Returns the next n bits, least significant first, refilling a byte at a time, e.g. n = 3 on
     * an empty buffer reads one byte, returns its low 3 bits and keeps the other 5; n = 0 returns
     * 0 without reading.
     */
    private int bits(int n) throws IOException {
        while (bitCount < n) {
            bitBuffer |= readByte() << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    // Reads one symbol, one bit at a time, codes of each length in order
    private int decode(int[] counts, int[] symbols) throws IOException {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            // Huffman codes are packed most significant bit first, so each new bit is appended at
            // the low end.
            code |= bits(1);
            int count = counts[len];
            // Canonical codes of one length are consecutive from first, and index counts the
            // symbols of shorter lengths; e.g. with one code of length 1 and two of length 2, bit
            // 0 gives symbols[0], and bits 1,0 and 1,1 give symbols[1] and symbols[2].
            if (code - first < count)
                return symbols[index + code - first];
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        // No code matched within 15 bits.
        throw new IOException("Invalid deflate code");
    }

    private static int[] counts(int[] lengths, int offset, int n) {
        int[] counts = new int[16];
        for (int i = 0; i < n; i++)
            counts[lengths[offset + i]]++;
        // Length 0 marks an unused symbol, so it is not counted as a code.
        counts[0] = 0;
        return counts;
    }

    private static int[] symbols(int[] lengths, int offset, int n, int[] counts) {
        int[] next = new int[16];
        // next[len] becomes the first slot for symbols of that length, so symbols are ordered by
        // code length, then by value, as canonical codes require.
        for (int len = 1; len < 15; len++)
            next[len + 1] = next[len] + counts[len];
        int[] symbols = new int[n];
        for (int i = 0; i < n; i++)
            if (lengths[offset + i] != 0)
                symbols[next[lengths[offset + i]]++] = i;
        return symbols;
    }

    /**
     * Literal/length code lengths come first in the array, and the distance code lengths follow
     * straight after.
     */
    private void useCodes(int[] lengths, int literals, int distances) {
        literalCounts = counts(lengths, 0, literals);
        literalSymbols = symbols(lengths, 0, literals, literalCounts);
        distanceCounts = counts(lengths, literals, distances);
        distanceSymbols = symbols(lengths, literals, distances, distanceCounts);
    }

    private void readBlockHeader() throws IOException {
        lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            // A stored block starts on a byte boundary, so pending bits are dropped; LEN must
            // equal the complement of NLEN, e.g. length 5 needs a check value of 0xfffa.
            bitBuffer = bitCount = 0;
            int length = readByte() | (readByte() << 8);
            int check = readByte() | (readByte() << 8);
            if (length != (~check & 0xffff))
                throw new IOException("Invalid stored block length");
            storedLeft = length;
            state = STORED;
        } else if (type == 1) {
            // Fixed code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and 280-287 use
            // 8, and all 32 distance codes use 5; the array holds 288 + 32 = 320 entries.
            int[] lengths = new int[320];
            for (int i = 0; i < 288; i++)
                lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
            for (int i = 288; i < 320; i++)
                lengths[i] = 5;
            useCodes(lengths, 288, 32);
            state = CODES;
        } else if (type == 2) {
            // HLIT, HDIST and HCLEN: the counts of literal/length, distance and code-length codes.
            int literals = bits(5) + 257;
            int distances = bits(5) + 1;
            int codeLengths = bits(4) + 4;
            int[] lengths = new int[19];
            // Code-length symbols the header leaves out keep length 0.
            for (int i = 0; i < codeLengths; i++)
                lengths[CODE_LENGTH_ORDER[i]] = bits(3);
            int[] lengthCounts = counts(lengths, 0, 19);
            int[] lengthSymbols = symbols(lengths, 0, 19, lengthCounts);
            lengths = new int[320];
            // Literal and distance lengths are read as one run, so a repeat may cross from one
            // table into the other.
            for (int i = 0; i < literals + distances; ) {
                int symbol = decode(lengthCounts, lengthSymbols);
                if (symbol < 16) {
                    lengths[i++] = symbol;
                } else {
                    int value = 0, repeat;
                    // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
                    // writes 11 to 138 zeros.
                    if (symbol == 16) {
                        if (i == 0)
                            throw new IOException("Invalid deflate code lengths");
                        value = lengths[i - 1];
                        repeat = 3 + bits(2);
                    } else if (symbol == 17) {
                        repeat = 3 + bits(3);
                    } else {
                        repeat = 11 + bits(7);
                    }
                    // A repeat may not run past the number of lengths the header declared.
                    if (i + repeat > literals + distances)
                        throw new IOException("Invalid deflate code lengths");
                    while (repeat-- > 0)
                        lengths[i++] = value;
                }
            }
            useCodes(lengths, literals, distances);
            state = CODES;
        } else {
            // Block type 3 is reserved.
            throw new IOException("Invalid deflate block type");
        }
    }
}
