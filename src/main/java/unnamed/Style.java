package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Styling information for elements. A style has a background and a border, as well as margin,
 * border and padding spacing.
 */
public final class Style extends Element {
    /**
     * Shared by every style as the zero spacing. paintBorder compares against it by identity, so a
     * border holding this very instance is never painted.
     */
    private static final Rectangle DEFAULT_SPACING = new Rectangle();

    public static final Style WHITE = new Style(0xffffff);

    /** Primary background color */
    private int backgroundColor;
    /** Secondary background color, used for gradients */
    private int backgroundColor2;
    /** Background image path */
    private String backgroundImage;
    /** Background image rendering component */
    private StyledImage backgroundPainter;

    /** Border color */
    private int borderColor;
    /** Border image path */
    private String borderImage;
    /** Border image rendering component */
    private StyledImage borderPainter;

    /** Margin lengths */
    private Rectangle margin;
    /** Border offsets */
    private Rectangle border;
    /** Padding lengths */
    private Rectangle padding;

    /**
     * Creates a style with no background or border.
     */
    public Style() {
        // 0xffffffff marks "no background". Setting equal top and bottom colors means nothing is
        // painted.
        borderColor = 0;
        margin = border = padding = DEFAULT_SPACING;
        setBackground(0xffffffff, 0xffffffff);
    }

    private Style(int bg) {
        borderColor = 0;
        margin = border = padding = DEFAULT_SPACING;
        setBackground(bg, bg);
    }

    /**
     * Creates a style with an image background.
     *
     * @param image
     *  the image file to use as a background
     */
    private Style(String image) {
        Rectangle slices = DEFAULT_SPACING;
        String url = image;
        this.borderColor = 0;
        this.margin = this.border = this.padding = DEFAULT_SPACING;
        this.backgroundColor = this.backgroundColor2 = 0xffffffff;
        this.backgroundImage = url;
        // The painter starts with DEFAULT_SPACING slices. create replaces them when
        // "background-coords" is given.
        this.backgroundPainter = (url != null ? (new StyledImage(url, slices, false)) : null);
    }

    /**
     * Creates an exact copy of this style.
     *
     * @return
     *  a copy of this style
     */
    public final Style copy() {
        // The copy shares the same painters and spacing rectangles with this style; they are not
        // cloned.
        Style copy = new Style();

        copy.backgroundColor = backgroundColor;
        copy.backgroundColor2 = backgroundColor2;
        copy.backgroundImage = backgroundImage;
        copy.backgroundPainter = backgroundPainter;

        copy.borderColor = borderColor;
        copy.borderImage = borderImage;
        copy.borderPainter = borderPainter;

        copy.margin = margin;
        copy.border = border;
        copy.padding = padding;

        return copy;
    }

    /**
     * Returns the element's kind.
     * @return
     *  the element's kind ("style")
     */
    public final String getKind() {
        return "style";
    }

    /**
     * Adds the attribute names to the specified target.
     *
     * @param target
     *  the {@code NameList} to write attribute names to
     */
    final void writeAttributes(NameList target) {
        super.writeAttributes(target);

        // An image background hides the color attributes. Colors are listed only when the primary
        // color is not the 0xffffffff marker.
        if (backgroundPainter != null) {
            target.addElement("background-image");
            target.addElement("background-coords");
        } else if (backgroundColor != 0xffffffff) {
            target.addElement("background-color");
            target.addElement("background-color2");
        }

        if (borderPainter != null) {
            target.addElement("border-image");
            target.addElement("border-coords");
        } else {
            target.addElement("border-color");
        }

        target.addElement("margin");
        target.addElement("border");
        target.addElement("padding");
    }

    /**
     * Sets the style's background colors.
     *
     * @param top
     *  the top color
     * @param bottom
     *  the bottom color
     */
    private void setBackground(int top, int bottom) {
        backgroundColor = top;
        backgroundColor2 = bottom;
    }

    /**
     * Get the background painter's borders.
     *
     * @return
     *  the background painter's borders
     */
    private Rectangle getBackgroundBox() {
        if (this.backgroundPainter != null) {
            return this.backgroundPainter.borders;
        } else {
            return DEFAULT_SPACING;
        }
    }

