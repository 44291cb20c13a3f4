/*
 * Draws a slide-over panel: the last child is shown as a sheet that slides vertically over the
 * other children, with an 11-frame animated fold at its bottom-right corner. The position
 * scrollOffset moves between an open stop sIdx, derived from the other children's vertical
 * alignment, a peek stop mIdx 24 pixels above the bottom, and a closed stop at height - 1.
 * paintContent advances this position from elapsed time, fires onopen or onclose when the open or
 * closed stop is reached, and paints the children. dispatchDrag lets a press on the panel's header
 * band or bottom-right corner drag or toggle the panel, and findChildAt keeps those same areas
 * from reaching the children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarpetWidget extends CardContainer {

    // the animation characteristics
    private static final int DP_CHILD_OFFSET_MARGIN = 24;

    /**
     * Fold frames indexed 0 (closed) to 10. Frames 0-3 come from the skin's folder and frames 4-10
     * from the common folder. maskImages holds the matching alpha masks.
     */
    private Image[] kfImages = new Image[11];
    private Image[] maskImages = new Image[11];
    private String skinName;
    /**
     * -1 skips the solid fill behind the panel; this is set when no skin is given.
     */
    private int backgroundColor;
    /**
     * Current slide position, clamped between the open stop sIdx and the closed stop height - 1.
     * Smaller values lift the panel's lower edge higher.
     */
    private int scrollOffset = 0;
    /**
     * A positive value closes the panel. -2 opens it all the way to sIdx. -1 opens it only as far
     * as mIdx when it is below that stop. 0 keeps it where it is, and is set by a press on the
     * header while the panel is open.
     */
    private int scrollDirection = 1;
    /**
     * True while a press that began on the header or corner is held. paintContent then only pulls
     * the panel up to mIdx, and drag moves set scrollOffset directly.
     */
    private boolean dragging = false;
    /**
     * Time up to which the animation has been applied. A value of 0 makes the next paint see a
     * huge delta and jump straight to the target stop.
     */
    private long lastTickTime = 0L;
    private boolean isOpen = false;
    // offscreen pixel mirrors
    private int[] maskBuffer = null;
    /**
     * Decoded pixels of maskImages[cachedIndex]. The cache means getRGB only runs when the frame
     * index changes.
     */
    private int[] pixelBuffer = null;
    private int imgWidth;
    private int imgHeight = -1;
    private int cachedIndex = -1;

    public CarpetWidget(String skin) {
        super(false);
        this.setSkin(skin);
    }

    public final String getKind() {
        return "carpet";
    }

    final void writeAttributes(NameList attrs) {
        super.writeAttributes(attrs);
        attrs.addElement("skin");
        attrs.addElement("open");
        attrs.addElement("onopen");
        attrs.addElement("onclose");
    }

    /**
     * Drops both image arrays, so setSkin must not be called after clear.
     */
    public final void clear() {
        kfImages = null;
        maskImages = null;
        super.clear();
    }

    /**
     * Supports only "black", "gray" and "red"; any other name throws. A null skin clears every
     * frame and sets backgroundColor to -1.
     */
    private void setSkin(String skin) {
        if (skin != null) {
            if (skin.equals("black")) {
                skinName = "black";
                backgroundColor = 0;
            } else if (skin.equals("gray")) {
                skinName = "gray";
                backgroundColor = 0x2d2d2d;
            } else if (skin.equals("red")) {
                skinName = "red";
                backgroundColor = 0xff0000;
            } else {
                throw new IllegalArgumentException("Unsupported skin (" + skin + ")");
            }

            for (int i = 0; i < 11; i++) {
                if (i < 4) {
                    kfImages[i] = ImageLoader.getImage("/skins/" + skinName + "/redcarpet_kf" + i + ".png");
                } else {
                    kfImages[i] = ImageLoader.getImage("/skins/common/redcarpet_kf" + i + ".png");
                }
                maskImages[i] = ImageLoader.getImage("/skins/common/mask_kf" + i + ".png");
            }
        } else {
            skinName = null;
            backgroundColor = -1;
            for (int i = 0; i < 11; i++) {
                kfImages[i] = maskImages[i] = null;
            }
        }
    }

    /**
     * With now set to false, lastTickTime is 0 and the first paint completes the move at once,
     * which create uses for a panel that starts open.
     */
    private void startAnimation(boolean open, boolean now) {
        scrollDirection = open ? -2 : 1;
        lastTickTime = now ? Platform.currentTimeMillis() : 0;
        dragging = false;
    }

    /**
     * The panel is always the last child; the earlier children are painted underneath it. A
     * container with no children throws.
     */
    private Component getTopChild() {
        if (this.children.size() == 0) {
            throw new IllegalStateException("<carpet> requires a child");
        }
        return getChild(this.children.size() - 1);
    }

    /**
     * Smallest align offset among the visible non-top children, starting from the panel's height.
     * For example, a minimum of 100 gives an open stop of max(100 - 48, 0) + 24 = 76, and a
     * minimum of 30 gives 24.
     */
    private int getMinChildOffset() {
        Component child;
        int offset;
        int min = getTopChild().getHeight();
        for (int i = 0; i < this.children.size() - 1; ++i) {
            child = getChild(i);
            if (child.isVisible() && (offset = child.getAlignOffsetY()) < min) {
                min = offset;
            }
        }
        return min;
    }

    /**
     * At the open stop, the band from the panel's top down to sIdx + 24 returns null. At the peek
     * or closed stop, the 32x32 bottom-right corner returns null. Both areas belong to the panel's
     * own drag handling.
     */
    final Component findChildAt(int px, int py) {
        Component child = getTopChild();
        int childX = child.getX();
        int childY = child.getY();
        int childW = child.getWidth();
        int childH = child.getHeight();
        int sIdx = Math.max(this.getMinChildOffset() - DP_CHILD_OFFSET_MARGIN * 2, 0) + DP_CHILD_OFFSET_MARGIN;
        int mIdx = childH - 1 - DP_CHILD_OFFSET_MARGIN;
        int eIdx = childH - 1;
        if (scrollOffset == sIdx) {
            int maxHeader = sIdx + DP_CHILD_OFFSET_MARGIN * 2;
            if (Rect.isInside(childX, childY, childW, maxHeader - DP_CHILD_OFFSET_MARGIN, px, py)) {
                return null;
            }
        } else if ((scrollOffset == mIdx || scrollOffset == eIdx)
                && Rect.isInside(childX + childW - 32, childY + childH - 32, 32, 32, px, py)) {
            return null;
        }
        return super.findChildAt(px, py);
    }

    /**
     * The arguments encode the gesture: to == null is a press at from, from == null is a release,
     * and both set is a move from from to to.
     */
    protected final int dispatchDrag(Point from, Point to, int buttonId, int depth) {
        Component child = getTopChild();
        int childX = child.getX();
        int childY = child.getY();
        int childW = child.getWidth();
        int childH = child.getHeight();
        int sIdx = Math.max(this.getMinChildOffset() - DP_CHILD_OFFSET_MARGIN * 2, 0) + DP_CHILD_OFFSET_MARGIN;
        int mIdx = childH - 1 - DP_CHILD_OFFSET_MARGIN;
        int eIdx = childH - 1;

        if (to == null) {
            boolean onHeader = false;
            if (scrollOffset == sIdx) {
                onHeader = Rect.isInside(childX, childY + sIdx - DP_CHILD_OFFSET_MARGIN,
                        childW, DP_CHILD_OFFSET_MARGIN * 2, from.x, from.y);
            } else if (scrollOffset == mIdx || scrollOffset == eIdx) {
                onHeader = Rect.isInside(childX + childW - 32, childY + childH - 32,
                        32, 32, from.x, from.y);
            }

            if (onHeader) {
                // A press on the open header sets direction 0, so the panel stays open until it is
                // dragged. A corner press reverses direction; for example, a closed panel with
                // direction 1 becomes -1 and rises to mIdx.
                scrollDirection = (scrollOffset != sIdx) ? -scrollDirection : 0;
                lastTickTime = Platform.currentTimeMillis();
                dragging = true;
            }
        }

        if (from == null && dragging) {
            lastTickTime = Platform.currentTimeMillis();
            dragging = false;
        }

        if (from != null && to != null) {
            int dy = to.y - from.y;
            if (dragging) {
                // While dragging, the move's dy shifts the panel within [sIdx, eIdx] and sets the
                // direction the animation will follow after release. Depth -1 is then passed to
                // the superclass instead of the caller's value.
                scrollOffset = Math.min(Math.max(scrollOffset + dy, sIdx), eIdx);
                scrollDirection = dy > 0 ? 1 : -1;
                depth = -1;
            }
        }

        return super.dispatchDrag(from, to, buttonId, depth);
    }

    /**
     * The handler runs only when the state actually changes, and it runs before isOpen is updated.
     */
    private void setOpen(boolean open) {
        if (this.isOpen != open) {
            Handler action = getHandler(open ? "onopen" : "onclose");
            if (action != null) {
                action.fire(this, null);
            }
            this.isOpen = open;
        }
    }

    public final int getClip() {
        return -1;
    }

    protected final void paintContent(Graphics graphics, int x, int y, int width, int height) {
        int sIdx = Math.max(this.getMinChildOffset() - DP_CHILD_OFFSET_MARGIN * 2, 0) + DP_CHILD_OFFSET_MARGIN;
        int mIdx = height - 1 - DP_CHILD_OFFSET_MARGIN;
        int eIdx = height - 1;

        // The elapsed time is capped so that the huge gap after lastTickTime = 0 fits in an int.
        int delta = (int) Math.min(Platform.currentTimeMillis() - lastTickTime, (long) Integer.MAX_VALUE);
        // Speed is 3 ms per pixel, slowing to 9 ms per pixel within 60 pixels of the closed stop.
        int px = (scrollOffset > eIdx - 60) ? 3 * 3 : 3;

        if (!dragging) {
            // Only whole pixels are applied, and the remainder is kept in lastTickTime. For
            // example, delta 20 at 3 ms per pixel moves 6 pixels, advances the clock 18 ms and
            // carries 2 ms.
            int dt = delta / px;
            lastTickTime += dt * px;
            if (scrollDirection > 0) {
                scrollOffset = Math.min(scrollOffset + dt, eIdx);
            } else if (scrollOffset < sIdx) {
                scrollOffset = Math.min(scrollOffset + dt, sIdx);
            } else if (scrollOffset < mIdx) {
                scrollOffset = Math.max(scrollOffset - dt, sIdx);
            } else {
                // From the peek stop or below, the panel rises to mIdx, or all the way to sIdx
                // when direction is -2.
                scrollOffset = Math.max(
                        scrollOffset - dt, (scrollDirection != -2) ? mIdx : sIdx);
            }
        } else {
            int dt = delta / px;
            lastTickTime += dt * px;
            // While held, a panel below the peek stop is pulled up to mIdx.
            if (scrollOffset > mIdx) {
                scrollOffset = Math.max(scrollOffset - dt, mIdx);
            }
        }

        if (scrollOffset == sIdx) {
            setOpen(true);
        } else if (scrollOffset == eIdx) {
            setOpen(false);
        }

        // Frame index is one step per 6 pixels away from closed, capped at 10. For example, 30
        // pixels from eIdx gives frame 5, and 60 or more gives frame 10.
        int index = Math.min((eIdx - scrollOffset) / 6, 10);
        // Only at frame 10 does the panel's lower edge lift. For example, an offset 100 pixels
        // above eIdx gives last = 76, which shortens the fill and the clip below.
        int last = (index == 10) ? (eIdx - scrollOffset - DP_CHILD_OFFSET_MARGIN) : 0;

        for (int i = 0; i < this.children.size() - 1; i++) {
            CarpetWidget.this.getChild(i).paint(graphics, x, y);
        }

        if (this.maskImages[index] != null) {
            int[] maskPixels;
            if (this.cachedIndex == index) {
                // reuse current pixels
                maskPixels = this.pixelBuffer;
            } else {
                this.imgWidth = this.maskImages[index].getWidth();
                this.imgHeight = this.maskImages[index].getHeight();
                if (this.pixelBuffer == null || this.pixelBuffer.length < this.imgWidth * this.imgHeight) {
                    this.pixelBuffer = Platform.allocIntArray(this.imgWidth * this.imgHeight);
                }
                this.maskImages[index].getRGB(this.pixelBuffer, 0, this.imgWidth, 0, 0,
                        this.imgWidth, this.imgHeight);
                this.cachedIndex = index;
                maskPixels = this.pixelBuffer;
            }

            // snapshot of background canvas
            int copyX = x + width - this.imgWidth;
            int copyY = y + height - this.imgHeight - last;
            int copyW = this.imgWidth;
            int copyH = this.imgHeight;

            int[] mirrorPixels;
            if (this.maskBuffer == null || this.maskBuffer.length < copyW * copyH) {
                this.maskBuffer = Platform.allocIntArray(copyW * copyH + copyW);
            }
            mirrorPixels = this.maskBuffer;
            // The snapshot is taken after the background children are painted but before the fill
            // and the panel, so it captures what lies behind the fold.
            GameCanvasBase.getCurrent().getPixels(mirrorPixels, copyW, copyX, copyY, copyW, copyH);

            // alpha comes from the inverted mask, colour from the snapshot
            for (int i = 0, sz = this.imgWidth * this.imgHeight; i < sz; i++) {
                mirrorPixels[i] = (~maskPixels[i] & ~0xffffff) | (mirrorPixels[i] & 0xffffff);
            }
        }

        if (this.backgroundColor != -1) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, width, height - last);
        }

        // The clip is saved here and restored in finally, so painting the panel cannot leave the
        // narrowed clip in place.
        int savedClipX = Component.getClipX();
        int savedClipY = Component.getClipY();
        int savedClipW = Component.getClipWidth();
        int savedClipH = Component.getClipHeight();

        try {
            Component.intersectClip(graphics, x, y, width, height - last);
            getTopChild().paint(graphics, x, y);
        } finally {
            Component.setClipRect(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
        }

        if (this.maskImages[index] != null) {
            int edgeWidth = this.imgWidth;
            int edgeHeight = this.imgHeight;
            // The composited snapshot is drawn with alpha processing at the fold corner, letting
            // the content underneath show through the mask.
            graphics.drawRGB(this.maskBuffer, 0, edgeWidth,
                    x + width - this.imgWidth, y + height - this.imgHeight - last,
                    edgeWidth, edgeHeight, true);
        }
        if (this.kfImages[index] != null) {
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which pins the fold frame's
            // bottom-right corner to the panel's lifted corner.
            graphics.drawImage(this.kfImages[index], x + width, y + height - last, 40);
        }
    }

    public final void setAttribute(String name, Object value) {
        if (name.equals("skin")) {
            this.setSkin((String) value);
        } else if (name.equals("open")) {
            startAnimation(Element.toBoolean(value), true);
        } else if (name.equals("onopen") || name.equals("onclose")) {
            putHandler(name, value != null ? Component.toAction(value, false) : null);
        } else {
            super.setAttribute(name, value);
        }
    }

    public final Object getAttribute(String name) {
        if (name.equals("skin")) {
            return this.skinName;
        } else if (name.equals("open")) {
            // Reports open only when the panel rests exactly at the open stop, recomputed from the
            // current children.
            int sIdx = DP_CHILD_OFFSET_MARGIN + Math.max(
                    CarpetWidget.this.getMinChildOffset() - DP_CHILD_OFFSET_MARGIN * 2, 0);
            return Element.boxBoolean(CarpetWidget.this.scrollOffset == sIdx);
        } else if (name.equals("onopen") || name.equals("onclose")) {
            Handler action = getHandler(name);
            return action != null ? action.toString() : null;
        }
        return super.getAttribute(name);
    }

    /**
     * Reads the skin with getStringValue, so a missing skin attribute throws. A panel marked open
     * starts with lastTickTime 0 and appears fully open on its first paint.
     */
    final Element create(Attributes attrs) {
        String attrSkin = attrs.getStringValue("skin");
        Element parent = new CarpetWidget(attrSkin);
        SelectableContainer.readAttributes((CarpetWidget) parent, attrs);
        boolean attrOpen = attrs.getFlag("open", false);
        if (attrOpen) {
            ((CarpetWidget) parent).startAnimation(attrOpen, false);
        }
        Object onOpen = attrs.getObject("onopen");
        if (onOpen != null) {
            ((CarpetWidget) parent).putHandler("onopen", Component.toAction(onOpen, false));
        }
        Object onClose = attrs.getObject("onclose");
        if (onClose != null) {
            ((CarpetWidget) parent).putHandler("onclose", Component.toAction(onClose, false));
        }
        return parent;
    }
}
