package unnamed;

/**
 * Moves the video of a media gadget to a new place on the screen.
 */
final class ViewportTask implements Runnable {
    private final MediaGadget gadget;
    private final int x;
    private final int y;

    ViewportTask(MediaGadget g, int x, int y) {
	gadget = g;
	this.x = x;
	this.y = y;
    }

    public final void run() {
	// With no player handle the move is dropped, not queued.
	MediaPlayer handle = MediaGadget.getHandle(gadget);
	if (handle != null) {
	    handle.setDisplayLocation(x, y);
	}
    }
}