    /**
     * Get the border painter's box.
     *
     * @return
     *  the border painter's box
     */
    private Rectangle getBorderBox() {
        if (this.borderPainter != null) {
            return this.borderPainter.borders;
        } else {
            return DEFAULT_SPACING;
        }
    }

    /**
     * Setup the margin of the style
     *
     * @param margin
     *  the margin to set
     */
    public final void setMargin(Rectangle margin) {
        this.margin = (margin != null) ? margin : DEFAULT_SPACING;
    }

    /**
     * Get the margin of the style
     *
     * @return
     *  the style's margin
     */
    public final Rectangle getMargin() {
        return margin;
    }

    /**
     * Get the border's extent
     *
     * @return
     *  the border's extent
     */
    public final Rectangle getBorder() {
        return this.border;
    }

    /**
     * Setup the padding of the style
     *
     * @param padding
     *  the padding to set
     */
    public final void setPadding(Rectangle padding) {
        this.padding = (padding != null) ? padding : DEFAULT_SPACING;
    }

    public final StyledImage getBorderPainter() {
        return borderPainter;
    }

    /**
     * Get the horizontal margin of this style
     *
     * @return
     *  the horizontal margin of this style
     */
    final int getHorizontalMargin() {
        // Leading side only. For example, margin 2, border 1 and padding 3 on the left give 6.
        return margin.left + border.left + padding.left;
    }

    /**
     * Get the vertical margin of this style
     *
     * @return
     *  the vertical margin of this style
     */
    final int getVerticalMargin() {
        return margin.top + border.top + padding.top;
    }

    /**
     * Compute the extent of a rendered element with this style on the horizontal axis, when margin,
     * border and padding are accounted for.
     *
     * @return
     *  the horizontal extent of this style
     */
    final int getHorizontalExtent() {
        // Both sides. For example, 2+1+3 on the left plus 3+1+2 on the right give 12.
        return margin.left + border.left + padding.left + padding.right + border.right + margin.right;
    }

    /**
     * Compute the extent of a rendered element with this style on the vertical axis, when margin,
     * border and padding are accounted for.
     *
     * @return
     *  the vertical extent of this style
     */
    final int getVerticalExtent() {
        return margin.top + border.top + padding.top + padding.bottom + border.bottom + margin.bottom;
    }

    /**
     * Paint the background
     *
     * @param target
     *  the {@code Graphics} object to paint with
     * @param dx
     *  the horizontal position of the element
     * @param dy
     *  the vertical position of the element
     * @param cx
     *  the horizontal extent of the element
     * @param cy
     *  the vertical extent of the element
     */
    final void paintBackground(Graphics target, int dx, int dy, int cx, int cy) {
        // Insets by margin and border but not padding, so the padding area gets the background
        // too.
        dx += margin.left + border.left;
        dy += margin.top + border.top;
        cx -= margin.left + border.left + border.right + margin.right;
        cy -= margin.top + border.top + border.bottom + margin.bottom;

        if (backgroundPainter != null) {
            backgroundPainter.paint(target, dx, dy, cx, cy);
        } else if (backgroundColor != backgroundColor2) {
            GradientRenderer.fillGradient(target, dx, dy, cx, cy, backgroundColor, backgroundColor2);
        } else if (backgroundColor != 0xffffffff) {
            target.setColor(backgroundColor);
            target.fillRect(dx, dy, cx, cy);
        }
    }

    /**
     * Paint the border
     *
     * @param target
     *  the Graphics object to paint with
     * @param dx
     *  the horizontal position of the element
     * @param dy
     *  the vertical position of the element
     * @param cx
     *  the horizontal extent of the element
     * @param cy
     *  the vertical extent of the element
     */
    final void paintBorder(Graphics target, int dx, int dy, int cx, int cy) {
        dx += margin.left;
        dy += margin.top;
        cx -= margin.left + margin.right;
        cy -= margin.top + margin.bottom;

        if (borderPainter != null) {
            borderPainter.paint(target, dx, dy, cx, cy);
        } else if (border != DEFAULT_SPACING) {
            int left = border.left;
            int top = border.top;
            int right = border.right;
            int bottom = border.bottom;

            target.setColor(borderColor);
            // The top and bottom strips span the full width. The left and right strips fill only
            // the height between them. For example, cy 20 with top 2 and bottom 3 leaves 15.
            target.fillRect(dx, dy, cx, top);
            target.fillRect(dx, dy + top, left, cy - top - bottom);
            target.fillRect(dx + cx - right, dy + top, right, cy - top - bottom);
            target.fillRect(dx, dy + cy - bottom, cx, bottom);
        }
    }

