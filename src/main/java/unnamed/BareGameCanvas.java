package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * A canvas that paints nothing, to read the screen's properties.
 */
final class BareGameCanvas extends GameCanvas {
	BareGameCanvas() {
		// False keeps key events going to the key methods instead of suppressing them.
		super(false);
	}
}
