package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Inserts a space into the page. This empty panel is a helper object to
 * inject some space in specified fixed dimensions. In contrast to
 * {@link FillSpacer}, it is not stretchable.
 */
public final class FixedSpacer extends Component {
    /** Width of the spacer in screen units. */
    private int width;
    /** Height of spacer in screen units. */
    private int height;

    /**
     * Constructs a spacer of given width and height.
     * @param width desired width of the spacer in screen units, >= 0.
     * @param height desired height of the spacer in screen units.
     */
    public FixedSpacer(int width, int height) {
        // Both values are stored without any range check.
        this.width = width;
        this.height = height;
    }
    /** "space" */
    public final String getKind() {return "space";}

    final void writeAttributes(NameList list) {
        super.writeAttributes(list);
        list.addElement("w");
        list.addElement("h");
    }
    
    protected final boolean computeStretch(boolean horizontal) {
        // Never stretches on either axis.
        return false;
    }
    /** Always returns the fixed given dimension. */
    protected final int measureMin(int parentWidth, int parentHeight, boolean vertical) {
        // The minimum and preferred sizes are the same fixed values.
        return vertical ? height : width;
    }

    protected final int measurePreferred(int parentWidth, int parentHeight, boolean vertical) {
        return measureMin(parentWidth, parentHeight, vertical);
    }

    final int getCacheMask() {
        return 0;
    }

    protected final void layoutContent(Size minimumParent,
            int width, int height) {
        // The offered width and height are ignored; the fixed size is always reported.
        minimumParent.width = this.width;
        minimumParent.height = this.height;
    }

    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        // drawing is inhibited, though has size.
    }

    public final void setAttribute(String key, Object value) {
        // Both are Integer attributes; any other type throws ClassCastException.
        if (key.equals("w"))
            this.width = ((Integer)value).intValue();
        else if (key.equals("h"))
            this.height = ((Integer)value).intValue();
        else super.setAttribute(key, value);
    }
    /**
     * Retrieves the value of the given attribute.
     * @throws IllegalArgumentException unhandled attribute
     */
    public final Object getAttribute(String key) {
        if (key.equals("w"))
            return boxInt(this.width);
        else if (key.equals("h"))
            return boxInt(this.height);
        else return super.getAttribute(key);
    }

    /** Creates an instance of this element type, not registering it. */
    final Element create(Attributes l) {
        // A missing w or h defaults to 0, giving no extent on that axis.
        int w = l.getIntOr("w", 0);
        int h = l.getIntOr("h", 0);
        FixedSpacer e = new FixedSpacer(w,h);
        // Common name, label and underscore attributes are applied after construction.
        load(e, l);
        return e;
    }
}
