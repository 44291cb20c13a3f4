/*
 * Runs the local HTTP server as a child Java process serving a folder, and returns from the
 * constructor only once its port accepts connections; stop ends the process.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: stubs/server/LocalServer.java run as a subprocess on a free loopback port,
 * serving a folder; its output goes to server.log beside the folder.
 */
@org.junit.Ignore("a test helper, not a test")
final class LocalServerProcess {
    /** The server's base URL, ending with '/'. */
    final String url;
    final Process process;

    LocalServerProcess(File folder) throws Exception {
        // Binding port 0 yields a free port; the probe is closed so that the child can bind it.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        folder.mkdirs();
        // Uses this JVM's java to launch the source file, resolved from the working directory;
        // output and errors go to server.log.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/LocalServer.java", Integer.toString(port), folder.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(folder.getParentFile(), "server.log")).start();
        url = "http://127.0.0.1:" + port + "/";
        // Gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                // A successful connection means the server is listening.
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                // Stops waiting if the child has exited or the deadline has passed.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IOException("LocalServer did not start on port " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    void stop() {
        process.destroy();
    }
}
