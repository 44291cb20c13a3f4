/*
 * Runs the program's statistics logging against a local server running as a subprocess. Each run
 * of the program is a URLClassLoader of its own, so its statics start as on a fresh start, while
 * all runs share one temp folder set as user.home, which holds the emulator's file system. Before
 * each test the folder is made and user.home is pointed at it. After each test user.home is
 * restored and any started server is stopped. The tests compare the stats log on that disk with
 * what the server reports as posted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * log-stat and send-stats (LogFunctions, StatsLogger) against the local stats
 * server, run as a subprocess on a free loopback port. Each run of the program is
 * a class loader of its own over one disk (user.home of the emulator's file system).
 */
public class StatsTest {
    /**
     * A temp folder made for each test and set as user.home.
     */
    private File home;
    /**
     * user.home as it was before the test, restored after it.
     */
    private String savedHome;
    private LocalServerProcess server;

    @Before
    public void makeDisk() throws IOException {
        home = Files.createTempDirectory("stats").toFile();
        // The program's file store lives under this root1 folder, which must exist before a run
        // starts.
        new File(home, ".microemulator/filesystem/root1").mkdirs();
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void stopServer() {
        System.setProperty("user.home", savedHome);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statsReachTheServerOnceTwentyAreDue() throws Exception {
        server = new LocalServerProcess(new File(home, "www"));
        ClassLoader run = startProgram(server.url);
        // The session-start event "1" logged by StatsScenario.start and this event make two lines.
        // That is below twenty, so send-stats posts nothing and both lines stay in the log.
        eval(run, "(log-stat \"11\" \"a|b\" \"c\") (send-stats)");
        assertEquals("", posted());
        assertEquals(2, lines(statsLog()).size());
        // Eighteen more events bring the count to 20, so send-stats posts all of them and removes
        // the log file.
        eval(run, "(dotimes (i 18) (log-stat \"12\" \"x\")) (send-stats)");
        List<String> posted = lines(posted());
        assertEquals(20, posted.size());
        // The first line is the start event with an empty detail. In the next one the "|" inside
        // "a|b" was turned into a space, because "|" separates the fields.
        assertTrue(posted.get(0), posted.get(0).matches("\\w+\\|\\w+\\|0\\|1\\|"));
        assertTrue(posted.get(1), posted.get(1).matches("\\w+\\|\\w+\\|0\\|11\\|a b\\|c"));
        assertTrue(posted.get(19), posted.get(19).endsWith("|0|12|x"));
        assertFalse(statsLog().exists());
    }

    @Test
    public void statsAreKeptWhileTheServerIsDownAndSentInTheNextRun() throws Exception {
        String nowhere;
        // Binds a free loopback port and closes it at once, so nothing is listening there and
        // every post fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            nowhere = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        ClassLoader run = startProgram(nowhere);
        // Twenty events reach the threshold, but the post fails, so the lines stay in stats.log,
        // which also holds a "2" event checked below.
        eval(run, "(dotimes (i 20) (log-stat \"13\")) (send-stats) (exit)");
        String kept = new String(Files.readAllBytes(statsLog().toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("|0|13|\n") && kept.contains("|0|2|"));

        server = new LocalServerProcess(new File(home, "www"));
        // A new loader is a fresh start on the same disk, so its start event is appended after the
        // kept lines.
        run = startProgram(server.url);
        eval(run, "(send-stats)");
        String posted = posted();
        // The post holds the kept log unchanged, followed by exactly one start line from the new
        // run.
        assertTrue(posted, posted.startsWith(kept) && posted.substring(kept.length()).matches("\\w+\\|\\w+\\|0\\|1\\|\n"));
        assertFalse(statsLog().exists());
    }

    @Test
    public void anEmptyLockFileStillLetsTheSessionStart() throws Exception {
        // The lock file sits beside stats.log.
        File lock = new File(home, ".microemulator/filesystem/root1/mobin/var/log/stats.lock");
        lock.getParentFile().mkdirs();
        Files.write(lock.toPath(), new byte[0]);
        server = new LocalServerProcess(new File(home, "www"));
        startProgram(server.url);
        // Starting the session rewrote the empty lock rather than failing on it.
        assertEquals(4, lock.length());
        List<String> kept = lines(statsLog());
        // Only the start event is in the log, since one event is below the threshold.
        assertEquals(1, kept.size());
        assertTrue(kept.get(0), kept.get(0).matches("\\w+\\|\\w+\\|0\\|1\\|"));
    }

    private File statsLog() {
        return new File(home, ".microemulator/filesystem/root1/mobin/var/log/stats.log");
    }

    /** A run of the program: its classes loaded afresh, started as Main.init starts it, with stats to server/stats. */
    private ClassLoader startProgram(String server) throws Exception {
        // Every entry of the test class path, as a URL.
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        // With the system loader's parent as parent, the program's classes are not found through
        // the application loader, so each run loads them anew with fresh statics.
        ClassLoader run = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // The class is reached by reflection because the one loaded by run is a different class
        // from any this test can name. Its stats go to the server's stats path.
        run.loadClass("unnamed.StatsScenario").getMethod("start", String.class)
            .invoke(null, server + "stats");
        return run;
    }

    private static void eval(ClassLoader run, String script) throws Exception {
        // The same loader returns its already-loaded class, so the script runs against that run's
        // statics.
        run.loadClass("unnamed.StatsScenario").getMethod("eval", String.class).invoke(null, script);
    }

    /** What the server was posted at /stats ("" for nothing). */
    private String posted() throws IOException {
        // The server reports what was posted to /stats at posted/stats.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url + "posted/stats").openConnection();
        // 404 means nothing has been posted yet.
        if (c.getResponseCode() == 404) {
            return "";
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<String>();
        // Empty pieces are dropped, so a trailing newline does not add a line.
        for (String line : text.split("\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    private List<String> lines(File file) throws IOException {
        return lines(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
