/*
 * Stores each file as its own record store, identified by an integer handle, and keeps a static
 * Hashtable that maps an absolute file name to a {handle, store size} pair. writeStore lays out a
 * new store as record 1, holding the UTF-8 name, and record 2, holding the contents. updateStore
 * and readStore then rewrite or fetch record 2, and deleteStore drops the store. No directory
 * entries are stored: isDirectory, listFiles and removeDirectory treat a name prefix ending in "/"
 * as a directory. Separately, parseFile and parse build an Element tree from XML, and
 * appendElement writes such a tree back out as indented text.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsFileSystem2 implements FileSystem {
    // File name -> {record store handle, size}
    private static final Hashtable files = new Hashtable();
    private int counter;

    private RmsFileSystem2() {
    }

    /**
     * Opens the file by name through FileManager and closes the stream whether or not parsing
     * succeeds; checked exceptions leave unwrapped through rethrow.
     */
    public static Element parseFile(String filename, ObjectRegistry factory) {
        try {
            InputStream in = null;
            try {
                in = FileManager.openInputStream(filename);
                return parse(in, factory);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The parser passes its events to PageBuilder. When parsing ends, the builder's stack must
     * hold exactly the root element; any other size raises IllegalStateException.
     */
    public static Element parse(InputStream in, ObjectRegistry factory) throws EOFException, WrappedException {
        AttributeList attributes = new AttributeList(factory);
        PageBuilder handler = new PageBuilder(factory);
        XmlParser parser = new XmlParser(attributes);
        parser.parse(in, handler);
        PageBuilder handler2 = handler;
        if (handler.stack.size() != 1) {
            throw new IllegalStateException("Invalid stack size");
        }
        return (Element) handler2.stack.pop();
    }

    /**
     * Writes the element as a tag at the given indent, with attributes in the order that
     * writeAttributes lists their names. An attribute value that is an Element is written as its
     * name field, and null values are skipped. For example, kind "item" with id="x" and no
     * children yields <item id="x"/>.
     */
    static StringBuffer appendElement(StringBuffer sb, Element element, String indent) {
        String name = element.getKind();
        sb.append(indent).append("<").append(name);
        Element element2 = element;
        ObjectList attributes = new ObjectList();
        element2.writeAttributes(attributes);
        Enumeration e = attributes.items.elements();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = element.getAttribute(key);
            if (value instanceof Element) {
                value = ((Element) value).name;
            }
            if (value != null) {
                sb.append(" ").append(key).append("=\"").append(value).append("\"");
            }
        }
        // Only a SelectableContainer gets separate open and close tags. Each child is written on
        // its own line, two spaces deeper than its parent; any other element is self-closed.
        if (element instanceof SelectableContainer) {
            sb.append(">\n");
            SelectableContainer list = (SelectableContainer) element;
            int count = list.children.size();
            int i = 0;
            while (i < count) {
                appendElement(sb, list.getChild(i), new StringBuffer().append(indent).append("  ").toString()).append("\n");
                i++;
            }
            sb.append(indent).append("</").append(name).append(">");
        } else {
            sb.append("/>");
        }
        return sb;
    }

    public final String getName() {
        return "RMS V4.1";
    }

    public final boolean isRemote() {
        return false;
    }

    /**
     * Maps four RecordStoreException subclasses to fixed messages and falls back to the
     * exception's own message for the rest, so callers only see IOException.
     */
    private static IOException toIOException(RecordStoreException ex) {
        String message;
        if (ex instanceof InvalidRecordIDException) {
            message = "Record ID not found";
        } else if (ex instanceof RecordStoreNotFoundException) {
            message = "Record store not found";
        } else if (ex instanceof RecordStoreFullException) {
            message = "Record store is full";
        } else if (ex instanceof RecordStoreNotOpenException) {
            message = "Record store is closed";
        } else {
            message = ex.getMessage();
        }
        return new IOException(message);
    }

    /**
     * The store name is built from the handle alone, so each handle maps to one store; deleteStore
     * builds the same name.
     */
    private static RecordStore openStore(int handle, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(new StringBuffer().append((String) null).append("#").append(handle).toString(), create);
    }

    /**
     * The store must be empty, the name must get record id 1 and the data must get id 2, because
     * readStore and updateStore fetch record 2 by id. The store size after writing is recorded in
     * files and returned, and getFreeSize sums these recorded sizes.
     */
    public static int writeStore(int handle, String name, byte[] data, int length) {
        try {
            try {
                RecordStore rs = openStore(handle, true);
                try {
                    if (rs.getNumRecords() != 0) {
                        throw new IOException("Invalid record store");
                    }
                    int id;
                    byte[] entry = name.getBytes("UTF-8");
                    id = rs.addRecord(entry, 0, entry.length);
                    if (id != 1) {
                        throw new IOException(new StringBuffer().append("Invalid record ID (").append(id).append(")").toString());
                    }
                    id = rs.addRecord(data, 0, length);
                    if (id != 2) {
                        throw new IOException(new StringBuffer().append("Invalid record ID (").append(id).append(")").toString());
                    }
                    int size = rs.getSize();
                    files.put(name, new int[] {handle, size});
                    return size;
                } finally {
                    // The store is closed on every path, including the layout checks that throw.
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                throw toIOException(ex);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Needs the two-record layout from writeStore, replaces only record 2 with the first length
     * bytes of data, and returns the store's new size to the caller.
     */
    public static int updateStore(int handle, byte[] data, int length) {
        try {
            try {
                RecordStore rs = openStore(handle, false);
                try {
                    if (rs.getNumRecords() != 2) {
                        throw new IOException("Invalid record store");
                    }
                    rs.setRecord(2, data, 0, length);
                    int size = rs.getSize();
                    return size;
                } finally {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                throw toIOException(ex);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public static byte[] readStore(int handle) {
        try {
            try {
                byte[] data;
                RecordStore rs = openStore(handle, false);
                try {
                    if (rs.getNumRecords() != 2) {
                        throw new IOException("Invalid record store");
                    }
                    data = rs.getRecord(2);
                    // RecordStore.getRecord returns null for a record with no data, so an empty
                    // file comes back as a zero-length array.
                    if (data == null) {
                        data = new byte[0];
                    }
                    return data;
                } finally {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                throw toIOException(ex);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Deletes the whole store but leaves the files table alone; deleteFile removes the entry
     * itself.
     */
    public static void deleteStore(int handle) {
        try {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append((String) null).append("#").append(handle).toString());
            } catch (RecordStoreException ex) {
                throw toIOException(ex);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Free space is the fixed total minus the sizes recorded at write time; for example, two files
     * of 1000 and 2500 bytes leave 67108864 - 3500 = 67105364.
     */
    public final long getFreeSize() {
        long total = getTotalSize();
        long used = 0;
        @SuppressWarnings("unchecked")
        Enumeration<int[]> entries = files.elements();
        while (entries.hasMoreElements()) {
            int[] info = entries.nextElement();
            used += info[1];
        }
        return total - used;
    }

    public final long getTotalSize() {
        return 67108864;
    }

    /**
     * Synchronized so that concurrent callers get distinct values; the first call returns 1.
     */
    public final synchronized int nextId() {
        return ++counter;
    }

    /**
     * Names must start with "/", or IllegalArgumentException is thrown. Returns the store handle,
     * or -1 when the name is not in the table.
     */
    private static int findEntry(String filename) {
        if (!filename.startsWith("/")) {
            throw new IllegalArgumentException(new StringBuffer().append("File name ").append(filename).append(" is invalid").toString());
        }
        int[] entry = (int[]) files.get(filename);
        if (entry != null) {
            return entry[0];
        }
        return -1;
    }

    public final boolean exists(String filename) {
        if (findEntry(filename) != -1) {
            return true;
        }
        return false;
    }

    /**
     * A directory exists only while some file lies under it. "/a" is widened to "/a/" so that a
     * file named "/ab.txt" does not count.
     */
    public final boolean isDirectory(String dir) {
        if (!dir.startsWith("/")) {
            throw new IllegalArgumentException(new StringBuffer().append("File name ").append(dir).append(" is invalid").toString());
        }
        if (!dir.endsWith("/")) {
            dir = new StringBuffer().append(dir).append("/").toString();
        }
        @SuppressWarnings("unchecked")
        Enumeration<String> e = files.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown name that is a directory prefix raises IOException instead of returning false.
     * The table entry is removed before the store is deleted.
     */
    public final boolean deleteFile(String filename) throws IOException {
        int entry = findEntry(filename);
        if (entry == -1) {
            if (isDirectory(filename)) {
                throw new IOException(new StringBuffer().append(filename).append(" is a directory").toString());
            }
            return false;
        }
        files.remove(filename);
        deleteStore(entry);
        return true;
    }

    /**
     * The prefix match reaches files at every depth. Returns true if at least one file was
     * deleted, and false for an empty or unknown directory.
     */
    public final boolean removeDirectory(String dir) throws IOException {
        if (exists(dir)) {
            throw new IOException(new StringBuffer().append(dir).append(" is not a directory").toString());
        }
        boolean result = false;
        if (!dir.endsWith("/")) {
            dir = new StringBuffer().append(dir).append("/").toString();
        }
        @SuppressWarnings("unchecked")
        Enumeration<String> e = files.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(dir)) {
                result |= deleteFile(key);
            }
        }
        return result;
    }

    public final void listFiles(String dir, NameList data) throws IOException {
        int slash;
        if (exists(dir)) {
            throw new IOException(new StringBuffer().append(dir).append(" is not a directory").toString());
        }
        if (!dir.endsWith("/")) {
            dir = new StringBuffer().append(dir).append("/").toString();
        }
        int length = dir.length();
        @SuppressWarnings("unchecked")
        Enumeration<String> e = files.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(dir)) {
                // For dir "/a/", the key "/a/b/c.txt" adds "b/" and the key "/a/x.txt" adds
                // "x.txt". A subdirectory name is added once for each file under it.
                slash = key.indexOf(47, length);
                if (slash == -1) {
                    slash = key.length() - 1;
                }
                data.addElement(key.substring(length, slash + 1));
            }
        }
    }

    public final InputStream openInputStream(String filename) throws FileNotFoundException {
        int handle = findEntry(filename);
        if (handle == -1) {
            throw new FileNotFoundException(filename);
        }
        // The stream reads through the store handle, not the file name.
        return new ResourceInputStream(handle);
    }

    public final OutputStream openOutputStream(String filename) throws IOException {
        int handle = findEntry(filename);
        if (handle == -1) {
            if (isDirectory(filename)) {
                throw new IOException(new StringBuffer().append(filename).append(" is a directory").toString());
            }
            // A handle of -1 tells the output stream that no store exists yet for this name.
            return new CacheOutputStream(this, filename, -1);
        }
        return new CacheOutputStream(this, filename, handle);
    }

    public final String resolveLink(String dir) {
        // This file system has no links, so there is never a target to return.
        return null;
    }

    public final void close() {
        // Only the in-memory table is cleared; the record stores themselves stay in place.
        files.clear();
    }

    /**
     * Lets checked exceptions escape without a throws clause; callers write throw rethrow(ex) so
     * the compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
