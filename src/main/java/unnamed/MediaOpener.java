package unnamed;

final class MediaOpener implements Runnable { 
    private final String locator;
    private final MediaGadget player;

    MediaOpener(MediaGadget g, String l) {
	player = g;
	locator = l;
    }
    
    public final void run() {
	try {
	    MediaGadget.getHandle(player).open(locator,player);
	    if (MediaGadget.isPlaying(player) && 
		!MediaGadget.isPaused(player)) {
		MediaGadget.startPlaybackNow(player);
	    }
	} catch (Exception e) {
	    Log.logError("Cannot open media "+locator,e);
	}
    }
}
