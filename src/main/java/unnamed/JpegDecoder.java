/*
 * Decodes a baseline JPEG held in memory into an RGB Image. decode copies the input stream into a
 * byte buffer, and decodeBytes walks its marker segments with a shared cursor (data, position,
 * limit): quantisation segments fill quantTables, the SOF0 header sets the dimensions, sampling
 * and padded planes, Huffman segments fill the BitTreeDecoders, and each scan is decoded by
 * readScan. readScan turns each 8x8 block into pixels through dequantisation, zigzag reordering,
 * idct and storeBlock, and at end of image toImage turns the planes into packed RGB. A non-zero
 * position marks an instance as used, so each instance decodes once and createDecoder supplies
 * fresh ones. decodeScaled first searches the leading segments for an embedded JPEG whose frame is
 * big enough, decodes from there, and scales the result.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Simple baseline JPEG decoder.
 * <p>
 * Only baseline (SOF0) frames are supported; other frame types
 * are rejected with a decode error.
 * </p>
 */

public final class JpegDecoder extends ImageDecoder {
  
    /**
     * Four tables of 64 entries, indexed by the id nibble of a quantisation segment
     * (readQuantTables refuses ids of 4 or more). Entries stay in stream order and are multiplied
     * with coefficients before the zigzag reordering.
     */
    private int[][] quantTables = new int[ 4 ][ 64 ];
    /**
     * Indexed by the component id from the frame header (0 to 5), not by position; filled with
     * fresh objects at the start of each decodeBytes call.
     */
    private JpegComponent[] components = new JpegComponent[ 6 ];
    /**
     * DC and AC Huffman tables indexed by table id; readHuffmanTables only fills ids 0 and 1, and
     * readScan picks one per scan component.
     */
    private BitTreeDecoder[] dcTables = new BitTreeDecoder[ 4 ];
    private BitTreeDecoder[] acTables = new BitTreeDecoder[ 4 ];
    /**
     * One byte plane per component, each paddedWidth * paddedHeight bytes, allocated by
     * readFrameHeader; readScan writes plane i for the i-th component listed in the scan, and
     * toImage reads planes 0 to 2.
     */
    private byte[][] planes = new byte[ 5 ][];

    private int width = 0;
    private int height = 0;
    /**
     * Width and height rounded up to whole MCUs, so every decoded block fits inside a plane;
     * toImage drops the extra columns and rows.
     */
    private int paddedWidth = 0;
    private int paddedHeight = 0;
    private int componentCount = 0;
    
    /**
     * Largest sampling factors over all frame components; they set the MCU size in pixels
     * (maxHSamp * 8 by maxVSamp * 8). They start at 0 and only grow, which works because an
     * instance decodes once.
     */
    private int maxHSamp = 0;
    private int maxVSamp = 0;
    private int mcuCols = 0;
    private int mcuRows = 0;

    /**
     * Maps a coefficient's index in coded order to its row-major position in the 8x8 block, used
     * by readScan as output[zigzag[m]] = block[m].
     */
    private int[] zigzag = new int[]{
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40,
        48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29,
        22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54,
        47, 55, 62, 63};

    /**
     * Pixel values of the last block produced by idct, row-major, 0 to 255; storeBlock reads them.
     * readScan's local array of the same name shadows this field.
     */
    private int[] block = new int[ 64 ];
    
    /**
     * Input cursor shared by all readers: position advances from the start offset toward limit,
     * and readByte returns 0 once they meet instead of failing.
     */
    private byte[] data = null;
    private int position = 0;
    private int limit = 0;
    
    /**
     * Lists the single MIME type handled, image/jpeg.
     */
    public final Enumeration getMimeTypes() {
        Vector list = new Vector(1);
        list.addElement("image/jpeg");
        return list.elements();
    }
    
    /**
     * Returns a new instance because a decoder refuses a second decode once its position has
     * moved.
     */
    public final ImageDecoder createDecoder() {
        return new JpegDecoder();
    }
    
    /**
     * Only the first size() bytes of the collected buffer are passed on as input.
     */
    public final Image decode(InputStream input) {
        ByteBufferStream output = new ByteBufferStream((byte) 0);
        Platform.copyStream(input, output);
        return decodeBytes(output.getBuffer(), 0, output.size());
    }

