/*
 * Sends GET and POST requests through the MIDP Connector, adding the response cache, cookies,
 * redirects and byte counting on top. The static initializer builds a User-Agent and default
 * Accept-style headers from platform properties, and get, post and postForm all end in execute.
 * execute loops: it first asks HttpCache for a usable entry; otherwise it opens a connection,
 * writes default, caller and conditional headers plus cookies, and reads the status and headers.
 * It then either returns the response (possibly wrapped for unknown length or gzip, and possibly
 * stored in the cache) or handles a 304, 413 or redirect by going round again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

public final class HttpClient {
    private static final String warningMessage;
    private static final String errorMessage;
    private static final Properties defaultHeaders;
    /**
     * Each flag ensures its alert, the offline warning or the error message, is shown at most once
     * per run.
     */
    private static boolean offlineWarned = false;
    private static boolean errorReported = false;

    private static int sentBytes;
    private static int uploadedBytes;
    private static int receivedHeaderBytes;
    private static int receivedBodyBytes;

    static {
        warningMessage = Localizer.getInstance().getString("MSG_HTTP_WARNING");
        errorMessage = Localizer.getInstance().getString("MSG_HTTP_ERROR");

        defaultHeaders = new Properties((byte) 0);

        // The platform name is cut at its first space, so "ABC/2 beta" becomes "ABC/2". A name
        // without '/', such as "ABC", becomes "ABC/1.0".
        String product = Platform.getProperty("microedition.platform", "UNKNOWN");
        int ch = product.indexOf(' ');
        if (ch != -1) {
            product = product.substring(0, ch);
        }
        if (product.indexOf('/') == -1) {
            product += "/1.0";
        }

        String config = Platform.getProperty("microedition.configuration", "CLDC-1.0");
        String[] profiles = TextUtils.split(Platform.getProperty("microedition.profiles", "MIDP-2.0"), ' ');
        // Sorting puts the greatest profile last, so "MIDP-1.0 MIDP-2.0" yields "MIDP-2.0" for the
        // User-Agent.
        ArrayUtils.sort(profiles);

        Platform.setProperty("user.agent", product + " Profile/" + profiles[profiles.length - 1] + " Configuration/" + config);

        String[] types = MimeType.getRegisteredTypes();

        String charset = Platform.getProperty("microedition.encoding", "UTF-8");
        // UTF-8 is always listed first; a platform encoding of "ISO-8859-1" gives
        // "UTF-8,ISO-8859-1".
        if (!charset.equalsIgnoreCase("UTF-8")) {
            charset = "UTF-8," + charset;
        }

        String language = Platform.getProperty("microedition.locale", "en-US");
        // A locale such as "en_US" becomes "en-us,en", putting the full tag before the bare
        // language. A two-letter locale is used as it is.
        if (language.length() > 2) {
            language = (language.toLowerCase().replace('_', '-')) + "," + language.substring(0, 2);
        }

        HttpClient.setDefaultHeader("Accept", TextUtils.join(types, ",") + ",*/*");
        HttpClient.setDefaultHeader("Accept-Charset", charset + ",*");
        HttpClient.setDefaultHeader("Accept-Encoding", "gzip");
        HttpClient.setDefaultHeader("Accept-Language", language + ",*");
        HttpClient.setDefaultHeader("Timezone", Platform.getProperty("microedition.timezone", "GMT"));
        HttpClient.setDefaultHeader("Screen-Size", Platform.getProperty("screen.size"));

        ObserverRegistry.register(new NoOpHandler());

        sentBytes = 0;
        uploadedBytes = 0;
        receivedHeaderBytes = 0;
        receivedBodyBytes = 0;
    }

    private HttpClient() {
    }

    /**
     * Names are lowercased, so a header has one entry whatever case it is set with, and a null
     * value removes it. The previous value, or null, is returned.
     */
    public static String setDefaultHeader(String name, String value) {
        if (value != null) {
            return (String)defaultHeaders.put(name.toLowerCase(), value);
        } else {
            return (String)defaultHeaders.remove(name.toLowerCase());
        }
    }

    public static Uri buildUrl(String base, Properties arguments) {
        if (arguments != null && arguments.size() != 0) {
            int ch = base.indexOf('?');
            if (ch == -1) {
                base = base + '?';
            } else if (ch != base.length() - 1) {
                base = base + '&';
            }
            base = base + HttpUtil.buildQuery(arguments);
        }
        return new Uri(base);
    }

    public static HttpConnection get(Properties headers, String base) throws IOException {
        return execute(headers, buildUrl(base, null), null, null);
    }

    public static HttpConnection post(Properties headers, String base,
                                      String content, String type, String encoding) throws IOException {
        if (type == null) {
            type = "text/plain";
        }
        if (encoding == null) {
            encoding = "UTF-8";
        }
        // The body is encoded in the named charset and that same charset is advertised, so the
        // defaults give "text/plain; charset=UTF-8".
        byte[] bytes = content.getBytes(encoding);
        return execute(headers, buildUrl(base, null),
            new ByteArrayInputStream(bytes),
            type + "; charset=" + encoding);
    }

    public static HttpConnection postForm(Properties headers, String base, Properties arguments) throws IOException {
        return post(headers, base, HttpUtil.buildQuery(arguments),
            "application/x-www-form-urlencoded", "UTF-8");
    }

    /**
     * Lines are printed only at log level 0 or below. Each line adds its length plus one to the
     * count whether or not it is printed.
     */
    private static void logSent(String line) {
        if (Log.getLevel() <= 0) {
            System.out.println(line);
        }
        sentBytes += line.length() + 1;
    }
    
    private static void logReceived(String line) {
        if (Log.getLevel() <= 0) {
            System.out.println(line);
        }
        receivedHeaderBytes += line.length() + 1;
    }

    private static void writeRequestLine(HttpConnection conn, String method, String url) throws IOException {
        conn.setRequestMethod(method);
        // The leading slash is added only to the logged line; the connection itself receives just
        // the method.
        logSent(method + " " + (url.startsWith("/") ? url : "/" + url) + " HTTP/1.1");
    }

    private static void writeHeader(HttpConnection conn, String name, String value) throws IOException {
        conn.setRequestProperty(name, value);
        logSent(name + ": " + value);
    }

    /**
     * Splitting on commas also splits an Expires date, so any part containing "expires=" is
     * rejoined with the next part, and that next slot is set to null for the caller to skip. For
     * example, "a=1; expires=X, Y,b=2" gives "a=1; expires=X, Y", null and "b=2".
     */
    private static String[] splitCookies(String header) {
        String[] cookies = TextUtils.split(header, ',');
        for (int i = 0; i < cookies.length; i++) {
            int j = cookies[i].toLowerCase().indexOf("expires=");
            if (j != -1) {
                // The expiry date contains a comma, so rejoin it with the next part.
                cookies[i] = cookies[i] + "," + cookies[i + 1];
                cookies[i + 1] = null;
                i++;
            }
        }
        return cookies;
    }

    public static HttpConnection execute(Properties headers, Uri uri, InputStream content, String type)
        throws IOException
    {
        // offline lets the cache lookup accept stale entries after a 304, range switches to
        // byte-range requests after a 413, and redirs counts the redirects followed.
        boolean offline = false;
        boolean range = false;
        int redirs = 0;

        HttpConnection conn;
        while (true) {
            if (!uri.scheme.equals("http") && !uri.scheme.equals("https")) {
                throw new IllegalArgumentException("Unsupported protocol (" + uri.scheme + ")");
            }

            // Checking the cache first means a usable entry is returned with no network access at
            // all.
            conn = HttpCache.lookup(uri, offline);
            if (conn != null) {
                return conn;
            }

            try {
                conn = (HttpConnection)Connector.open(uri.toString(), Connector.READ_WRITE, true);
            } catch (SecurityException e) {
                Platform.setProperty("http.offline", "true");

                if (warningMessage != null && !offlineWarned) {
                    Platform.showAlert(warningMessage, AlertType.WARNING, false);
                    offlineWarned = true;
                }

                conn = HttpCache.lookup(uri, true);
                if (conn != null) {
                    return conn;
                }

                throw new IOException("Internet access denied by user");
            }
            if (range) {
                Log.info("Using byte-range request for URL " + uri);
                conn = new ByteRangeHttpConnection(conn);
            }

            try {
                // Default headers are written first and the caller's headers second, each through
                // setRequestProperty and the sent-byte count.
                for (Enumeration en = defaultHeaders.keys(); en.hasMoreElements();) {
                    String key = (String)en.nextElement();
                    writeHeader(conn, key, defaultHeaders.getProperty(key));
                }
                if (headers != null) {
                    for (Enumeration en = headers.keys(); en.hasMoreElements();) {
                        String key = (String)en.nextElement();
                        writeHeader(conn, key, headers.getProperty(key));
                    }
                }

                writeHeader(conn, "date", HttpUtil.formatHttpDate(Platform.currentTimeMillis()));

                // The conditional headers come from the cache entry, which is what allows a
                // revalidation to end in a 304.
                long modified = HttpCache.getLastModified(uri);
                if (modified != 0) {
                    writeHeader(conn, "if-modified-since", HttpUtil.formatHttpDate(modified));
                }
                String etag = HttpCache.getEtag(uri);
                if (etag != null) {
                    writeHeader(conn, "if-none-match", etag);
                }

                Cookie[] cookies = CookieStore.getCookies(uri);
                if (cookies != null) {
                    // The first cookie's custom flag chooses the header name for the whole joined
                    // list.
                    writeHeader(conn, cookies[0].custom ? "x-mr-cookie" : "cookie", Cookie.joinCookies(cookies));
                }

                // A non-null body makes the request a POST, and its bytes are counted in
                // uploadedBytes rather than through logged lines.
                if (content != null) {
                    writeRequestLine(conn, "POST", uri.getPathAndQuery());
                    writeHeader(conn, "content-type", type != null ? type : "application/octet-stream");

                    OutputStream out = conn.openOutputStream();
                    uploadedBytes += Platform.copyStream(content, out);

                    // These lines go only to the log and the sent-byte count; they are never set
                    // on the connection.
                    logSent("transfer-encoding: chunked");
                } else {
                    writeRequestLine(conn, "GET", uri.getPathAndQuery());
                    logSent("content-length: 0");
                }
                logSent("host: " + uri.getAuthority());
                logSent("");

                try {
                    // The first getResponseCode call is where a failure to connect or send shows
                    // up. It triggers a one-time alert and a stats event, then the exception is
                    // rethrown.
                    conn.getResponseCode();
                } catch (IOException e) {
                    if (errorMessage != null && !errorReported) {
                        Platform.showAlert(errorMessage, AlertType.ERROR, false);
                        errorReported = true;
                    }
                    String message = e.getMessage();
                    if (message == null || message.length() == 0) {
                        message = e.getClass().getName();
                    }
                    StatsLogger.logEvent("97", new String[] {
                        message, uri.toString()
                    });
                    throw e;
                }

                int code = conn.getResponseCode();
                String message = conn.getResponseMessage();
                logReceived("HTTP/1.1 " + code + " " + message);

                // Header fields are read by index until getHeaderFieldKey returns null, and keys
                // are lowercased before they are compared.
                for (int i = 0;; i++) {
                    String key = conn.getHeaderFieldKey(i);
                    if (key == null) {
                        break;
                    }

                    String value = conn.getHeaderField(i);
                    key = key.toLowerCase();
                    logReceived(key + ": " + value);
                    if (key.equals("x-mr-set-cookie") || key.equals("set-cookie")) {
                        try {
                            String[] values = splitCookies(value);
                            for (int j = 0; j < values.length; j++) {
                                if (values[j] != null) {
                                    // Cookies from the custom header have "; custom" appended
                                    // before parsing, which sets them apart from standard ones.
                                    CookieStore.addCookie(uri, new Cookie(values[j] + (key.equals("x-mr-set-cookie") ? "; custom" : "")));
                                }
                            }
                        } catch (Exception e) {
                            Log.info("Received invalid cookie", e);
                        }
                    }
                }
                logReceived("");

                String encoding = conn.getHeaderField("transfer-encoding");
                if (encoding != null && encoding.equals("chunked")) {
                    Log.info("Received chunked content for URL " + uri);
                }

                // On a 200 response with no length, the body is read into an HttpResponseBody so
                // that its length is known and counted. Other status codes with no length add
                // nothing to the count.
                int length = (int)conn.getLength();
                if (length != -1) {
                    receivedBodyBytes += length;
                } else if (code == 200) {
                    Log.info("Missing content-length for URL " + uri);
                    conn = new HttpResponseBody(conn);
                    receivedBodyBytes += (int)conn.getLength();
                }

                // Every non-200 branch either throws or closes the connection and loops again. A
                // 304 refreshes the cache entry and sets offline, so the next lookup serves the
                // cached copy even if it is stale. The first 413 retries as byte ranges, and codes
                // 300 to 307 other than 305 and 306 follow Location, up to 10 times.
                if (code != 200) {
                    try {
                        if (code == HttpConnection.HTTP_NOT_MODIFIED) {
                            HttpCache.updateHeaders(uri, conn);
                            offline = true;
                        } else if (code == HttpConnection.HTTP_ENTITY_TOO_LARGE && !range) {
                            range = true;
                        } else if (code >= 300 && code <= 307 &&
                            code != HttpConnection.HTTP_USE_PROXY && code != 306) {
                            if (++redirs > 10) {
                                throw new IOException("Too many redirects");
                            }
                            String location = conn.getHeaderField("location");
                            if (location == null) {
                                throw new IOException("Missing location");
                            } else if (location.startsWith("/")) {
                                // A Location starting with '/' keeps the current scheme, host and
                                // port; any other value is parsed as a full URL.
                                uri = new Uri(uri.scheme, uri.host, uri.port, location);
                            } else {
                                uri = new Uri(location);
                            }
                            // Dropping the body means the redirected request goes out as a GET.
                            content = null;
                            type = null;
                        } else {
                            // Any other status, including a second 413, is logged as a stats event
                            // and thrown as an HttpException.
                            StatsLogger.logEvent("99", new String[] {
                                "" + code, uri.toString()
                            });
                            throw new HttpException(code, message);
                        }
                    } finally {
                        try {
                            conn.close();
                        } catch (IOException e2) {
                        }
                    }
                    continue;
                }

                // Gzip wrapping comes after the status checks, so only 200 responses are
                // decompressed.
                String contentEncoding = conn.getEncoding();
                if (contentEncoding != null && contentEncoding.equals("gzip")) {
                    Log.info("Received gzip content for URL " + uri);
                    conn = new GzipHttpConnection(conn);
                }

                long expiration;
                try {
                    expiration = conn.getExpiration();
                } catch (Exception e) {
                    expiration = 0;
                }

                // Responses with no expiry, and responses to a POST, bypass the cache entirely.
                if (expiration == 0 || content != null) {
                    return conn;
                } else {
                    return HttpCache.store(uri, conn);
                }
            } catch (IOException e) {
                // An interrupted read leaves the connection open; any other IOException closes it
                // before rethrowing.
                if (!(e instanceof InterruptedIOException)) {
                    try {
                        conn.close();
                    } catch (IOException e2) {
                    }
                }
                throw e;
            }
        }
    }
    
    /**
     * Counts the logged request lines plus the uploaded body bytes.
     */
    public static int getSentBytes() {
        return sentBytes + uploadedBytes;
    }
    
    public static int getReceivedBytes() {
        return receivedHeaderBytes + receivedBodyBytes;
    }
}
