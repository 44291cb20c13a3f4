package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class LoopingPlayerListener implements PlayerListener {
    private final int loops;
    private int remaining;
    private final MediaPlayer callback;
    private final String key;
    
    LoopingPlayerListener(int loops, MediaPlayer callback, String key) {
        this.loops = loops;
        this.callback = callback;
        this.key = key;
        remaining = this.loops;
    }
    
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia")) {
            if (remaining != -1 && --remaining == 0) {
                callback.close();
            }
        }
        // a player that has been replaced under its key leaves the new one there
        if (event.equals("closed") && AudioFunctions.getPlayers().get(key) == callback) {
            AudioFunctions.getPlayers().remove(key);
        }
    }
}
