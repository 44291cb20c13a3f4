package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * The audio and video panes of a page, on MicroEmulator 2.0.4: its MIDI player
 * runs without a synthesizer here (so an audio pane with a MIDI source opens,
 * plays, pauses and ends), and it has no video player at all (so a video pane
 * takes its error path and goes on without video).
 */
public class MediaPanesTest {
    @Rule
    public final ScreenFixture fx = new ScreenFixture();

    @BeforeClass
    public static void setUpHost() throws Exception {
        // The host is started first, since the media files below are written into its file store.
        TestHost.start(Files.createTempDirectory("media").toFile(), null);
        AudioFunctionsTest.write("/media/song.mid", AudioFunctionsTest.midi());
        // The bytes do not matter: this host has no video player, so any clip leads the pane to
        // its error path.
        AudioFunctionsTest.write("/media/clip.3gp", new byte[64]);
    }

    /** Waits (without the screen lock) until the pane's player is in the state, or fails. */
    private static void waitFor(MediaGadget pane, int state) throws Exception {
        // The lock is let go so the player's own threads can move it on, and taken back in finally
        // so the test still holds it afterwards.
        Platform.setLocked(false);
        try {
            // Polls every 20 ms and fails after 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; MediaGadget.getHandle(pane).getState() != state; Thread.sleep(20))
                if (System.currentTimeMillis() > end)
                    fail("player state " + MediaGadget.getHandle(pane).getState() + ", not " + state);
        } finally {
            Platform.setLocked(true);
        }
    }

    /** Whether the last render has a red pixel in the pane's box. */
    private boolean redIn(Component c) {
        // Before the first render there is no image to look at.
        if (fx.screen == null)
            return false;
        for (int y = c.getY(); y < c.getY() + c.getHeight(); y++)
            for (int x = c.getX(); x < c.getX() + c.getWidth(); x++) {
                int p = fx.pixel(x, y);
                // fx.pixel has dropped alpha, so p >> 16 is the red channel; red above 0x80 with
                // green and blue both zero counts as red.
                if ((p >> 16) > 0x80 && (p & 0xffff) == 0)
                    return true;
            }
        return false;
    }

    @Test
    public void audioPaneTest() throws Exception {
        fx.show("<vbox><audio name='a' src='/media/song.mid' width='120'/></vbox>");
        MediaGadget pane = (MediaGadget) fx.get("a");
        ScreenFixture.Recorder onend = new ScreenFixture.Recorder();
        pane.putHandler("onend", onend);

        // loads its src and plays it
        waitFor(pane, Player.STARTED);
        assertEquals(Boolean.TRUE, pane.getAttribute("play"));

        // its gadgets: a bar of the icons' height, once the page is laid out again
        assertEquals(0, pane.getHeight());
        fx.canvas.relayout();
        fx.render();
        assertEquals(10, pane.getHeight());
        assertTrue(fx.drawnIn(pane) > 0);

        // Pausing leaves the player prefetched rather than closing it, so unpausing can start it
        // again at once.
        pane.setAttribute("pause", Boolean.TRUE);
        assertEquals(Player.PREFETCHED, MediaGadget.getHandle(pane).getState());
        assertEquals(Boolean.TRUE, pane.getAttribute("pause"));
        pane.setAttribute("pause", Boolean.FALSE);
        assertEquals(Player.STARTED, MediaGadget.getHandle(pane).getState());

        pane.setAttribute("play", Boolean.FALSE);
        assertEquals(Player.PREFETCHED, MediaGadget.getHandle(pane).getState());
        assertEquals(Boolean.FALSE, pane.getAttribute("play"));
        pane.setAttribute("play", Boolean.TRUE);
        assertEquals(Player.STARTED, MediaGadget.getHandle(pane).getState());

        // the end of the track
        assertEquals("", onend.toString());
        // Ends the track by hand; the recorder then logs the pane's name and the null info,
        // "a:null".
        AudioFunctionsTest.endOfTrack(MediaGadget.getHandle(pane));
        assertEquals("a:null", onend.toString());
    }

    @Test
    public void videoPaneTest() throws Exception {
        fx.show("<vbox><video name='v' src='/media/clip.3gp' width='120'/></vbox>");
        MediaGadget pane = (MediaGadget) fx.get("v");
        // the host has no player for video: the pane shows its error (red), without video
        for (long end = System.currentTimeMillis() + 10000; !redIn(pane); ) {
            assertTrue("no error shown", System.currentTimeMillis() < end);
            Platform.setLocked(false);
            Thread.sleep(20);
            Platform.setLocked(true);
            fx.canvas.relayout();
            fx.render();
        }
        assertEquals(-1, MediaGadget.getHandle(pane).getState());
        assertEquals(0, MediaGadget.getHandle(pane).getVideoWidth());

        // snapshot: only a video pane takes one, and only from a video it shows
        Scope scope = Scripts.newScope();
        scope.setRegistry(fx.registry);
        try {
            // The script call must throw an error that names snapshot, while the Java call below
            // returns null instead.
            Scripts.eval("(snapshot 'v)", scope);
            fail("a snapshot without video");
        } catch (RuntimeException expected) {
            assertTrue(expected.toString(), expected.toString().indexOf("snapshot") >= 0);
        }
        assertNull(pane.takeSnapshot("/media/", "DSC"));
    }
}
