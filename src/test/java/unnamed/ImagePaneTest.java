package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An img pane of a page shows PNG, GIF (an animated one: its first frame) and
 * JPEG files from the JAR, the disk and an http:// URL, scaled to its w and h;
 * a broken file shows /img/broken.png and fires onerror.
 */
public class ImagePaneTest {
    private static File folder;
    private static LocalServerProcess server;

    @BeforeClass
    public static void setUpHost() throws Exception {
        folder = Files.createTempDirectory("images").toFile();
        TestHost.start(folder, null);
        server = new LocalServerProcess(new File(folder, "www"));
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    /** 16x12: the left half red, the right half blue (a second frame, if any, green). */
    private static byte[] picture(String format, boolean animated) throws Exception {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        BufferedImage green = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, x < 8 ? 0xff0000 : 0x0000ff);
                green.setRGB(x, y, 0x00ff00);
            }
        if (animated)
            return ImageDecodersTest.gif(image, green);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    private static boolean near(int pixel, int rgb) {
        // A tolerance of 40 per channel covers JPEG loss and scaling.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs(((pixel >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 40)
                return false;
        return true;
    }

    @Test
    public void imgPaneTest() throws Exception {
        ScreenFixture fx = new ScreenFixture();
        // This is the directory the test classes load from. Files written there are found under
        // "/image-test-...".
        File jarRoot = new File(ImagePaneTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String[] types = {"png", "gif", "jpg"};
        try {
            ImageComponent pane = (ImageComponent) fx.show("<img name='i' w='8' h='6'/>");
            ScreenFixture.Recorder events = new ScreenFixture.Recorder();
            pane.putHandler("onload", events);
            pane.putHandler("onerror", events);
            for (int i = 0; i < types.length; i++) {
                // Index 2 needs ImageIO's format name "jpeg" although the file ends in .jpg. Index
                // 1 is an animated GIF.
                byte[] data = picture(i == 2 ? "jpeg" : types[i], i == 1);
                String name = "picture." + types[i];
                AudioFunctionsTest.write("/media/" + name, data);
                Files.write(new File(jarRoot, "image-test-" + name).toPath(), data);
                Files.write(new File(folder, "www/" + name).toPath(), data);
                String[] sources = {"/image-test-" + name, "/media/" + name, server.url + name};
                for (int j = 0; j < sources.length; j++) {
                    events.log.setLength(0);
                    pane.setAttribute("src", sources[j]);
                    // Each change of src records exactly this one event.
                    assertEquals(sources[j], "i:null", events.toString());
                    Image shown = pane.getImage();
                    assertEquals(sources[j], 8, shown.getWidth());
                    assertEquals(sources[j], 6, shown.getHeight());
                    int[] pixels = Emulator.pixels(shown);
                    // After scaling 16x12 to 8x6, column 1 lies in the red half and column 6 in
                    // the blue half.
                    assertTrue(sources[j], near(pixels[3 * 8 + 1], 0xff0000));
                    assertTrue(sources[j], near(pixels[3 * 8 + 6], 0x0000ff));
                }
            }

            // a broken file: the broken image, and onerror
            AudioFunctionsTest.write("/media/broken.gif", "GIF89a, but not an image".getBytes("UTF-8"));
            events.log.setLength(0);
            pane.setAttribute("src", "/media/broken.gif");
            assertEquals("i:null", events.toString());
            Image broken = Image.createImage("/img/broken.png");
            // Only the size of the broken image is compared.
            assertEquals(broken.getWidth(), pane.getImage().getWidth());
            assertEquals(broken.getHeight(), pane.getImage().getHeight());
        } finally {
            fx.after();
            // The pictures written into the class directory are removed so they do not outlast the
            // test.
            for (int i = 0; i < types.length; i++)
                new File(jarRoot, "image-test-picture." + types[i]).delete();
        }
    }

    @Test
    public void imgPaneCropFramesAndDeferredTest() throws Exception {
        // a strip of two 16x6 frames: the first red, the second green
        BufferedImage strip = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 16; x++)
                strip.setRGB(x, y, y < 6 ? 0xff0000 : 0x00ff00);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", bytes);
        AudioFunctionsTest.write("/media/strip.png", bytes.toByteArray());
        AudioFunctionsTest.write("/media/halves.png", picture("png", false));
        ScreenFixture fx = new ScreenFixture();
        try {
            // crop with only w given: the middle 8 columns, at the full height
            Image cropped = ((ImageComponent) fx.show("<img src='/media/halves.png' w='8' crop='true'/>")).getImage();
            assertEquals(8, cropped.getWidth());
            assertEquals(12, cropped.getHeight());
            // The crop keeps source columns 4..11, so column 1 is red source column 5 and column 6
            // is blue source column 10.
            assertTrue(near(Emulator.pixels(cropped)[5 * 8 + 1], 0xff0000));
            assertTrue(near(Emulator.pixels(cropped)[5 * 8 + 6], 0x0000ff));

            // a sequence shorter than the frames: its frame is one frame high
            Image frame = ((ImageComponent) fx.show("<img src='/media/strip.png' frames='2' sequence='1'/>")).getImage();
            // Two frames in 12 rows gives 6 rows each.
            assertEquals(6, frame.getHeight());
            // Sequence 1 selects the second, green frame.
            assertTrue(near(Emulator.pixels(frame)[3 * 16 + 8], 0x00ff00));

            // w set on a deferred image while its loading placeholder shows (the loader waits for the lock)
            ImageComponent deferred = (ImageComponent) fx.show("<img src='/media/halves.png' deferred='true'/>");
            deferred.setAttribute("w", new Integer(8));
            assertEquals(new Integer(8), deferred.getAttribute("w"));
        } finally {
            fx.after();
        }
    }
}