    /**
     * Read an integer property from an element.
     *
     * @param element
     *  the element to read the property from
     * @param name
     *  the name of the property to read
     * @param defaultValue
     *  the value to return in case this property is missing
     * @return
     *  the requested property's value
     */
    private static int readIntProperty(Attributes element, String name, int defaultValue) {
        String value = element.getStringOr(name, (String) null);
        if (value == null) {
            return defaultValue;
        }
        // Every integer property here goes through color parsing.
        return Colors.parseColor(value);
    }

    /**
     * Read an insets property from an element.
     *
     * @param element
     *  the element to read the property from
     * @param name
     *  the name of the property to read
     * @param defaultValue
     *  the value to return in case this property is missing
     * @return
     *  the requested property's value
     */
    private static Rectangle readInsetsProperty(Attributes element, String name, Rectangle defaultValue) {
        String value = element.getStringOr(name, (String) null);
        if (value == null) {
            return defaultValue;
        }
        return new Rectangle(value);
    }

    /**
     * {@inheritDoc}
     */
    public final Object getAttribute(String id) {
        Object value;
        if (id.equals("background-color")) {
            value = Colors.formatColor(backgroundColor);
        } else if (id.equals("background-color2")) {
            value = Colors.formatColor(backgroundColor2);
        } else if (id.equals("background-image")) {
            value = backgroundImage;
        } else if (id.equals("background-coords")) {
            value = getBackgroundBox().toString();
        } else if (id.equals("border-color")) {
            value = Colors.formatColor(borderColor);
        } else if (id.equals("border-image")) {
            value = borderImage;
        } else if (id.equals("border-coords")) {
            value = getBorderBox().toString();
        } else if (id.equals("margin")) {
            value = margin.toString();
        } else if (id.equals("border")) {
            value = border.toString();
        } else if (id.equals("padding")) {
            value = padding.toString();
        } else {
            value = super.getAttribute(id);
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    final Element create(Attributes stream) {
        final String backgroundImage = stream.getStringOr("background-image", (String) null);
        // Read even when an image is given, but then it only decides whether background-color2 is
        // read.
        final int background = readIntProperty(stream, "background-color", 0xffffffff);

        Style style;
        if (backgroundImage != null) {
            style = new Style(backgroundImage);
        } else {
            style = new Style(background);
        }
        // Generic element attributes are loaded before the style-specific ones below.
        Element.load(style, stream);

        if (backgroundImage != null) {
            Rectangle coords = readInsetsProperty(stream, "background-coords", null);
            if (coords != null) {
                // backgroundPainter is non-null here, because the image constructor built it from
                // a non-null path.
                style.backgroundPainter.borders = coords;
            }
        } else if (background != 0xffffffff) {
            // Defaults to the primary color, so an absent second color gives a solid fill.
            int background2 = readIntProperty(stream, "background-color2", background);

            if (background2 != background) {
                style.setBackground(background, background2);
            }
        }

        String borderImage = stream.getStringOr("border-image", (String) null);
        // The default is this instance's border color, not the new style's.
        int borderColor = readIntProperty(stream, "border-color", this.borderColor);

        if (borderImage != null) {
            Rectangle slices = readInsetsProperty(stream, "border-coords", DEFAULT_SPACING);
            style.borderImage = borderImage;
            style.borderPainter = (borderImage != null ? (new StyledImage(borderImage, slices, true)) : null);
        } else {
            style.borderColor = borderColor;
        }

        Rectangle margin = readInsetsProperty(stream, "margin", null);
        if (margin != null) {
            style.setMargin(margin);
        }

        // Without a "border" value, the widths come from the border image's slices, or from
        // DEFAULT_SPACING when there is no border image.
        Rectangle border = readInsetsProperty(stream, "border", style.getBorderBox());
        if (border != null) {
            style.border = (border != null) ? border : DEFAULT_SPACING;
        }

        // Without a "padding" value, padding comes from the background image's coordinates, or
        // from DEFAULT_SPACING when there is no image.
        Rectangle padding = readInsetsProperty(stream, "padding", style.getBackgroundBox());
        if (padding != null) {
            style.setPadding(padding);
        }

        return style;
    }
}
