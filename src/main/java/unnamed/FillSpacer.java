package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fills the the major and minor dimensions of parent to the maximum size.
 * This is frequently used to prevent the neighbouring elements to be stretched
 * by providing a filler.
 */
public final class FillSpacer extends Component {
    /** True = Expand height, false = expand width. */
    private boolean vertical;
    /** Size in the major dimension. */
    private int size;
    /**
     * Constructs a filler spacer that takes all space in the major dimension
     * and 0 in the minor dimension.
     * @param vertical true to expand height, false to expand width.
     */
    public FillSpacer(boolean vertical) { this(vertical, 0); }
    
    /**
     * size is the fixed extent across the fill direction: the width for a vertical spacer,
     * otherwise the height.
     */
    private FillSpacer(boolean vertical, int size) {
        this.vertical = vertical;
        this.size = size;
    }
    /** "vfill" or "hfill". */
    public final String getKind() {return (this.vertical ? "vfill" : "hfill");}

    final void writeAttributes(NameList list) {
        super.writeAttributes(list);
        // Only the fixed cross dimension is written: w for a vertical spacer, h for a horizontal
        // one.
        list.addElement(this.vertical ? "w" : "h");
    }

    protected final boolean computeStretch(boolean horizontal) {
        return horizontal == this.vertical;
    }
    /** Returns the given major dimension requirement or 0, depending on target. */
    protected final int measureMin(int parentWidth, int parentHeight,
                                   boolean verticalAxis) {
        // Zero along the fill axis and size across it; the preferred size is the same.
        return (verticalAxis == vertical ? 0 : size);
    }

    protected final int measurePreferred(int parentWidth, int parentHeight, boolean verticalAxis) {
        return measureMin(parentWidth, parentHeight, verticalAxis);
    }

    final int getCacheMask() {
        return (this.vertical ? 32767 : 2147418112);
    }

    protected final void layoutContent(Size minimumParent,
            int width, int height) {
        // Takes the whole offered extent along the fill axis and size across it.
        minimumParent.width = (this.vertical ? size : width);
        minimumParent.height= (this.vertical ? height : size);
    }

    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        // drawing is inhibited, though has size.
    }

    public final void setAttribute(String key, Object value) {
        // The value must be an Integer, or ClassCastException is thrown. The key for the other
        // dimension falls through to the base and is rejected.
        if (key.equals(this.vertical ? "w" : "h"))
            this.size = ((Integer)value).intValue();
        else super.setAttribute(key, value);
    }
    /**
     * Retrieves the value of the given attribute.
     * @throws IllegalArgumentException unhandled attribute
     */
    public final Object getAttribute(String key) {
        if (key.equals(this.vertical ? "w" : "h"))
            return boxInt(this.size);
        else return super.getAttribute(key);
    }
    /** Creates an instance of this element type, not registering it. */
    final Element create(Attributes l) {
        // Orientation comes from this prototype, not from the attributes. A missing key gives size
        // 0.
        int v = l.getIntOr(this.vertical ? "w" : "h", 0);
        FillSpacer e = new FillSpacer(this.vertical, v);
        load(e, l);
        return e;
    }

}