    /**
     * Parses marker segments in order until end of image, then builds the image; any failure,
     * including a checked Exception, reaches the caller through rethrow. Segments are handled as
     * they arrive, so tables must precede the scan that uses them.
     */
    private Image decodeBytes(byte[] data, int offset, int length) {
        try {
            // Position is 0 only before the first decode or after decodeScaled resets it, so a
            // second call on the same instance fails here.
            if (this.position != 0) {
                throw new Exception("Decoder cannot be reused");
            }
            this.data = data;
            this.position = offset;
            this.limit = offset + length;
            // Components and Huffman tables are recreated for every decode, so values from frame
            // and table segments land in new objects.
            for (int i = 0; i < 6; i++) {
                components[ i ] = new JpegComponent();
            }
            for (int i = 0; i < 4; i++) {
                dcTables[ i ] = new BitTreeDecoder();
                acTables[ i ] = new BitTreeDecoder();
            }
            // Data must start with the start-of-image marker 0xffd8.
            if (readWord() != 0xffd8) {
                throw new Exception("Not a JPEG image");
            }
            while (true) {
                int marker = readWord();
                // Besides bad markers, this also catches running out of input, since readWord then
                // returns 0; a stream that ends before 0xffd9 fails here.
                if ((marker & 0xff00) != 0xff00) {
                    throw new Exception("Image format error");
                }
                switch (marker) {
                    // Baseline frame header; the only frame type accepted.
                    case 0xffc0:
                        if (!readFrameHeader()) {
                            throw new Exception("Image decode error");
                        }
                        break;
                    // Every other code from 0xffc1 to 0xffcf except 0xffc4 is refused, so frames
                    // other than baseline never decode.
                    case 0xffc1:
                    case 0xffc2:
                    case 0xffc3:
                    case 0xffc5:
                    case 0xffc6:
                    case 0xffc7:
                    case 0xffc8:
                    case 0xffc9:
                    case 0xffca:
                    case 0xffcb:
                    case 0xffcc:
                    case 0xffcd:
                    case 0xffce:
                    case 0xffcf:
                        throw new Exception("Image decode error");
                    case 0xffc4:
                        if (!readHuffmanTables()) {
                            throw new Exception("Image decode error");
                        }
                        break;
                    // readScan consumes the entropy-coded data and rewinds position to the marker
                    // that ends the scan, so the loop reads that marker next.
                    case 0xffda:
                        if (!readScan()) {
                            throw new Exception("Image decode error");
                        }
                        break;
                    case 0xffdb:
                        if (!readQuantTables()) {
                            throw new Exception("Image decode error");
                        }
                        break;
                    // End of image: the planes are complete and are converted to the result.
                    case 0xffd9:
                        return toImage();
                    // Segment whose length must be exactly 4; the following word is read and
                    // ignored. Restart markers are handled wherever readScan meets them.
                    case 0xffdd:
                        if (readWord() != 4) {
                            throw new Exception("Image decode error");
                        }
                        readWord();
                        break;
                    // These markers have no length field, so nothing follows them to skip.
                    case 0xffd0:
                    case 0xffd1:
                    case 0xffd2:
                    case 0xffd3:
                    case 0xffd4:
                    case 0xffd5:
                    case 0xffd6:
                    case 0xffd7:
                    case 0xff01:
                        break;
                    // The length word counts its own two bytes, so a segment of length 16 skips 14
                    // more bytes.
                    default:
                        skip(readWord() - 2);
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow never returns; the throw only satisfies the compiler's flow analysis.
            throw rethrow(t);
        }
    }
    
    /**
     * Picks the data to decode, either the whole file or an embedded JPEG whose frame is at least
     * the target size, then decodes it with decodeBytes and shrinks the result with scale. The
     * search uses the same cursor, so it is reset before decodeBytes runs.
     */
    public final Image decodeScaled(InputStream input, 
                                    int maxWidth, 
                                    int maxHeight) {
        ByteBufferStream output = new ByteBufferStream((byte) 0);
        Platform.copyStream(input, output);
        byte[] bytes = output.getBuffer();
        int length = output.size();
        try {
            if (position != 0) {
                throw new Exception("Decoder cannot be reused");
            }
            data = bytes;
            position = 0;
            limit = length;
            if (readWord() != 0xffd8) {
                throw new Exception("Not a JPEG image");
            }
            // Stays 0, meaning the full image, unless a suitable embedded frame is found.
            int offset = 0;
            int thumbnailOffset = 0;
            // Keeps scanning while the marker has all bits of 0xffa0 set: 0xffe1 & 0xffa0 is
            // 0xffa0, so it continues, but 0xffdb gives 0xff80 and stops the search.
            while ((readWord() & 0xffa0) == 0xffa0) {
                // Segment length without its own two bytes; end marks the first byte after the
                // segment.
                int count = readWord() - 2;
                int end = position + count;
                // look for an embedded JPEG thumbnail inside the segment
                while (position + 1 < end) {
                    // If the first byte is not 0xff only that byte is consumed; otherwise two
                    // bytes are consumed whether or not the second is 0xd8.
                    if (readByte() != 0xff || readByte() != 0xd8) {
                        continue;
                    }
                    // Offset of the 0xff of the embedded start-of-image marker.
                    thumbnailOffset = position - 2;
                    int marker;
                    // Walks the embedded data's marker segments until its frame header, a scan
                    // start or an end of image.
                    loop: while ((marker = readWord()) != 0xffda && marker != 0xffd9) {
                        switch (marker) {
                            case 0xffc0:
                                // Skips the segment length (2 bytes) and the sample precision (1
                                // byte) to reach height and width.
                                skip(3);
                                int h = readWord();
                                int w = readWord();
                                // Target size worked out by scaledWidth and scaledHeight for these
                                // frame dimensions and bounds.
                                int sw = scaledWidth(w, h, maxWidth, maxHeight);
                                int sh = scaledHeight(w, h, maxWidth, maxHeight);
                                if (w >= sw && h >= sh) {
                                    // The thumbnail is large enough, decode
                                    // it instead of the full image.
                                    offset = thumbnailOffset;
                                    // decodeBytes is then given the rest of the buffer from the
                                    // embedded start onward; it stops at the first end-of-image
                                    // marker, which belongs to the embedded image.
                                    length -= offset;
                                }
                                // Only the first frame header inside the segment is examined,
                                // whether or not it qualifies.
                                break loop;
                            case 0xffd0:
                            case 0xffd1:
                            case 0xffd2:
                            case 0xffd3:
                            case 0xffd4:
                            case 0xffd5:
                            case 0xffd6:
                            case 0xffd7:
                            case 0xff01:
                                break;
                            default:
                                skip(readWord() - 2);
                        }
                    }
                    // Only the first 0xff 0xd8 pair found in a segment is examined.
                    break;
                }
                // skip moves by a signed amount, so this also rewinds when the walk above read
                // past the segment end.
                skip(end - position); // skip the rest of the segment
                // The search ends after the first segment holding a start-of-image pair, even if
                // its frame was too small, in which case offset stays 0.
                if (thumbnailOffset != 0) {
                    break;
                }
            }
            // Puts the cursor back in its unused state so decodeBytes' reuse check passes.
            data = null;
            position = 0;
            limit = 0;
            return scale(decodeBytes(bytes, offset, length), 
                         maxWidth, maxHeight);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a quantisation segment that may hold several tables, each a tag byte plus 64 entries.
     * The tag's high nibble must be 0 (8-bit entries) and the id below 4. It succeeds only if the
     * tables use the length exactly: length 67 leaves 65, one table, then 0; length 132 holds two
     * tables.
     */
    private boolean readQuantTables() {
        int length = readWord() - 2;
        while (length > 0) {
            int tag = readByte();
            length--;
            int id = tag & 15;
            if ((tag >> 4) != 0 || id >= 4) {
                return false;
            }
            for (int i = 0; i < 64; i++) {
                quantTables[ id ][ i ] = readByte();
            }
            length -= 64;
        }
        return length == 0;
    }

    /**
     * Reads the baseline frame header: the length word is ignored and precision must be 8. It
     * records each component's sampling nibbles and quantisation table id under its component id,
     * tracks the largest sampling factors, and sizes the MCU grid and planes. For example, width
     * 100 with maxHSamp 2 gives 16-pixel MCUs, mcuCols (100 + 15) / 16 = 7 and paddedWidth 112.
     */
    private boolean readFrameHeader() {
        readWord();
        if (readByte() != 8) {
            return false;
        }
        height = readWord();
        width = readWord();
        // A zero dimension would leave empty planes and no MCUs, so it is refused.
        if (height == 0 || width == 0) {
            return false;
        }
        componentCount = readByte();
        for (int i = 0; i < componentCount; i++) {
            int id;
            // Ids above 5 would fall outside the six-slot components array.
            if ((id = readByte()) > 5) {
                return false;
            }
            int samp = readByte();
            int qid = readByte();
            components[ id ].hSamp = samp >> 4;
            components[ id ].vSamp = samp & 15;
            components[ id ].quantTable = qid;
            // Zero sampling factors are refused; storeBlock divides by them, and MCUs would
            // contain no blocks.
            if (components[ id ].hSamp == 0
                    || components[ id ].vSamp == 0) {
                return false;
            }
            if (maxHSamp < components[ id ].hSamp) {
                maxHSamp = components[ id ].hSamp;
            }
            if (maxVSamp < components[ id ].vSamp) {
                maxVSamp = components[ id ].vSamp;
            }
        }
        // Ceiling division so a partial MCU at the right or bottom edge still counts.
        mcuCols = (width + (maxHSamp << 3) - 1) / (maxHSamp << 3);
        mcuRows = (height + (maxVSamp << 3) - 1) / (maxVSamp << 3);
        paddedWidth = (mcuCols * maxHSamp) << 3;
        paddedHeight = (mcuRows * maxVSamp) << 3;
        for (int i = 0; i < componentCount; i++) {
            planes[ i ] = new byte[ paddedWidth * paddedHeight ];
        }
        return true;
    }

    /**
     * Reads a Huffman segment that may hold several tables. The tag's low nibble selects the id
     * (only 0 and 1 accepted) and bit 4 selects AC over DC. Sixteen counts give how many codes
     * have each length 1 to 16, then the symbols follow, and each is inserted with its code length
     * in stream order. The loop ends once the remaining count is no longer positive.
     */
    private boolean readHuffmanTables() {
        int[] counts = new int[ 16 ];
        int count = readWord() - 2;
        while (count > 0) {
            int tag = readByte();
            count--;
            int id = tag & 15;
            int ac = (tag >> 4) & 1;
            if (id >= 2) {
                return false;
            }
            BitTreeDecoder decoder;
            if (ac == 0) {
                decoder = dcTables[ id ];
            } else {
                decoder = acTables[ id ];
            }
            for (int i = 0; i < 16; i++) {
                counts[ i ] = readByte();
            }
            count -= 16;
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < counts[ i ]; j++) {
                    int k = readByte();
                    count--;
                    decoder.insert(i + 1, k);
                }
            }
        }
        return true;
    }
    
    /**
     * Decodes the entropy-coded data of one scan into the planes, MCU by MCU, until a marker other
     * than a restart marker appears, then rewinds the cursor to that marker. Bytes are read
     * through a small int buffer: bufferByteCount is the current byte, bufferBitCount the bits
     * already used in it (0 to 7), and bufferLength the bytes left from the current one on. It
     * returns false when the data runs out while decoding a Huffman code.
     */
    private boolean readScan() {
        int[] comps = new int[ 4 ];
        int[] dcids = new int[ 4 ];
        int[] acids = new int[ 4 ];
        int[] indices = new int[ 4 ];

        readWord();
        int components;
        // A scan lists between 1 and 4 components.
        if ((components = readByte()) <= 0 || components > 4) {
            return false;
        }
        for (int i = 0; i < components; i++) {
            int id;
            if ((id = readByte()) > 5) {
                return false;
            }
            comps[ i ] = id;
            int dcacid = readByte();
            // High nibble selects the DC table, low nibble the AC table; values above 4 are
            // refused.
            dcids[ i ] = dcacid >> 4;
            acids[ i ] = dcacid & 15;
            if (dcids[ i ] > 4 || acids[ i ] > 4) {
                return false;
            }
        }
        // Skips the three bytes after the component list; baseline decoding here does not use
        // them.
        skip(3);
        // DC predictors, one per scan component, reset to 0 at the start and at each restart
        // marker.
        int[] last = new int[ 4 ];
        // Local block of 100 entries: zero runs can push k past 63 before the end check, for
        // example a 15-zero run at k = 63 plus one coefficient writes index 78, which still fits.
        int[] block = new int[ 100 ];
        int[] output = new int[ 64 ];
        // Refills happen when 30 or fewer bytes remain and append at most 100 bytes, so the buffer
        // never holds more than 130 of its 140 slots.
        int[] buffer = new int[ 140 ];
        int bufferLength = 0;
        int bufferBitCount = 0;
        int bufferByteCount = 0;
        boolean eoiReached = false;
        RingBuffer ring = new RingBuffer();
        for (int i = 0; i < 4; i++) {
            indices[ i ] = 0;
            last[ i ] = 0;
        }
        // The ring shares the byte buffer with this method; head, tail and size are copied in
        // before each Huffman decode and back out after it.
        ring.data = buffer;
        // Each pass of this loop decodes one MCU; the loop only ends through a return, and a
        // restart marker continues it from the first component.
        restart: while (true) {
            for (int i = 0; i < components; i++) {
                
                BitTreeDecoder dc = dcTables[ dcids[ i ] ];
                BitTreeDecoder ac = acTables[ acids[ i ] ];

                int comp = comps[ i ];
                // Counts the blocks of this component in the current MCU, hSamp * vSamp of them.
                int j = 0;
                while (j < this.components[ comp ].hSamp
                        * this.components[ comp ].vSamp) {
                    // Index of the next coefficient in coded order; 0 is the DC coefficient.
                    int k = 0;
                    while (true) {
                        // leaving this block means the coded data has
                        // ended and a marker has to be searched for
                        coded: {
                            if (k < 64) {
                                // Before each code, the unread bytes move to the front of the
                                // buffer and up to 100 more are appended, so a code and its extra
                                // bits rarely cross the buffer end.
                                if (bufferLength <= 30 && !eoiReached) {
                                    for (int m = 0; m < bufferLength; m++) {
                                        buffer[ m ] = buffer[ bufferByteCount + m ];
                                    }
                                    bufferByteCount = 0;
                                    int length;
                                    if ((length = readInto(buffer, bufferLength)) == -1) {
                                        eoiReached = true;
                                    } else {
                                        bufferLength += length;
                                    }
                                }
                                ring.head = bufferByteCount;
                                ring.tail = bufferBitCount;
                                ring.size = bufferLength;
                                boolean found;
                                int code;
                                if (k == 0) {
                                    found = dc.decode(ring);
                                    code = BitTreeDecoder.value;
                                } else {
                                    found = ac.decode(ring);
                                    code = BitTreeDecoder.value;
                                }
                                // The ring's tail comes back as a bit count, reduced modulo 8 to
                                // an offset within the current byte.
                                int bitCount = ring.tail;
                                bufferByteCount = ring.head;
                                bufferLength = ring.size;
                                bufferBitCount = bitCount % 8;
                                // No bytes left in the middle of a block: the scan fails.
                                if (bufferLength <= 0) {
                                    return false;
                                }
                                if (found) {
                                    // Holds up to four raw bytes with the extra bits; with up to 7
                                    // bits of the first byte already used this still covers 25
                                    // bits.
                                    int[] bytes = new int[ 4 ];
                                    if (k == 0) {
                                        int diff;
                                        // For a DC coefficient the symbol is the number of extra
                                        // bits to read; 0 means the difference from the predictor
                                        // is 0.
                                        if (code != 0) {
                                            int length = code;
                                            int bits = 0;
                                            int shift = bufferBitCount;
                                            // At a byte boundary a 0xff byte followed by more 0xff
                                            // fill bytes is skipped to the last one; if the byte
                                            // after it is not 0, a marker has begun and the block
                                            // is abandoned for the marker search. A 0 that follows
                                            // 0xff is a stuffed byte and is skipped.
                                            if (bufferBitCount == 0) {
                                                if (buffer[ bufferByteCount ] == 0xff) {
                                                    while (buffer[ bufferByteCount + 1 ]
                                                            == 0xff) {
                                                        bufferByteCount += 1;
                                                        bufferLength -= 1;
                                                    }
                                                    if (buffer[ bufferByteCount + 1 ]
                                                            != 0) {
                                                        break coded;
                                                    }
                                                } else if (buffer[ bufferByteCount ]
                                                        == 0 && buffer[ bufferByteCount
                                                        - 1 ] == 0xff) {
                                                    bufferByteCount += 1;
                                                    bufferLength -= 1;
                                                    if (buffer[ bufferByteCount ]
                                                            == 0xff) {
                                                        while (buffer[ bufferByteCount
                                                                + 1 ] == 0xff) {
                                                            bufferByteCount += 1;
                                                            bufferLength -= 1;
                                                        }
                                                        if (buffer[ bufferByteCount
                                                            + 1 ] != 0) {
                                                            break coded;
                                                        }
                                                    }
                                                }
                                            }
                                            // Takes bytes until the needed bits are covered.
                                            // Example: bit offset 5 and 6 bits needed takes the
                                            // current byte's last 3 bits and moves to the next
                                            // byte, then takes 3 bits of that byte, leaving the
                                            // offset at 3.
                                            while (length > 0 && bits
                                                    < 4) {
                                                int bitsRead = 8 - bufferBitCount;
                                                bytes[ bits ] = buffer[ bufferByteCount ];
                                                if (length >= bitsRead) {
                                                    bufferByteCount += 1;
                                                    bufferBitCount = 0;
                                                    bufferLength -= 1;
                                                } else {
                                                    bufferBitCount += length;
                                                }
                                                length -= bitsRead;
                                                bits += 1;
                                                // After moving to a new byte, the same fill,
                                                // stuffed-byte and marker checks are repeated.
                                                if (bufferBitCount == 0) {
                                                    if (buffer[ bufferByteCount ]
                                                            == 0xff) {
                                                        while (buffer[ bufferByteCount + 1 ]
                                                                == 0xff) {
                                                            bufferByteCount += 1;
                                                            bufferLength -= 1;
                                                        }
                                                        if (buffer[ bufferByteCount + 1 ]
                                                                != 0) {
                                                            break coded;
                                                        }
                                                    } else if (buffer[ bufferByteCount ]
                                                            == 0 && buffer[ bufferByteCount
                                                            - 1 ] == 0xff) {
                                                        bufferByteCount += 1;
                                                        bufferLength -= 1;
                                                        if (buffer[ bufferByteCount ]
                                                                == 0xff) {
                                                            while (buffer[ bufferByteCount
                                                                    + 1 ] == 0xff) {
                                                                bufferByteCount += 1;
                                                                bufferLength -= 1;
                                                            }
                                                            if (buffer[ bufferByteCount
                                                                    + 1 ] != 0) {
                                                                break coded;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            int value;
                                            // The shift binds after the additions, so the 32-bit
                                            // big-endian value is shifted by the starting bit
                                            // offset and the extra bits sit at the top.
                                            if ((value = ((bytes[ 0 ] & 255) 
                                                     << 24) 
                                                     + ((bytes[ 1 ] & 255) << 16)
                                                     + ((bytes[ 2 ] & 255) << 8)
                                                     + (bytes[ 3 ] & 255) 
                                                     << shift) >= 0) {
                                                // A top bit of 0 means a negative difference: with 3
                                                // bits 010, ~value gives 101 = 5 and diff is -5;
                                                // with 110 the value is negative and diff is 6.
                                                diff = 0 - (~value >>> (32 - code));
                                            } else {
                                                diff = value >>> (32 - code);
                                            }
                                        } else {
                                            diff = 0;
                                        }
                                        // The DC value is the running sum of differences for this
                                        // scan component.
                                        last[ i ] += diff;
                                        block[ k ] = last[ i ];
                                        k++;
                                        continue;
                                    }
                                    // End of block: every remaining coefficient is zero.
                                    if (code == 0) {
                                        while (k < 64) {
                                            block[ k ] = 0;
                                            k++;
                                        }
                                        continue;
                                    }
                                    // Run of sixteen zero coefficients with no value after it.
                                    if (code == 0xf0) {
                                        int m = 0;
                                        while (m < 16) {
                                            block[ k ] = 0;
                                            k++;
                                            m++;
                                        }
                                        continue;
                                    }
                                    // High nibble is the count of zeros before the coefficient,
                                    // low nibble the count of extra bits for its value.
                                    int run = code >> 4;
                                    int length = code & 15;
                                    int l = 0;
                                    while (l < run) {
                                        block[ k ] = 0;
                                        k++;
                                        l++;
                                    }
                                    if (length != 0) {
                                        int remaining = length;
                                        int bits = 0;
                                        int shift = bufferBitCount;
                                        if (bufferBitCount == 0) {
                                            if (buffer[ bufferByteCount ] == 0xff) {
                                                while (buffer[ bufferByteCount + 1 ]
                                                        == 0xff) {
                                                    bufferByteCount += 1;
                                                    bufferLength -= 1;
                                                }
                                                if (buffer[ bufferByteCount + 1 ]
                                                        != 0) {
                                                    break coded;
                                                }
                                            } else if (buffer[ bufferByteCount ]
                                                    == 0 && buffer[ bufferByteCount
                                                    - 1 ] == 0xff) {
                                                bufferByteCount += 1;
                                                bufferLength -= 1;
                                                if (buffer[ bufferByteCount ]
                                                        == 0xff) {
                                                    while (buffer[ bufferByteCount
                                                            + 1 ] == 0xff) {
                                                        bufferByteCount += 1;
                                                        bufferLength -= 1;
                                                    }
                                                    if (buffer[ bufferByteCount
                                                        + 1 ] != 0) {
                                                        break coded;
                                                    }
                                                }
                                            }
                                        }
                                        // Gathers the extra bits with the same byte and bit
                                        // stepping as the DC case.
                                        while (remaining > 0 && bits
                                                < 4) {
                                            int bitsRead = 8 - bufferBitCount;
                                            bytes[ bits ] = buffer[ bufferByteCount ];
                                            if (remaining >= bitsRead) {
                                                bufferByteCount += 1;
                                                bufferBitCount = 0;
                                                bufferLength -= 1;
                                            } else {
                                                bufferBitCount += remaining;
                                            }
                                            remaining -= bitsRead;
                                            bits += 1;
                                            if (bufferBitCount == 0) {
                                                if (buffer[ bufferByteCount ]
                                                        == 0xff) {
                                                    while (buffer[ bufferByteCount + 1 ]
                                                            == 0xff) {
                                                        bufferByteCount += 1;
                                                        bufferLength -= 1;
                                                    }
                                                    if (buffer[ bufferByteCount + 1 ]
                                                            != 0) {
                                                        break coded;
                                                    }
                                                } else if (buffer[ bufferByteCount ]
                                                        == 0 && buffer[ bufferByteCount
                                                        - 1 ] == 0xff) {
                                                    bufferByteCount += 1;
                                                    bufferLength -= 1;
                                                    if (buffer[ bufferByteCount ]
                                                            == 0xff) {
                                                        while (buffer[ bufferByteCount
                                                                + 1 ] == 0xff) {
                                                            bufferByteCount += 1;
                                                            bufferLength -= 1;
                                                        }
                                                        if (buffer[ bufferByteCount
                                                                + 1 ] != 0) {
                                                            break coded;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        int value;
                                        int diff;
                                        if ((value = ((bytes[ 0 ] & 255) 
                                                 << 24) 
                                                 + ((bytes[ 1 ] & 255) << 16)
                                                 + ((bytes[ 2 ] & 255) << 8)
                                                 + (bytes[ 3 ] & 255)
                                                 << shift) >= 0) {
                                            // Same sign rule as the DC case, using the bit count
                                            // from the low nibble.
                                            diff = 0 - (~value >>> (32 - length));
                                        } else {
                                            diff = value >>> (32 - length);
                                        }
                                        block[ k ] = diff;
                                        k++;
                                    }
                                    continue;
                                }
                            } else if (k <= 64) {
                                // Dequantises in coded order with this component's table, then
                                // moves each value to its row-major position for idct.
                                int[] qt = quantTables[ this.components[ comp ].quantTable ];
                                for (int m = 0; m < 64; m++) {
                                    block[ m ] *= qt[ m ];
                                    output[ zigzag[ m ] ] = block[ m ];
                                }
                                idct(output);
                                // idct leaves the pixels in the field block, which storeBlock
                                // copies into the plane of the i-th scan component.
                                storeBlock(comp, indices[ i ], this.block, planes[ i ]);
                                // Running block number of this scan component; storeBlock derives
                                // the MCU and the block's place in it from it.
                                indices[ i ] += 1;
                                j++;
                                break;
                            }
                        }
                        // Reached when a marker interrupted the coded data or the buffer ran out;
                        // scans byte by byte for a real marker.
                        do {
                            int first = buffer[ bufferByteCount ];
                            int second = buffer[ bufferByteCount + 1 ];
                            // 0xff 0xff is fill and 0xff 0x00 is a stuffed byte, so neither is
                            // taken as a marker.
                            if (first != 0xff || second == 0xff
                                    || second == 0) {
                                if (bufferLength <= 30
                                        && !eoiReached) {
                                    for (int m = 0; m < bufferLength; m++) {
                                        buffer[ m ]
                                                = buffer[ bufferByteCount + m ];
                                    }
                                    bufferByteCount = 0;
                                    int length;
                                    if ((length = readInto(buffer, bufferLength)) == -1) {
                                        eoiReached = true;
                                    } else {
                                        bufferLength += length;
                                    }
                                }
                                // Steps past one byte that is not a marker.
                                bufferByteCount++;
                                bufferLength--;
                            } else if (second >= 0xd0 && second <= 0xd7) {
                                // restart marker: reset predictions and
                                // start again with the first component
                                for (int m = 0; m < 4; m++) {
                                    last[ m ] = 0;
                                }
                                // Moves past the two marker bytes; decoding resumes at bit 0 of
                                // the next byte.
                                bufferByteCount += 2;
                                bufferBitCount = 0;
                                bufferLength -= 2;
                                continue restart;
                            } else {
                                // The buffered bytes not yet used are handed back, so position
                                // points at the 0xff of the marker for decodeBytes to read.
                                skip(-bufferLength);
                                return true;
                            }

                        } while (bufferLength > 0);
                        // No marker before the buffer emptied; the cursor stays where buffering
                        // left it.
                        return true;
                    }
                }
            }
        }
    }
    
    /**
     * Divides by 2^bits rounding halves upward: roundShift(458752, 18) is (458752 + 131072) >> 18
     * = 2.
     */
    private static int roundShift(int a, int bits) {
        return (a + (1 << (bits - 1))) >> bits;
    }

    /**
     * Limits a pixel value to 0 to 255.
     */
    private static int clamp(int a) {
        if (a > 255) {
            a = 255;
        } else if (a < 0) {
            a = 0;
        }
        return a;
    }

    /**
     * Integer two-pass inverse DCT. The first pass transforms the columns of data, which here is
     * the coefficient array and shadows the byte field, into tmp with two extra bits kept. The
     * second pass transforms the rows, adds 128 and clamps into the field block. Example: only
     * data[0] = 10 gives 40 in column 0 of tmp, then roundShift(40 << 13, 18) + 128 = 129 for
     * every pixel.
     */
    private void idct(int[] data) {
        int k = 0;
        int[] tmp = new int[ 64 ];
        int v1, v2, v3, v4, v5, v6, v7, v8, v9,
                v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21,
                v22, v23, v24, v25, v26, v27, v28, v29, v30, v31, v32, v33,
                v34, v35, v36;
        int a;
        int idx = 0, x = 0;
        for (int i = 8; i > 0; i--) {
            // A column with only its first entry non-zero transforms to a constant column; the
            // full path would give roundShift(dc << 13, 11), which equals dc << 2.
            if ((data[ idx + 8 ] | data[ idx + 16 ] | data[ idx + 24 ]
                    | data[ idx + 32 ] | data[ idx + 40 ] | data[ idx + 48 ]
                    | data[ idx + 56 ]) == 0) {
                a = data[ idx ] << 2;
                tmp[ x ] = a;
                tmp[ x + 8 ] = a;
                tmp[ x + 16 ] = a;
                tmp[ x + 24 ] = a;
                tmp[ x + 32 ] = a;
                tmp[ x + 40 ] = a;
                tmp[ x + 48 ] = a;
                tmp[ x + 56 ] = a;
                idx++;
                x++;
                continue;
            }
            v1 = data[ 16 + idx ];
            v2 = data[ 48 + idx ];
            v3 = (v1 + v2) * 4433;
            v4 = v3 + v2 * -15137;
            v5 = v3 + v1 * 6270;
            v6 = data[ idx ];
            v7 = data[ 32 + idx ];
            // Even entries are scaled by << 13, so the whole pass works in 13-bit fixed point.
            v8 = (v6 + v7) << 13;
            v9 = (v6 - v7) << 13;
            v10 = v8 + v5;
            v11 = v8 - v5;
            v12 = v9 + v4;
            v13 = v9 - v4;
            v14 = data[ 56 + idx ];
            v15 = data[ 40 + idx ];
            v16 = data[ 24 + idx ];
            v17 = data[ 8 + idx ];
            v18 = v14 + v17;
            v19 = v15 + v16;
            v20 = v14 + v16;
            v21 = v15 + v17;
            v22 = (v20 + v21) * 9633;
            v23 = v14 * 2446;
            v24 = v15 * 16819;
            v25 = v16 * 25172;
            v26 = v17 * 12299;
            v27 = v18 * -7373;
            v28 = v19 * -20995;
            v29 = v20 * -16069;
            v30 = v21 * -3196;
            v31 = v29 + v22;
            v32 = v30 + v22;
            v33 = v23 + v27 + v31;
            v34 = v24 + v28 + v32;
            v35 = v25 + v28 + v31;
            v36 = v26 + v27 + v32;
            // Shifting by 11 drops the 13-bit scale but keeps two extra bits for the row pass.
            tmp[ x ] = roundShift(v10 + v36, 11);
            tmp[ x + 56 ] = roundShift(v10 - v36, 11);
            tmp[ x + 8 ] = roundShift(v12 + v35, 11);
            tmp[ x + 48 ] = roundShift(v12 - v35, 11);
            tmp[ x + 16 ] = roundShift(v13 + v34, 11);
            tmp[ x + 40 ] = roundShift(v13 - v34, 11);
            tmp[ x + 24 ] = roundShift(v11 + v33, 11);
            tmp[ x + 32 ] = roundShift(v11 - v33, 11);
            idx++;
            x++;
        }

        x = 0;
        for (int i = 0; i < 8; i++) {
            // The second pass reads row i of tmp, entries i * 8 to i * 8 + 7, and writes row i of
            // block.
            k = i << 3;
            v1 = tmp[ 2 + x ];
            v2 = tmp[ 6 + x ];
            v3 = (v1 + v2) * 4433;
            v4 = v3 + v2 * -15137;
            v5 = v3 + v1 * 6270;
            v6 = tmp[ x ];
            v7 = tmp[ 4 + x ];
            v8 = (v6 + v7) << 13;
            v9 = (v6 - v7) << 13;
            v10 = v8 + v5;
            v11 = v8 - v5;
            v12 = v9 + v4;
            v13 = v9 - v4;
            v14 = tmp[ 7 + x ];
            v15 = tmp[ 5 + x ];
            v16 = tmp[ 3 + x ];
            v17 = tmp[ 1 + x ];
            v18 = v14 + v17;
            v19 = v15 + v16;
            v20 = v14 + v16;
            v21 = v15 + v17;
            v22 = (v20 + v21) * 9633;
            v23 = v14 * 2446;
            v24 = v15 * 16819;
            v25 = v16 * 25172;
            v26 = v17 * 12299;
            v27 = v18 * -7373;
            v28 = v19 * -20995;
            v29 = v20 * -16069;
            v30 = v21 * -3196;
            v31 = v29 + v22;
            v32 = v30 + v22;
            v33 = v23 + v27 + v31;
            v34 = v24 + v28 + v32;
            v35 = v25 + v28 + v31;
            v36 = v26 + v27 + v32;
            // Shift 18 removes the 13-bit fixed point, the 2 bits kept from the first pass and 3
            // more bits; 128 recentres the samples.
            block[ k ] = clamp(roundShift(v10 + v36, 18) + 128);
            block[ k + 7 ] = clamp(roundShift(v10 - v36, 18) + 128);
            block[ k + 1 ] = clamp(roundShift(v12 + v35, 18) + 128);
            block[ k + 6 ] = clamp(roundShift(v12 - v35, 18) + 128);
            block[ k + 2 ] = clamp(roundShift(v13 + v34, 18) + 128);
            block[ k + 5 ] = clamp(roundShift(v13 - v34, 18) + 128);
            block[ k + 3 ] = clamp(roundShift(v11 + v33, 18) + 128);
            block[ k + 4 ] = clamp(roundShift(v11 - v33, 18) + 128);
            x += 8;
        }
    }

    /**
     * Places one 8x8 block of a component into its plane, repeating each sample to undo
     * subsampling. For a luma block with 2x2 sampling and index 5, the MCU number is 5 / 4 = 1 and
     * the position inside it is 1, giving ix 1 and iy 0; with mcuCols 7 the MCU sits at x 16, so
     * the block starts at column 24 of row 0.
     */
    private void storeBlock(int component, int index, int[] idata, byte[] data) {
        // col holds the MCU number and row the block's position within that MCU.
        int col = index / (components[ component ].hSamp
                * components[ component ].vSamp);
        int row = index % (components[ component ].hSamp
                * components[ component ].vSamp);
        int h = col % mcuCols;
        int v = col / mcuCols;
        int ix = row % components[ component ].hSamp;
        int iy = row / components[ component ].hSamp;
        // h is a remainder of mcuCols, so only v can fail; blocks past the last MCU row are
        // dropped.
        if (h >= mcuCols || v >= mcuRows) {
            return;
        }
        int xx = h * (maxHSamp << 3);
        int yy = v * (maxVSamp << 3);
        // Repeat factors: chroma sampled 1x1 next to a 2x2 luma gets 2 and 2, so each sample fills
        // a 2x2 patch.
        int hsfac = maxHSamp / components[ component ].hSamp;
        int vsfac = maxVSamp / components[ component ].vSamp;
        int index0 = paddedWidth * (yy + iy * (vsfac << 3))
                + (xx + ix * (hsfac << 3));
        int pos;
        
        // upsample the block by repeating each sample hsfac x vsfac times
        for (int y = 0; y < vsfac; y++) {
            for (int x = 0; x < hsfac; x++) {
                int k = 0;
                for (int i = 0; i < 8; i++) {
                    // Pass (x, y) writes one copy of the 8x8 block offset by (x, y), with samples
                    // spaced hsfac apart across and vsfac rows apart down.
                    pos = index0 + (y + i * vsfac) * paddedWidth + x;
                    for (int j = 0; j < 8; j++) {
                        data[ pos ] = (byte) idata[ k++ ];
                        pos += hsfac;
                    }
                }
            }
        }
    }
    
    /**
     * Builds packed 0xRRGGBB pixels from the planes, walking each padded plane with i and skipping
     * padding columns and rows. With three components, plane 0 is luma and planes 1 and 2 the
     * colour differences; any other count is treated as grey from plane 0 alone.
     */
    private Image toImage() {
        int i = 0;
        int[] idata = new int[ width * height ];
        int xx = 0;
        int YY = 0;
        if (componentCount == 3) {
            for (int y = 0; y < paddedHeight; y++) {
                if (y >= height) {
                    i += paddedWidth;
                    continue;
                }
                for (int x = 0; x < paddedWidth; x++) {
                    if (x >= width) {
                        i++;
                        continue;
                    }
                    // xx holds luma and YY the first colour difference minus 128; in the grey
                    // branch YY holds the packed pixel.
                    xx = planes[ 0 ][ i ] & 255;
                    YY = planes[ 1 ][ i ] & 255;
                    YY -= 128;
                    int k = planes[ 2 ][ i ] & 255;
                    k -= 128;
                    // Integer YCbCr to RGB: luma 100 with both differences at 128 gives 100 for
                    // every channel, and a second difference of 228 (k = 100) gives r = 100 + 140
                    // = 240.
                    int r = xx + (1402 * k / 1000);
                    if (r > 255) {
                        r = 255;
                    } else if (r < 0) {
                        r = 0;
                    }
                    int g = xx - ((YY * 34414) + (k * 71414)) / 100000;
                    if (g > 255) {
                        g = 255;
                    } else if (g < 0) {
                        g = 0;
                    }
                    int b = xx + (YY * 1772 / 1000);
                    if (b > 255) {
                        b = 255;
                    } else if (b < 0) {
                        b = 0;
                    }
                    idata[ x + y * width ] = (r << 16) + (g << 8) + b;
                    i++;
                }
            }
        } else {
            for (int y = 0; y < paddedHeight; y++) {
                if (y >= height) {
                    i += paddedWidth;
                    continue;
                }
                for (int x = 0; x < paddedWidth; x++) {
                    if (x >= width) {
                        i++;
                        continue;
                    }
                    xx = planes[ 0 ][ i ] & 255;
                    YY = (xx << 16) + (xx << 8) + xx;
                    idata[ x + y * width ] = YY;
                    i++;
                }
            }
        }
        // Alpha is not processed, so the top byte of each pixel is ignored.
        return Image.createRGBImage(idata, width, height, false);
    }

    /**
     * Moves the cursor by a signed count, clamped to the range 0 to limit; for example position 10
     * with count -20 lands on 0.
     */
    private void skip(int count) {
        if (position + count >= limit) {
            position = limit;
        } else if (position + count < 0) {
            position = 0;
        } else {
            position += count;
        }
    }

    private int readByte() {
        // Past the end this returns 0 rather than failing, so readers see zeros, and readWord sees
        // 0, a value no marker test accepts.
        if (position == limit) {
            return 0;
        }
        return data[ position++ ] & 255;
    }

    private int readWord() {
        // Big-endian; Java evaluates the left readByte first, and XOR equals OR because the two
        // bytes never overlap.
        return (readByte() << 8) ^ readByte();
    }

    /**
     * Appends up to 100 bytes at dest[offset] and returns how many it copied, or -1 once the data
     * is used up.
     */
    private int readInto(int[] dest, int offset) {
        int count;
        if (position == limit) {
            return -1;
        }
        if (limit - position > 100) {
            count = 100;
        } else {
            count = limit - position;
        }
        for (int i = 0; i < count; i++) {
            dest[ offset + i ] = readByte();
        }
        return count;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the unchecked cast lets a checked
        // exception leave without a throws clause; the RuntimeException return type lets callers
        // write throw rethrow(t).
        throw (T) thrown;
    }

}
