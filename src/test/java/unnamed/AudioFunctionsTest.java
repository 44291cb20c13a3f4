package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audio built-ins through scripts. The host is MicroEmulator 2.0.4 on this
 * machine: its WAV player needs a Java Sound Clip line (there is none without a
 * sound card, and Manager.createPlayer then throws), its createPlayer(String)
 * for URLs answers null, and its MIDI player runs its state machine without a
 * synthesizer (started, stopped, closed, end of track), so MIDI files show
 * what the code does with a player that opens.
 */
public class AudioFunctionsTest {
    /**
     * 8 kHz, 16-bit, mono, signed, little-endian. The WAV is written in this format, and it is
     * also used to ask whether the host has a Clip line to play it.
     */
    static final AudioFormat WAV_FORMAT = new AudioFormat(8000f, 16, 1, true, false);
    /** The format of the host's tone generator (PCTone). */
    static final AudioFormat TONE_FORMAT = new AudioFormat(16000f, 16, 1, true, true);

    private static LocalServerProcess server;

    @BeforeClass
    public static void setUp() throws Exception {
        File folder = Files.createTempDirectory("audio").toFile();
        TestHost.start(folder, null);
        server = new LocalServerProcess(new File(folder, "www"));
        www = new File(folder, "www");
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    private static File www;

    @Before
    public void clear() {
        // With no argument, stop-sound closes every open player. The map is then emptied so that
        // player(uri) sees only the players this test opens.
        Scripts.eval("(stop-sound)");
        AudioFunctions.getPlayers().clear();
    }

    static byte[] wav() throws Exception {
        byte[] pcm = new byte[800];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 800 zero bytes at 2 bytes per 16-bit mono frame give 400 frames, that is 50 ms at 8000
        // Hz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), WAV_FORMAT, pcm.length / 2),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static byte[] midi() throws Exception {
        // 24 ticks per quarter note, so the note from tick 0 to tick 24 lasts one quarter note.
        // File type 0 holds the single track.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 93), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    /** Writes a file through the program's file manager (the file store on disk). */
    static void write(String path, byte[] data) throws Exception {
        OutputStream out = FileManager.openOutputStream(path);
        out.write(data);
        out.close();
    }

    static MediaPlayer player(String uri) {
        return (MediaPlayer) AudioFunctions.getPlayers().get(uri);
    }

    /** What the host's sequencer tells the player at the end of the track. */
    static void endOfTrack(MediaPlayer player) throws Exception {
        ((MetaEventListener) MediaPlayer.getPlayer(player)).meta(new MetaMessage(47, new byte[0], 0));
    }

    @Test
    public void setVolumeTest() throws Exception {
        write("/media/vol.mid", midi());
        Scripts.eval("(play-sound \"/media/vol.mid\")");
        // A player opens at volume 100 until set-volume changes it.
        assertEquals(100, player("/media/vol.mid").getVolume());
        assertNull(Scripts.eval("(set-volume 30)"));
        // reaches the open player, and the players opened later
        assertEquals(30, player("/media/vol.mid").getVolume());
        Scripts.eval("(play-sound \"/media/vol.mid\")");
        assertEquals(30, player("/media/vol.mid").getVolume());
        // The volume outlives the test and reaches players opened later, so it is put back for the
        // other tests.
        Scripts.eval("(set-volume 100)");
    }

    @Test
    public void getVolumeTest() {
        assertEquals(Integer.valueOf(45), Scripts.eval("(set-volume 45) (get-volume)"));
        Scripts.eval("(set-volume 100)");
    }

    /** Runs a script and returns what the host printed on stderr meanwhile. */
    static String hostOutput(String script) {
        // stderr is restored in finally so that a failing script does not leave it captured for
        // later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            assertNull(Scripts.eval(script));
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void playToneTest() {
        // the tone reaches the host, which reports there on its own when it has no line to play it on
        String output = hostOutput("(play-tone 60 100)");
        // The host's message is expected only when there is no SourceDataLine for the tone format;
        // with a line the tone plays without output.
        if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, TONE_FORMAT)))
            assertTrue(output, output.indexOf("SourceDataLine") >= 0);
        // a note that is no integer stops in the built-in (logged), before the host
        assertEquals("", hostOutput("(play-tone \"C\" 100)"));
    }

