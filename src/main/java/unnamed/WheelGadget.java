/*
 * Places image children on a circle and turns it so the selection sits at the top, driven by
 * LEFT/RIGHT keys, circular drags and selection requests. layoutContent caches each child's image
 * (and ARGB pixels when rotate is on), the radius and the step angle of a 2048-unit circle.
 * paintContent draws slot i at (momentum + i) * stepAngle and records where each child landed for
 * click tests. A turn sets direction and a 16.16 momentum and registers with ListenerRegistry;
 * handleEvent drains momentum over time, then hands focus to the new selection and returns false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WheelGadget extends SelectableContainer implements Detachable {
    private boolean rotate;

    /**
     * Index of the child at the top, -1 when there are none; inside canSelect it can briefly leave
     * 0..count-1 to take the shorter way round.
     */
    private int selected = -1;

    private static final int DIR_NONE = 0;
    private static final int DIR_DOWN = -1;
    private static final int DIR_UP = 1;

    /**
     * DIR_NONE when idle; dispatchClick also raises it while forwarding a click, so rotateBy
     * ignores turns during that call.
     */
    private int direction;
    /**
     * Slots still to turn, in 16.16 fixed point; its sign matches direction while a turn runs.
     */
    private int momentum;
    /**
     * Whether focus is handed to the selection when the turn ends.
     */
    private boolean animating;

    private Rect[] slotBoxes = null;

    private Image[] images = null;
    /**
     * Kept only when rotate is on; scratchPixels is a reused output buffer for rotation, grown
     * when too small.
     */
    private int[][] pixels = null;
    private int[] scratchPixels = null;

    private int maxWidth = 0;
    private int maxHeight = 0;
    private int radius = 0;
    private int count = 0;
    private int stepAngle = 0;

    public WheelGadget() {
	super();

	this.rotate = true;
    }

    public final String getKind() {
	return "wheel";
    }

    final void writeAttributes(NameList dest) {
	super.writeAttributes(dest);

	dest.addElement("rotate");
    }

    public final void clear() {
	pixels = null;
	scratchPixels = null;

	super.clear();
    }

    final Component findChildAt(int lx, int ly) {
	// only the selected child is hit-tested
	if (selected != -1) {
	    Component slot = getChild(selected);

	    Component comp = slot.findComponentAt(lx, ly);
	    if (comp != null) {
		return comp;
	    }
	}

	return null;
    }

    protected final boolean canFocus(Component sender) {
	Component original = sender;

	// make sure selected is valid
	if (sender == null) {
	    if (selected >= this.children.size()) {
		selected = this.children.size() - 1;

		// update peer visibility
		updateSelection(selected);
	    }

	    Component comp = selected != -1 ? getChild(selected) : null;

	    sender = comp;
	}

	// loop over children and request focus, until one accepts us
	int count = this.children.size();
	for (int i = 0; i < count; ++i) {
	    Component slot = getChild(i);

	    if (slot.requestFocusFrom(sender)) {
		if (selected > i) {
		    // release from previous child
		    getChild(selected).releaseFocus();
		}

		// The first child, in index order, that accepts becomes the selection.
		selected = i;

		// update peer visibility
		updateSelection(selected);

		return true;
	    }
	}

	// Falls back with the original sender, not the substituted child.
	return super.canFocus(original);
    }

    protected final void onUnfocus() {
	if (selected != -1) {
	    getChild(selected).releaseFocus();
	}

	super.onUnfocus();
    }

    protected final boolean canSelect(int idx) {
	boolean hadChildFocus = false;

	// remove focus from current
	if (selected != -1) {
	    hadChildFocus = getChild(selected).releaseFocus();
	}

	// don't animate before layout
	if (!isLayouted()) {
	    // Before layout there is no radius or slot box yet, so the index is set directly and focus
	    // moves to it if the old child had it.
	    selected = idx;

	    updateSelection(selected);

	    // force focus on selected
	    if (hadChildFocus) {
		Component slot = getChild(selected);
		slot.requestFocusFrom(null);
	    }

	    return true;
	}

	int count = this.children.size();

	/* take the shortest way around the wheel to the target */
	if (idx < selected) {
	    // Example with 8 children, selected 7 and idx 1: going up through 7 - 8 = -1 takes 2 steps
	    // against 6 down, so selected becomes -1 and the turn is +2.
	    if ((idx - (selected - count)) < (selected - idx)) {
		selected -= count;
	    }
	} else {
	    if ((selected - (idx - count)) < (idx - selected)) {
		selected += count;
	    }
	}

	direction = idx < selected ? DIR_DOWN : DIR_UP;
	// Added rather than assigned, so it builds on any turn still in progress.
	momentum += (idx - selected) << 16;
	// Focus goes to the new selection at the end only if the old one had it.
	animating = hadChildFocus;

	selected = idx;

	updateSelection(selected);

	ListenerRegistry.addListener(this);

	return true;
    }

    protected final boolean dispatchKey(int keyCode, int action, boolean repeated) {
	// LEFT turns one step down and RIGHT one step up; both count as handled even while a turn is
	// running.
	switch (action) {
	case Canvas.LEFT:
	    return rotateBy(true);

	case Canvas.RIGHT:
	    return rotateBy(false);
	}

	return super.dispatchKey(keyCode, action, repeated);
    }

    protected final boolean dispatchClick(Point point, boolean atStart) {
	// Only while idle, a click inside another child's drawn box goes to that child; direction
	// stays non-zero during the call, and the finally block restores it even if the child throws.
	if (direction == DIR_NONE) {
	    // do hit tests for the other children
	    for (int i = 0; i < slotBoxes.length; ++i) {
		// ignore selected child
		if (i != selected) {
		    if (slotBoxes[i].contains(point.x, point.y)) {
			++direction;
			try {
			    return getChild(i).handleClick(point, atStart);
			} finally {
			    --direction;
			}
		    }
		}
	    }
	}

	return super.dispatchClick(point, atStart);
    }

    /**
     * Angle of (ix, iy) around the centre on the 2048-unit circle: FixedMath.acos of x divided by
     * the distance, signed by iy, then folded into 0..2047 by mod.
     */
    private static int hitAngle(int ix, int iy) {
	int dist = FixedMath.sqrt(ix * ix + iy * iy) >> 8;

	// +1 keeps the division below away from zero
	if (++dist == 0) {
	    return 0;
	}

	int x = (ix << 16) / dist;
	int xa = FixedMath.signum(iy) * FixedMath.acos(x);

	return FixedMath.mod(xa, 2048);
    }

    protected final int dispatchDrag(Point start, Point end, int time, int dragMask) {
	if (start != null && end != null) {
	    int x = this.getX() + this.getWidth() / 2;
	    int y = this.getY() + this.getHeight() / 2;

	    int x0 = start.x - x;
	    int y0 = start.y - y;

	    int x1 = end.x - x;
	    int y1 = end.y - y;

	    int a0 = hitAngle(x0, y0);
	    int a1 = hitAngle(x1, y1);

	    int d;

	    // signed angle difference, the short way round
	    if (a1 > a0) {
		d = a1 - a0;
		if (d >= 1024) {
		    d = d - 2048;
		}
	    } else {
		d = a0 - a1;
		if (d < 1024) {
		    d = -d;
		} else {
		    d = 2048 - d;
		}
	    }

	    if (d != 0) {
		// Turns one step only when the 16.16 angle per time unit exceeds 16777, about 0.256; any
		// non-zero angle marks the drag consumed by setting dragMask to -1.
		if (time != 0 && FixedMath.abs((d << 16) / time) > 16777) {
		    rotateBy(d > 0);
		}

		dragMask = -1;
	    }
	}

	return super.dispatchDrag(start, end, time, dragMask);
    }

    protected final boolean computeStretch(boolean horiz) {
	return true;
    }

    protected final int measureMin(int available, int suggested, boolean vertical) {
	return 0;
    }

    protected final int measurePreferred(int available, int suggested, boolean vertical) {
	return FixedMath.min(available, suggested);
    }

    protected final void layoutContent(Size contentSize, int hint, int other) {
	int len = this.children.size();

	images = new Image[len];
	pixels = rotate ? new int[len][] : null;
	scratchPixels = null;

	maxWidth = 0;
	maxHeight = 0;

	for (int i = 0; i < len; ++i) {
	    Component slot = getChild(i);
	    // layout elements
	    slot.layout(0, 0);

	    // ensure ImageComponent
	    if (!(slot instanceof ImageComponent)) {
		// Every child must be an ImageComponent; any other kind throws, after it has already been
		// laid out.
		throw new IllegalArgumentException("Only <img> is authorized in <wheel>");
	    }

	    ImageComponent item = (ImageComponent) slot;

	    // get image
	    Image img = item.getImage();
	    int width = img.getWidth();
	    int height = img.getHeight();

	    images[i] = img;

	    if (pixels != null) {
		pixels[i] = Platform.allocIntArray(width * height);
		img.getRGB(pixels[i], 0, width, 0, 0, width, height);
	    }

	    if (width > maxWidth) {
		maxWidth = width;
	    }

	    if (height > maxHeight) {
		maxHeight = height;
	    }
	}

	int minSize = rotate ? maxHeight : maxWidth;
	// Keeps the widest image (the tallest when rotating) inside the hint and the tallest inside
	// the other extent: hint 200, other 160 and images 40 tall with rotate give min(80, 60) = 60,
	// so the content is 160 by 160.
	radius = FixedMath.min(hint / 2 - minSize / 2, other / 2 - maxHeight / 2);
	int slotLen = slotBoxes == null ? -1 : slotBoxes.length;

	// Boxes are reallocated only when the child count changes.
	if (slotLen != len) {
	    slotLen = len;

	    // allocate slot boxes
	    slotBoxes = new Rect[slotLen];
	    for (int i = 0; i < slotBoxes.length; ++i) {
		slotBoxes[i] = new Rect();
	    }
	}

	if (selected == -1) {
	    selected = len > 0 ? 0 : -1;

	    updateSelection(selected);
	}

	contentSize.width = (radius << 1) + minSize;
	contentSize.height = (radius << 1) + maxHeight;

	count = len;
	// Angle between neighbours on the 2048-unit circle: 8 children give 256.
	stepAngle = count != 0 ? 2048 / count : 0;
    }

    private boolean rotateBy(boolean down) {
	// Returns true in every case, so the key is treated as handled.
	if (direction != DIR_NONE) {
	    /* currently animating - ignore */
	    return true;
	}

	int len = this.children.size();

	/* nothing to animate */
	if (len == 0) {
	    return true;
	}

	/* if anything was previously selected, lose focus */
	if (selected != -1) {
	    getChild(selected).releaseFocus();
	}

	/* start animation */
	direction = down ? DIR_DOWN : DIR_UP;
	// One slot of momentum; selected moves at once, wrapping by mod, and the drawing catches up as
	// momentum drains.
	momentum = direction << 16;
	animating = true;

	/* next */
	selected = FixedMath.mod(selected + direction, len);

	/* update peer visibility */
	updateSelection(selected);

	ListenerRegistry.addListener(this);

	return true;
    }

    public final boolean handleEvent(int iid) {
	/* one step per 300 ms */
	int delta = (iid << 16) / 300;
	momentum -= direction * delta;

	/* advance to next segment */
	if (direction * momentum > 0) {
	    return true;
	}

	int len = this.children.size();

	/* check user stop */
	int mask = direction < 0 ? GameCanvas.LEFT_PRESSED : GameCanvas.RIGHT_PRESSED;
	int keys = GameCanvasBase.getCurrent().getKeyStates();

	/* restart animation, when still pressing the key */
	if ((keys & mask) != 0) {
	    selected = FixedMath.mod(selected + direction, len);

	    /* update peer visibility */
	    updateSelection(selected);

	    momentum += direction << 16;
	    return true;
	}

	/* if we got back the focus, give it to the new selection */
	if (animating) {
	    Component comp = getChild(selected);

	    /* clear all clip flags */
	    if (!isOutsideClip()) {
		comp.clearClipFlags();
	    }

	    comp.requestFocusFrom(null);
	}

	/* advanced enough - stop animation */
	direction = DIR_NONE;
	momentum = 0;
	animating = false;

	return false;
    }

    final void setRect(Rect slot, int x, int y, int width, int height) {
	/* clip area */
	int cliph = maxHeight / 2;

	slot.x = x;
	slot.y = cliph;
	slot.width = 20 + maxWidth;
	slot.height = 20 + maxHeight;
    }

    /**
     * Rotate the pixels of an image by the given angle and draw them centered at (cx, cy).
     */
    private void rotateAndDraw(Graphics g, int[] pix, int width, int height, int angle, int cx, int cy) {
	// side of the square holding the image at any angle
	int size = (FixedMath.sqrt(width * width + height * height) >> 8) + 1;

	if (scratchPixels == null || scratchPixels.length < size * size) {
	    scratchPixels = Platform.allocIntArray(size * size);
	}
	int[] dest = scratchPixels;

	int cos = FixedMath.cos(angle);
	int sin = FixedMath.sin(angle);

	int start = -(size >> 1);
	int end = start + size;

	int startCos = start * cos;
	int startSin = start * sin;
	int halfWidth = width >> 1;
	int halfHeight = height >> 1;

	int rowCos = startCos;
	int rowSin = startSin;
	int out = 0;

	for (int row = start; row < end; ++row) {
	    int colCos = startCos;
	    int colSin = startSin;

	    for (int col = start; col < end; ++col) {
		// Inverse mapping: each output point is turned back into the source using 16.16 cos and
		// sin, accumulated per row and column instead of multiplied.
		int sx = halfWidth + (rowSin + colCos >> 16);
		int sy = halfHeight + (rowCos - colSin >> 16);

		// points outside the source image stay transparent
		dest[out++] = (sx & 0x7fffffff) < width && (sy & 0x7fffffff) < height
			? pix[sx + sy * width] : 0;

		colCos += cos;
		colSin += sin;
	    }

	    rowCos += cos;
	    rowSin += sin;
	}

	drawRGBClipped(g, dest, size, cx - size / 2, cy - size / 2, size, size, true);
    }

    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
	int len = slotBoxes.length;

	for (int i = 0; i < len; ++i) {
	    // zero clip
	    final Rect slot = slotBoxes[i];
	    // All boxes start empty, so a child not drawn this frame cannot be hit.
	    slot.setBounds(0, 0, 0, 0);
	}

	for (int i = 0; i < count; ++i) {
	    // With 8 children (step 256) and momentum half a slot, slot 1 sits at (1.5 * 65536 * 256)
	    // >> 16 = 384.
	    int deltaAngle = (momentum + (i << 16)) * stepAngle >> 16;
	    int dx = FixedMath.sin(deltaAngle) * radius >> 16;
	    int dy = FixedMath.cos(deltaAngle) * radius >> 16;

	    dx += x + (width / 2);
	    // Screen y grows downward, so angle 0 puts the child radius above the centre.
	    dy = y + (height / 2) - dy;

	    int idx = FixedMath.mod(selected + i, count);

	    int item_width, item_height;

	    /* rotate or not? */
	    if (deltaAngle != 0) {
		if (rotate) {
		    item_width = images[idx].getWidth();
		    item_height = images[idx].getHeight();

		    int[] pix = pixels[idx];

		    rotateAndDraw(g, pix, item_width, item_height, deltaAngle, dx, dy);
		} else {
		    item_width = images[idx].getWidth();
		    item_height = images[idx].getHeight();

		    g.drawImage(images[idx], dx - (item_width / 2), dy - (item_height / 2), 0);
		}
	    } else {
		Component slot = getChild(idx);
		item_width = slot.getWidth();
		item_height = slot.getHeight();

		slot.paint(g, dx - (item_width / 2), dy - (item_height / 2));
	    }

	    // set clip box
	    final Rect slot = slotBoxes[idx];
	    // Indexed by child, not by slot, to match getChild(i) in dispatchClick.
	    slot.setBounds(dx - (item_width / 2), dy - (item_height / 2), item_width, item_height);
	}
    }

    public final void setAttribute(String name, Object value) {
	if (name.equals("rotate")) {
	    rotate = Element.toBoolean(value);
	    return;
	}

	super.setAttribute(name, value);
    }

    public final Object getAttribute(String name) {
	if (name.equals("rotate")) {
	    return Element.boxBoolean(rotate);
	}

	return super.getAttribute(name);
    }

    final Element create(Attributes args) {
	WheelGadget pd = new WheelGadget();
	// rotate is written only when false, since true is the constructor default.
	readAttributes(pd, args);

	boolean rotate = args.getFlag("rotate", true);
	if (!rotate) {
	    pd.rotate = rotate;
	}

	return pd;
    }
}
