/*
 * Keeps a disk-backed HTTP response cache under /var/cache/, with each response body in its own
 * file and a tab-separated index.txt holding per-URL metadata so the cache survives restarts. The
 * static initializer reloads that index and prunes expired or unreferenced files. store records an
 * entry before copying the body into it. lookup and hasFreshEntry answer from the in-memory map,
 * and updateHeaders refreshes metadata after revalidation. store, remove, clear and updateHeaders
 * each rewrite the whole index through saveIndex, and store and lookup lock on the entry object
 * while reading or rewriting it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;

public final class HttpCache {
    /**
     * Keyed by URL string, and each entry is weighted by its body length, which is the figure
     * size() reports through getWeight.
     */
    private static final LruCache cache = new FileCache();

    static {
        try {
            long time = Platform.currentTimeMillis();
            // If the index does not exist, the empty FileNotFoundException catch below leaves the
            // cache empty without logging.
            LineReader in = FileManager.openReader("/var/cache/index.txt", "ISO-8859-1");
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line has eight tab-separated fields: file name, URL, content type,
                    // length, date, expires and last-modified as hex seconds, then etag. The text
                    // "null" marks an absent type or etag. For example, hex "3e8" is 1000 seconds,
                    // which becomes 1,000,000 ms.
                    String[] split = TextUtils.split(line, '\t');
                    EntryInfo info = new EntryInfo();
                    info.name = split[0];
                    info.url = split[1];
                    info.contentType = !split[2].equals("null") ? split[2] : null;
                    info.length = Integer.parseInt(split[3]);
                    info.date = 1000L * Long.parseLong(split[4], 16);
                    info.expires = 1000L * Long.parseLong(split[5], 16);
                    info.lastModified = 1000L * Long.parseLong(split[6], 16);
                    info.etag = !split[7].equals("null") ? split[7] : null;
                    
                    // An entry is loaded if it is still fresh or can be revalidated through
                    // Last-Modified or ETag. Otherwise its body file is deleted and the entry is
                    // dropped.
                    if (info.expires > time || info.lastModified != 0 || info.etag != null) {
                        cache.put(info.url, info, info.length);
                    } else {
                        try {
                            FileManager.deleteFile("/var/cache/" + info.name);
                        } catch (Exception e) { Log.error(e); }
                    }
                }
            } finally {
                in.close();
            }

            // This runs after loading because it deletes any file that no loaded entry references.
            cleanOrphans();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            Log.error("Could not reload HTTP cache", e);
        }
    }

    private HttpCache() {
    }

    public static int size() {
        return cache.getWeight();
    }

    public static void clear() {
        try {
            // Each body file is deleted before the map is emptied, and then an empty index is
            // written.
            Enumeration en = cache.keys();
            while (en.hasMoreElements()) {
                EntryInfo info = (EntryInfo)en.nextElement();
                FileManager.deleteFile("/var/cache/" + info.name);
            }
            cache.clear();
            saveIndex();
        } catch (Exception e) {
            Log.error("Could not clear HTTP cache", e);
        }
    }

    /**
     * Shifts a server timestamp onto the local clock by the gap between local time and the
     * server's Date header. For example, expiration 5000 with server date 1000 and local time 1600
     * gives 5600. A timestamp of 0 or less, or a Date of 0, leaves the value unchanged, so 0 keeps
     * meaning absent.
     */
    private static long correctedTime(long serverTime, long localTime, HttpConnection conn) throws IOException {
        long serverBase = conn.getDate();
        if (serverTime > 0 && serverBase > 0) {
            serverTime += localTime - serverBase;
        }
        return serverTime;
    }

    public static HttpConnection store(Uri uri, HttpConnection conn) throws IOException {
        long time = Platform.currentTimeMillis();
        
        // Responses larger than this aren't stored.
        if (conn.getLength() > 0x199999L) {
            return conn;
        }

        // Do not cache responses for no-cache requests.
        String pragma = conn.getHeaderField("pragma");
        if (pragma != null && pragma.indexOf("no-cache") != -1) {
            return conn;
        }

        // Don't store already expired entries.
        long expiration = correctedTime(conn.getExpiration(), time, conn);
        // An expiration of 0 (no expiry given) is also at or below the current time, so responses
        // without one are never stored here.
        if (expiration <= time) {
            return conn;
        }
        
        // An existing entry for this URL is reused, keeping its file name, so a refetch overwrites
        // the same file. A new entry takes its file name from the hex form of a unique millisecond
        // value.
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            info = new EntryInfo();
            info.name = Long.toString(UniqueClock.uniqueMillis(), 16);
            info.url = uri.toString();
        }
        
        synchronized (info) {
            info.contentType = conn.getType();
            info.length = (int)conn.getLength();
            info.date = correctedTime(conn.getDate(), time, conn);
            info.expires = correctedTime(conn.getExpiration(), time, conn);
            info.lastModified = correctedTime(conn.getLastModified(), time, conn);
            info.etag = conn.getHeaderField("etag");
            
            try {
                // The entry is indexed before the body is copied. If put returns a different entry
                // that was stored under this URL, that entry's file is deleted while holding that
                // entry's lock.
                EntryInfo old = (EntryInfo)cache.put(info.url, info, info.length);
                saveIndex();
                if (old != null && old != info) {
                    synchronized (old) {
                        FileManager.deleteFile("/var/cache/" + old.name);
                    }
                }
            } catch (Exception e) {
                Log.error("Could not save HTTP cache", e);
            }
            
            try {
                InputStream in = conn.openInputStream();
                OutputStream out = FileManager.openOutputStream("/var/cache/" + info.name);
                info.length = Platform.copyStream(in, out, info.length);
                // The connection returned depends on the types involved. A connection that is
                // already an HttpResponseBody is returned as is, and a body written to a
                // ByteBufferStream is wrapped in a new HttpResponseBody over that buffer. Any
                // other case falls through to a CachedHttpConnection that reads the stored file.
                if (conn instanceof HttpResponseBody) {
                    return conn;
                } else if (out instanceof ByteBufferStream) {
                    ByteBufferStream stream = (ByteBufferStream)out;
                    return new HttpResponseBody(conn, stream.getBuffer(), stream.size());
                }
            } catch (IOException e) {
                // The body is incomplete: drop the entry already recorded above.
                remove(info);
                throw e;
            } finally {
                // The network connection is closed both after a successful copy and after a failed
                // one.
                conn.close();
            }
        }
        
        return new CachedHttpConnection(uri, "/var/cache/" + info.name,
            info.contentType, info.length, info.date, info.expires, info.lastModified);
    }

    // Takes an entry out of the index and deletes its file.
    private static void remove(EntryInfo info) {
        try {
            cache.remove(info.url);
            saveIndex();
            FileManager.deleteFile("/var/cache/" + info.name);
        } catch (Exception e) {
            Log.error("Could not save HTTP cache", e);
        }
    }

    /**
     * Only the expiry is checked, so an expired entry that could still be revalidated counts as
     * not fresh.
     */
    public static boolean hasFreshEntry(Uri uri) {
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            return false;
        }
        long time = Platform.currentTimeMillis();

        // An expired entry is not a fresh one.
        if (info.expires <= time) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns a connection over the cached file when the entry is unexpired, or when it is expired
     * and allowStale is set. An expired entry with Last-Modified or ETag yields null but is kept,
     * so the caller can send a conditional request. An expired entry with neither is removed.
     */
    public static HttpConnection lookup(Uri uri, boolean allowStale) {
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            return null;
        }
        
        synchronized (info) {
            long time = Platform.currentTimeMillis();

            // Expired entries with no metadata are explicitly
            // removed to save space.
            if (allowStale || info.expires > time) {
                if (info.expires <= time) {
                    Log.info("Cached content has expired, but is valid");
                }
            } else if (info.lastModified != 0 || info.etag != null) {
                return null;
            } else {
                remove(info);
                return null;
            }
        }

        return new CachedHttpConnection(uri, "/var/cache/" + info.name,
            info.contentType, info.length, info.date, info.expires, info.lastModified);
    }
    
    /**
     * Returns 0 both when there is no entry and when the entry has no Last-Modified.
     * HttpClient.execute sends if-modified-since only for a nonzero value.
     */
    public static long getLastModified(Uri uri) {
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            return 0;
        } else {
            return info.lastModified;
        }
    }
    
    public static String getEtag(Uri uri) {
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            return null;
        } else {
            return info.etag;
        }
    }
    
    /**
     * Called after a 304 response. Only the metadata changes, the body file stays as it is, and a
     * URL with no entry is ignored.
     */
    public static void updateHeaders(Uri uri, HttpConnection conn) throws IOException {
        EntryInfo info = (EntryInfo)cache.get(uri.toString());
        if (info == null) {
            return;
        }

        long time = Platform.currentTimeMillis();
        info.date = correctedTime(conn.getDate(), time, conn);
        info.expires = correctedTime(conn.getExpiration(), time, conn);
        info.lastModified = correctedTime(conn.getLastModified(), time, conn);
        info.etag = conn.getHeaderField("etag");

        try {
            saveIndex();
        } catch (Exception e) {
            Log.error("Could not save HTTP cache", e);
        }
    }
    
    /**
     * Rewrites the whole index from the map on every call, and is synchronized so that concurrent
     * saves do not interleave lines. Timestamps are written as hex seconds, which drops the
     * milliseconds. A null type or etag is appended as the text "null", which the loader maps back
     * to null.
     */
    private static synchronized void saveIndex() throws IOException {
        CrlfWriter out = FileManager.openWriter("/var/cache/index.txt", "ISO-8859-1");
        try {
            Enumeration en = cache.keys();
            while (en.hasMoreElements()) {
                EntryInfo info = (EntryInfo)en.nextElement();
                StringBuffer sb = new StringBuffer();
                sb.append(info.name).append('\t').append(info.url).append('\t');
                sb.append(info.contentType).append('\t').append(info.length).append('\t');
                sb.append(Long.toString(info.date / 1000, 16)).append('\t');
                sb.append(Long.toString(info.expires / 1000, 16)).append('\t');
                sb.append(Long.toString(info.lastModified / 1000, 16)).append('\t');
                sb.append(info.etag);
                out.write(sb.toString());
                out.newLine();
            }
        } finally {
            // Flush and close happen in finally, so the file is closed even when writing a line
            // fails.
            out.flush();
            out.close();
        }
    }

    /**
     * Lists the cache directory, clears each name that an entry references, then deletes every
     * remaining file whose name does not end in ".txt", which keeps index.txt. For example, files
     * a, b and index.txt with one entry named a delete only b.
     */
    private static void cleanOrphans() throws IOException {
        String[] list = FileManager.listFiles("/var/cache/");
        Enumeration en = cache.keys();
        while (en.hasMoreElements()) {
            EntryInfo info = (EntryInfo)en.nextElement();
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].equals(info.name)) {
                    list[i] = null;
                    break;
                }
            }
        }
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && !list[i].endsWith(".txt")) {
                FileManager.deleteFile("/var/cache/" + list[i]);
                count++;
            }
        }
        if (count != 0) {
            Log.info("Cleaned " + count + " invalid entries");
        }
    }
}
