/*
 * Wraps one media Player from the Java ME media API for playback and snapshots. open builds the
 * player from a local file stream or a URL, attaches a PlayerEventListener, realizes and
 * prefetches the player, sets up its video and volume controls, reports each stage to the caller's
 * listener and registers the instance in a shared static list. close undoes all of that, and
 * closeAll closes every registered instance. play and stop record wall-clock times that
 * getPosition falls back on when the player's media time reads zero. The static accessors let
 * PlayerEventListener update those times and the video size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayer
{
    /**
     * The message is looked up once when the class loads; a null message means no alert is shown
     * on stream errors.
     */
    private static final String streamErrorMessage = Localizer.getInstance().getString("MSG_STREAM_ERROR");

    //-----------------------------------------------------
    private String type;

    //-----------------------------------------------------
    private Player player;
    /**
     * The caller's listener gets stage and error events through notifyListener; open assigns it
     * before anything else.
     */
    private PlayerListener listener;

    private VideoControl videoControl;
    private VolumeControl volumeControl;

    private int displayX;
    private int displayY;

    private int videoWidth;
    private int videoHeight;

    /**
     * Each open resets this to 100; setVolume stores a new level only when a volume control
     * exists.
     */
    private int volume = 100;

    /**
     * The loop count is applied to the player on each play call, so a change takes effect at the
     * next start.
     */
    private int loopCount = 1;

    /**
     * These are wall-clock milliseconds. startTime is shifted on resume so that now minus
     * startTime leaves out the paused time.
     */
    private long startTime;
    private long stopTime;

    //-----------------------------------------------------
    private static final Vector players = new Vector(1, 1);

    //-----------------------------------------------------
    public MediaPlayer(String t)
    {
        type = t;
    }

    //-----------------------------------------------------
    public final int getState()
    {
        // -1 means no player is open; otherwise this is the player's own state constant.
        return (player != null) ? player.getState() : -1;
    }

    //-----------------------------------------------------
    public final void setDisplayLocation(int x, int y)
    {
        if (videoControl != null)
        {
            // The coordinates are recorded only when a video control exists.
            videoControl.setDisplayLocation( displayX=x, displayY=y );
        }
    }

    //-----------------------------------------------------
    public final int getDisplayX()
    {
        return displayX;
    }

    //-----------------------------------------------------
    public final int getDisplayY()
    {
        return displayY;
    }

    //-----------------------------------------------------
    public final int getVideoWidth()
    {
        return videoWidth;
    }

    //-----------------------------------------------------
    public final int getVideoHeight()
    {
        return videoHeight;
    }

    //-----------------------------------------------------
    public final long getPosition()
    {
        if (player == null)
            return 0;

        // Media time is in microseconds, so dividing by 1000 gives milliseconds.
        long position = player.getMediaTime() / 1000;
        // When media time reads zero, the position is estimated from wall-clock times: now minus
        // startTime while started, otherwise stopTime minus startTime. A player started at 1000
        // and stopped at 4000 gives 3000.
        if (position == 0)
        {
            if (player.getState() == Player.STARTED)
                position = Platform.currentTimeMillis() - startTime;
            else
                position = stopTime - startTime;
        }

        return position;
    }

    //-----------------------------------------------------
    public final long getDuration()
    {
        // An unknown duration of -1 microseconds divides to 0 in integer arithmetic.
        return (player != null) ? player.getDuration() / 1000 : 0;
    }

    //-----------------------------------------------------
    public final void setVolume(int level)
    {
        if (volumeControl != null)
        {
            // Level 0 also mutes, and any other level unmutes.
            volumeControl.setLevel( volume = level );
            volumeControl.setMute( level == 0 );
        }
    }

    //-----------------------------------------------------
    public final int getVolume()
    {
        return volume;
    }

    //-----------------------------------------------------
    public final void setLoopCount(int count)
    {
        loopCount = count;
    }

    //-----------------------------------------------------
    private void notifyListener(String event, Object value)
    {
        if (listener != null)
            listener.playerUpdate(player, event, value);
    }

    //-----------------------------------------------------
    public synchronized final void open(String locator, PlayerListener listener)
    {
        // Each instance has one player at a time, so an open player is closed before a new one is
        // made.
        if (player != null)  close();

        try
        {
            // The listener is set before creation so that an error event can reach it.
            MediaPlayer.this.listener = listener;

            try
            {
                if (!FileManager.isUrl(locator))
                {
                    InputStream in = FileManager.openInputStream(locator);
                    // This local type is the MIME type worked out from the locator and the field
                    // type.
                    String type = MimeType.getMimeType(locator, MediaPlayer.this.type);

                    // Streams without mark support are wrapped so that the player is given a
                    // markable stream.
                    if (!in.markSupported())
                       in = new MarkableInputStream(in, (byte) 0);

                    try
                    {
                        player = Manager.createPlayer(in, type);
                    }
                    catch (Exception e)
                    {
                        // The stream is closed here because no player took ownership of it.
                        in.close();
                        throw e;
                    }
                }
                else
                {
                    player = Manager.createPlayer(locator);
                }
            }
            catch (Exception e)
            {
                // Any creation failure shows an error alert before the outer handler closes the
                // player and reports the error.
                if (streamErrorMessage != null)
                    Platform.showAlert(streamErrorMessage, AlertType.ERROR, false);

                throw e;
            }

            player.addPlayerListener(new PlayerEventListener(MediaPlayer.this));
            notifyListener("created", null);

            // realize must come before getControl, because the media API hands out controls only
            // once a player is realized.
            player.realize();
            notifyListener("realized", null);

            VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
            if( videoControl != null)
            {
                // The video is drawn on the current game canvas, kept hidden until play, placed at
                // 0,0 and not full screen; this also resets displayX and displayY.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, GameCanvasBase.getCurrent());
                videoControl.setVisible(false);
                videoControl.setDisplayLocation( displayY=(displayX=0), 0 );
                videoControl.setDisplayFullScreen(false);
            }
            else if (type.equals("video"))
            {
                // A missing video control is only logged, and only for the video type; open
                // carries on.
                Log.log("Cannot retrieve video control");
            }

            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if( volumeControl != null)
            {
                // Each open starts at full volume, unmuted, which matches the volume field.
                volumeControl.setLevel( volume = 100 );
                volumeControl.setMute( false );
            }
            else
            {
                Log.log("Cannot retrieve volume control");
            }

            player.prefetch();
            notifyListener("prefetched", null);

            // The controls are stored in fields only after prefetch succeeds.
            MediaPlayer.this.videoControl = videoControl;
            MediaPlayer.this.volumeControl = volumeControl;

            if (MediaPlayer.this.videoControl != null)
            {
                // The video size is read after prefetch and passed to the listener with a
                // sizeChanged event.
                videoWidth = videoControl.getDisplayWidth();
                videoHeight = videoControl.getDisplayHeight();

                notifyListener("sizeChanged", videoControl);
            }

            // The instance is registered only when every step has succeeded, so closeAll sees only
            // fully opened players.
            players.addElement(MediaPlayer.this);
        }
        catch (Exception e)
        {
            // Any failure tears down whatever was built; errors from close are ignored so that the
            // original exception is the one reported.
            try { close(); } catch (Exception ex) {}

            // A missing or empty message falls back to the exception's class name for the error
            // event.
            String s = e.getMessage();
            if (s == null || s.length() == 0)
                s = e.getClass().getName();

            notifyListener("error", s);

            // rethrow lets checked exceptions such as IOException leave without a throws clause.
            throw rethrow(e);
        }
    }

    //-----------------------------------------------------
    public synchronized final void close()
    {
        if (player == null)
            return;

        // Stopping first records stopTime before the player is released.
        if (player.getState() == Player.STARTED)
            stop();

        player.close();
        player = null;

        videoControl = null;
        volumeControl = null;

        displayX = displayY = videoWidth = videoHeight = 0;

        // Removing the instance is what lets the loop in closeAll finish.
        players.removeElement(MediaPlayer.this);
    }

    //-----------------------------------------------------
    public synchronized final void play(boolean restart)
    {
        if(player == null)
            throw new IllegalStateException("Player is not opened");

        // Playing a player that has already started does nothing, so startTime is not reset.
        if (player.getState() == Player.STARTED)
            return;

        try
        {
            if (restart)
            {
                // A media time of -1 means seeking is unsupported, so a restart then plays on from
                // the current point.
                long mediaTime = player.getMediaTime();
                if (mediaTime != -1)
                {
                    if (mediaTime != 0)
                        player.setMediaTime(0);
                }
                else
                    Log.log("Setting media time is not supported");
            }

            if (videoControl != null)
                videoControl.setVisible(true);

            player.setLoopCount(loopCount);
            player.start();

            // On restart the clock starts now; on resume startTime moves forward by the paused
            // span. Started at 1000, stopped at 4000 and resumed at 6000 gives startTime 3000, so
            // at 7000 the position is 4000.
            if (restart)
                startTime = Platform.currentTimeMillis();
            else
                startTime += Platform.currentTimeMillis() - stopTime;
        }
        catch (Exception e)
        {
            try { close(); } catch (Exception ex) {}

            String s = e.getMessage();
            if (s == null || s.length() == 0)
                s = e.getClass().getName();

            notifyListener("error", s);

            throw rethrow(e);
        }
    }

    //-----------------------------------------------------
    public synchronized final void stop()
    {
        if (player == null)
            return;
        else if (player.getState() != Player.STARTED)
            return;

        // A failing stop is ignored, and stopTime is still recorded.
        try { player.stop(); } catch (Exception e) {}
        stopTime = Platform.currentTimeMillis();
    }

    //-----------------------------------------------------
    public static void closeAll()
    {
        // Each close removes element 0 from the list, so this loop empties it.
        while (players.size() != 0)
            ((MediaPlayer) players.elementAt(0)).close();
    }

    //-----------------------------------------------------
    private static String buildSnapshotName(String prefix, int no, String suffix)
    {
        // The number is left-padded to five places and the whole name is upper-cased to match the
        // upper-cased listing.
        return (prefix + TextUtils.padLeft(no+"", 5) + suffix).toUpperCase();
    }

    //-----------------------------------------------------
    private static String uniqueSnapshotPath(String dir, String prefix, String suffix) throws IOException
    {
        // The file names are upper-cased and sorted so that candidates are met in increasing
        // order.
        String files[] = FileManager.listFiles(dir);
        for (int i = 0; i < files.length; i++)
            files[i] = files[i].toUpperCase();

        ArrayUtils.sort(files);

        int no = 1;
        String name = buildSnapshotName(prefix, no, suffix);
        // Each time the current candidate is found, the number goes up by one. With numbers 1 and
        // 2 taken, the walk meets 1 then 2 and ends at 3; with 1 and 3 taken, it stops at 2.
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].equals(name))
                name = buildSnapshotName(prefix, ++no, suffix); // start from 2, then 3, 4 ...
        }

        if (!dir.endsWith("/"))
            dir += "/";

        return dir + name;
    }

    //-----------------------------------------------------
    public static String[] getSnapshotEncodings()
    {
        // The encodings come from a space-separated system property; the result is null when the
        // platform does not set it.
        String encodings = Platform.getProperty("video.snapshot.encodings");
        if (encodings != null)
            return TextUtils.split(encodings, ' ');

        return null;
    }

    //-----------------------------------------------------
    public synchronized final String snapshot(String encoding, String dir, String prefix)
    {
        try
        {
            if (player == null || videoControl == null)
                throw new IllegalStateException("Player is not ready for snapshot");

            String path = uniqueSnapshotPath(dir, prefix, ".jpg");

            // The snapshot is captured before the output file is opened, so a failed capture
            // leaves no file behind.
            byte data[] = videoControl.getSnapshot(encoding);
            if (data == null)
                throw new Exception("null data");

            OutputStream out = FileManager.openOutputStream(path);
            try
            {
                out.write(data);
            }
            finally
            {
                // The stream is closed even when write fails.
                out.close();
            }

            return path;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    //-----------------------------------------------------
    // accessors for PlayerEventListener
    static void setStartTime(MediaPlayer p, long time)
    {
        p.startTime = time;
    }

    static long getStartTime(MediaPlayer p)
    {
        return p.startTime;
    }

    static void setStopTime(MediaPlayer p, long time)
    {
        p.stopTime = time;
    }

    static void setVideoWidth(MediaPlayer p, int width)
    {
        p.videoWidth = width;
    }

    static void setVideoHeight(MediaPlayer p, int height)
    {
        p.videoHeight = height;
    }

    static Player getPlayer(MediaPlayer p)
    {
        return p.player;
    }

    static PlayerListener getListener(MediaPlayer p)
    {
        return p.listener;
    }

    //-----------------------------------------------------
    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so any Throwable passes through. Returning RuntimeException
        // lets callers write throw rethrow(e), which ends the method as far as the compiler is
        // concerned.
        throw (T) thrown;
    }
}
