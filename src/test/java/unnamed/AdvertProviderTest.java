/*
 * Starts one shared run of the program for the whole class and serves a landing page, then drives
 * the AdvertScenario helper by reflection in each test. Only plain Java values cross the class
 * loader boundary: strings, byte arrays, int arrays and booleans. Tests read back a pixel dump of
 * the page's root image, the result of a script, the URLs handed to the platform, or the saved
 * stats text. The server-down case starts a separate run of its own before stopping its server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Adverts (AdvertProvider, AdManifestParser, AdvertImage) from the local
 * server's advert manifest: an image advert (the first image of the served
 * folder) and a text advert, both linking to the first page of the folder.
 * Each run of the program is a class loader of its own (AdvertScenario).
 */
public class AdvertProviderTest {
    /**
     * An img whose source is the advert URL sized 60 by 20; the ampersand is escaped because the
     * page is parsed as XML.
     */
    private static final String PAGE = "<img src=\"advert:///top?w=60&amp;h=20\"/>";

    private static ClassLoader run;
    private static String base;

    @BeforeClass
    public static void startProgram() throws Exception {
        run = newRun();
        base = (String) call(run, "start");
        call(run, "serve", "landing.html", "<html/>".getBytes("UTF-8"));
    }

    private static ClassLoader newRun() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        // The parent is the system loader's parent, so classes on the class path are loaded again
        // by this loader rather than delegated, giving each run its own static state.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    }

    private static Object call(ClassLoader run, String name, Object... args) throws Exception {
        // Matches by name only, so the first public method with that name is invoked and overloads
        // are not told apart.
        for (Method m : run.loadClass("unnamed.AdvertScenario").getMethods()) {
            if (m.getName().equals(name)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A 4x2 PNG of one colour. */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            image.setRGB(x, 0, rgb);
            image.setRGB(x, 1, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void anImgPaneShowsTheImageAdvert() throws Exception {
        call(run, "serve", "ad.png", png(0xff0000));
        call(run, "open", PAGE);
        int[] image = (int[]) call(run, "rootImage");
        // The dump holds width and height, then ARGB pixels: the served 0xff0000 reads back as the
        // opaque 0xffff0000.
        assertEquals(4, image[0]);
        assertEquals(2, image[1]);
        assertEquals(0xffff0000, image[2]);
    }

    @Test
    public void aTextAdvertIsDrawn() throws Exception {
        call(run, "unserve", "ad.png");
        call(run, "open", PAGE);
        int[] image = (int[]) call(run, "rootImage");
        assertEquals(60, image[0]);
        assertEquals(20, image[1]);
        // Index 2 + 10 * 60 is the pixel at column 0 of row 10; index 2 + 59 is the last pixel of
        // the first row.
        assertEquals("title strip", 0xff000000, image[2 + 10 * 60]);
        assertEquals("text area", 0xffffffff, image[2 + 59]);
    }

    @Test
    public void adtextGivesTheTextOfTheAdvert() throws Exception {
        assertEquals("Local text advert", call(run, "eval", "(load \"adtext:///top?w=60&h=20\")"));
    }

    @Test
    public void anAdlinkGoesToTheLinkAndViewsAndClicksReachTheStats() throws Exception {
        call(run, "serve", "ad.png", png(0x00ff00));
        call(run, "open", PAGE);
        call(run, "eval", "(platform-request \"adlink:///top?w=60&h=20\")");
        // The requests text is the failure message, so a failing run shows every URL the platform
        // received.
        assertTrue((String) call(run, "requests"), ((String) call(run, "requests")).contains(base + "landing.html"));
        String stats = (String) call(run, "stats");
        // Both stats records for the image advert must be present in the saved log.
        assertTrue(stats, stats.contains("|0|20|ad-image|1\n"));
        assertTrue(stats, stats.contains("|0|21|ad-image|1\n"));
    }

    @Test
    public void withTheAdvertServerDownThePageOpensWithTheBrokenImage() throws Exception {
        ClassLoader down = newRun();
        call(down, "start");
        call(down, "stopServer");
        call(down, "open", PAGE);
        // The reflective call returns a boxed Boolean, which is compared with Boolean.TRUE.
        assertEquals(Boolean.TRUE, call(down, "rootImageIsBroken"));
    }
}
