package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solvarex.mobin.Main;

/**
 * Test helper for suites and adverts: the local server (LocalServerProcess)
 * over the www folder of a temp folder, suite archives (tar) and descriptors
 * written into www, and the program started by Main.init on a disk in the
 * temp folder (TestHost).
 */
@org.junit.Ignore("a test helper, not a test")
final class SuiteFixture {
    static File folder;
    static String base;
    static Main main;
    private static File disk;
    private static LocalServerProcess server;

    private SuiteFixture() {
    }

    /**
     * Starts the server (once) and the program (each time: a restart on the
     * same disk), as Main.init starts it, with the server as its advert and
     * stats server.
     */
    static synchronized Main start() throws Exception {
        // The server starts once per JVM. Later calls only restart the program on the same disk.
        if (server == null) {
            disk = Files.createTempDirectory("suites").toFile();
            folder = new File(disk, "www");
            server = new LocalServerProcess(folder);
            base = server.url;
            // The server runs as a separate process, so it is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        // AdvertProvider and StatsLogger read their server once, when first used;
        // Main.init then reads /config.properties, which names the usual port
        Emulator.init();
        Platform.setProperty("ADVERT_SERVER_URL", base + "ads");
        Platform.setProperty("STATS_SERVER_URL", base + "stats");
        // Class.forName initialises the class now, so it reads the properties while they point at
        // the local server.
        Class.forName("unnamed.AdvertProvider");
        Class.forName("unnamed.StatsLogger");
        main = TestHost.start(disk, null);
        return main;
    }

    /** Stops the server: the program's servers are then down. */
    static synchronized void stopServer() throws InterruptedException {
        server.stop();
        // Waits for the process to end, so the servers are down when this returns.
        server.process.waitFor();
    }

    /** Writes a file into the served folder. */
    static void serve(String name, byte[] data) throws IOException {
        Files.write(new File(folder, name).toPath(), data);
    }

    /**
     * Serves suite s{id}.tar with the files (name, content pairs) and its
     * descriptor s{id}.wad; the descriptor lines are completed with the
     * required fields that are not given (a field given as "Key:" is left out).
     */
    static String serveSuite(String id, String[] descriptor, String... files) throws IOException {
        byte[] tar = tar(files);
        serve("s" + id + ".tar", tar);
        // Widget-War-Size is the real archive length. A test that serves a different archive must
        // give the size itself.
        String[][] defaults = {
            {"Widget-Name", "Suite " + id}, {"Widget-Id", id}, {"Widget-Version", "1.0"},
            {"Widget-Version-Id", "1"}, {"Widget-Vendor", "Test"},
            {"Widget-War-URL", base + "s" + id + ".tar"}, {"Widget-War-Size", "" + tar.length},
            {"Widget-Install-Notify", base + "notify" + id},
            {"Widget-1", "Widget " + id + ", icon.png, main.xml, preview.xml"},
        };
        StringBuilder text = new StringBuilder();
        for (String line : descriptor) {
            // A "Key:" line is kept out of the text but still blocks the default below, so a
            // required field can be left missing.
            if (!line.endsWith(":")) {
                text.append(line).append('\n');
            }
        }
        for (String[] field : defaults) {
            if (!String.join("\n", descriptor).contains(field[0] + ":")) {
                text.append(field[0]).append(": ").append(field[1]).append('\n');
            }
        }
        serve("s" + id + ".wad", text.toString().getBytes(StandardCharsets.UTF_8));
        return base + "s" + id + ".wad";
    }

    /** A tar archive (ustar, 512-byte blocks) of the files given as name, content pairs. */
    static byte[] tar(String... files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i += 2) {
            byte[] data = files[i + 1].getBytes(StandardCharsets.UTF_8);
            // One 512-byte header per file, followed by its data padded to a multiple of 512.
            byte[] header = new byte[512];
            // A name must fit in 100 bytes, the size of the name field.
            put(header, 0, files[i]);
            put(header, 100, "0000644");
            put(header, 108, "0000000");
            put(header, 116, "0000000");
            // The size as 11 octal digits; 7 bytes gives 00000000007.
            put(header, 124, String.format("%011o", data.length));
            put(header, 136, String.format("%011o", 0));
            // While summing, the checksum field counts as eight spaces.
            put(header, 148, "        ");
            // Type '0': a regular file.
            header[156] = '0';
            put(header, 257, "ustar");
            put(header, 263, "00");
            int sum = 0;
            for (byte b : header) {
                sum += b & 0xff;
            }
            // Six octal digits. The zero byte after them and the space left from the eight above
            // end the field.
            put(header, 148, String.format("%06o", sum));
            out.write(header, 0, 512);
            out.write(data, 0, data.length);
            // Pads to the next 512 boundary: 7 bytes get 505 zero bytes, and 512 bytes get none.
            out.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
        }
        // Two zero blocks mark the end of the archive.
        out.write(new byte[1024], 0, 1024);
        return out.toByteArray();
    }

    private static void put(byte[] block, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, at, bytes.length);
    }

    /** What was POSTed to the path so far ("" if nothing). */
    static String posted(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "posted/" + path).openConnection();
        // Anything but 200 counts as nothing posted.
        if (connection.getResponseCode() != 200) {
            return "";
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }
}
