/*
 * Implements HttpConnection by passing each call and its arguments straight to one wrapped
 * connection, then returning its result or letting its IOException propagate. The class is not
 * final and its target is a protected field, so a subclass can override only the calls it must
 * change and inherit plain forwarding for all others.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Wrapping class for HttpConnection/ContentConnection.
 * Delegates every call to the wrapped connection.
 */
class HttpConnectionWrapper implements HttpConnection {

    /**
     * The single target of every forwarded call. It is set in the constructor, but because it is
     * protected and non-final a subclass can replace it, after which every method uses the new
     * connection.
     */
    protected HttpConnection connection;

    /**
     * No null check is made, so a null connection fails with NullPointerException only on the
     * first forwarded call.
     */
    HttpConnectionWrapper(HttpConnection connection) {
        this.connection = connection;
    }

    public String getURL() {
        return connection.getURL();
    }

    public String getProtocol() {
        return connection.getProtocol();
    }

    public String getHost() {
        return connection.getHost();
    }

    public int getPort() {
        return connection.getPort();
    }

    public String getFile() {
        return connection.getFile();
    }

    public String getQuery() {
        return connection.getQuery();
    }

    public String getRef() {
        return connection.getRef();
    }

    /**
     * Request setup goes straight through, so it follows the wrapped connection's own state rules;
     * HttpConnection rejects such calls once the connection has left setup state.
     */
    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    public void setRequestProperty(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return connection.getHeaderFieldKey(n);
    }

    public String getHeaderField(int n) throws IOException {
        return connection.getHeaderField(n);
    }

    public String getHeaderField(String key) throws IOException {
        return connection.getHeaderField(key);
    }

    public long getHeaderFieldDate(String field, long def) throws IOException {
        return connection.getHeaderFieldDate(field, def);
    }

    public int getHeaderFieldInt(String field, int def) throws IOException {
        return connection.getHeaderFieldInt(field, def);
    }

    public String getType() {
        return connection.getType();
    }

    public long getLength() {
        return connection.getLength();
    }

    public String getEncoding() {
        return connection.getEncoding();
    }

    public long getDate() throws IOException {
        return connection.getDate();
    }

    public long getExpiration() throws IOException {
        return connection.getExpiration();
    }

    public long getLastModified() throws IOException {
        return connection.getLastModified();
    }

    /**
     * The stream openers hand back the wrapped connection's own streams without wrapping them, so
     * reads and writes do not pass through this class.
     */
    public OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return connection.openDataOutputStream();
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return connection.openDataInputStream();
    }

    /**
     * The wrapper holds no resources of its own, so closing only closes the wrapped connection.
     */
    public void close() throws IOException {
        connection.close();
    }
}
