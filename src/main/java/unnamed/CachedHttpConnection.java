/*
 * Presents a stored resource as a read-only HttpConnection that is already in its response phase.
 * URL parts come from the Uri, and the response headers are built from metadata passed to the
 * constructor. The body is read through FileManager.openInputStream(resourceName). Lookup by
 * header name walks getHeaderFieldKey from index 0 until it returns null, then reads
 * getHeaderField at the matching index, so the key switch and the value switch must stay aligned
 * index for index. Request-side setters and output streams throw IOException, the method is fixed
 * at GET, the status is fixed at 200 OK, and close does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class CachedHttpConnection implements HttpConnection {
    private Uri uri;
    private String resourceName;
    private String contentType;
    /**
     * -1 means unknown; the content-length header then has no value.
     */
    private int contentLength;
    /**
     * For this field and the two below, 0 means "no such header" and makes the matching header
     * value null.
     */
    private long dateMillis;
    private long expiresMillis;
    private long lastModifiedMillis;

    CachedHttpConnection(Uri httpUrl, String resourceName,
            String contentType, int contentLength,
            long dateMillis, long expiresMillis, long lastModifiedMillis) {
        this.uri = httpUrl;
        this.resourceName = resourceName;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.dateMillis = dateMillis;
        this.expiresMillis = expiresMillis;
        this.lastModifiedMillis = lastModifiedMillis;
    }

    public final String getURL() {
        return this.uri.toString();
    }

    public final String getProtocol() {
        return this.uri.scheme;
    }

    public final String getHost() {
        return this.uri.host;
    }

    public final int getPort() {
        if (this.uri.port != -1) {
            return this.uri.port;
        } else if (this.uri.scheme.equals("http")) {
            return 80;
        } else if (this.uri.scheme.equals("https")) {
            return 443;
        }
        return -1;
    }

    public final String getFile() {
        // An empty path is reported as null rather than "".
        return (this.uri.path.length() != 0) ? this.uri.path : null;
    }

    public final String getQuery() {
        return this.uri.query;
    }

    public final String getRef() {
        return this.uri.fragment;
    }

    public final void setRequestMethod(String method) throws IOException {
        throw new IOException("Connection already open");
    }

    public final String getRequestMethod() {
        return "GET";
    }

    public final void setRequestProperty(String key, String value) throws IOException {
        throw new IOException("Connection already open");
    }

    public final String getRequestProperty(String key) {
        throw new RuntimeException("Not implemented");
    }

    public final int getResponseCode() {
        return 200;
    }

    public final String getResponseMessage() {
        return "OK";
    }

    /**
     * Seven fixed header names at indexes 0 to 6. Any other index returns null, which ends the
     * loop in getHeaderField(String).
     */
    public final String getHeaderFieldKey(int index) {
        String key;
        switch (index) {
            case 0: {
                key = "server";
                break;
            }
            case 1: {
                key = "content-type";
                break;
            }
            case 2: {
                key = "content-length";
                break;
            }
            case 3: {
                key = "content-encoding";
                break;
            }
            case 4: {
                key = "date";
                break;
            }
            case 5: {
                key = "expires";
                break;
            }
            case 6: {
                key = "last-modified";
                break;
            }
            default: {
                key = null;
                break;
            }
        }
        return key;
    }

    public final String getHeaderField(int index) {
        String v;
        switch (index) {
            case 0: {
                v = "HttpCache/1.0";
                break;
            }
            case 1: {
                v = this.contentType;
                break;
            }
            case 2: {
                v = (this.contentLength != -1) ? Integer.toString(this.contentLength) : null;
                break;
            }
            case 3: {
                // No encoding is stored, so content-encoding is listed as a key but always has a
                // null value.
                v = null;
                break;
            }
            case 4: {
                v = (this.dateMillis != 0) ? HttpUtil.formatHttpDate(this.dateMillis) : null;
                break;
            }
            case 5: {
                v = (this.expiresMillis != 0) ? HttpUtil.formatHttpDate(this.expiresMillis) : null;
                break;
            }
            case 6: {
                v = (this.lastModifiedMillis != 0)
                        ? HttpUtil.formatHttpDate(this.lastModifiedMillis)
                        : null;
                break;
            }
            default: {
                v = null;
                break;
            }
        }
        return v;
    }

    /**
     * The name is compared case-insensitively, so "Content-Length" matches index 2. The method
     * returns null when the name is not listed or its value is null.
     */
    public final String getHeaderField(String name) {
        String key;
        for (int i = 0; (key = getHeaderFieldKey(i)) != null; i++) {
            if (key.equalsIgnoreCase(name)) {
                return getHeaderField(i);
            }
        }
        return null;
    }

    /**
     * Any exception raised while parsing, including when the header has no value, produces def.
     */
    public final long getHeaderFieldDate(String name, long def) {
        try {
            return HttpUtil.parseHttpDate(getHeaderField(name));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A missing header passes null to Integer.parseInt, which throws NumberFormatException. For
     * example, a contentLength of -1 returns def.
     */
    public final int getHeaderFieldInt(String name, int def) {
        try {
            return Integer.parseInt(getHeaderField(name));
        } catch (Exception e) {
            return def;
        }
    }

    public final String getType() {
        return this.contentType;
    }

    public final long getLength() {
        return this.contentLength;
    }

    public final String getEncoding() {
        return null;
    }

    public final long getDate() {
        return this.dateMillis;
    }

    public final long getExpiration() {
        return this.expiresMillis;
    }

    public final long getLastModified() {
        return this.lastModifiedMillis;
    }

    public final OutputStream openOutputStream() throws IOException {
        throw new IOException("Connection already open");
    }

    /**
     * Always ends in the IOException from openOutputStream.
     */
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Any failure is rethrown as IOException with only the original message; the cause is not
     * attached.
     */
    public final InputStream openInputStream() throws IOException {
        try {
            return FileManager.openInputStream(this.resourceName);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final void close() {
    }
}
