/*
 * Implements the interpreter's HTTP operations, chosen in evaluate by the numeric id of the called
 * form. Most operations evaluate the URL first, then any fixed arguments, then read the remaining
 * arguments as name/value pairs that toHeaderMap turns into request headers. Transfers that may
 * hit the network call pauseForNetwork before opening the connection. In a finally block they
 * close the connection and lift the pause only if they set it. readResponse turns responses into
 * values according to their MIME type, and evaluate converts every IOException into a condition.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;

/**
 * <tt>(make-url &lt;base-url&gt; :name &lt;value&gt; ...) => String</tt><br>
 * <tt>(http-post-file &lt;url&gt; &lt;file-name&gt; &amp;rest &lt;headers&gt;) => Object</tt><br>
 * <tt>(http-post-form &lt;url&gt; &lt;parameters&gt; &amp;rest &lt;headers&gt;) => Object</tt><br>
 * <tt>(http-post-string &lt;url&gt; &lt;data&gt; &amp;rest &lt;headers&gt;) => Object</tt><br>
 * <tt>(http-get &lt;url&gt; &amp;rest &lt;headers&gt;) => Object</tt><br>
 * <tt>(http-get-file &lt;url&gt; &lt;file-name&gt; &amp;rest &lt;headers&gt;) => Nil</tt><br>
 * <tt>(http-get-string &lt;url&gt; &amp;rest &lt;headers&gt;) => String</tt><br>
 * <tt>(unpack-archive &lt;url&gt; &lt;folder&gt; &lt;callback&gt; &amp;rest &lt;headers&gt;) => Nil</tt><br>
 * <tt>(upload-size) => Number</tt><br>
 * <tt>(download-size) => Number</tt><br>
 * <tt>(http-cache-size) => Number</tt><br>
 * <tt>(flush-http-cache) => Nil</tt><br>
 * <tt>(setf (http-header &lt;name&gt;) &lt;value&gt;) => Object</tt><br>
 */
public final class HttpFunctions extends SpecialForm {

