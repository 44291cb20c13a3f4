/*
 * Decodes the first image of a GIF byte stream into an ARGB Image. decode buffers the whole stream
 * and init attaches that buffer. decodeFrame checks the header, reads the global color table and
 * walks the blocks up to an image descriptor, taking transparency from a graphic control extension
 * on the way. decodeImage then runs LZW decompression, pulling variable-width codes through
 * readCode, readBlock and readBytes, which share the cursor dataPos and the scratch array block.
 * An instance decodes only once, which is why createDecoder hands out fresh ones.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder
  extends ImageDecoder
{
    /**
     * Starts at -1, and decodeFrame refuses to run once it is 0 or more, so an instance yields at
     * most one frame.
     */
    private int frameIndex = -1;
    
    /**
     * Scratch buffer that readBytes fills with unsigned byte values; 280 entries hold the largest
     * possible sub-block of 255 bytes.
     */
    private int[] block = new int[280];
    
    /**
     * Palette index to make transparent, or -1 for none; it is set by the graphic control
     * extension.
     */
    private int transparentIndex = -1;

    private int globalColorCount = 0;
    
    private boolean hasGlobalColorTable = false;
    
    private int[] globalColorTable = null;
    
    private int imageWidth = 0;
    
    private int imageHeight = 0;
    
    private int localColorCount = 0;
    
    private boolean hasLocalColorTable = false;
    
    private boolean interlaced = false;
    
    private int[] localColorTable = null;
    
    /**
     * Bytes left in the current data sub-block; at 0, readCode fetches the next sub-block.
     */
    private int blockRemaining = 0;
    
    private boolean endOfData = false;
    
    private int blockPos = 0;
    
    /**
     * Pending code bits, least significant first; bitCount says how many of them are valid.
     */
    private long bitBuffer = 0;
    
    private int bitCount = 0;
    
    /**
     * Row step and first row of each of the four interlace passes, indexed by pass.
     */
    private static final int[] INTERLACE_INCREMENT = {8, 8, 4, 2};
    
    private static final int[] INTERLACE_START = {0, 4, 2, 1};
    
    /**
     * Run state for the row being decoded: the color of the current run, its start column, and how
     * many pixels follow its first one.
     */
    private int currentColor = 0;
    
    private int runLength = 0;
    
    private int runStart = 0;
    
    private byte[] data = null;
    
    private int dataPos = 0;
    
    private int dataLength = 0;
    
    public final Enumeration getMimeTypes() {
        Vector result = new Vector(1);
        result.addElement("image/gif");
        return result.elements();
    }
    
    public final ImageDecoder createDecoder() {
        return new GifDecoder();
    }
    
    public final Image decode(InputStream in) {
        try {
            // Decoding indexes bytes directly, so the stream is first gathered into a buffer, and
            // only its first size() bytes count as data.
            ByteBufferStream out = new ByteBufferStream((byte) 0);
            Platform.copyStream(in, out);
            return this.init(out.getBuffer(), out.size()).decodeFrame();
        } catch (Throwable t) {
            // Every failure propagates as is through rethrow, including checked exceptions that
            // this method does not declare.
            throw rethrow(t);
        }
    }
    
    private GifDecoder init(byte[] data, int length)
      throws Exception 
    {
        // A nonzero cursor means an earlier decode already consumed bytes.
        if (this.dataPos != 0) {
            throw new Exception("Decoder cannot be reused");
        }
        
        this.data     = data;
        this.dataPos  = 0;
        this.dataLength = length;
        return this;
    }
    
    private Image decodeFrame() throws Exception {
        if (this.data == null) {
            throw new Exception("Image data not initialized");
        }
        
        if (this.frameIndex >= 0) {
            throw new Exception("Invalid frame index");
        }
        
        if (this.frameIndex < 0) {
            // The six-byte signature must read GIF87a or GIF89a.
            if (this.readBytes(6) && 
                this.block[0] == 'G' && 
                this.block[1] == 'I' && 
                this.block[2] == 'F' && 
                this.block[3] == '8' && 
                (this.block[4] == '7' || this.block[4] == '9') && 
                this.block[5] == 'a') 
            {
                
            } else {
                throw new Exception("Not a GIF image");
            }
            
            boolean decoded = false;
            
            // In the logical screen descriptor, byte 4 holds the packed fields: 0x80 marks a
            // global color table, and the low three bits n give 2 << n entries, e.g. n = 7 gives
            // 256.
            if (this.readBytes(7)) {
                int packed = this.block[4];
                
                this.globalColorCount = 2 << (packed & 7);
                this.hasGlobalColorTable = hasFlag(packed, 0x80);
                this.globalColorTable = null;
                if (this.hasGlobalColorTable) {
                    if (!this.readColorTable(this.globalColorCount, true)) {
                        decoded = false;
                    } else {
                        decoded = true;
                    }
                } else {
                    decoded = true;
                }
            }
            
            if (!decoded) {
                throw new Exception("Image format error");
            }
        }
        
        
        // Scans block introducers one byte at a time. Unknown bytes are skipped and extensions are
        // consumed. Reaching the trailer 0x3B, or the end of the data, before any image is an
        // error.
        for (;;) {
            if (!this.readBytes(1)) {
                throw new Exception("Image decode error");
            }
            
            int blockType = this.block[0];
            if (blockType == 0x3B) {
                throw new Exception("Image decode error");
            }
            
            if (blockType == 0x21) {
                if (!this.readExtension()) {
                    throw new Exception("Image decode error");
                }
                
                continue;
            }
            
            if (blockType == 0x2C) {
                boolean decoded = false;
                
                // In the image descriptor, bytes 0 to 3 hold the position, which is not used.
                // Width and height are little-endian 16-bit values. Byte 8 flags a local color
                // table (0x80) and interlacing (0x40), and its low three bits size the table as in
                // the screen descriptor.
                if (this.readBytes(9)) {
                    this.imageWidth = this.block[4] | (this.block[5] << 8);
                    this.imageHeight = this.block[6] | (this.block[7] << 8);
                    
                    int packed = this.block[8];
                    
                    this.hasLocalColorTable = hasFlag(packed, 0x80);
                    this.localColorCount = 2 << (packed & 7);
                    this.interlaced = hasFlag(packed, 0x40);
                    
                    this.localColorTable = null;
                    
                    if (this.hasLocalColorTable) {
                        if (!this.readColorTable(this.localColorCount, false)) {
                            decoded = false;
                        } else {
                            decoded = true;
                        }
                    } else {
                        decoded = true;
                    }
                }
                
                if (!decoded) {
                    throw new Exception("Image decode error");
                }
                
                // decodeImage returns null if the dimensions, minimum code size or color table are
                // unusable, or if no code-size byte remains; that null is reported as a decode
                // error below.
                Image img = this.decodeImage();
                
                this.frameIndex += 1;
                
                if (this.frameIndex < 0) {
                    continue;
                }
                
                if (img != null) {
                    return img;
                }
                
                throw new Exception("Image decode error");
            }
        }
    }
    
    /**
     * Decompresses the LZW data of the current image into one ARGB int per pixel and wraps the
     * result as an Image. A premature end, an invalid code or an out-of-range palette index stops
     * decoding early and returns what has been filled so far; unfilled pixels stay 0, which is
     * fully transparent.
     */
    private Image decodeImage() {
        int width = this.imageWidth;
        int height = this.imageHeight;
        int pass = 0;
        // The code tables are sized for the 12-bit limit of 4096 codes; pixelStack holds a decoded
        // string in reverse before its pixels are emitted.
        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        int[] pixelStack = new int[8192];
        
        if (!this.readBytes(1)) {
            return null;
        }
        
        int minCodeSize = this.block[0];
        // A code size of at most 11 keeps clearCode at or below 2048, inside the tables, and the
        // product check keeps the pixel array size within int range.
        if (minCodeSize > 11 || width <= 0 || height <= 0 || 
            (long) width * height > Integer.MAX_VALUE) 
        {
            return null;
        }
        // A local table replaces the global one for this image.
        int[] colorTable = this.globalColorTable;
        if (this.hasLocalColorTable) {
            colorTable = this.localColorTable;
        }
        if (colorTable == null) {
            return null;
        }
        int[] pixels = new int[width * height];
        // The transparent entry is set to 0, fully transparent, in the table array itself, so the
        // change persists in that array.
        if (this.transparentIndex >= 0 && 
            this.transparentIndex < colorTable.length) 
        {
            colorTable[this.transparentIndex] = 0;
        }
        
        // For example, minCodeSize 2 gives clearCode 4, endCode 5, first free code 6 and codes
        // that start at 3 bits.
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int available = clearCode + 2;
        int oldCode = -1;
        int first = -1;
        
        // Codes below clearCode stand for themselves; the chain walk stops at or below clearCode,
        // so their prefixes are never followed.
        for (int code = 0; code < clearCode; code++) {
            suffix[code] = code;
        }
        
        int top = 0;
        
        // reset the bit reader
        this.bitCount = 0;
        this.blockRemaining = 0;
        this.bitBuffer = 0;
        this.endOfData = false;
        // With blockRemaining at 0, the first readCode fetches a fresh sub-block, which resets
        // blockPos to 0.
        this.blockPos = -1;
        
        int row = 0;
        for (int line = 0; line < height; line++) {
            int x = 0;
            while (x < width) {
                // A new code is read only after every pixel of the previous string has been
                // popped.
                if (top == 0) {
                    int code = this.readCode(codeSize);
                    if (code < 0) {
                        return toImage(pixels, width);
                    }
                    
                    // A code above the next free slot cannot be valid; such a code and endCode
                    // both end the image with the pixels decoded so far.
                    if (code > available || code == endCode) {
                        return toImage(pixels, width);
                    }
                    
                    // A clear code restores the initial code width and empties the table; with
                    // oldCode at -1, the next code is emitted as a single-pixel string.
                    if (code == clearCode) {
                        codeSize = minCodeSize + 1;
                        available = clearCode + 2;
                        oldCode = -1;
                        continue;
                    }
                    
                    if (oldCode == -1) {
                        pixelStack[top++] = suffix[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }
                    
                    int inCode = code;
                    // A code equal to the next free slot is not in the table yet. Its string is
                    // the previous string plus that string's first pixel, so that pixel is pushed
                    // first and the previous code is decoded beneath it.
                    if (code == available) {
                        pixelStack[top++] = first;
                        code = oldCode;
                    }
                    
                    // Walks the prefix chain and pushes each suffix; the stack reverses the order,
                    // so pops yield the string front to back.
                    while (code > clearCode) {
                        pixelStack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    
                    first = suffix[code];
                    pixelStack[top++] = first;
                    // a full table takes no more codes until the next clear code
                    if (available < 0x1000) {
                        // The new entry is the previous string extended by the first pixel of the
                        // current one.
                        prefix[available] = oldCode;
                        suffix[available] = first;
                        available++;
                        
                        // The width grows when the next free code needs another bit, e.g. from 3
                        // to 4 bits once available reaches 8, and it stops at 12 bits.
                        if (available >= (1 << codeSize) && available < 4096) {
                            codeSize++;
                        }
                    }
                    
                    oldCode = inCode;
                }
                
                // An index outside the color table stops decoding.
                int index = pixelStack[--top];
                if (index < 0 || index >= colorTable.length) {
                    return toImage(pixels, width);
                }
                
                // pixels of one color are collected into runs and written together
                if (x == 0) {
                    this.runLength = 0;
                    this.currentColor = colorTable[index];
                    this.runStart = 0;
                    // A one-pixel-wide row is written here at once, because no later column closes
                    // the run.
                    if (x == (width - 1)) {
                        pixels[x + row * width] = colorTable[index];
                    }
                } else if (this.currentColor != colorTable[index]) {
                    // A color change writes the finished run, runLength + 1 pixels from runStart.
                    // For colors A A B in a width-3 row, x = 2 writes A to columns 0 and 1, then
                    // writes B directly, since it is the last column.
                    fillRun(pixels, width, this.runStart, row, this.runLength + 1, 
                      this.currentColor);
                    this.runLength = 0;
                    this.currentColor = colorTable[index];
                    this.runStart = x;
                    if (x == (width - 1)) {
                        pixels[x + row * width] = colorTable[index];
                    }
                } else {
                    this.runLength += 1;
                    if (x == (width - 1)) {
                        fillRun(pixels, width, this.runStart, row, this.runLength + 1, 
                          this.currentColor);
                    }
                }
                
                x++;
            }
            
            // Interlaced rows go in passes that start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and
            // 2; stepping past the bottom moves on to the next pass. For height 5 the row order is
            // 0, 4, 2, 1, 3, and going past pass 3 ends the image.
            if (this.interlaced) {
                for (row += INTERLACE_INCREMENT[pass]; row >= height; 
                     row = INTERLACE_START[pass]) {
                    if (++pass > 3) {
                        return toImage(pixels, width);
                    }
                }
            } else {
                row++;
            }
        }
        
        return toImage(pixels, width);
    }
    
    /**
     * Reads the next LZW code; once the data ends, the bits still buffered
     * are returned as one last code before -1 is returned.
     */
    private int readCode(int size) {
        while (this.bitCount < size) {
            if (this.endOfData) {
                return -1;
            }
            
            if (this.blockRemaining == 0) {
                this.blockRemaining = this.readBlock();
                this.blockPos = 0;
                if (this.blockRemaining <= 0) {
                    this.endOfData = true;
                    break;
                }
            }
            
            // Appends the next byte above the bits already buffered. bitCount is under 12 before
            // this add, so the int shift cannot overflow.
            this.bitBuffer += (long) (this.block[this.blockPos] << this.bitCount);
            this.blockPos++;
            this.bitCount += 8;
            this.blockRemaining--;
        }
        
        // Takes the lowest size bits; e.g. size 3 on buffer 10110 binary yields 110, code 6, and
        // leaves 10.
        int code = (int) this.bitBuffer & ((1 << size) - 1);
        this.bitBuffer >>= size;
        this.bitCount -= size;
        return code;
    }
    
    /**
     * Reads count RGB triples as opaque ARGB values. On short data it returns false and stores
     * nothing, leaving the table the caller has just set to null.
     */
    private boolean readColorTable(int count, boolean global) {
        boolean decoded = false;
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            if (!this.readBytes(3)) {
                return decoded;
            }
            
            table[i] = this.block[0] << 16 | 
                       this.block[1] << 8 | 
                       this.block[2] | 
                       0xFF000000;
        }
        
        if (global) {
            this.globalColorTable  = table;
        } else {
            this.localColorTable   = table;
        }
        return true;
    }
    
    private boolean readExtension() {
        if (!this.readBytes(1)) {
            return false;
        }
        
        switch (this.block[0]) {
            case 0xF9:
                // graphic control extension
                if (this.readBlock() < 0) {
                    return true;
                }
                
                if ((this.block[0] & 1) != 0) {
                    this.transparentIndex = this.block[3];
                } else {
                    this.transparentIndex = -1;
                }
                break;
            
            default:
                break;
        }
        
        // skip the remaining sub-blocks
        while (this.readBlock() > 0) {
        }
        
        return true;
    }
    
    /**
     * Reads one length-prefixed sub-block into block and returns its length: 0 for a terminator,
     * or -1 if the length byte or the bytes it announces are missing.
     */
    private int readBlock() {
        if (!this.readBytes(1)) {
            return -1;
        }
        
        int len = this.block[0];
        if (len != 0) {
            if (!this.readBytes(len)) {
                return -1;
            }
        }
        
        return len;
    }
    
    private static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
    
    /**
     * Copies count bytes into block as unsigned values from 0 to 255, all or nothing: if too few
     * remain, dataPos stays put and false is returned.
     */
    private boolean readBytes(int count) {
        if (this.dataPos + count > this.dataLength) {
            return false;
        }
        
        for (int i = 0; i < count; i++) {
            this.block[i] = this.data[this.dataPos + i] & 0xFF;
        }
        
        this.dataPos += count;
        return true;
    }
    
    /**
     * Writes runLength copies of color, starting at column x of row y.
     */
    private static void fillRun(int[] pixels, int width, int x, int y, 
      int runLength, int color)
    {
        int offset = x + y * width;
        for (int i = 0; i < runLength; i++) {
            pixels[offset + i] = color;
        }
    }
    
    private static Image toImage(int[] pixels, int width) {
        // The height follows from the array length; true makes the alpha byte count, so
        // transparent entries show through.
        return Image.createRGBImage(pixels, width, pixels.length / width, true);
    }
    
    /**
     * Throws thrown unchanged. The unchecked cast lets checked exceptions pass without a throws
     * clause, and the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
