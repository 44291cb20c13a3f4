/*
 * Receives media player events, records start time, stop time and video size on the owning
 * MediaPlayer, closes the owner when its own player closes, then forwards the event to the owner's
 * listener when one is set.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

final class PlayerEventListener implements PlayerListener {
    private final MediaPlayer owner;
    
    PlayerEventListener(final MediaPlayer player) {
        owner = player;
    }
    
    public final void playerUpdate(final Player jsr135Source,
        final String eventMessage,
        final Object eventData) {
        if (eventMessage.equals("started"))
            if (((Long) eventData).longValue() == 0L)
                MediaPlayer.setStartTime(
                    owner,
                    Platform.currentTimeMillis());
        if (eventMessage.equals("sizeChanged")) {
            MediaPlayer.setVideoWidth(owner, ((VideoControl) eventData).getDisplayWidth());
            MediaPlayer.setVideoHeight(owner, ((VideoControl) eventData).getDisplayHeight());
        }
        // eventData is the media time in microseconds, divided by 1000 to milliseconds; e.g. start
        // 10000 ms plus 5000000 µs gives a stop time of 15000.
        if (eventMessage.equals("endOfMedia") && eventData != null) // MicroEmulator gives no media time
            MediaPlayer.setStopTime(
                owner,
                MediaPlayer.getStartTime(owner) + ((Long)
                eventData).longValue() / 1000L);
        if (eventMessage.equals("closed"))
            if (jsr135Source == MediaPlayer.getPlayer(owner))
                owner.close();
            // Not part of the "closed" branch: this forwarding runs for every event.
            if (MediaPlayer.getListener(owner) != null)
                MediaPlayer.getListener(owner).playerUpdate(
                    jsr135Source,
                    eventMessage,
                    eventData);
    }
}
