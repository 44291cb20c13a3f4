/*
 * Counts endOfMedia events and closes the media player after the requested number of plays, with
 * -1 meaning play forever. When the player closes, its entry is removed from the shared player
 * map, but only if its key still maps to this player.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class LoopingPlayerListener implements PlayerListener {
    private final int loops;
    private int remaining;
    private final MediaPlayer mediaPlayer;
    private final String key;
    
    LoopingPlayerListener(int loops, MediaPlayer mediaPlayer, String key) {
        this.loops = loops;
        this.mediaPlayer = mediaPlayer;
        this.key = key;
        remaining = this.loops;
    }
    
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia")) {
            // With loops 3 the player closes after the third end. With loops 0 the first decrement
            // reaches -1, so it never closes.
            if (remaining != -1 && --remaining == 0) {
                mediaPlayer.close();
            }
        }
        // a player that has been replaced under its key leaves the new one there
        if (event.equals("closed") && AudioFunctions.getPlayers().get(key) == mediaPlayer) {
            AudioFunctions.getPlayers().remove(key);
        }
    }
}
