package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows its single child through a viewport with optional bars, scrolling on keys, drags and
 * animation. Offsets are 16.16 fixed point pixels.
 */
public final class Scroller
  extends SingleChildContainer
  implements Detachable
{
  private ScrollBar scrollBar;
  // the scroller origin (last rendered top-left corner position)
  private int originX, originY;
  // the scroller viewport size (last rendered content area)
  private int viewWidth, viewHeight;
  // the current, fixed-point content offset
  private int offsetX, offsetY;
  // the pending, fixed-point offset target
  private int targetX, targetY;
  // flags signaling whether bars are visible
  private boolean needsVerticalBar, needsHorizontalBar;
  // motion vector defined by a drag event
  private int velocityY = 0;
  private int velocityX = 0;
  // the offsets set before a layout (see setOffset), which it resolves, or -1
  private int pendingX = -1, pendingY = -1;

  public Scroller() {
    scrollBar = ScrollBar.NONE;
  }

  public final String getKind() {
    return "scroller";
  }

  final void writeAttributes(NameList attributes) {
    super.writeAttributes(attributes);
    attributes.addElement("scrollbar");
    attributes.addElement("dx");
    attributes.addElement("dy");
  }

  // sets the content offset (in pixels, or a fixed-point percentage of the
  // scroll range when >= 655, that is 1%; -1 keeps an axis as it is);
  // before a layout gives the sizes, a percentage waits for it
  private void setOffset(int x, int y) {
    // Before layout the raw values are kept for layoutContent; pixel values still apply now, but
    // percentages wait until the sizes are known.
    if (!isLayouted()) {
      if (x != -1) pendingX = x;
      if (y != -1) pendingY = y;
      if (x >= 655) x = -1;
      if (y >= 655) y = -1;
    }
    // E.g. 50% is 32768; with content 300 wide and view 100, (32768 * 200) >> 16 = 100 pixels.
    if (x >= 655) x = ((x * (getContent().getWidth() - viewWidth)) >> 16);
    if (y >= 655) y = ((y * (getContent().getHeight() - viewHeight)) >> 16);
    // Current and target are set together, so the jump is immediate with no animation.
    if (x != -1) offsetX = targetX = (x << 16);
    if (y != -1) offsetY = targetY = (y << 16);
  }

  // returns whether the given component can be focused
  protected final boolean canFocus(Component child) {
    // accept focusing the scroller itself
    // if a bar is shown
    if (super.canFocus(child)) return true;
    // A null child stands for the scroller itself.
    if (child == null) return needsVerticalBar || needsHorizontalBar;
    return false;
  }

  // handles a key press event
  protected final boolean handleKey(int keyCode, int action, boolean repeated, boolean atEnd) {
    boolean ret = false;

    Component focused = getFocusedChild();

    // move the view vertically
    if (needsVerticalBar) {
      int start = originY;
      int end = start + viewHeight;
      int childY = focused.getY(), childEnd = childY + focused.getHeight();

      // up/down scroll by 15 pixels, or to reveal the focused child
      switch (action) {
        case Canvas.UP:
          // With atEnd and the child's top already visible, no scroll is made; the key is still
          // consumed below.
          if (atEnd && childY >= start) break;
          // if the component top is hidden and its bottom is inside the view,
          // scroll until its top is visible (at most a view height)
          // otherwise, scroll 15 pixels
          int steps = (childY < start) && (childEnd < end) ?
            FixedMath.min(1 + start - childY, viewHeight) : 15;
          // Clamped at 0, the top of the content.
          targetY = FixedMath.max(offsetY - (steps << 16), 0);
          break;
        case Canvas.DOWN:
          if (atEnd && childEnd <= end) break;
          int maxOffset = getContent().getHeight() - viewHeight;
          steps = (childY > start) && (childEnd > end) ?
            FixedMath.min(1 + childEnd - end, viewHeight) : 15;
          // Clamped at content height minus view height, the last scrollable offset.
          targetY = FixedMath.min(offsetY + (steps << 16), maxOffset << 16);
          break;
      }
    }

    // move the view horizontally
    if (needsHorizontalBar) {
      int start = originX;
      int end = start + viewWidth;
      int childX = focused.getX(), childEnd = childX + focused.getWidth();

      // left/right scroll by 15 pixels, or to reveal the focused child
      switch (action) {
        case Canvas.LEFT:
          if (atEnd && childX >= start) break;
          // if the component left is hidden and its right is inside the view,
          // scroll until its left is visible (at most a view width)
          // otherwise, scroll 15 pixels
          int steps = (childX < start) && (childEnd < end) ?
            FixedMath.min(1 + start - childX, viewWidth) : 15;
          targetX = FixedMath.max(offsetX - (steps << 16), 0);
          break;
        case Canvas.RIGHT:
          if (atEnd && childEnd <= end) break;
          int maxOffset = getContent().getWidth() - viewWidth;
          steps = (childX > start) && (childEnd > end) ?
            FixedMath.min(1 + childEnd - end, viewWidth) : 15;
          targetX = FixedMath.min(offsetX + (steps << 16), maxOffset << 16);
          break;
      }
    }

    // make sure some pending scroll needs to take place
    if ((offsetX != targetX) || (offsetY != targetY)) {
      // Registers itself so the offset moves toward the target over later handleEvent steps.
      ListenerRegistry.addListener(this);
      ret = true;
    }

    // consume the key while scrolling or at the end
    if (ret || atEnd) return true;

    // focus next component
    return super.dispatchKey(keyCode, action, repeated);
  }

  // handles drag events
  protected final int dispatchDrag(Point from, Point to, int time, int dragMask) {
    if ((from != null) && (to != null)) {
      int dx = to.x - from.x;
      int dy = to.y - from.y;
  
      // start a motion along axes that can still scroll
      if (needsHorizontalBar && (dx != 0) && ((dragMask & 0xFFFF0000) == 0)) {
        int limit = getContent().getWidth() - viewWidth;
        // A positive dx scrolls only when the offset is not 0, a negative one only when it is not
        // at the limit.
        if ((dx > 0) ? offsetX != 0 : offsetX != (limit << 16)) {
          if (time != 0) {
            // Fixed-point pixels per time unit, e.g. dx 10 over time 5 gives 2 << 16 = 131072. A
            // zero time still claims the axis but starts no motion.
            velocityX = (dx << 16) / time;
            ListenerRegistry.addListener(this);
          }
          dragMask |= 0xFFFF0000;
        }
      }
      if (needsVerticalBar && (dy != 0) && ((dragMask & 0x0000FFFF) == 0)) {
        int limit = getContent().getHeight() - viewHeight;
        if ((dy > 0) ? offsetY != 0 : offsetY != (limit << 16)) {
          if (time != 0) {
            velocityY = (dy << 16) / time;
            ListenerRegistry.addListener(this);
          }
          dragMask |= 0x0000FFFF;
        }
      }
    }

    return super.dispatchDrag(from, to, time, dragMask);
  }

  // measures the minimum component size
  protected final int measureMin(int width, int height, boolean vertical) {
    int max = getContent().getMinSize(width, height, vertical);
    if (vertical) {
      // Leaves room for the bars even when the content is smaller than them.
      max = FixedMath.max(max, scrollBar.getBarHeight(true));
      max += scrollBar.getBarHeight(false);
    }
    else {
      max = FixedMath.max(max, scrollBar.getBarWidth(false));
      max += scrollBar.getBarWidth(true);
    }
    return max;
  }

  // measures the preferred component size
  protected final int measurePreferred(int width, int height, boolean vertical) {
    int min = getContent().getPreferredSize(width, height, vertical);
    // Adds the thickness of the crossing bar to the content's preferred size.
    if (vertical) min += scrollBar.getBarHeight(false);
    else min += scrollBar.getBarWidth(true);
    return min;
  }

  // performs layout on the scroller content
  protected final void layoutContent(Size size, int width, int height) {
    int barLength = scrollBar.getBarWidth(true);
    int barThickness = scrollBar.getBarHeight(false);
    Component child = getContent();

    // search for vertical bar
    int childX = (child.getPreferredSize(width, height, true) > height) ?
      width - barLength : width;
    child.layout(childX, height);
    int childWidth = child.getWidth();
    int childHeight = child.getHeight();
    // A vertical bar is needed when the content is taller than the height, less the horizontal
    // bar's thickness if the content is also wider.
    needsVerticalBar =
      (childWidth > width) ? (childHeight > (height - barThickness)) :
      childHeight > height;

    // search for horizontal bar
    needsHorizontalBar =
      (childHeight > height) ? (childWidth > (width - barLength)) :
      childWidth > width;

    // Lays out again inside the space the bars leave, then rechecks both bars, since narrower
    // content may change its height.
    if (needsVerticalBar || needsHorizontalBar) {
      if (needsVerticalBar && needsHorizontalBar) {
        child.layout(width - barLength, height - barThickness);
      }
      else if (needsVerticalBar) {
        child.layout(width - barLength, height);
      }
      else if (needsHorizontalBar) {
        child.layout(width, height - barThickness);
      }
      childWidth = child.getWidth();
      childHeight = child.getHeight();

      // search for vertical bar again
      needsVerticalBar =
        (childWidth > width) ? (childHeight > (height - barThickness)) :
        childHeight > height;

      // search for horizontal bar
      needsHorizontalBar =
        (childHeight > height) ? (childWidth > (width - barLength)) :
        childWidth > width;
    }

    // compute scroll limit and viewport size
    viewWidth =
      needsHorizontalBar ? (needsVerticalBar ? width - barLength : width) :
      needsVerticalBar ? FixedMath.min(childWidth, width - barLength) : childWidth;
    viewHeight =
      needsVerticalBar ? (needsHorizontalBar ? height - barThickness : height) :
      needsHorizontalBar ? FixedMath.min(childHeight, height - barThickness) : childHeight;
    // Reapplies offsets stored before layout, now that the view sizes are set.
    setOffset(pendingX, pendingY);
    pendingX = pendingY = -1;
    // Clamps to the new range, since the content may have shrunk.
    offsetX = FixedMath.min(offsetX, (childWidth - viewWidth) << 16);
    offsetY = FixedMath.min(offsetY, (childHeight - viewHeight) << 16);
    targetX = FixedMath.min(targetX, (childWidth - viewWidth) << 16);
    targetY = FixedMath.min(targetY, (childHeight - viewHeight) << 16);

    // request minimal viewport size
    size.width = needsVerticalBar ? viewWidth + barLength : viewWidth;
    size.height = needsHorizontalBar ? viewHeight + barThickness : viewHeight;
  }

  // smoothly moves the view
  public final boolean handleEvent(int steps) {
    // Scroll continuing from a drag gesture.
    if ((velocityY != 0) || (velocityX != 0)) {
      Component child = getContent();

      // The velocity decays geometrically each step
      // by the fixed-point ratio 65273 / 65536
      final long decay = 65273;
      // Each step keeps 65273/65536, about 0.996, so roughly half the speed is left after 173
      // steps. Truncation toward zero removes at least 1 per step, so the velocity always reaches
      // 0.
      for (int i = 0; i < steps; ++i) {
        // A positive drag lowers the offset, so the content follows the pointer.
        offsetX -= velocityX;
        velocityX = (int) (decay * velocityX / 65536);
        offsetY -= velocityY;
        velocityY = (int) (decay * velocityY / 65536);
      }

      // Snap to valid offsets, but don't tween
      int maxX = child.getWidth() - viewWidth;
      // The target equals the offset, so no tween follows the fling.
      targetX = offsetX = FixedMath.clamp(offsetX, 0, maxX << 16);
      int maxY = child.getHeight() - viewHeight;
      targetY = offsetY = FixedMath.clamp(offsetY, 0, maxY << 16);

      // The velocity has decayed to zero, cancel
      if ((velocityY == 0) && (velocityX == 0)) return false;
      return true;
    }

    // Interpolate to scroll offset targets.
    int dx = ((9830 * steps));
    if (offsetX < targetX) offsetX = FixedMath.min(offsetX + dx, targetX);
    if (offsetX > targetX) offsetX = FixedMath.max(offsetX - dx, targetX);
    if (offsetY < targetY) offsetY = FixedMath.min(offsetY + dx, targetY);
    if (offsetY > targetY) offsetY = FixedMath.max(offsetY - dx, targetY);
    // False once both axes reach their targets, which ends the animation.
    if ((offsetX == targetX) && (offsetY == targetY)) return false;
    return true;
  }

  // paints the clipped content and the bars
  protected final void paintContent(Graphics graphics, int x, int y, int width, int height) {
    Component child = getContent();
    int clipX = Component.getClipX();
    int clipY = Component.getClipY();
    int clipWidth = Component.getClipWidth();
    int clipHeight = Component.getClipHeight();
    try {
      // set clipping
      Component.intersectClip(graphics, x, y, viewWidth, viewHeight);
  
      // paint content at offset position
      originX = x;
      // handleKey compares child positions with this origin from the last paint.
      originY = y;
      child.paint(graphics, x - (offsetX >> 16), y - (offsetY >> 16));
    }
    finally {
      // reset clipping
      Component.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    // paint bars
    if (needsVerticalBar) {
      int track = viewHeight - scrollBar.getBar(true).getVerticalExtent();
      int childHeight = child.getHeight();
      // Scales offset and view by track / content height. E.g. view 100, extent 10, content 400,
      // offset 150: track 90, start 33, size 22.
      int thumbStart = (offsetY >> 16) * track / childHeight;
      int thumbSize = viewHeight * track / childHeight;
      scrollBar.drawScrollBar(graphics, x, y, viewWidth, viewHeight, thumbStart, thumbSize, true);
    }
    if (needsHorizontalBar) {
      int track = viewWidth - scrollBar.getBar(false).getHorizontalExtent();
      int childWidth = child.getWidth();
      int thumbStart = (offsetX >> 16) * track / childWidth;
      int thumbSize = viewWidth * track / childWidth;
      scrollBar.drawScrollBar(graphics, x, y, viewWidth, viewHeight, thumbStart, thumbSize, false);
    }
  }

  // converts a percent, as string, to fixed point number
  private static int parsePercent(String s) {
    try {
      if (!s.endsWith("%")) throw new IllegalArgumentException("Invalid percentage value (" + s + ")");
      // E.g. "50%" gives (50 << 16) / 100 = 32768; 1% gives 655, where setOffset starts reading
      // percentages.
      return (Integer.parseInt(s.substring(0, s.length() - 1)) << 16) / 100;
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid percentage value (" + s + ")");
    }
  }

  // converts a percent or a number to fixed point number
  private static int parseOffset(Object value) {
    return (value instanceof Integer) ? ((Integer) value).intValue() :
      parsePercent((String) value);
  }

  // converts a size, in pixels or fixed-point percentage, to an attribute value
  private static Object toDimensionValue(int pixels) {
    // Reverse of parsePercent: e.g. 32768 * 100 >> 16 = 50 gives "50%".
    return (pixels < 655) ?
      Element.boxInt(pixels) : (pixels * 100 >> 16) + "%";
  }

  // reads an attribute value as a number or a percentage
  private static int getIntAttr(Attributes attributes, String name) {
    try {
      // A non-numeric value is retried as a percentage; a missing one gives 0.
      return attributes.getIntOr(name, 0);
    }
    catch (Exception e) {
      return parsePercent(attributes.getStringValue(name));
    }
  }

  // sets a component attribute
  public final void setAttribute(String name, Object value) {
    if (name.equals("scrollbar"))
      scrollBar = (ScrollBar) value;
    else if (name.equals("dx"))
      setOffset(parseOffset(value), -1);
    else if (name.equals("dy"))
      setOffset(-1, parseOffset(value));
    else super.setAttribute(name, value);
  }

  // gets a component attribute
  public final Object getAttribute(String name) {
    if (name.equals("scrollbar"))
      return scrollBar;
    else if (name.equals("dx"))
      return toDimensionValue(targetX >> 16);
    else if (name.equals("dy"))
      return toDimensionValue(targetY >> 16);
    else return super.getAttribute(name);
  }

  // creates a DOM element and loads attributes
  final Element create(Attributes attributes) {
    // The attributes go to a new Scroller, not to this one.
    Scroller scroller = new Scroller();
    SelectableContainer.readAttributes(scroller, attributes);
    ScrollBar bar;
    if ((bar = (ScrollBar) attributes.getResource("scrollbar")) != null) {
      scroller.scrollBar = bar;
    }
    int dx = getIntAttr(attributes, "dx");
    int dy = getIntAttr(attributes, "dy");
    // When both are 0 the initial offsets stay; otherwise a 0 axis sets offset 0.
    if ((dx != 0) || (dy != 0)) scroller.setOffset(dx, dy);
    return scroller;
  }
}
