/*
 * Exercises the script-level HTTP built-ins, run through Scripts.eval, against a
 * LocalServerProcess subprocess that serves files from a temporary www folder, while TestHost is
 * rooted in a second temporary folder that holds the files scripts download, upload and unpack.
 * start writes the files the tests share, and eval prefixes each script with a setf of base to the
 * server URL so that scripts can concatenate relative paths onto it. Many tests expect behaviour
 * of the local server keyed by path or query, such as posted/ echoes, a headers page, redirect,
 * status/, and expires and set-cookie parameters. The last test uses its own in-process HttpServer
 * instead, to watch the Platform lock while a request waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Issue 7: the HTTP built-ins against the local server. */
public class HttpFunctionsTest {
    /**
     * As a ClassRule, the folder exists before start runs and is deleted after stop, so both
     * folders below live for the whole class.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File folder;
    private static File www;
    private static LocalServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        // folder is the host's disk root that TestHost.diskFile resolves against; www is what the
        // server serves.
        folder = tmp.newFolder("host");
        www = tmp.newFolder("www");
        write(new File(www, "doc.xml"), "<doc><item name=\"a\">first</item></doc>".getBytes("UTF-8"));
        write(new File(www, "text.txt"), "hello".getBytes("UTF-8"));
        write(new File(www, "pairs.form"), "a=1&b=two+words".getBytes("UTF-8"));
        // A zero-length body, which http-get is expected to turn into nil.
        write(new File(www, "empty.txt"), new byte[0]);
        server = new LocalServerProcess(www);
        TestHost.start(folder, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        TestHost.stop();
    }

    /**
     * mkdirs lets callers write nested paths such as dir/page.txt without creating the directory
     * first.
     */
    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * Reads the whole file and decodes it as UTF-8 for comparison with script results.
     */
    private static String read(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    private static Object eval(String script) {
        return Scripts.eval("(setf base \"" + server.url + "\") " + script);
    }

    @Test
    public void makeUrlAddsEncodedParameters() {
        // The space becomes + and the & becomes %26, so the value cannot split into two
        // parameters.
        assertEquals("http://h/p?q=a+b%26c", Scripts.eval("(make-url \"http://h/p\" :q \"a b&c\")"));
        // The existing query is kept and the new pair appended with &; the list is joined as x,y
        // and encoded, and a parameter whose value is nil is left out.
        assertEquals("http://h/p?x=1&l=x%2Cy", Scripts.eval("(make-url \"http://h/p?x=1\" :l (list \"x\" \"y\") :none nil)"));
        // A relative URL works too, and the number 3 is written as text.
        assertEquals("/page.xml?n=3", Scripts.eval("(make-url \"/page.xml\" :n 3)"));
    }

    @Test
    public void httpGetDecodesTheBodyByItsType() {
        // The XML body comes back as a parsed tree; only its printed form is checked for the
        // element name and text.
        String tree = String.valueOf(eval("(http-get (concatenate base \"doc.xml\"))"));
        assertTrue(tree, tree.indexOf("doc") != -1 && tree.indexOf("first") != -1);
        assertEquals("hello", eval("(http-get (concatenate base \"text.txt\"))"));
        // The form-encoded body becomes a property list, with + decoded back to a space.
        assertEquals("two words", eval("(getf (http-get (concatenate base \"pairs.form\")) :b)"));
        assertNull(eval("(http-get (concatenate base \"empty.txt\"))"));
    }

    /** 2000 numbered lines, long enough to be sent gzipped. */
    private static final String LONG_TEXT;
    static {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i).append('\n');
        }
        LONG_TEXT = text.toString();
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(text.getBytes("UTF-8"));
        gzip.close();
        return zipped.toByteArray();
    }

    @Test
    public void httpGetStringReadsAGzipBodyToo() throws Exception {
        // long.txt holds different text from long.txt.gz, so the assertion below passes only if
        // the reply carries the gzip file's content, inflated by http-get-string.
        write(new File(www, "long.txt"), "not the gzip body".getBytes("UTF-8"));
        write(new File(www, "long.txt.gz"), gzip(LONG_TEXT));
        assertEquals("hello", eval("(http-get-string (concatenate base \"text.txt\"))"));
        assertEquals(LONG_TEXT, eval("(http-get-string (concatenate base \"long.txt\"))"));
    }

    @Test
    public void aBodyCutShortIsNotServedFromTheCache() throws Exception {
        byte[] zipped = gzip(LONG_TEXT);
        write(new File(www, "cut.txt"), "not the gzip body".getBytes("UTF-8"));
        // Only the first half of the gzip stream, so inflating ends early; expires=3600 would let
        // a complete reply be cached, and the second identical call checks that the failed body
        // was not stored and fails again rather than returning partial text.
        write(new File(www, "cut.txt.gz"), Arrays.copyOf(zipped, zipped.length / 2));
        String get = "(handler-case (http-get-string (concatenate base \"cut.txt?expires=3600\"))"
                + " (error (e) \"failed\"))";
        assertEquals("failed", eval(get));
        assertEquals("failed", eval(get));
    }

    @Test
    public void httpGetFileStoresTheBody() throws Exception {
        // The target path is on the host disk; the stored file must hold the raw bytes, not a
        // parsed tree.
        eval("(http-get-file (concatenate base \"doc.xml\") \"/downloads/doc.xml\")");
        assertEquals("<doc><item name=\"a\">first</item></doc>",
                read(TestHost.diskFile(folder, "/downloads/doc.xml")));
    }

    @Test
    public void httpPostSendsAFormAStringAndAFile() throws Exception {
        // The test expects posted/<name> on the server to return what was posted, followed by a
        // newline.
        eval("(http-post-form (concatenate base \"form\") (list :name \"a b\"))");
        assertEquals("name=a+b\n", eval("(http-get-string (concatenate base \"posted/form\"))"));
        eval("(http-post-string (concatenate base \"string\") \"some text\" :content-type \"text/plain\")");
        assertEquals("some text\n", eval("(http-get-string (concatenate base \"posted/string\"))"));
        // The uploaded file is read from the host disk, under the same root as the downloads.
        write(TestHost.diskFile(folder, "/upload.txt"), "file body\n".getBytes("UTF-8"));
        eval("(http-post-file (concatenate base \"file\") \"/upload.txt\")");
        assertEquals("file body\n", eval("(http-get-string (concatenate base \"posted/file\"))"));
    }

    @Test
    public void unpackArchiveExtractsATarAndReportsProgress() throws Exception {
        // sub/b.txt holds 3000 characters, and the subdirectory in its name must be created on
        // unpacking.
        write(new File(www, "archive.tar"), SuiteFixture.tar("a.txt", "first file", "sub/b.txt", new String(new char[3000])));
        // The callback stores each percent it gets, so done ends as the last one reported, which
        // must be 100 once the whole archive is read.
        assertEquals(Integer.valueOf(100), eval("(setf done 0)"
                + " (unpack-archive (concatenate base \"archive.tar\") \"/unpacked/\""
                + "  (lambda (bytes percent size) (setf done percent)))"
                + " done"));
        assertEquals("first file", read(TestHost.diskFile(folder, "/unpacked/a.txt")));
        assertEquals(3000, TestHost.diskFile(folder, "/unpacked/sub/b.txt").length());
    }

    @Test
    public void uploadAndDownloadSizesGrow() {
        // The counters are read first because they also hold the traffic of earlier tests; only
        // growth is checked.
        int up = ((Integer) Scripts.eval("(upload-size)")).intValue();
        int down = ((Integer) Scripts.eval("(download-size)")).intValue();
        eval("(http-post-string (concatenate base \"sizes\") \"0123456789\")");
        // Ten characters posted must add at least 10; >= allows for other bytes the counter
        // includes.
        assertTrue(((Integer) Scripts.eval("(upload-size)")).intValue() >= up + 10);
        eval("(http-get-string (concatenate base \"text.txt\"))");
        // The five-byte body "hello" must add at least 5 to the download counter.
        assertTrue(((Integer) Scripts.eval("(download-size)")).intValue() >= down + 5);
    }

    @Test
    public void aResponseThatExpiresLaterIsServedFromTheCacheUntilFlushed() throws Exception {
        // expires=3600 in the query makes the reply one that may be cached.
        write(new File(www, "cached.txt"), "first".getBytes("UTF-8"));
        String get = "(http-get-string (concatenate base \"cached.txt?expires=3600\"))";
        assertEquals("first", eval(get));
        write(new File(www, "cached.txt"), "second".getBytes("UTF-8"));
        // The file on the server has changed, but the cached "first" is returned.
        assertEquals("first", eval(get));
        // At least 5, the length of the cached body "first".
        assertTrue(((Integer) Scripts.eval("(http-cache-size)")).intValue() >= 5);
        Scripts.eval("(flush-http-cache)");
        assertEquals(Integer.valueOf(0), Scripts.eval("(http-cache-size)"));
        // After the flush the request reaches the server again and sees the new content.
        assertEquals("second", eval(get));
    }

    @Test
    public void aHeaderSetWithSetfIsSent() {
        // The header stays set across evals, as the check after the finally shows, so it is
        // cleared even if the assertion fails.
        try {
            eval("(setf (http-header :x-test-header) \"yes\")");
            String headers = (String) eval("(http-get-string (concatenate base \"headers\"))");
            // The server's headers page is expected to list request headers as lowercase "name:
            // value" lines.
            assertTrue(headers, headers.indexOf("x-test-header: yes\n") != -1);
        } finally {
            eval("(setf (http-header :x-test-header) nil)");
        }
        String headers = (String) eval("(http-get-string (concatenate base \"headers\"))");
        assertTrue(headers, headers.indexOf("x-test-header") == -1);
    }

    @Test
    public void aCookieSetByTheServerIsSentBack() {
        // The set-cookie query value is percent-encoded; it decodes to session=abc123.
        eval("(http-get-string (concatenate base \"text.txt?set-cookie=session%3Dabc123\"))");
        String headers = (String) eval("(http-get-string (concatenate base \"headers\"))");
        assertTrue(headers, headers.indexOf("cookie: session=abc123\n") != -1);
    }

    @Test
    public void aCookieWithThePagePathIsReturnedForThatPage() throws Exception {
        write(new File(www, "dir/page.txt"), "page".getBytes("UTF-8"));
        // The cookie decodes to p=1 with a path attribute of /dir/page.txt, the very page
        // requested.
        eval("(http-get-string (concatenate base \"dir/page.txt?set-cookie=p%3D1%3B%20path%3D%2Fdir%2Fpage.txt\"))");
        // CookieStore is asked directly for the page's URI; the loop below also allows a null
        // result.
        Cookie[] cookies = CookieStore.getCookies(new Uri(server.url + "dir/page.txt"));
        String names = "";
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            names += cookies[i].name + ";";
        }
        assertTrue(names, names.indexOf("p;") != -1);
    }

    @Test
    public void headerFieldsByIndexEndWithNullThroughAByteRangeConnection() throws Exception {
        Emulator.init();
        // Emulator.init is called first, before Connector.open; the connection is then wrapped in
        // ByteRangeHttpConnection.
        HttpConnection conn = new ByteRangeHttpConnection((HttpConnection) Connector.open(server.url + "text.txt"));
        try {
            int i = 0;
            // Counts header fields until the first null; the key at that same index must also be
            // null, so values and keys end together.
            while (conn.getHeaderField(i) != null) {
                i++;
            }
            assertNull(conn.getHeaderFieldKey(i));
        } finally {
            conn.close();
        }
    }

    @Test
    public void aRedirectIsFollowed() {
        assertEquals("hello", eval("(http-get-string (concatenate base \"redirect?to=/text.txt\"))"));
    }

    @Test
    public void anErrorStatusIsAnHttpErrorCondition() {
        // handler-case catches the http-error condition and yields its status code.
        assertEquals(Integer.valueOf(403), eval("(handler-case (http-get (concatenate base \"status/403\"))"
                + " (http-error (e) (http-error-code e)))"));
        assertEquals(Integer.valueOf(404), eval("(handler-case (http-get-string (concatenate base \"missing.txt\"))"
                + " (http-error (e) (http-error-code e)))"));
    }

    @Test
    public void httpGetLetsThePlatformLockGoAtEveryLevelWhileItWaits() throws Exception {
        // Kept so that the server's handler thread can ask whether this thread holds the Platform
        // lock.
        final Thread caller = Thread.currentThread();
        // An array so that the lambda can write it; it starts true, so the check at the end also
        // fails if the handler never ran.
        final boolean[] held = {true};
        // Port 0 asks for any free port on the loopback address.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            // Runs on the server's thread while http-get is waiting for the reply; the calling
            // thread must not hold the lock at that moment.
            held[0] = Platform.isLockedBy(caller);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes("UTF-8"));
            exchange.close();
        });
        local.start();
        // held twice, as by an event handler that runs a script
        Platform.setLocked(true);
        Platform.setLocked(true);
        try {
            assertEquals("ok", Scripts.eval("(http-get \"http://127.0.0.1:" + local.getAddress().getPort() + "/held.txt\")"));
            // Once http-get returns, the lock is held by this thread again.
            assertTrue(Platform.isLockedByCurrentThread());
        } finally {
            // Two releases to match the two acquisitions; the check at the end then shows that no
            // level is still held.
            Platform.setLocked(false);
            Platform.setLocked(false);
            local.stop(0);
        }
        assertFalse(held[0]);
        assertFalse(Platform.isLockedByCurrentThread());
    }
}
