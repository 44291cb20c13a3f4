package unnamed;

/**
 * A mutable rectangle.
 *
 */
public final class Rect {

    /**
     * The x coordinate of the upper-left corner.
     */
    public int x;

    /**
     * The y coordinate of the upper-left corner.
     */
    public int y;

    /**
     * The width.
     */
    public int width;

    /**
     * The height.
     */
    public int height;

    /**
     * Constructs an empty rectangle at the origin. The argument is ignored.
     *
     * @param marker ignored.
     */
    public Rect(final byte marker) {
        // Chains through the private char constructor to the no-argument one. All three
        // constructors give 0,0 with size 0x0.
        this('\0');
    }

    private Rect(final char marker) {
        this();
    }

    /**
     * Constructs an empty rectangle at the origin.
     */
    public Rect() {
        this.setBounds(0, 0, 0, 0);
    }

    /**
     * Sets the bounds of this rectangle.
     *
     * @param x the x-coordinate of the upper left corner.
     * @param y the y-coordinate of the upper left corner.
     * @param width the rectangle width.
     * @param height the rectangle height.
     */
    public final void setBounds(
            final int x,
            final int y,
            final int width,
            final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Calculates whether a coordinate is contained inside the given rectangle.
     *
     * @param left the x coordinate of the rectangle.
     * @param top the y coordinate of the rectangle.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param px the x coordinate of the point.
     * @param py the y coordinate of the point.
     *
     * @return true if the given point is contained inside the rectangle.
     */
    static boolean isInside(
            final int left,
            final int top,
            final int width,
            final int height,
            final int px,
            final int py) {
        // Right and bottom edges are excluded. For example, left 0 with width 10 contains 9 but
        // not 10, and a zero width contains nothing.
        if (px >= left && px < left + width
                && py >= top && py < top + height) {
            return true;
        }
        return false;
    }

    /**
     * Calculates whether a coordinate is contained inside this rectangle.
     *
     * @param px the x coordinate of the point.
     * @param py the y coordinate of the point.
     *
     * @return true if the given point is contained inside this rectangle.
     */
    public final boolean contains(final int px, final int py) {
        return isInside(this.x, this.y, this.width, this.height, px, py);
    }

    /**
     * Returns a string representation of this rectangle.
     *
     * @return a string representation of this rectangle.
     */
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        // The format is "x,y widthxheight", for example "1,2 3x4".
        sb.append(x).append(",").append(y);
        sb.append(" ").append(width).append("x").append(height);
        return sb.toString();
    }
}
