package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Test helper for AdvertProviderTest, loaded by a class loader of its own for
 * each run of the program, so that AdvertProvider and StatsLogger read the
 * server of this run (they read it once). Only Java types cross the loader.
 */
@org.junit.Ignore("a test helper, not a test")
public final class AdvertScenario {
    private AdvertScenario() {
    }

    /** Starts the server and the program (SuiteFixture); returns the server's URL. */
    public static String start() throws Exception {
        SuiteFixture.start();
        return SuiteFixture.base;
    }

    public static void serve(String name, byte[] data) throws Exception {
        SuiteFixture.serve(name, data);
    }

    public static void unserve(String name) {
        // The file is removed from the served folder, so the server no longer has it.
        new File(SuiteFixture.folder, name).delete();
    }

    public static void stopServer() throws Exception {
        SuiteFixture.stopServer();
    }

    /** Opens a page (XML text, written to the disk) as the program opens a URL. */
    public static void open(String page) throws Exception {
        // The page is written to disk and opened by path, the same way the program opens a URL.
        OutputStream out = FileManager.openOutputStream("/adpage.xml");
        out.write(page.getBytes("UTF-8"));
        out.close();
        SuiteFixture.main.open("/adpage.xml", null, false);
    }

    /** The image of the page's root (an img): width, height, then the ARGB pixels. */
    public static int[] rootImage() {
        Image image = ((ImageComponent) com.solvarex.mobin.Main.rootOf(SuiteFixture.main).getRoot()).getImage();
        int[] pixels = Emulator.pixels(image);
        // Width and height come first, then the pixels row by row, so pixel (x, y) is at 2 + y *
        // width + x.
        int[] out = new int[pixels.length + 2];
        out[0] = image.getWidth();
        out[1] = image.getHeight();
        System.arraycopy(pixels, 0, out, 2, pixels.length);
        return out;
    }

    /** Whether the page's root (an img) shows the broken-image picture. */
    public static boolean rootImageIsBroken() throws Exception {
        // Read by reflection, since the field is not accessible here. get(null) reads it as a
        // static, and the match is by identity with that shared picture.
        java.lang.reflect.Field broken = ImageComponent.class.getDeclaredField("brokenImage");
        broken.setAccessible(true);
        ImageComponent root = (ImageComponent) com.solvarex.mobin.Main.rootOf(SuiteFixture.main).getRoot();
        return root.getImage() != null && root.getImage() == broken.get(null);
    }

    public static String eval(String script) {
        // Only a String crosses the loader; a null result becomes "null".
        return String.valueOf(Scripts.eval(script));
    }

    /** The URLs the program handed to the platform (platformRequest). */
    public static String requests() {
        return Host.host.requests.toString();
    }

    /** The stats kept so far (send-stats saves them to /var/log/stats.log below twenty). */
    public static String stats() throws Exception {
        Scripts.eval("(send-stats)");
        InputStream in = FileManager.openInputStream("/var/log/stats.log");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All bytes are read before decoding, so multi-byte chars are never split.
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }
}