    @Test
    public void playSoundTest() throws Exception {
        // The class-path root of the test classes. Files written there are found by the script as
        // "/audio-test.*" and are deleted in finally.
        File jarRoot = new File(AudioFunctionsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File[] jarFiles = {new File(jarRoot, "audio-test.wav"), new File(jarRoot, "audio-test.mid")};
        boolean hostPlaysWav = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, WAV_FORMAT));
        try {
            String[] types = {"wav", "mid"};
            for (int i = 0; i < types.length; i++) {
                byte[] data = i == 0 ? wav() : midi();
                write("/media/sound." + types[i], data);
                Files.write(jarFiles[i].toPath(), data);
                Files.write(new File(www, "sound." + types[i]).toPath(), data);
                // Each sound is tried from the file store, from the class path and over HTTP, in
                // that order.
                String[] uris = {"/media/sound." + types[i], "/audio-test." + types[i], server.url + "sound." + types[i]};
                for (int j = 0; j < uris.length; j++) {
                    assertNull(Scripts.eval("(play-sound \"" + uris[j] + "\")"));
                    // the host's WAV player needs a Clip line; it answers no player for a URL
                    boolean plays = j < 2 && (i == 1 || hostPlaysWav);
                    assertEquals(uris[j], plays, player(uris[j]) != null);
                    if (plays)
                        assertEquals(Player.STARTED, player(uris[j]).getState());
                }
            }
            // an absent file
            assertNull(Scripts.eval("(play-sound \"/media/none.mid\")"));
            // A file that is not found leaves no entry in the players map.
            assertNull(player("/media/none.mid"));
        } finally {
            jarFiles[0].delete();
            jarFiles[1].delete();
        }
    }

    @Test
    public void playSoundLoopTest() throws Exception {
        write("/media/once.mid", midi());
        write("/media/twice.mid", midi());
        write("/media/ever.mid", midi());

        // one play: the end of the track closes it
        Scripts.eval("(play-sound \"/media/once.mid\")");
        MediaPlayer once = player("/media/once.mid");
        assertEquals(Player.STARTED, once.getState());
        endOfTrack(once);
        // -1 is the state of a player that has been closed.
        assertEquals(-1, once.getState());

        // a count of 2 closes at the second end of media, nil never
        Scripts.eval("(play-sound \"/media/twice.mid\" 2) (play-sound \"/media/ever.mid\" nil)");
        MediaPlayer twice = player("/media/twice.mid");
        MediaPlayer ever = player("/media/ever.mid");
        // Three ends of media: "twice" closes at the second and stays closed at the third, while
        // "ever" keeps playing.
        for (int i = 1; i <= 3; i++) {
            MediaPlayer.getListener(twice).playerUpdate(MediaPlayer.getPlayer(twice), "endOfMedia", null);
            MediaPlayer.getListener(ever).playerUpdate(MediaPlayer.getPlayer(ever), "endOfMedia", null);
            assertEquals(i < 2 ? Player.STARTED : -1, twice.getState());
            assertEquals(Player.STARTED, ever.getState());
        }
    }

    @Test
    public void stopSoundTest() throws Exception {
        write("/media/a.mid", midi());
        write("/media/b.mid", midi());
        Scripts.eval("(play-sound \"/media/a.mid\") (play-sound \"/media/b.mid\")");
        MediaPlayer a = player("/media/a.mid");
        MediaPlayer b = player("/media/b.mid");
        assertEquals(Player.STARTED, a.getState());
        assertEquals(Player.STARTED, b.getState());

        assertNull(Scripts.eval("(stop-sound \"/media/a.mid\")"));
        assertEquals(-1, a.getState());
        assertEquals(Player.STARTED, b.getState());

        // Stopping a sound that is not playing leaves the other players as they are.
        Scripts.eval("(stop-sound \"/media/none.mid\")");
        assertEquals(Player.STARTED, b.getState());

        Scripts.eval("(stop-sound)");
        assertEquals(-1, b.getState());
    }

    @Test
    public void playSoundAgainClosesTheEarlierPlayer() throws Exception {
        write("/media/again.mid", midi());
        Scripts.eval("(play-sound \"/media/again.mid\")");
        MediaPlayer earlier = player("/media/again.mid");
        Scripts.eval("(play-sound \"/media/again.mid\")");
        MediaPlayer later = player("/media/again.mid");
        // Playing the same URI again replaces its entry in the map, and the earlier player is
        // closed.
        assertEquals(-1, earlier.getState());
        assertEquals(Player.STARTED, later.getState());
        Scripts.eval("(stop-sound \"/media/again.mid\")");
        assertEquals(-1, later.getState());
    }
}
