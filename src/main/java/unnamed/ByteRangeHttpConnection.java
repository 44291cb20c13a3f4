/*
 * Wraps an HttpConnection so that it serves GET reads only. The first request for response data
 * sends a one-byte range probe. A non-206 reply passes through unchanged, with the server's code,
 * length and stream. A 206 reply is reported as 200 OK with the full resource length, and reading
 * is handed to an HttpRangeInputStream. openRangeConnection opens further connections for given
 * byte ranges, carrying the same stored request headers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ByteRangeHttpConnection extends HttpConnectionWrapper {

    /**
     * Keys are stored lowercased so lookups ignore case. Every entry is copied onto the probe
     * connection and onto each range connection.
     */
    private Properties requestHeaders = new Properties((byte) 0);
    private int responseCode;
    private String responseMessage;
    private InputStream inputStream;
    /**
     * The total resource length. On a 206 probe it is taken from content-range, otherwise from the
     * underlying connection's getLength.
     */
    long contentLength;
    int bufferSize = 65536;

    ByteRangeHttpConnection(HttpConnection connection) {
        super(connection);
    }

    public final void setRequestMethod(String method) {
        // Any other method, null included, throws. Nothing is stored because getRequestMethod
        // always reports GET.
        if (!HttpConnection.GET.equals(method)) {
            throw new IllegalArgumentException("Unsupported method (" + method + ")");
        }
    }

    public final String getRequestMethod() {
        return HttpConnection.GET;
    }

    public final void setRequestProperty(String key, String value) {
        // A null key throws NullPointerException from toLowerCase.
        requestHeaders.put(key.toLowerCase(), value);
    }

    public final String getRequestProperty(String key) {
        return requestHeaders.getProperty(key.toLowerCase());
    }

    public final int getResponseCode() throws IOException {
        // Triggers the probe. After a 206 probe this returns 200, not the server's code.
        ensureConnected();
        return responseCode;
    }

    public final String getResponseMessage() throws IOException {
        ensureConnected();
        return responseMessage;
    }

    public final String getHeaderFieldKey(int i) throws IOException {
        ensureConnected();
        return super.getHeaderFieldKey(i);
    }

    public final String getHeaderField(int i) throws IOException {
        // getHeaderFieldKey connects first. Content-length is answered with the total, so the
        // probe's one-byte body length is never exposed.
        if ("content-length".equalsIgnoreCase(getHeaderFieldKey(i))) {
            return "" + getLength();
        }
        return super.getHeaderField(i);
    }

    public final String getHeaderField(String key) throws IOException {
        ensureConnected();
        if (key.equalsIgnoreCase("content-length")) {
            return "" + getLength();
        }
        return super.getHeaderField(key);
    }

    public final long getHeaderFieldDate(String key, long def) throws IOException {
        ensureConnected();
        return super.getHeaderFieldDate(key, def);
    }

    public final int getHeaderFieldInt(String key, int def) throws IOException {
        ensureConnected();
        
        // def is ignored for content-length. The long total is narrowed to int, and a failed
        // connect yields -1.
        if (key.equalsIgnoreCase("content-length")) {
            return (int)getLength();
        }
        return super.getHeaderFieldInt(key, def);
    }

    public final long getLength() {
        // A connect failure is swallowed into -1, so callers cannot tell it from an unknown
        // length.
        try {
            ensureConnected();
            return contentLength;
        } catch (IOException e) {
            return -1;
        }
    }

    public final OutputStream openOutputStream() {
        throw new RuntimeException("Unsupported operation");
    }

    public final DataOutputStream openDataOutputStream() {
        // openOutputStream throws before any DataOutputStream is built.
        return new DataOutputStream(openOutputStream());
    }

    public final InputStream openInputStream() throws IOException {
        ensureConnected();
        return inputStream;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    private void applyRangeHeaders(HttpConnection connection, int from, int to) throws IOException {
        Enumeration keys = requestHeaders.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            connection.setRequestProperty(key, (String) requestHeaders.get(key));
        }
        // Set after the copied headers, so it replaces a stored "range" entry. Bounds are
        // inclusive: from 100, to 199 gives "bytes=100-199", which is 100 bytes.
        connection.setRequestProperty("range", "bytes=" + from + "-" + to);
    }

    private void ensureConnected() throws IOException {
        // A non-null stream marks the probe as done, so later calls reuse the stored results.
        if (inputStream != null) {
            return;
        }
        // probe with a one-byte range request; a partial-content reply means ranges are supported
        applyRangeHeaders(connection, 0, 0);

        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
        
        // For example, a plain 200 with the full body, or an error code. These are exposed
        // unchanged.
        if (responseCode != HttpConnection.HTTP_PARTIAL) {
            contentLength = connection.getLength();
            inputStream = connection.openInputStream();
            return;
        }
        
        // Callers see the whole resource rather than the one-byte partial reply.
        responseCode = 200;
        responseMessage = "OK";
        
        String range = connection.getHeaderField("content-range");
        try {
            // For "bytes 0-0/5000" the text after '/' is "5000", giving 5000. A missing header, a
            // "*" total or a non-int value all become IOException.
            contentLength = Integer.parseInt(range.substring(range.indexOf('/') + 1));
        } catch (Exception e) {
            throw new IOException("Invalid content-range header (" + range + ")");
        }
        inputStream = new HttpRangeInputStream(this, this);
    }

    /**
     * Accepts null and discards close failures.
     */
    static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Drops the stored stream reference without closing it, then closes and clears the wrapped
     * connection.
     */
    public final void close() {
        inputStream = null;
        closeConnection(connection);
        connection = null;
    }

    final HttpConnection openRangeConnection(String url, int from, int to) throws IOException {
        // Opens a fresh connection each call. On success the caller owns it and must close it.
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        try {
            applyRangeHeaders(connection, from, to);
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            // Anything but 206 is logged with its code and the URL, then thrown as HttpException.
            if (responseCode != HttpConnection.HTTP_PARTIAL) {
                StatsLogger.logEvent("99", new String[] {"" + responseCode, url});
                throw new HttpException(responseCode, responseMessage);
            }
            return connection;
        } catch (IOException e) {
            // An IOException closes the new connection before rethrowing, so a failed call leaves
            // nothing open.
            closeConnection(connection);
            throw e;
        }
    }

    /**
     * Accepts null and discards close failures.
     */
    static void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
