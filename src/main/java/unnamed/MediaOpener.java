/*
 * Opens the gadget's handle on the stored locator, then starts playback at once if the gadget is
 * playing and not paused; any failure is only logged.
 */
package unnamed;

final class MediaOpener implements Runnable { 
    private final String locator;
    private final MediaGadget gadget;

    MediaOpener(MediaGadget gadget, String locator) {
	this.gadget = gadget;
	this.locator = locator;
    }
    
    public final void run() {
	try {
	    MediaGadget.getHandle(gadget).open(locator,gadget);
	    if (MediaGadget.isPlaying(gadget) && 
		!MediaGadget.isPaused(gadget)) {
		MediaGadget.startPlaybackNow(gadget);
	    }
	} catch (Exception e) {
	    Log.logError("Cannot open media "+locator,e);
	}
    }
}
