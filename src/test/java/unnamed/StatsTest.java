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
import java.net.Socket;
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
 * log-stat and send-stats (CommandExecutor, StatsLogger) against the local stats
 * server, run as a subprocess on a free loopback port. Each run of the program is
 * a class loader of its own over one disk (user.home of the emulator's file system).
 */
public class StatsTest {
    private File home;
    private String savedHome;
    private int port;
    private Process server;

    @Before
    public void makeDisk() throws IOException {
        home = Files.createTempDirectory("stats").toFile();
        new File(home, ".microemulator/filesystem/root1").mkdirs();
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void stopServer() {
        System.setProperty("user.home", savedHome);
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void statsReachTheServerOnceTwentyAreDue() throws Exception {
        startServer();
        ClassLoader run = startProgram();
        eval(run, "(log-stat \"11\" \"a|b\" \"c\") (send-stats)");
        assertEquals("", posted());
        assertEquals(2, lines(statsLog()).size());
        eval(run, "(dotimes (i 18) (log-stat \"12\" \"x\")) (send-stats)");
        List<String> posted = lines(posted());
        assertEquals(20, posted.size());
        assertTrue(posted.get(0), posted.get(0).matches("\\w+\\|\\w+\\|0\\|1\\|"));
        assertTrue(posted.get(1), posted.get(1).matches("\\w+\\|\\w+\\|0\\|11\\|a b\\|c"));
        assertTrue(posted.get(19), posted.get(19).endsWith("|0|12|x"));
        assertFalse(statsLog().exists());
    }

    @Test
    public void statsAreKeptWhileTheServerIsDownAndSentInTheNextRun() throws Exception {
        ClassLoader run = startProgram();
        eval(run, "(dotimes (i 20) (log-stat \"13\")) (send-stats) (exit)");
        String kept = new String(Files.readAllBytes(statsLog().toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("|0|13|\n") && kept.contains("|0|2|"));

        startServer();
        run = startProgram();
        eval(run, "(send-stats)");
        String posted = posted();
        assertTrue(posted, posted.startsWith(kept) && posted.substring(kept.length()).matches("\\w+\\|\\w+\\|0\\|1\\|\n"));
        assertFalse(statsLog().exists());
    }

    private File statsLog() {
        return new File(home, ".microemulator/filesystem/root1/mobin/var/log/stats.log");
    }

    /** A run of the program: its classes loaded afresh, started as Main.init starts it. */
    private ClassLoader startProgram() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        ClassLoader run = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        run.loadClass("unnamed.StatsScenario").getMethod("start", String.class)
            .invoke(null, "http://127.0.0.1:" + port + "/stats");
        return run;
    }

    private static void eval(ClassLoader run, String script) throws Exception {
        run.loadClass("unnamed.StatsScenario").getMethod("eval", String.class).invoke(null, script);
    }

    private void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/LocalServer.java", "" + port, home.getPath())
                .redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IllegalStateException("LocalServer did not start", notYet);
                }
            }
        }
    }

    /** What the server was posted at /stats ("" for nothing). */
    private String posted() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/posted/stats").openConnection();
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
