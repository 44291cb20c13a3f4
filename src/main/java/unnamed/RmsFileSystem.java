/*
 * Stores a flat, path-keyed file system in MIDP record stores. Each file gets its own store, named
 * storeName#id, and that store's single record (ID 1) holds the file's bytes; store #0 holds a
 * serialized index. The in-memory entries table maps each full path to {store id, size}: the
 * constructor loads it from store #0, and deleteFile rewrites it through saveIndex. Directories
 * are not stored; a path counts as a directory while some entry name starts with it plus "/".
 * Every record-store helper opens its store, checks it holds the expected record count, and closes
 * it in a finally block before returning.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsFileSystem implements FileSystem {
    private String storeName;
    /**
     * Path to int[]{store id, size as reported by RecordStore.getSize}; package-visible, and
     * emptied by close.
     */
    Hashtable entries;
    /**
     * Highest store id seen; it starts at 1, so with an empty index the first nextId returns 2.
     */
    private int lastId;

    /**
     * Opens or creates store #0. A new store gets one empty record that must receive ID 1, because
     * saveIndex later replaces record 1 and overwriteFile refuses a store without exactly one
     * record. An existing store with more than one record is rejected, and every
     * RecordStoreException is converted to IOException.
     */
    public RmsFileSystem(String name) throws IOException {
        storeName = null;
        entries = new Hashtable();
        this.lastId = 1;

        try {
            storeName = name;
            RecordStore indexStore = this.openStore(0, true);
            try {
                if (indexStore.getNumRecords() > 1) {
                    throw new IOException("Invalid record store");
                }

                String msg;
                int id;
                byte[] data;
                if (indexStore.getNumRecords() == 0) {
                    if ((id = indexStore.addRecord((byte[]) null, 0, 0)) != 1) {
                        msg = "Invalid record ID (" + id + ")";
                        throw new IOException(msg);
                    }
                } else if ((data = indexStore.getRecord(1)) != null) {
                    // getRecord yields null for an empty record, as the freshly created index is,
                    // so loading is skipped then.
                    this.loadIndex(data);
                }
            } finally {
                indexStore.closeRecordStore();
            }
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }
    }

    public final String getName() {
        return "RMS V2.1";
    }

    public final boolean isRemote() {
        return false;
    }

    /**
     * Maps four RecordStoreException subtypes to fixed messages and keeps the message of any
     * other; only the message is carried into the new IOException.
     */
    private static IOException toIOException(RecordStoreException fe) {
        String msg;
        if (fe instanceof javax.microedition.rms.InvalidRecordIDException) {
            msg = "Record ID not found";
        } else if (fe instanceof javax.microedition.rms.RecordStoreNotFoundException) {
            msg = "Record store not found";
        } else if (fe instanceof javax.microedition.rms.RecordStoreFullException) {
            msg = "Record store is full";
        } else if (fe instanceof javax.microedition.rms.RecordStoreNotOpenException) {
            msg = "Record store is closed";
        } else {
            msg = fe.getMessage();
        }

        return new IOException(msg);
    }

    // Index record: "V2" tag followed by name/id/size entries; the untagged V1 format
    // stores ids as longs and no sizes, so sizes are read from the record stores.
    private void loadIndex(byte[] data) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
        String ver = null;
        // The mark lets parsing rewind to the start when the first UTF string is not the "V2" tag,
        // since a V1 record begins directly with its first entry name; ByteArrayInputStream
        // ignores the read-ahead limit.
        din.mark(256);
        // Empty data is treated as V1 and yields no entries.
        ver = din.available() != 0 ? din.readUTF() : "V1";
        boolean v1mode;
        if (v1mode = !ver.equals("V2")) {
            din.reset();
        }

        while (din.available() != 0) {
            String name;
            int id;
            int size;
            int[] ia;
            if (v1mode) {
                name = din.readUTF();
                // V1 ids are longs narrowed to int, and the size is taken from the file's own
                // store, so each V1 entry costs one store open and loading fails if that store is
                // missing or holds other than one record.
                id = (int) din.readLong();
                size = this.getFileSize(id);
            } else {
                name = din.readUTF();
                id = din.readInt();
                size = din.readInt();
            }

            ia = new int[]{id, size};
            this.entries.put(name, ia);
            // Tracking the maximum keeps nextId from handing out an id that an indexed file
            // already uses.
            if (id > this.lastId) {
                this.lastId = id;
            }
        }

        din.close();
    }

    /**
     * Serializes the whole table as a V2 record and replaces record 1 of store #0; entry order
     * follows Hashtable enumeration, which loadIndex does not depend on.
     */
    final void saveIndex() throws IOException {
        ByteBufferStream bbout = new ByteBufferStream();
        DataOutputStream dout = new DataOutputStream(bbout);
        dout.writeUTF("V2");
        Enumeration entryNamesEnum = this.entries.keys();

        while (entryNamesEnum.hasMoreElements()) {
            String entryName = (String) entryNamesEnum.nextElement();
            int[] entryValue = (int[]) this.entries.get(entryName);
            dout.writeUTF(entryName);
            dout.writeInt(entryValue[0]);
            dout.writeInt(entryValue[1]);
        }

        dout.flush();
        dout.close();
        // The store size returned for the index is dropped; only file entries carry sizes.
        this.overwriteFile(0, bbout.getBuffer(), bbout.size());
    }

    /**
     * Example: storeName "docs" and id 3 give store "docs#3"; with create false a missing store
     * raises RecordStoreNotFoundException.
     */
    private RecordStore openStore(int id, boolean create) throws RecordStoreException {
        String name = this.storeName + "#" + id;
        return RecordStore.openRecordStore(name, create);
    }

    /**
     * Creates the store for id and writes data[0..length) as its first record; a non-empty store
     * is rejected, so a file never gets a second record. Returns RecordStore.getSize, the store's
     * space use, which can differ from length.
     */
    final int writeNewFile(int id, byte[] data, int length) throws IOException {
        int size;
        try {
            RecordStore rs = this.openStore(id, true);

            try {
                if (rs.getNumRecords() != 0) {
                    throw new IOException("Invalid record store");
                }

                String msg;
                int recId;
                // Readers always fetch record 1, so any other first ID is an error.
                if ((recId = rs.addRecord(data, 0, length)) != 1) {
                    msg = "Invalid record ID (" + recId + ")";
                    throw new IOException(msg);
                }

                size = rs.getSize();
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }

        return size;
    }

    /**
     * Replaces record 1 of an existing store; the size parameter is the byte count to write and is
     * then reused for the returned store size.
     */
    final int overwriteFile(int id, byte[] data, int size) throws IOException {
        try {
            RecordStore rs = this.openStore(id, false);

            try {
                if (rs.getNumRecords() != 1) {
                    throw new IOException("Invalid record store");
                }

                rs.setRecord(1, data, 0, size);
                size = rs.getSize();
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }

        return size;
    }

    /**
     * Used only for V1 indexes, which carry no sizes.
     */
    private int getFileSize(int id) throws IOException {
        int size;
        try {
            RecordStore rs = this.openStore(id, false);

            try {
                if (rs.getNumRecords() != 1) {
                    throw new IOException("Invalid record store");
                }

                size = rs.getSize();
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }

        return size;
    }

    /**
     * Returns record 1 of store id; a zero-length record, for which getRecord yields null, comes
     * back as an empty array, so callers always get a non-null array.
     */
    final byte[] readRecord(int id) throws IOException {
        byte[] data;
        try {
            RecordStore rs = this.openStore(id, false);
            data = null;

            try {
                if (rs.getNumRecords() != 1) {
                    throw new IOException("Invalid record store");
                }

                if ((data = rs.getRecord(1)) == null) {
                    data = new byte[0];
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }

        return data;
    }

    /**
     * Removes the whole store for id; the index is left untouched.
     */
    final void deleteStore(int id) throws IOException {
        try {
            RecordStore.deleteRecordStore(this.storeName + "#" + id);
        } catch (RecordStoreException fe) {
            throw toIOException(fe);
        }
    }

    /**
     * Free space is the fixed total minus the sum of the recorded sizes, so the index store itself
     * is not counted. Example: entries sized 1000 and 2500 give 67108864 - 3500 = 67105364.
     */
    public final long getFreeSize() {
        long remainingSpace = this.getTotalSize();
        long usedCapacity = 0L;

        int[] ia;
        for (Enumeration entryValuesEnum = this.entries.elements(); entryValuesEnum.hasMoreElements(); usedCapacity += (long) ia[1]) {
            ia = (int[]) entryValuesEnum.nextElement();
        }

        remainingSpace -= usedCapacity;
        return remainingSpace;
    }

    public final long getTotalSize() {
        // A fixed 64 MiB (2^26 bytes), not queried from the device.
        return 67108864L;
    }

    /**
     * Synchronized so concurrent callers get distinct ids; lastId is not persisted itself but
     * rebuilt from the index by loadIndex.
     */
    final synchronized int nextId() {
        return ++this.lastId;
    }

    /**
     * Paths must start with "/" or IllegalArgumentException is thrown, a check that exists,
     * deleteFile and the stream openers inherit. Returns -1 when no entry has exactly this name.
     */
    private int findFileId(String name) {
        if (!name.startsWith("/")) {
            String msg = "File name " + name + " is invalid";
            throw new IllegalArgumentException(msg);
        } else {
            int res = -1;
            int[] ia;
            if ((ia = (int[]) this.entries.get(name)) != null) {
                res = ia[0];
            }

            return res;
        }
    }

    public final boolean exists(String name) {
        return this.findFileId(name) != -1;
    }

    /**
     * Scans all entry names for the prefix path + "/", so "/a" is a directory when "/a/b" exists
     * but not when only "/ab" does; a path with nothing below it is never a directory.
     */
    public final boolean isDirectory(String path) {
        String msg;
        if (!path.startsWith("/")) {
            msg = "File name " + path + " is invalid";
            throw new IllegalArgumentException(msg);
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            Enumeration entryNamesEnum = this.entries.keys();

            String entryName;
            do {
                if (!entryNamesEnum.hasMoreElements()) {
                    return false;
                }

                entryName = (String) entryNamesEnum.nextElement();
            } while (!entryName.startsWith(path));

            return true;
        }
    }

    /**
     * Deletes a file entry only: a missing name with entries below it throws instead of returning
     * false.
     */
    public final boolean deleteFile(String path) throws IOException {
        int id;
        if ((id = this.findFileId(path)) == -1) {
            if (this.isDirectory(path)) {
                throw new IOException(path + " is a directory");
            } else {
                return false;
            }
        } else {
            // The entry is removed and the index saved before the store is deleted, so if deleting
            // the store fails, the index already no longer names it.
            this.entries.remove(path);
            this.saveIndex();
            this.deleteStore(id);
            return true;
        }
    }

    /**
     * Deletes every file whose name starts with path + "/", including those in nested
     * subdirectories, and each deleteFile call rewrites the index. Returns false when nothing
     * matched; a path that is itself a file throws.
     */
    public final boolean removeDirectory(String path) throws IOException {
        if (this.exists(path)) {
            throw new IOException(path + " is not a directory");
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            Enumeration entryNamesEnum = this.entries.keys();
            boolean deleted = false;

            while (entryNamesEnum.hasMoreElements()) {
                String entryName;
                if ((entryName = (String) entryNamesEnum.nextElement()).startsWith(path)) {
                    deleted |= this.deleteFile(entryName);
                }
            }

            return deleted;
        }
    }

    /**
     * Adds one name per entry below path: the first segment after it, keeping a trailing "/" for a
     * subdirectory. Example: path "/a" with entries "/a/b/c" and "/a/d" adds "b/" and "d"; a
     * subdirectory holding three files adds its name three times.
     */
    public final void listFiles(String path, NameList ctx) throws IOException {
        if (this.exists(path)) {
            throw new IOException(path + " is not a directory");
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            int offset = path.length();
            Enumeration entryNamesEnum = this.entries.keys();

            while (entryNamesEnum.hasMoreElements()) {
                String entryName;
                if ((entryName = (String) entryNamesEnum.nextElement()).startsWith(path)) {
                    int slashIdx;
                    // With no further slash, slashIdx = length - 1 makes the substring run to the
                    // end of the name.
                    if ((slashIdx = entryName.indexOf('/', offset)) == -1) {
                        slashIdx = entryName.length() - 1;
                    }

                    String suffix = entryName.substring(offset, slashIdx + 1);
                    ctx.addElement(suffix);
                }
            }

        }
    }

    /**
     * The stream is given this instance and the store id; a missing name raises
     * FileNotFoundException.
     */
    public final InputStream openInputStream(String path) throws IOException {
        int id;
        if ((id = this.findFileId(path)) == -1) {
            throw new FileNotFoundException(path);
        } else {
            return new ResourceInputStream(this, id);
        }
    }

    /**
     * An id of -1 is passed for a name not yet in the index; a name with entries below it is
     * refused as a directory, and existing files are opened with their store id.
     */
    public final OutputStream openOutputStream(String path) throws IOException {
        int id;
        if ((id = this.findFileId(path)) == -1) {
            if (this.isDirectory(path)) {
                throw new IOException(path + " is a directory");
            } else {
                return new CacheWriteStream(this, path, -1);
            }
        } else {
            return new CacheWriteStream(this, path, id);
        }
    }

    /**
     * There are no links, so every path resolves to null.
     */
    public final String resolveLink(String path) {
        return null;
    }

    /**
     * Only the in-memory table is dropped; no record store is held open between calls.
     */
    public final void close() {
        this.entries.clear();
    }

    private RmsFileSystem() {
    }

    // Downscaling averages each source block using 16.16 fixed-point steps.
    public static Image scaleImage(Image image, int dw, int dh) {
        // Same size returns the original image. A target no larger in either dimension is
        // box-averaged here, while any enlargement, even along one axis, goes to
        // PixelBuffer.scaleNearest; the result is a new RGB image with alpha processed.
        int sw = image.getWidth();
        int sh = image.getHeight();
        Image resImage;
        if (dw == sw && dh == sh) {
            resImage = image;
        } else {
            int[] srcARGB = Platform.allocIntArray(sw * sh);
            image.getRGB(srcARGB, 0, sw, 0, 0, sw, sh);
            int[] dstARGB = Platform.allocIntArray(dw * dh);
            int x;
            int yN;
            int startX = 0;
            int di;
            int drgb;
            int srcX;
            int xNext;
            int startY;
            int[] dstRGB;
            if (dw <= sw && dh <= sh) {
                dstRGB = dstARGB;
                int srcRGB = sh;
                x = sw;
                int[] srcRGB1 = srcARGB;
                if (dw != 0 && dh != 0) {
                    di = 0;
                    // deltaX is source columns per destination column in 16.16 fixed point.
                    // Example: sw 10 and dw 4 give 163840 (2.5), so destination columns 0 to 3
                    // average source columns 0-1, 2-4, 5-6 and 7-9.
                    int deltaX = (x << 16) / dw;
                    int deltaY = (srcRGB << 16) / dh;
                    startY = 0;
                    int nextY = deltaY;

                    for (int dy = 0; dy < dh; dy++) {
                        // Offsets into the flat source array: startYstartXstartX is the first
                        // pixel of the block's first row and yN the first pixel past its last row,
                        // stepped by the width x.
                        int startYstartXstartX = x * (startY >> 16);
                        yN = x * (nextY >> 16);
                        int startX1 = 0;
                        srcX = deltaX;

                        for (int dx = 0; dx < dw; dx++) {
                            // When shrinking, each step is at least 1.0, so every block spans at
                            // least one source column and row and drgb's initial -1 is always
                            // replaced.
                            startX = startX1 >> 16;
                            xNext = srcX >> 16;
                            drgb = -1;
                            int subCount = 0;

                            for (int srcRow = startYstartXstartX; srcRow < yN; srcRow += x) {
                                for (int srcCol = startX; srcCol < xNext; subCount++) {
                                    int samplePixel = srcRGB1[srcRow + srcCol];
                                    // The first sample is taken as-is; later ones are folded into
                                    // drgb with Colors.blendColors, passing subCount, the number
                                    // of samples already merged.
                                    drgb = subCount != 0 ? Colors.blendColors(drgb, subCount, samplePixel, 1) : samplePixel;
                                    ++srcCol;
                                }
                            }

                            dstRGB[di + dx] = drgb;
                            startX1 += deltaX;
                            srcX += deltaX;
                        }

                        startY += deltaY;
                        nextY += deltaY;
                        di += dw;
                    }
                }
            } else {
                PixelBuffer.scaleNearest(srcARGB, sw, sh, dstARGB, dw, dh);
            }

            resImage = Image.createRGBImage(dstARGB, dw, dh, true);
        }

        return resImage;
    }

    public static Image applyAlpha(Image image, int ia) {
        Image resImage;
        // Alpha 255 returns the original image; any other value passes the pixels to
        // PixelBuffer.scaleAlpha with one array as both source and destination, then builds a new
        // image from it.
        if (ia == 255) {
            resImage = image;
        } else {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] rgbs = Platform.allocIntArray(width * height);
            image.getRGB(rgbs, 0, width, 0, 0, width, height);
            PixelBuffer.scaleAlpha(rgbs, width, height, rgbs, ia);
            resImage = Image.createRGBImage(rgbs, width, height, true);
        }

        return resImage;
    }
}
