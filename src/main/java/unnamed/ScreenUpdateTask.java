/*
 * Hands a loaded image to the component owned by its ImageLoadTask while the platform is locked,
 * setting source, image and frames before invalidating and notifying the load. The finally block
 * releases the lock even if a step throws.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ScreenUpdateTask implements Task {

	private final Image image;

	private final ImageLoadTask owner;

	ScreenUpdateTask(final ImageLoadTask owner, final Image image) {
		this.owner = owner;
		this.image = image;
	}

	public final void run() {
		try {
			Platform.setLocked(true);
			ImageComponent.setSrcOf(owner.owner, owner.imagePath);
			ImageComponent.setImageOf(owner.owner, image);
			ImageComponent.setFramesOf(owner.owner, owner.imageMode);
			owner.owner.invalidate();
			ImageComponent.notifyLoadOf(owner.owner);
		} finally {
			Platform.setLocked(false);
		}
	}

}
