package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds at most one child; getContent fails while it is empty.
 */
public abstract class SingleChildContainer
  extends SelectableContainer
{
  // gets the only child in the single child container
  public final Component getContent() {
    if (children.size() == 0) {
      // Most methods here go through getContent, so they all fail this way on an empty container.
      throw new IllegalStateException("<" + getKind() + "> requires a child");
    }
    return getChild(0);
  }

  // inserts a child into an empty container
  public final void insertChild(int i, Component component) {
    if (children.size() != 0) {
      throw new IllegalArgumentException(
        "Only one child is authorized in <" + getKind() + ">");
    }
    super.insertChild(i, component);
  }

  // adds a child into an empty container
  public final void addChild(Component component) {
    if (children.size() != 0) {
      throw new IllegalArgumentException(
        "Only one child is authorized in <" + getKind() + ">");
    }
    super.addChild(component);
  }

  // returns whether one of the container or component children can gain focus
  protected boolean canFocus(Component source) {
    // The child is asked first; the container itself is the fallback.
    if (getContent().requestFocusFrom(source)) return true;
    return super.canFocus(source);
  }

  // blurs the child component
  protected final void onUnfocus() {
    // The child loses focus before the container's own unfocus runs.
    getContent().releaseFocus();
    super.onUnfocus();
  }

  // returns whether the child at index can receive the selection
  protected final boolean canSelect(int i) {
    // Only index 0 can be selected, and only once a child exists.
    return ((children.size() != 0) && (i == 0));
  }

  // gets the selected child component
  public final Component getSelectedChild() {
    // Always the child, whatever index is stored; throws when empty.
    return getContent();
  }

  // reports the selected child index
  public final int getSelectedIndex() {
    // Comes from the child count, not from the stored index.
    return (children.size() != 0) ? 0 : -1;
  }

  // reports whether the content can be stretched
  protected boolean computeStretch(boolean horizontal) {
    return getContent().isStretchable(horizontal);
  }

  // returns the minimum size of the child
  protected int measureMin(int width, int height, boolean vertical) {
    return getContent().getMinSize(width, height, vertical);
  }

  // returns the preferred size of the child
  protected int measurePreferred(int width, int height, boolean vertical) {
    return getContent().getPreferredSize(width, height, vertical);
  }

  // layouts the child content
  protected void layoutContent(Size size, int width, int height) {
    Component child = getContent();
    child.layout(width, height);
    // Takes exactly the child's laid-out size.
    size.set(child.getWidth(), child.getHeight());
  }

  // paints the component content
  protected void paintContent(Graphics graphics, int x, int y, int width, int height) {
    getContent().paint(graphics, x, y);
  }

}