    /**
     * Sends the contents of a local file as the request body; the file name is the second argument
     * and any remaining arguments are headers.
     */
    private static Value postFile(Pair args, Environment scope, Environment ctx) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        String fileName = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);
        // Content type is passed apart from the other headers
        String type = (String) headers.remove("content-type");
        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        // Kept null until the connection opens, so the finally block closes only a connection that
        // exists.
        HttpConnection con = null;
        try {
            // Open the file to send
            InputStream is = FileManager.openInputStream(fileName);
            // Open connection
            con = HttpClient.execute(headers, new Uri(url), is, type);
            // Read data
            return readResponse(con, ctx);
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            // Lifting the pause only when this call set it leaves a pause started elsewhere
            // untouched when the request was served from the cache.
            if (needHalt) Platform.setPaused(false);
        }
    }

    private static Value postForm(Pair args, Environment scope, Environment ctx) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        // The second argument must evaluate to a list of alternating names and values, read as
        // form fields. Each pair becomes one field, and non-string values are sent through
        // toString, so 2 becomes 2.
        Properties dataMap = toHeaderMap(toList(evalBody(args, scope)), null);
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);
        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        HttpConnection con = null;
        try {
            // Open connection
            con = HttpClient.postForm(headers, url, dataMap);
            // Read data
            return readResponse(con, ctx);
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            if (needHalt) Platform.setPaused(false);
        }
    }

    /**
     * Sends a string body; content-type and charset are taken out of the header arguments and
     * handed to the client separately.
     */
    private static Value postString(Pair args, Environment scope, Environment ctx) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        String data = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);
        // Content type and charset are passed apart from the other headers
        String type = (String) headers.remove("content-type");
        String enc = (String) headers.remove("charset");
        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        HttpConnection con = null;
        try {
            // Open connection
            con = HttpClient.post(headers, url, data, type, enc);
            // Read data
            return readResponse(con, ctx);
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            if (needHalt) Platform.setPaused(false);
        }
    }

    /**
     * Plain GET whose response is decoded by readResponse.
     */
    private static Value get(Pair args, Environment scope, Environment ctx) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);

        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        HttpConnection con = null;
        try {
            // Open connection
            con = HttpClient.get(headers, url);
            // Read data
            return readResponse(con, ctx);
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            if (needHalt) Platform.setPaused(false);
        }
    }

    /**
     * Writes the response body to the named file and returns nil rather than the content.
     */
    private static Value getFile(Pair args, Environment scope) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        String fileName = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);

        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        HttpConnection con = null;
        try {
            // Open connection
            con = HttpClient.get(headers, url);
            // Store body in a local file
            InputStream is = con.openInputStream();
            OutputStream os = FileManager.openOutputStream(fileName);
            // getLength is cast to int and passed as the expected size; HttpConnection reports -1
            // when the length is unknown.
            Platform.copyStream(is, os, (int) con.getLength());
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            if (needHalt) Platform.setPaused(false);
        }

        return nilValue;
    }

    /**
     * Returns the whole body as a string whatever the content type, unlike readResponse.
     */
    private static Value getString(Pair args, Environment scope) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);

        // Pause while a network transfer runs
        boolean needHalt = pauseForNetwork(url);
        HttpConnection con = null;
        try {
            // Open connection
            con = HttpClient.get(headers, url);
            // Read the charset from the content type
            String type = con.getType();
            // ISO-8859-1 is used only when the server sends no content type; otherwise the charset
            // comes from the parsed type.
            String enc = "ISO-8859-1"; // Default value
            if (type != null) {
                MimeType fileType = new MimeType(type);
                enc = fileType.getCharset();
            }
            // Store data in a buffer
            InputStream is = con.openInputStream();
            // The byte argument selects the constructor with a 4096-byte initial buffer.
            ByteBufferStream bbos = new ByteBufferStream((byte) 0);
            int len = (int) con.getLength();
            // getBuffer returns the internal array, which can be longer than the data, so decoding
            // is bounded by size(). An unknown charset name makes the String constructor throw
            // UnsupportedEncodingException, which evaluate turns into a condition.
            Platform.copyStream(is, bbos, len);
            // Decode data
            return new StringValue(new String(bbos.getBuffer(), 0, bbos.size(), enc));
        } finally {
            // Resume if paused
            if (con != null) try { con.close(); } catch (Exception e) { }
            if (needHalt) Platform.setPaused(false);
        }
    }

    /**
     * Pauses unconditionally while both the HTTP cache and the image cache are cleared, and always
     * resumes, even if clearing throws.
     */
    private static Value flushCache() {
        try {
            Platform.setPaused(true);
            HttpCache.clear();
            ImageLoader.clearCache();
            return nilValue;
        } finally {
            Platform.setPaused(false);
        }
    }

    /**
     * Streams a tar archive from the URL into the given folder. A non-nil callback is wrapped in a
     * StatusReporter that is passed to the extractor; nil passes no reporter.
     */
    private static Value unpackArchive(Pair args, Environment scope, Environment ctx) throws IOException {
        String url = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        String baseFolderName = toText(evalBody(args, scope)).text;
        args = args.getCdr();
        Value callback = evalBody(args, scope);
        args = args.getCdr();
        Properties headers = toHeaderMap(args, scope);
        // Open input stream
        HttpConnection con = HttpClient.get(headers, url);
        StatusReporter reporter = null;
        if (callback != nilValue)
            reporter = new StatusReporter(toFunction(callback, ctx), ctx);
        try {
            // The body length and the stream go to TarExtractor together.
            int len = (int) con.getLength();
            InputStream is = con.openInputStream();
            TarExtractor extractor = new TarExtractor();
            extractor.extract(is, len, baseFolderName, reporter);
        } finally {
            try { con.close(); } catch (Exception e) { }
        }
        return nilValue;
    }

    private static boolean pauseForNetwork(String url) {
        if ((url.startsWith("http://") || url.startsWith("https://")) &&
            !HttpCache.hasFreshEntry(new Uri(url))) {
            // This is a network transaction
            Platform.setPaused(true);
            return true;
        } else {
            // This is a cached transaction
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    protected final Value evaluate(Procedure form, Pair args, Environment scope, Environment ctx) {
        // Any IOException from the cases below is converted by Condition.coerce and rethrown, so
        // callers see conditions rather than checked exceptions.
        try {
        switch (form.id) {
        // make-url: after the base URL, the arguments come in name/value pairs that become query
        // parameters.
        case 0 /* make-url */: {
            // Fetch arguments
            String url = toText(evalBody(args, scope)).text;
            args = args.getCdr();
            Properties parameters = new Properties((byte) 0);
            while (args != nilValue) {
                String name = toSymbol(evalBody(args, scope)).getName();
                args = args.getCdr();
                Value valueExpr = evalBody(args, scope);
                args = args.getCdr();
                // Nil values are left out
                if (valueExpr == nilValue) {
                    continue;
                }
                // For example, a value (1 2 3) becomes 1,2,3; a string value is used as its raw
                // text rather than its printed form.
                if (valueExpr instanceof Pair) {
                    // Lists are joined with commas
                    StringBuffer buffer = new StringBuffer();
                    for (Pair item = toList(valueExpr); item != nilValue; item = item.getCdr()) {
                        if (item.getCar() instanceof StringValue) {
                            buffer.append(((StringValue) item.getCar()).text);
                        } else {
                            buffer.append(item.getCar().toString());
                        }
                        if (item.getCdr() != nilValue) {
                            buffer.append(",");
                        }
                    }
                    parameters.put(name, buffer.toString());
                } else if (valueExpr instanceof StringValue) {
                    parameters.put(name, ((StringValue) valueExpr).text);
                } else {
                    parameters.put(name, valueExpr.toString());
                }
            }
            // Build the URL
            if (!FileManager.isUrl(url)) {
                url = "file:///" + url;
            }
            String urlString = HttpClient.buildUrl(url, parameters).toString();
            if (urlString.startsWith("file:///")) {
                urlString = urlString.substring("file:///".length());
            }
            return new StringValue(urlString);
        }
        case 1 /* http-post-file */:
            return postFile(args, scope, ctx);
        case 2 /* http-post-form */:
            return postForm(args, scope, ctx);
        case 3 /* http-post-string */:
            return postString(args, scope, ctx);
        case 4 /* http-get */:
            return get(args, scope, ctx);
        case 5 /* http-get-file */:
            return getFile(args, scope);
        case 6 /* http-get-string */:
            return getString(args, scope);
        case 7 /* unpack-archive */:
            return unpackArchive(args, scope, ctx);
        case 8 /* upload-size */:
            return new NumberValue(HttpClient.getSentBytes());
        case 9 /* download-size */:
            return new NumberValue(HttpClient.getReceivedBytes());
        case 10 /* http-cache-size */:
            return new NumberValue(HttpCache.size());
        case 11 /* flush-http-cache */:
            return flushCache();
        // The first argument must evaluate to a keyword whose name is the header name, and the
        // value is evaluated in ctx. A nil value passes null as the header value, and the
        // evaluated value is returned, as setf does.
        case 12 /* http-header */: {
            // Fetch arguments
            String name = ((PlainNode) toKeyword(toList(bodyOf(args)).getCar().apply(ctx))).name;
            args = args.getCdr();
            Value valueExpr = evalBody(args, ctx);
            String value = null;
            if (valueExpr instanceof StringValue) {
                value = ((StringValue) valueExpr).text;
            } else if (valueExpr != nilValue) {
                value = valueExpr.toString();
            }
            HttpClient.setDefaultHeader(name, value);
            return valueExpr;
        }
        // Ids with no case here raise undefinedFunction.
        default: throw undefinedFunction(form);
        }
        } catch (IOException e) { throw Condition.coerce(e); }
    }

    /**
     * Consumes arguments two at a time: first a symbol whose name is the header name, then a
     * value. Strings contribute their raw text and other values their printed form.
     */
    private static final Properties toHeaderMap(Pair values, Environment scope) {
        Properties headers = new Properties((byte) 0);
        while (values != nilValue) {
            String name = toSymbol(evalBody(values, scope)).getName();
            values = values.getCdr();
            Value valueExpr = evalBody(values, scope);
            values = values.getCdr();
            String value;
            if (valueExpr instanceof StringValue) {
                value = ((StringValue) valueExpr).text;
            } else {
                value = valueExpr.toString();
            }
            headers.put(name, value);
        }
        return headers;
    }

    /**
     * Turns a response body into a value: a zero length gives nil, XML types go to the loader
     * registered for application/xml, text types give a string, and form-encoded bodies give a
     * flat list of keyword and string items.
     */
    private static Value readResponse(HttpConnection con, Environment scope)
    throws IOException
    {
        // Empty body
        if (con.getLength() == 0) {
            return nilValue;
        }

        // Read mime type (or provide default values)
        String type = con.getType();
        String enc = "ISO-8859-1";
        // Without a content type the type stays null, skips both branches below and ends in the
        // unsupported mime-type error.
        if (type != null) {
            MimeType fileType = new MimeType(type);
            type = fileType.getBaseType();
            enc = fileType.getCharset();
        }

        // Decode data
        if (type != null) {
        // Matches both application/xml and suffixed types such as application/atom+xml; the stream
        // is closed after parsing either way.
        if (type.endsWith("/xml") ||
            type.endsWith("+xml"))
        {
            InputStream is = con.openInputStream();
            ResourceLoader loader =
                ExternalFormatFunction.findFormat("application/xml");
            try {
                return loader.loadResource("application/xml", is, scope);
            } finally {
                try { is.close(); } catch (Exception e) { }
            }
        }
        if (type.startsWith("text/") ||
            type.equals("application/x-www-form-urlencoded"))
        {
            // Store data in a buffer
            InputStream is = con.openInputStream();
            ByteBufferStream bbos = new ByteBufferStream((byte) 0);
            int len = (int) con.getLength();
            Platform.copyStream(is, bbos, len);
            // Decode data
            String encText =
                new String(bbos.getBuffer(), 0, bbos.size(), enc);
            // For example, a body a=1&b=2 yields keyword and string items for a/1 and b/2, each
            // key turned into a keyword by prefixing a colon; the key order follows the map's
            // enumeration.
            if (type.equals("application/x-www-form-urlencoded")) {
                Properties map = HttpUtil.parseQuery(encText);
                ConsCellImpl list = new ConsCellImpl(nilValue);
                for (Enumeration keys = map.keys();
                     keys.hasMoreElements();
                    )
                {
                    String key = (String) keys.nextElement();
                    String keyValue = map.getProperty(key);
                    list.push(NodeRegistry.getOrCreate(":" + key));
                    list.push(new StringValue(keyValue));
                }
                return ((Pair) list.reverse()).getCdr();
            } else {
                return new StringValue(encText);
            }
        }
        }

        throw new IOException("Unsupported mime-type (" + type + ")");
    }

    ////////////////////////////////////////////////////////////////////////////

}
