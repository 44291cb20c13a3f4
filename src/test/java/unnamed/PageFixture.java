package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.solvarex.mobin.Main;

/**
 * Test helper for pages: the program started by TestHost (Main.init over a
 * temp folder), its root canvas shown as Display.setCurrent shows it, pages
 * written into its file store. Holds the platform lock from start to stop, as
 * StartupThread holds it while it opens the first page; a test lets it go while
 * it waits for an event handler.
 */
@org.junit.Ignore("a test helper, not a test")
final class PageFixture extends org.junit.rules.ExternalResource {
    static Main main;
    static File folder;

    /** Held as a @ClassRule: starts the program before the class's tests and stops it after. */
    protected void before() throws Exception {
        start();
    }

    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called by before(); the lock is taken only after showNotify has started the canvas.
     */
    static Main start() throws Exception {
        folder = Files.createTempDirectory("pages").toFile();
        main = TestHost.start(folder, "root/private");
        main.getRootView().showNotify();
        Platform.setLocked(true);
        return main;
    }

    static void stop() throws Exception {
        // The reverse of start: the lock goes first, then the canvas is hidden and the host
        // stopped.
        Platform.setLocked(false);
        main.getRootView().hideNotify();
        TestHost.stop();
    }

    /** Writes a page into the program's file store; returns its path. */
    static String write(String name, String text) throws Exception {
        // The store path maps to a file under folder; its parent directories may not exist yet.
        File file = TestHost.diskFile(folder, "/pages/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return "/pages/" + name;
    }

    /** The root pane shown. */
    static Component root() {
        return main.getRootView().getRoot();
    }

    /** Evaluates a script in the current page's scope. */
    static Object eval(String source) {
        // ScriptElement.globals is the scope of the page shown now; it changes with each page
        // opened.
        return Scripts.eval(source, ScriptElement.globals);
    }

    /** A pane of the current page. */
    static Element pane(String name) {
        // The name is put inside a string literal as is, so it must not contain a double quote.
        return (Element) eval("(find-pane \"" + name + "\")");
    }

    /** Lets the platform lock go until the script gives non-nil (event handlers run meanwhile). */
    static Object await(String source) throws InterruptedException {
        Platform.setLocked(false);
        try {
            Object value = null;
            // Up to 100 tries 50 ms apart, about 5 seconds; gives null if the script never turns
            // non-nil.
            for (int i = 0; i < 100 && (value = eval(source)) == null; i++) {
                Thread.sleep(50);
            }
            return value;
        } finally {
            Platform.setLocked(true);
        }
    }
}
