package unnamed;

// Huffman code tree used for decoding symbols from a bit stream
final class BitTreeDecoder {
    /**
     * Always an inner node, so codes of length 1 become its direct children.
     */
    private BitNode root;

    /** Initializes an empty tree with a root. */
    BitTreeDecoder() {
        root = new BitNode();
    }
    /**
     * Inserts a code of specified length with the given value
     * @return false if code cannot be added
     */
    public final boolean insert(int len, int value) {
        // len counts levels below the root; 1 places a leaf directly under the root.
        return insertInto(root, len, value);
    }
    /**
     * Insert a code of given length starting from the given node to
     * the first available position, left branches first.
     * @param node located at incremental length from the root node
     * @param len the code depth from the current node in the tree.
     * @param value to be inserted.
     */
    private boolean insertInto(BitNode node, int len, int value) {
        // Each pass descends one level, and len is the number of levels still to go. Left branches
        // are tried before right ones.
        for(;;) {if (len == 1) {
                if (node.left == null) { // First free slot
                    node.left = new BitNode(value);
                    return true;
                } else if (node.right == null) { // Second free slot
                    node.right = new BitNode(value);
                    return true;
                } else
                    return false; // Current node fully consumed
            } else if (node.left == null) { // Walk down the left branch, create
                node.left = new BitNode();
                node = node.left;
                --len;
                continue;
            } else if (!node.left.leaf && insertInto(node.left, len-1, value)) {
                return true; // Left sub-branch accepted the code
            } else if (node.right == null) { // Walk down the right branch, create
                node.right = new BitNode();
                node = node.right;
                --len;
                continue;
            } else if (node.right.leaf) {
                // cannot drill down further
                return false;
            } else {
                node = node.right; // Increase depth
                --len; // Recursion into the right branch done as iteration
            }
        }
    }

    /** Value of the symbol found by the last successful decode. */
    public static int value = 0;
    /**
     * Decodes one symbol using the given buffer and current state of the tree.
     * The decoded symbol is stored in {@link #value}.
     * @return true if a symbol was decoded, false on invalid data after 0xFF.
     */
    public final boolean decode(RingBuffer buf) {
        BitNode curNode = root;
        // Optimized pointer caching
        int[] data = buf.data;
        int curByte = buf.head;
        int beg = buf.head;
        int bit = buf.tail;
        int flush;

        // A 255 byte is followed by any run of further 255 bytes. The run must end in 0, which is
        // skipped, before the data continues.
        flush = data[curByte++];
        if (flush == 255) {
            while (data[curByte] == 255) { ++curByte; }
            if (data[curByte] != 0)
                return false; // Junk in registers or just incorrect bit codes
            ++curByte;
        }
        // tail holds the bits of the head byte already used. Shifting by it puts the next unread
        // bit at 0x80.
        flush <<= bit;
        // Walk through all bits at all bytes,
        // Test for lead bit, if leaf return result
        for(;;) {
            boolean restart = false;
            if ((flush & 0x80) != 0)
                curNode = curNode.right;
            else
                curNode = curNode.left;
            ++bit;
            if (curNode == null) { // No such code, start over at the next byte
                curNode = root;
                bit = 8; // Forcing the next byte to be used at next iteration
                restart = true;
            }
            if (!restart && curNode.leaf) {
                // tail keeps the bits used in the current byte. A fully used byte moves head to
                // the next byte and resets tail to 0.
                buf.tail = bit;

                if (buf.tail == 8) {
                    buf.head = curByte;
                    buf.tail = 0;
                }
                // size drops by the whole bytes passed since the call began; head moving from 10
                // to 12 takes 2 off size.
                buf.size -= buf.head - beg;
                BitTreeDecoder.value = curNode.value;
                return true;
            }
            if (bit == 8) {
                bit = 0;
                // head follows each newly loaded byte, so the size adjustment on failure counts
                // the bytes already passed.
                flush = data[buf.head = curByte++];
                if (flush == 255) {
                    while (data[curByte] == 255) { ++curByte; }
                    if (data[curByte] != 0) {
                        buf.size -= buf.head - beg;
                        return false;
                    }
                    ++curByte;
                }
                continue;
            }
            if ((flush <<= 1) == 123456789) {
                return true;
            }
        }
    }
}
