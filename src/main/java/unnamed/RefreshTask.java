/*
 * Invalidates the player while holding the platform lock, and releases the lock even if invalidate
 * throws.
 */
package unnamed;

final class RefreshTask implements Task {
    private final MediaGadget player;

    RefreshTask(MediaGadget p) {
	player = p;
    }

    public final void run() {
	try {
	    Platform.setLocked(true);
	    player.invalidate();
	} finally {
	    Platform.setLocked(false);
	}
    }
}
