package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's one screen: lays out and paints a root component, hands it the keys and the
 * pointer, and shows a waiting animation while the program is paused by a long job.
 */
public final class WaiterCanvas extends GameCanvasBase {
	private static Image waitImage;

	private Component root;
	/** The component under the pointer while it is pressed, null otherwise. */
	private Component hover;
	/** Set once a drag of the current press has been taken by a component. */
	private boolean dragged;
	/** -1, or the first frame of the waiting animation while paused. */
	private int pauseState = -1;
	private long pauseStart;

	public WaiterCanvas() {
		// Loaded once for all canvases. If loading fails it stays null, no animation is drawn, and
		// the next constructor tries again.
		if (waitImage == null) {
			try {
				waitImage = Image.createImage("/img/loading.png");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows a new root, laid out to the screen and focused (on the component a page gave the
	 * focus to, if any); null shows nothing.
	 */
	public final void setRoot(Component root) {
		Component old = this.root;
		// Focus is released only when the root really changes, so setting the same root again
		// keeps its focus.
		if (old != null && old != root)
			old.releaseFocus();
		this.root = root;
		// Drops the pressed component so a release cannot reach a component of the old tree.
		hover = null;
		if (root != null) {
			layoutRoot();
			root.requestFocusFrom(focusedIn(root));
		}
	}

	/** The deepest component of the tree that has the focus already, or null. */
	private static Component focusedIn(Component c) {
		// Depth first in child order, so the first focused descendant wins. A container counts
		// only when none of its descendants is focused.
		if (c instanceof SelectableContainer) {
			SelectableContainer container = (SelectableContainer) c;
			for (int i = 0; i < container.children.size(); i++) {
				Component focused = focusedIn(container.getChild(i));
				if (focused != null)
					return focused;
			}
		}
		return c.isFocused() ? c : null;
	}

	public final Component getRoot() {
		return root;
	}

	/**
	 * Lays the whole tree out anew to the screen (after a change of a style or font it uses).
	 */
	public final void layoutRoot() {
		if (root != null) {
			invalidateTree(root);
			root.layout(getScreenWidth(), getScreenHeight());
		}
	}

	/**
	 * Lays the tree out anew and gives the root the focus again if it has lost it.
	 */
	public final void relayout() {
		layoutRoot();
		if (root != null && root.getFocusedChild() == null)
			root.requestFocusFrom(null);
	}

	private static void invalidateTree(Component c) {
		c.invalidate();
		if (c instanceof SelectableContainer) {
			SelectableContainer container = (SelectableContainer) c;
			for (int i = 0; i < container.children.size(); i++)
				invalidateTree(container.getChild(i));
		}
	}

	/**
	 * Shows the waiting animation from the given frame on, or hides it (-1).
	 */
	public final void setPauseState(int state) {
		// The start time is taken only when the animation goes from hidden to shown, so a new
		// state while it is shown does not restart the timing.
		if (state >= 0 && pauseState < 0)
			pauseStart = Platform.currentTimeMillis();
		pauseState = state;
	}

	/** The component under the pressed pointer, or null. */
	public final Component getHoverNode() {
		return hover;
	}

	protected final void render(Graphics g) {
		int width = getScreenWidth();
		int height = getScreenHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		if (root != null) {
			// Laid out on every paint so the tree always fits the current screen size.
			root.layout(width, height);
			root.paint(g, 0, 0);
		}
		if (pauseState >= 0 && waitImage != null) {
			int size = waitImage.getWidth();
			// The image is a vertical strip of square frames, each as high as the image is wide.
			int frames = waitImage.getHeight() / size;
			// Advances one frame per 100 ms from pauseState. For example, with 10 frames, state 3
			// and 450 ms elapsed, this draws frame (3 + 4) % 10 = 7.
			int frame = (int) ((pauseState + (Platform.currentTimeMillis() - pauseStart) / 100) % frames);
			// Resets the clip so a clip left by the tree's paint cannot cut off the animation.
			g.setClip(0, 0, width, height);
			g.drawRegion(waitImage, 0, frame * size, size, size, 0,
				width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final boolean onKeyPressed(int keyCode, int action) {
		return root != null && root.keyEvent(keyCode, action, false);
	}

	protected final boolean onKeyRepeated(int keyCode, int action) {
		return root != null && root.keyEvent(keyCode, action, true);
	}

	private static Point toPoint(int x, int y) {
		Point p = new Point();
		p.x = x;
		p.y = y;
		return p;
	}

	/**
	 * A press: an arrow painted there acts as its direction key; otherwise the component under
	 * the pointer gets the press and counts as pressed (FIRE held) until the release.
	 */
	protected final int onPointerAction(int x, int y) {
		// Painted arrows come first and leave hover and the drag flag as they were.
		int action = Component.arrowAt(x, y);
		if (action != 0)
			return action;
		// Each new press starts undragged.
		dragged = false;
		hover = root != null ? root.findComponentAt(x, y) : null;
		if (hover == null)
			return 0;
		hover.handlePointer(toPoint(x, y), null, 0);
		return Canvas.FIRE;
	}

	protected final boolean onPointerScroll(int x, int y, int dx, int dy, int elapsedTime) {
		if (hover == null)
			return false;
		// The drag is handed over as a move from the previous point (x - dx, y - dy) to the
		// current one.
		if (hover.handlePointer(toPoint(x - dx, y - dy), toPoint(x, y), elapsedTime)) {
			dragged = true;
			return true;
		}
		return false;
	}

	/**
	 * A release: the pressed component gets it, and a click if the pointer was not dragged
	 * away and is still on it.
	 */
	protected final boolean onPointerReleased(int x, int y, boolean doubleTap) {
		Component target = hover;
		// Cleared before the handlers run, so the press ends even if one of them throws.
		hover = null;
		if (target == null)
			return false;
		Point at = toPoint(x, y);
		target.handlePointer(null, at, 0);
		// A drag taken by a component, or a release outside the pressed one, gives no click.
		if (!dragged && target.containsPoint(x, y))
			return target.handleClick(at, doubleTap);
		return false;
	}
}
