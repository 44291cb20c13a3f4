/*
 * Routes file operations across a static, ordered list of registered FileSystem plugins. Each path
 * call first passes checkAccess, which makes relative paths absolute under the current widget's
 * install folder, collapses dot segments and asks SecurityPolicy for permission on paths outside
 * the folders open to the widget; URLs pass straight through. Queries, deletes and listings
 * consult the non-remote file systems, opening a stream uses the first one that yields it, and
 * checked exceptions inside the stream openers are rethrown unchecked through rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class FileManager
{
    // Registered file system plugins
    private static final Vector fileSystems = new Vector(1, 1);
    
    // Static utility class, not instantiable
    private FileManager() {
        // empty
    }
    
    /**
     * Register a file system
     *
     * @param fileSystem The file system implementation
     */
    public static void addFileSystem(final FileSystem fileSystem) {
        fileSystems.addElement(fileSystem);
    }
    
    /**
     * Sums over every registered file system, remote ones included; 0 when none are registered.
     */
    public static long getFreeSize() {
        long value = 0;
        for (int l = fileSystems.size(), i = 0; i < l; i++)
            value += ((FileSystem)
                fileSystems.elementAt(i)).getFreeSize();
            return value;
    }
    
    public static long getTotalSize() {
        long value = 0;
        for (int l = fileSystems.size(), i = 0; i < l; i++)
            value += ((FileSystem)
                fileSystems.elementAt(i)).getTotalSize();
            return value;
    }
    
    /**
     * Any string containing "://" anywhere counts as a URL.
     */
    public static boolean isUrl(final String path) {
        if (path.indexOf("://") == -1) return false;
        return true;
    }
    
    /**
     * True for the prefix itself or anything below it; e.g. with "/var", both "/var" and
     * "/var/log" match but "/variable" does not.
     */
    private static boolean isUnderPath(final String path,
        final String prefix) {
        if (!path.startsWith(prefix + "/") && !path.equals(prefix))
            return false;
        return true;
    }
    
    /**
     * Like isUnderPath but excludes the folder itself and "/var/" alone: at least one character
     * must follow the slash.
     */
    private static boolean isStrictlyUnderPath(final String path,
        final String prefix) {
        if (path.startsWith(prefix + "/") && path.length() > prefix.length() + 1)
            return true;
        return false;
    }
    
    /**
     * Absolute paths and URLs are returned as they are; others are appended to the current suite's
     * install folder, or to "/" when no suite is current, e.g. "a.txt" becomes "/a.txt".
     */
    public static String resolvePath(String path) {
        if (path.startsWith("/"))
            return path;
        else if (isUrl(path))
            return path;
        else {
            String installFolder;
            final WidgetSuite widget2;
            if ((widget2 = WidgetRegistry.getInstance().getCurrentSuite()) != null)
                installFolder =
                    widget2.getAttribute("_Widget-Install-Folder");
                else
                    installFolder = "/";
                    installFolder += path;
                    return installFolder;
        }
    }
    
    private static String checkAccess(String path, final boolean forRead) {
        if (isUrl(path = resolvePath(path))) return path;
        if (!path.startsWith("/"))
            throw new RuntimeException("Implementation error");
        path = normalizePath(path);
        // Get the root of the current application
        final WidgetSuite suite;
        String root;
        if ((suite = WidgetRegistry.getInstance().getCurrentSuite()) != null)
            root = suite.getAttribute("_Widget-Install-Folder");
            else
                root = "/";
                // Drops the last character of the install folder so prefix tests compare without
                // the trailing slash, e.g. "/apps/demo/" becomes "/apps/demo".
                root = root.substring(0, root.length() - 1);
                // Reads are open on the app folder itself and below plus the listed shared
                // folders; writes are open only strictly below the app folder, /share, /media and
                // /var, so writing "/var" itself needs permission. Everything else goes to
                // SecurityPolicy.checkPermission, and the path is returned once that call returns.
                if (forRead) {
                    if
                    (isUnderPath(path, root) ||
                        // This location is always readable
                        isUnderPath(path, "/advert") ||
                        isUnderPath(path, "/fonts") ||
                        isUnderPath(path, "/skins") ||
                        isUnderPath(path, "/share") ||
                        isUnderPath(path, "/media") ||
                        isUnderPath(path, "/var"))
                        return path;
                        SecurityPolicy.checkPermission("com.solvarex.mobin.io.FileSystem.file.read", path);
                }
                else if
                (isStrictlyUnderPath(path, root) ||
                    // Writes need no permission strictly below these folders
                    isStrictlyUnderPath(path, "/share") ||
                    isStrictlyUnderPath(path, "/media") ||
                    isStrictlyUnderPath(path, "/var"))
                    return path;
                else
                    SecurityPolicy.checkPermission("com.solvarex.mobin.io.FileSystem.file.write", path);
                    return path;
    }
    
    // Resolves "." and ".." segments of an absolute path
    private static String normalizePath(final String path) {
        // Paths without "/." cannot hold dot segments and are returned unchanged, repeated slashes
        // included.
        if (path.indexOf("/.") == -1) return path;
        final Vector segments = new Vector();
        final int len = path.length();
        int start = 1;
        // Splits on '/' from index 1; ".." pops the last kept segment and is ignored at the root,
        // while "." and empty segments are dropped, e.g. "/a/./b/../c" keeps a and c.
        while (start <= len) {
            int end = path.indexOf('/', start);
            if (end == -1) end = len;
            final String segment = path.substring(start, end);
            if (segment.equals("..")) {
                if (!segments.isEmpty()) segments.removeElementAt(segments.size() - 1);
            } else if (segment.length() > 0 && !segment.equals(".")) {
                segments.addElement(segment);
            }
            start = end + 1;
        }
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < segments.size(); i++)
            result.append('/').append((String) segments.elementAt(i));
        // That example yields "/a/c"; a trailing slash is kept when the input ended in a slash or
        // dot segment, and "/.." alone becomes "/".
        if (result.length() == 0 || path.endsWith("/")
            || path.endsWith("/.") || path.endsWith("/.."))
            result.append('/');
        return result.toString();
    }
    
    public static boolean exists(String path)
        throws IOException {
        // Check if access to the resource is allowed
        path = checkAccess(path, true);
        // Test if the file supplied as an argument exists
        FileSystem r;
        // Remote file systems are skipped; the first local one that reports the path ends the
        // search.
        for (int l = fileSystems.size(), i = 0; i < l; i++)
            if (!((r = (FileSystem)
                fileSystems.elementAt(i)).isRemote())
                && r.exists(path))
            return true;
            return false;
    }
    
    public static boolean isDirectory(String path) {
        // Check if access to the resource is allowed
        path = checkAccess(path, true);
        // Test if it's a directory
        FileSystem r;
        for (int l = fileSystems.size(), i = 0; i < l; i++)
            if (!((r = (FileSystem)
                fileSystems.elementAt(i)).isRemote())
                && r.isDirectory(path))
            return true;
            return false;
    }
    
    public static void copyFile(final String u,
        final String v) {
        final InputStream r;
        final OutputStream w;
        
        String v2 = v;
        if (isDirectory(v2)) {
            String sourcePath = u;
            String targetPath = v2;
            if (isUrl(u)) sourcePath = new Uri(u).path;
            final int lastSlash = sourcePath.lastIndexOf('/');
            if (!targetPath.endsWith("/")) targetPath += "/";
            targetPath += sourcePath.substring(lastSlash + 1);
            v2 = targetPath;
        }
        r = openInputStream(u);
        w = openOutputStream(v2);
        Platform.copyStream(r, w);
    }
    
    public static boolean deleteFile(String path)
        throws IOException {
        FileSystem current;
        path = checkAccess(path, false);
        int i = 0;
        final int l = fileSystems.size();
        boolean b = false;
        // Every local file system is asked, not just until one succeeds, and the result is true if
        // any of them deleted the path.
        while (i < l)         {
            if (!((current = (FileSystem)
                fileSystems.elementAt(i++)).isRemote())) {
                b |= current.deleteFile(path);
            }
        }
        return b;
    }
    
    public static boolean removeDirectory(String path)
        throws IOException {
        FileSystem current;
        path = checkAccess(path, false);
        int i = 0;
        final int len2 = fileSystems.size();
        boolean b = false;
        while (i < len2)         {
            if (!((current = (FileSystem)
                fileSystems.elementAt(i++)).isRemote())) {
                b |= current.removeDirectory(path);
            }
        }
        return b;
    }
    
    public static String[] listFiles(String path)
        throws IOException {
        // Check if access to the resource is allowed
        path = checkAccess(path, true);
        final NameList consumer;
        consumer = new ObjectSet();
        FileSystem r;
        // Each local file system adds its entries for path to the shared consumer, whose contents
        // become the returned array.
        for (int l = fileSystems.size(), i = 0; i < l; i++)
            if (!((r = (FileSystem)
                fileSystems.elementAt(i)).isRemote()))
                r.listFiles(path, consumer);
                return (String[])
            consumer.toArray(
                    new String[consumer.size()]);
    }
    
    public static InputStream openInputStream(String path) {
        try {
            // Check if access to the resource is allowed
            path = checkAccess(path, true);
            // Look through all plugged in file systems for
            // a match to the specified path
            int invalid = 0;
            final int j = fileSystems.size();
            // Unlike the other lookups this loop also tries remote file systems and returns from
            // the first that opens the path; byte-array streams come back as they are, others are
            // wrapped in a MarkableInputStream.
            for (int i = 0; i < j; i++) {
                try {
                    final InputStream stream;
                    if ((stream = ((FileSystem)
                        fileSystems.elementAt(i)).openInputStream(path)) instanceof ByteArrayInputStream) {
                        return stream;
                    }
                    return new MarkableInputStream(stream, (byte) 0);
                }
                catch (final IllegalArgumentException iae) {
                    // Counts file systems that rejected the name; if all did, e.g. 2 of 2, the
                    // name is reported invalid, otherwise the file is reported missing.
                    invalid++;
                }
                catch (final FileNotFoundException notFound) {
                    // try the next file system
                } }
                
                if (invalid == fileSystems.size())
                    throw new IllegalArgumentException(
                    "File name " + path + " is invalid");
                    throw new FileNotFoundException(path);
        }
        catch (final Throwable throwable) {
            // The outer catch also sees the two exceptions thrown just above and passes them, like
            // any checked IOException, out unchanged but undeclared.
            throw rethrow(throwable);
        }
    }
    
    public static OutputStream openOutputStream(String path) {
        try {
            // Check if access to the resource is allowed
            path = checkAccess(path, false);
            // Use the first file system that is not skipped
            OutputStream result;
            FileSystem r;
            // Only the first local file system is used; if it fails to open the path the error
            // propagates rather than another being tried.
            for (int i = 0, j = fileSystems.size(); i < j; i++)
                if (!((r = (FileSystem)
                fileSystems.elementAt(i)).isRemote())) {
                    if ((result = r.openOutputStream(path)) instanceof ByteArrayOutputStream)
                        return result;
                    return new OutputWrapper(result, (byte) 0);
                }
                // Reached only when every registered file system is remote or none is registered.
                throw new IOException("Cannot create file " +
                        path + " (file system is remote or missing)");
        }
        catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    public static LineReader openReader(
        final String path,
        final String charset) {
        try {
            // Only the exact spellings "UTF-8", "utf-8", "ISO-8859-1" and "iso-8859-1" get the
            // dedicated readers; other names go through InputStreamReader, whose
            // UnsupportedEncodingException is rethrown unchecked.
            if (charset.equals("UTF-8") || charset.equals("utf-8"))
                return new Utf8Reader(
                    openInputStream(path));
                if (charset.equals("ISO-8859-1") || charset.equals("iso-8859-1"))
                return new Latin1Reader(openInputStream(path));
                return new LineReader(
                    new InputStreamReader(
                    openInputStream(path),
                    charset), (byte) 0);
        }
        catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    public static CrlfWriter openWriter(
        final String path,
        final String charset)
        throws UnsupportedEncodingException {
        // Same charset selection as openReader, but an unknown charset's
        // UnsupportedEncodingException is declared rather than rethrown.
        if (charset.equals("UTF-8") || charset.equals("utf-8"))
            return new Utf8Writer(
                openOutputStream(path));
            if (charset.equals("ISO-8859-1") || charset.equals("iso-8859-1"))
            return new Latin1Writer(
                openOutputStream(path));
            return new CrlfWriter(
                new OutputStreamWriter(
                openOutputStream(path),
                charset), (byte) 0);
    }
    
    public static String resolveLink(final String path)
        throws EOFException, FileNotFoundException {
        String result;
        int i = 0;
        int j = 0;
        j = fileSystems.size();
        // Asks every file system in order, remote ones included; the first non-null answer wins,
        // otherwise the path comes back unresolved.
        while (i < j) {
            if ((result = ((FileSystem)
                fileSystems.elementAt(i++)).resolveLink(path)) != null)
                return result;
        }
        return path;
    }
    
    public static void closeAll() {
        // Walks from the end so removing the current element never shifts one still to be visited;
        // each file system is unregistered before close, so one whose close fails is logged and
        // still dropped.
        int i = fileSystems.size() - 1;
        while (i >= 0) {
            try {
                final FileSystem fs;
                fs = (FileSystem) fileSystems.elementAt(i--);
                fileSystems.removeElement(fs);
                fs.close();
            } catch (final IOException e) {
                Log.logError(e);
            }
        }
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
