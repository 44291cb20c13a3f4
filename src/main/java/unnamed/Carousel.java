/*
 * Shows a set of image children arranged around an ellipse, painting the selected child itself at
 * the front and the others as scaled copies, and animates the turn whenever the selection changes.
 * Key presses, horizontal drags and `canSelect` each start an animation: they set `direction` and
 * `offset`, move `selected` at once, and register with `ListenerRegistry`. `handleEvent` then
 * moves `offset` toward zero and hands focus to the new child. `layoutContent` must run before
 * painting or clicking, because it builds the image caches and the `slots` array that those steps
 * read. The "items", "alpha", "bump" and "nowrap" attributes are read and written through
 * `setAttribute`, `getAttribute` and `create`.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Carousel extends SelectableContainer
    implements Detachable
{
    /**
     * Returned by `scaledOffset` whenever `motion` is zero or positive, so in that state `setRect`
     * makes the rectangle this many pixels larger than the biggest image in each dimension.
     */
    private static final int AMPLITUDE  = 20;
    
    /* Ordinary attributes */
    private int itemCount; /* Number of visible items (odd) */
    /**
     * Opacity from 0 to 255, where 255 leaves images untouched; any other value is applied to
     * every image during layout.
     */
    private int alpha;     /* Global transparency of the carousel */
    /**
     * Chosen through `setBump`, which also sets `minScale`, `fadeAmount` and `threshold` to match.
     */
    private boolean bump;  /* If true, side items are scaled down */
    private boolean wrap;  /* If true, carousel "wraps around" */
    
    /*
     * Runtime state.
     *
     * When no animation is running, 'direction' is 0, 'offset' is
     * irrelevant and 'selected' is the index of the selected child.
     *
     * During an animation, 'direction' is 1 (or -1) and the carousel
     * is registered as a listener. 'selected' already holds the new
     * selection, while the animation progress is given by 'offset'.
     */
    private int selected      = -1;
    private int direction;
    /**
     * A 16.16 fixed-point distance from the settled position, where 65536 is one whole item step;
     * its sign matches `direction` while an animation runs.
     */
    private int offset;
    
    /* Animation support */
    private boolean animating;
    /**
     * Transition progress in 16.16 fixed point, set by `setMotion` and read by `interpolate`: zero
     * is steady, negative values blend from the start value to the middle value, and positive
     * values blend from the middle value to the end value.
     */
    private int motion;
    
    /* Information such as the natural slot coordinates are only available after layout */
    private Rect[] slots = null;
    /**
     * Side-item images with alpha applied and, in bump mode, pre-shrunk to `minScale`; indexed by
     * child index.
     */
    private Image[]  scaledImages = null;
    /**
     * Unscaled images, kept so bump-mode painting can read the source size of each child.
     */
    private Image[]  originalImages = null;
    /**
     * ARGB copies of each image taken after alpha is applied; allocated only in bump mode.
     */
    private int[][] pixelData = null;
    /**
     * Target for software scaling; it only grows and is shared by every item painted in a frame.
     */
    private int[] scratchBuffer = null;
    private int maxWidth = 0, maxHeight = 0;
    /**
     * Horizontal radius of the ellipse, derived from the container width and the widest image.
     */
    private int slotSpacing = 0;
    private int itemMaxHeight = 0;
    /**
     * Count of relative positions visited per paint, computed as `itemCount + count / 2`.
     */
    private int visibleRange = 0;

    /* Precomputed constants */
    private int slotScale = 0; /* 1024 / (itemCount + 1) */
    /**
     * The value -1 means the offset is recomputed on the next paint; `layoutContent` resets it to
     * -1 after each layout.
     */
    private int scrollPos = -1; /* Child current-to-natural Y offset */

    /* "Bloat" mode handling */
    private int minScale = 0; /* Scale factor of the side items */
    private int fadeAmount = 0; /* Fade tail size */
    /**
     * Compared with `|offset|` in `paintContent` to decide when to swap the painting order; 32768
     * is half an item step.
     */
    private int threshold = 0; /* Bloat threshold */
    
    /**
     * `itemCount` is checked for oddness right away; by default the carousel is opaque, has bump
     * mode on and wraps.
     */
    public Carousel(int itemCount) {
        setItemCount(itemCount);
        this.alpha = 255;
        setBump(true);
        this.wrap = true;
    }

    public final String getKind() {
        return "carousel";
    }

    /**
     * Lists the attribute names that this class handles in `setAttribute` and `getAttribute`.
     */
    final void writeAttributes(NameList attrs) {
        super.writeAttributes(attrs);
        attrs.addElement("items");
        attrs.addElement("alpha");
        attrs.addElement("bump");
        attrs.addElement("nowrap");
    }

    /**
     * Drops the image caches only; `layoutContent` rebuilds them, while `slots` is kept for reuse.
     */
    public final void clear() {
        scaledImages   = null;
        originalImages = null;
        pixelData      = null;
        scratchBuffer  = null;
        super.clear();
    }

    private void setItemCount(int itemCount) {
        // Java's remainder of a negative odd number is -1, so zero, even and negative counts are
        // all rejected here.
        if ((itemCount % 2) != 1)
            throw new IllegalArgumentException("Invalid number of items (must be odd)");
        this.itemCount = itemCount;
    }
    
    /**
     * When bump is off, side items keep full size (`minScale` 65536) and no fade adjustment is
     * made.
     */
    private void setBump(boolean bump) {
        this.bump = bump;
        if (this.bump) {
            this.minScale = 49152; /* 0.75x */
            this.fadeAmount = 98304; /* 1.5 tail */
            this.threshold  = 53542;
        } else {
            this.minScale = 65536; /* Don't care */
            this.fadeAmount = 0;
            this.threshold = 32768; /* Natural */
        }
    }
    
    /* ================================================================ */
    /*  Component                                                       */
    /* ================================================================ */

    final Component findChildAt(int x, int y) {
        /*
         * We allow clicking only on the base item, not the sliced ones
         * around.
         */
        if (selected != -1) {
            // Only the selected child is hit-tested here; `dispatchClick` handles clicks on side
            // items through `slots`.
            Component child = getChild(selected);
            Component cand = child.findComponentAt(x, y);
            if (cand != null)
                return cand;
        }
        return null;
    }
    
    protected final boolean canFocus(Component parent) {
        // The caller's argument is kept so that the superclass fallback gets the value it was
        // given, even after `parent` is replaced below.
        Component original = parent;
        
        if (parent == null) {
            /* No target given: fall back to the selected child */
            if (selected >= super.children.size())
                updateSelection(selected = (super.children.size() - 1));
            if (selected != -1)
                parent = getChild(selected);
        }

        int count = super.children.size();
        // Children are asked in index order and the first one that accepts focus becomes the
        // selection.
        for (int ii = 0; ii < count; ii++) {
            Component child = getChild(ii);
            if (child.requestFocusFrom(parent)) {
                if (selected > ii)
                    getChild(selected).releaseFocus();
                updateSelection(selected = ii);
                return true;
            }
        }

        return super.canFocus(original);
    }

    protected final void onUnfocus() {
        if (selected != -1)
            getChild(selected).releaseFocus();
        super.onUnfocus();
    }
    
    /**
     * Focus held by the old selection is released, and it is given back to the new child only if
     * it was held: either right away before the first layout, or by `handleEvent` through
     * `animating`.
     */
    protected final boolean canSelect(int index) {
        boolean hadFocus = false;
        if (selected != -1)
            hadFocus = getChild(selected).releaseFocus();
        
        if (!isLayouted()) {
            /*
             * Before the first layout, we delay the effects but
             * immediately memoize the new selection.
             */
            updateSelection(selected = index);
            if (hadFocus)
                getChild(selected).requestFocusFrom(null);
            return true;
        }
        
        if (wrap) {
            /*
             * In order to bring "sliding motion" with our carousel,
             * we need to make sure the targetted index is as close to
             * the currently selected one.
             */
            int count = super.children.size();
            // Moves `selected` by one full count so the animation takes the shorter way around.
            // For example, with count 5, `selected` 4 and index 0: dist1 is 4 and dist2 is 1, so
            // `selected` becomes -1, `direction` becomes 1 and `offset` grows by 65536.
            if (index < selected) {
                int dist1 = selected - index;
                int dist2 = index + count - selected;
                if (dist2 < dist1)
                    selected -= count;
            } else {
                int dist1 = index - selected;
                int dist2 = selected - (index - count);
                if (dist2 < dist1)
                    selected += count;
            }
        }
        
        direction = (index < selected) ? - 1 : 1;
        // Adds to any offset still pending, so a selection made during an animation continues from
        // the current position.
        offset += (index - selected) << 16;
        animating = hadFocus;
        selected = index;
        updateSelection(selected);
        
        ListenerRegistry.addListener(this);
        return true;
    }
    
    /**
     * If `advance` refuses because a non-wrapping carousel is at its edge, the key goes to the
     * superclass.
     */
    protected final boolean dispatchKey(int key, int logKey, boolean press) {
	switch (logKey) {
	case Canvas.LEFT:
	    if (advance(true))
		return true;
	    break;
	case Canvas.RIGHT:
	    if (advance(false))
		return true;
	    break;
	}
        return super.dispatchKey(key, logKey, press);
    }

    protected final boolean dispatchClick(Point pos, boolean rel) {
        if (direction == 0) {
            // Only slots drawn in the last paint have non-empty bounds. While the child's click
            // handler runs, `direction` is nonzero, so `advance` swallows input; `finally`
            // restores it even if the handler throws.
            for (int ii = 0; ii < slots.length; ii++) {
                if ((ii != selected) && slots[ii].contains(pos.x, pos.y)) {
                    try {
                        direction++;
                        Component child = getChild(ii);
                        return child.handleClick(pos, rel);
                    } finally {
                        direction--;
                    }
                }
            }
        }
        return super.dispatchClick(pos, rel);
    }

    protected final int dispatchDrag(Point from, Point pos, int ms, int mod) {
        if ((from != null) && (pos != null)) {
            int dx = pos.x - from.x;
            int dy = pos.y - from.y;
            // Only horizontal movement in a drag that is not yet claimed (high bits of `mod`
            // clear) is considered.
            if ((dx != 0) && ((mod & 0xffff0000) == 0)) {
                int count = super.children.size();
                // True when wrapping is off and the selection already sits at the edge the drag is
                // heading toward, using the same edge index as `advance`.
                boolean nope = ((!wrap) && (selected == FixedMath.mod(((dx > 0) ? 0 : count - 1) - (count - 1) / 2, count)));
                if (!nope) {
                    if (ms != 0) {
                        // `atan` is |dy/dx| in 16.16 and `ang` is pixels per millisecond. For
                        // example, dx 30, dy 5 and ms 100 give 10922 (mostly horizontal) and 19660
                        // (above 6553), so `advance(true)` runs.
                        int atan = (dy << 16) / dx;
                        int ang = (dx << 16) / ms;
                        if ((FixedMath.abs(atan) < 65536) &&
                            (FixedMath.abs(ang)  > 6553))
                            advance(dx > 0);
                    }
                    /*
                     * Set the high mask bits before passing the drag on.
                     */
                    mod |= 0xffff0000;
                }
            }
        }
        return super.dispatchDrag(from, pos, ms, mod);
    }

    protected final boolean computeStretch(boolean horiz) {
        // Reports true only for the vertical query.
        return !horiz;
    }

    /**
     * Returns the largest child minimum along the axis; `cons` is ignored.
     */
    protected final int measureMin(int cons, int measured, boolean vertical) {
        int max = 0, count = super.children.size();
        for (int ii = 0; ii < count; ii++) {
            int foo;
            if ((foo = getChild(ii).getMinSize(0, 0, vertical)) > max)
                max = foo;
        }
        return max;
    }

    /**
     * Takes the largest child preference along the axis, and horizontally at least `cons`.
     */
    protected final int measurePreferred(int cons, int measured, boolean vertical) {
        int min = 0, count = super.children.size();
        for (int ii = 0; ii < count; ii++) {
            int foo;
            if ((foo = getChild(ii).getPreferredSize(0, 0, vertical)) > min)
                min = foo;
        }
        return vertical ? min : FixedMath.max(cons, min);
    }

    final int getCacheMask() {
        return 0x7FFF0000;
    }
    
    protected final void layoutContent(Size size, int conW, int conH) {
        int count = super.children.size();

        scaledImages   = new Image[count];
        originalImages = new Image[count];
        // Pixel copies are needed only for the per-frame scaling done in bump mode.
        pixelData      = (bump) ? new int[count][] : null;
        scratchBuffer  = null;
        maxWidth       = 0;
        maxHeight      = 0;
        
        /*
         * Lay out each child and collect its image.
         */
        for (int ii = 0; ii < count; ii++) {
            Component child = getChild(ii);
            child.layout(0, 0);
            
            if (!(child instanceof ImageComponent))
                throw new IllegalArgumentException("Only <img> is authorized in <carousel>");
            
            ImageComponent ic = (ImageComponent)child;
            Image img1 = ic.getImage();
            int width  = img1.getWidth();
            int height = img1.getHeight();
            int width2 = (width  * minScale) >> 16;
            int height2 = (height * minScale) >> 16;
            
            originalImages[ii] = img1;
            // Alpha is applied before the pixels are captured and the image is pre-scaled, so
            // every painting path carries the same transparency.
            if (alpha != 255)
                img1 = RmsFileSystem.applyAlpha(img1, alpha);
            if (pixelData != null) {
                pixelData[ii] = Platform.allocIntArray(width * height);
                img1.getRGB(pixelData[ii], 0, width, 0, 0, width, height);
            }
            // With `minScale` 49152, a 100×80 image is cached at 75×60.
            if (bump)
                img1 = RmsFileSystem.scaleImage(img1, width2, height2);

            scaledImages[ii] = img1;
            
            if (width > maxWidth)
                maxWidth = width;
            if (height > maxHeight)
                maxHeight = height;
        }
        
        /*
         * Compute distance based on max.
         */
        slotSpacing = FixedMath.max(conW / 2 + maxWidth / 2, maxWidth);
        itemMaxHeight = maxHeight;

        // `Rect` objects are reused when the child count has not changed.
        if ((slots == null) || (slots.length != count)) {
            slots = new Rect[count];
            for (int ii = 0; ii < slots.length; ii++)
                slots[ii] = new Rect((byte) 0);
        }

        /* Update internal state and report our ideal size */
        if (selected == -1) { /* First time through layout */
            selected = (count > 0) ? 0 : -1;
            updateSelection(selected);
        }
        size.width = 2 * slotSpacing - maxWidth;
        size.height = maxHeight;
        
        scrollPos = -1;
        visibleRange = itemCount + (count / 2); 
        // With `itemCount` 3, `slotScale` is 256, so in `paintContent` offsets of one step reach
        // angle 256 and two steps reach 512.
        slotScale = 1024 / (itemCount + 1);
    }

    private boolean advance(boolean left) {
        // Returning true here keeps keys from moving focus elsewhere while an animation is
        // running.
        if (direction != 0) {
            /*
             * Swallow input while an animation is running.
             */
            return true;
        }

        int count = super.children.size();
        if (count == 0)
            return wrap;
        // This is the selection at which a non-wrapping carousel stops; for count 5 moving right
        // it is 4−2 = 2.
        int wrapPoint = (left ? 0 : count - 1) - (count - 1) / 2;
        wrapPoint = FixedMath.mod(wrapPoint, count);
        
        if (!wrap) {
            if (selected == wrapPoint)
                return false;
        }

        if (selected != -1) {
            getChild(selected).releaseFocus();
        }
        direction = left ? -1 : 1;
        // The animation starts one full step away from its target, on the side the motion comes
        // from.
        offset = direction << 16;
        animating = true;
        selected = FixedMath.mod(selected + direction, count);
        updateSelection(selected);
	ListenerRegistry.addListener(this);
        return true;
    }
    
    public final boolean handleEvent(int elapsed) {
        // With 30 ms between calls, `delta` is 6553, so one step takes about ten calls.
        int delta = (elapsed << 16) / 300; /* One step per 300 ms, 16.16 */
	offset -= direction * delta;
	// Returns true while the offset still has the same sign as `direction`; the zero crossing ends
	// the step.
	if ((direction * offset) > 0)
            return true; /* Animation in progress */
        
        int count = super.children.size();
        int keyMask = (direction < 0) ? GameCanvas.LEFT_PRESSED : GameCanvas.RIGHT_PRESSED;
	// If the direction key is still held, another step is chained and the overshoot is kept. For
	// example, offset −21845 plus 65536 continues at 43691 with no pause.
	if ((GameCanvasBase.getCurrent().getKeyStates() & keyMask) != 0) {
            int wrapPoint = (direction < 0) ? 0 : count - 1;
            wrapPoint = FixedMath.mod(wrapPoint - (count - 1) / 2, count);
            if (wrap || (selected != wrapPoint)) {
                selected = FixedMath.mod(selected + direction, count);
                updateSelection(selected);
                offset += direction << 16;
                return true;
            }
	}

        // Only animations started while focused (`advance`, or `canSelect` with focus held) give
        // focus to the new child at the end.
        if (animating) {
            Component child = getChild(selected);
            
	    if (!isOutsideClip()) {
		child.clearClipFlags();
	    }
	    child.requestFocusFrom(null);
        }
	direction = 0;
        offset = 0;
	animating = false;
	return false;
    }

    private int scaledOffset(int of) {
        // `of` is used only while `motion` is negative; otherwise the result is `AMPLITUDE`.
        return interpolate(of, AMPLITUDE, AMPLITUDE);
    }

    /**
     * For positive `p`, blends linearly from `mid` to `to`; for example, `p` 32768, `mid` 0 and
     * `to` 100 give 50. For negative `p`, blends from `from` to `mid` using `p + 65536` and adds a
     * sine term scaled by half the span.
     */
    private int interpolate(int from, int mid, int to) {
        int p;
        if ((p = motion) == 0) /* Steady! */
            return mid;
        
        int src  = (p < 0) ? from : mid;
        int dest = (p < 0) ? mid  : to;
        if (p < 0) {
            p += 65536;
            int r = (dest - src) / 2;
            int c = FixedMath.sin((p << 10) / 65536);
            return src + p * (dest - src) / 65536 + ((r * c) >> 16);
        } else {
            return src + p * (dest - src) / 65536;
        }
    }
    
    /* ================================================================ */
    /*  Motion and clipping                                             */
    /* ================================================================ */

    final void setMotion(int p) {
        this.motion = p;
    }

    final void setRect(Rect rect, int x, int y, int cW, int cH) {
        // When steady, the offset is 0 and `x` passes through unchanged.
        int scrollOffset = interpolate(scrollPos, 0, -scrollPos);
        int ofW = scaledOffset(-maxWidth);
        int ofH = scaledOffset(-maxHeight);
        
	rect.x = x;
	rect.y = scrollOffset + (maxHeight / 2);
	rect.width  = ofW + maxWidth;
	rect.height = ofH + maxHeight;
    }

    public final int getClip() {
        return super.getClip() | 3;
    }
    
    /* ================================================================ */
    /*  Rendering                                                       */
    /* ================================================================ */

    protected final void paintContent(Graphics g, int ix, int iy, int iW, int iH) {
        // Computed on the first paint after layout as the distance from the content top to the
        // bottom of the root.
        if (scrollPos == -1)
            scrollPos = getRoot().getHeight() - iy;
        
        int scrollOffset = interpolate(scrollPos, 0, -scrollPos);
        // The horizontal and vertical radii equal `slotSpacing` and `itemMaxHeight` when steady
        // and grow to four times those values as positive motion completes.
        int ofW = interpolate(0, slotSpacing, 4 * slotSpacing);
        int ofH = interpolate(0, itemMaxHeight, 4 * itemMaxHeight);
        
        int count = super.children.size();
        // This return comes before the slot reset, so with no children the old bounds stay as they
        // were.
        if (count == 0)
            return;

        /* Invalidate slots we are not using! */
        for (int ii = 0; ii < slots.length; ii++)
            slots[ii].setBounds(0, 0, 0, 0);
        
        // `rel` runs from the outermost position inward and ends at zero. For example,
        // `visibleRange` 4 gives 2, −1, 1, 0, so the centre item is painted last and on top.
        for (int jj = visibleRange; jj > 0; jj--) {
            int rel = ((jj % 2) != 0) ? -jj / 2 : jj / 2;
            
            // Past the threshold, the item that is visually nearest the centre is `rel ==
            // -direction`, so the mapping shifts it into the last painting position.
            if (FixedMath.abs(offset) > threshold) {
                /* Normalize the direction! */
                if (rel == 0)
                    rel = -direction;
                else if (rel == 1)
                    rel = 0;
                else if (rel == -1)
                    rel = direction;
            }
            
            // Keeps `selected + rel` inside a window of `count` consecutive values, so each child
            // is drawn at most once when wrapping is off.
            if (!wrap) {
                int minOffset = -((count - 1) / 2);
                int maxOffset = minOffset + (count - 1);
                if (selected >= maxOffset + 1) {
                    minOffset += count;
                    maxOffset += count;
                }
                if ((selected + rel < minOffset) || (selected + rel > maxOffset))
                    continue;
            }
            // Only positions with `|angle| < 512` are drawn; with `slotScale` 256 at rest, that
            // means `rel` −1, 0 and 1.
            int angle = offset + (rel << 16);
            if (FixedMath.abs(angle = (angle * slotScale) >> 16) < 512) {
                int width, height;
                int x = ix + ((ofW * FixedMath.sin(angle)) >> 16) + iW / 2;
                int y = iy + scrollOffset - ((ofH * FixedMath.cos(angle)) >> 16) + ofH + maxHeight / 2;
                int index = FixedMath.mod(selected + rel, count);
                // Distance from the centre in 16.16 item steps: 0 at the centre and 65536 one step
                // away. Bump scaling applies strictly in between; at exactly 0 the child paints
                // itself.
                int mul = (FixedMath.abs(angle) << 16) / slotScale;
                if (bump && ((mul > 0) && (mul < 65536))) {
                    /*
                     * Bump mode: rescale the pixels to the current size
                     */
                    if ((direction > 0) == (angle > 0))
                        mul -= (fadeAmount * (long)FixedMath.sin((1024 * (65536 - mul)) >> 16)) >> 16;
                    // On the side the motion is heading toward, `mul` is first reduced by a
                    // sine-shaped amount of up to `fadeAmount`. For example, `mul` 32768 and
                    // `minScale` 49152 give `f` 57344, which is 0.875 times full size.
                    int f = 65536 - (((65536 - minScale) * mul) >> 16);
                    width  = originalImages[index].getWidth();
                    height = originalImages[index].getHeight();
                    int[] pix = pixelData[index];
                    
                    int w2 = (width * f) >> 16, h2 = (height * f) >> 16;
                    // The buffer is reallocated only when a larger size is needed and is reused
                    // for the next item.
                    if ((scratchBuffer == null) || (scratchBuffer.length < w2 * h2))
                        scratchBuffer = Platform.allocIntArray(w2 * h2);

                    /*
                     * Software-scaled rendering
                     */
                    int[] dest = scratchBuffer;
                    PixelBuffer.scaleNearest(pix, width, height, dest, w2, h2);
                    drawRGBClipped(g, dest, w2, x - w2 / 2, y - h2 / 2, w2, h2, true);
                } else if (mul == 0) {
                    /*
                     * Centered item: paint the child itself
                     */
                    Component fehrst = getChild(index);
                    // The centre item is the real child at its own laid-out size, centred on (`x`,
                    // `y`).
                    int absW = fehrst.getWidth(), absH = fehrst.getHeight();
                    fehrst.paint(g, x - absW / 2, y - absH / 2);
                    width = absW; height = absH;
                } else {
                    /*
                     * Other items: draw the prepared image
                     */
                    Image hrst = scaledImages[index];
                    width = hrst.getWidth();
                    height = hrst.getHeight();
                    g.drawImage(hrst, x - width / 2, y - height / 2, 0);
                }

                // These bounds are what `dispatchClick` hit-tests, indexed by child rather than by
                // position.
                slots[index].setBounds(x - width / 2, y - height / 2, width, height);
            }
        }
    }
    
    /* ================================================================ */
    /*  Deserialization                                                 */
    /* ================================================================ */

	private static int parsePercent(String str) {
		// For example, "75%" gives 255·75/100 = 191; a missing % sign or a non-numeric number both
		// raise `IllegalArgumentException`.
		try {
			if (!str.endsWith("%"))
				throw new IllegalArgumentException("Invalid percentage value (" + str + ")");
			return 255 * Integer.parseInt(str.substring(0, str.length() - 1)) / 100;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid percentage value (" + str + ")");
		}
	}

    public final void setAttribute(String key, Object value) {
	if (key.equals("items")) {
            // `visibleRange` and `slotScale` change only at the next `layoutContent`, not here.
            setItemCount(((Integer)value).intValue());
	} else if (key.equals("alpha")) {
	    this.alpha = parsePercent((String)value);
	} else if (key.equals("bump")) {
	    setBump(Element.toBoolean(value));
        } else if (key.equals("nowrap")) {
            this.wrap = !Element.toBoolean(value);
	} else {
	    super.setAttribute(key, value);
	}
    }

    public final Object getAttribute(String key) {
	if (key.equals("items")) {
	    return Element.boxInt(itemCount);
	} else if (key.equals("alpha")) {
	    // Converts back with integer division, so 191 reads as "74%" and a round trip can lose one
	    // percent.
	    return (alpha * 100 / 255) + "%";  
	} else if (key.equals("bump")) {
	    return Element.boxBoolean(bump);
        } else if (key.equals("nowrap")) {
            return Element.boxBoolean(!wrap);
	} else {
	    return super.getAttribute(key);
	}
    }
    
    final Element create(Attributes attrs) {
	// "items" is read first because the constructor validates it. Alpha is applied only when
	// present, bump can only be switched off, and nowrap can only switch wrapping off, since the
	// constructor defaults cover the other cases.
	int itemCount = attrs.getInt("items");
	Carousel coro = new Carousel(itemCount);
	SelectableContainer.readAttributes(coro, attrs);
	String alphaStr; int alpha;
	if ((alpha = ((alphaStr = attrs.getStringOr("alpha", null)) == null)
			? -1 : parsePercent(alphaStr)) != -1)
	    coro.alpha = alpha;
	boolean bump;
	if (!(bump = attrs.getFlag("bump", true)))
	    coro.setBump(bump);
        boolean nowrap;
        if (nowrap = attrs.getFlag("nowrap", false))
            coro.wrap = false;
	return coro;
    }
}
