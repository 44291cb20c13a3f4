/*
 * Scrolls text from right to left in a one-line row, showing one of its newline-separated lines at
 * a time. layoutContent trims and measures the lines and sums each width plus the visible width
 * into totalWidth, one scroll cycle. paintContent maps the clock onto that cycle, so painting
 * relies on a layout having run since the text was last set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ticker extends Component {
    private String[] lines;
    private int[] lineWidths;
    private FontElement font;
    private int totalWidth, currentLine;

    public Ticker(String text) {
        this.setText(text);
        this.font = FontElement.DEFAULT;
    }

    public final String getKind() {
        return "ticker";
    }

    final void writeAttributes(NameList arguments) {
        super.writeAttributes(arguments);
        arguments.addElement("text");
        arguments.addElement("font");
    }

    public final void clear() {
        this.lines = null;
        this.lineWidths = null;
        super.clear();
    }

    public final void setLabel(String text) {
        this.setText(text);
    }

    public final String getLabel() {
        return this.joinLines();
    }

    /**
     * Null text leaves lines null, which layout and paint skip, and the widths stay zero until
     * layoutContent measures them.
     */
    private void setText(String text) {
        this.lines = text != null ? TextUtils.split(text, '\n') : null;
        this.lineWidths = text != null ? new int[lines.length] : null;
    }

    private String joinLines() {
        return this.lines != null ? TextUtils.join(this.lines, "\n") : null;
    }

    protected final boolean computeStretch(boolean vertical) {
        if (vertical) return false;
        return true;
    }

    protected final int measureMin(int availWidth, int availHeight, boolean vertical) {
        if (vertical) {
            return this.font.getFont().getHeight();
        } else {
            return 0;
        }
    }

    protected final int measurePreferred(int availWidth, int availHeight, boolean vertical) {
        if (vertical) {
            return this.font.getFont().getHeight();
        } else {
            return availWidth;
        }
    }

    final int getCacheMask() {
        return 0x7FFF0000;
    }

    protected final void layoutContent(Size target, int visibleWidth, int visibleHeight) {
        if (lines != null) {
            totalWidth = 0;
            for (int i = 0; i < this.lines.length; i++) {
                // Lines are trimmed in place, so getLabel returns the trimmed lines after layout.
                this.lines[i] = this.lines[i].trim();
                this.lineWidths[i] = this.font.getFont().stringWidth(this.lines[i]);
                // Each line takes its width plus one view width of the cycle, the distance to
                // enter at the right edge and leave at the left. Widths 30 and 50 in a 100-pixel
                // view give 280.
                totalWidth += this.lineWidths[i] + visibleWidth;
            }
            currentLine = 0;
        }
        target.width = visibleWidth;
        target.height = font.getFont().getHeight();
    }

    public final int getClip() {
        return -1;
    }

    protected final void paintContent(Graphics g,
                                      int x, int y, int width, int height) {
        if (lines != null) {
            int time = (int) (Platform.currentTimeMillis() / 250 * 4 % totalWidth);
            currentLine = 0;
            while (time > lineWidths[currentLine] + width) {
                time -= lineWidths[currentLine] + width;
                currentLine++;
            }
            boolean needsInvertMask = this.isFocused();
            boolean needsDitherMask = this.wantsKeys();
            font.drawText(g, lines[currentLine], x + width - time, y, -1, needsInvertMask, needsDitherMask);
        }
    }

    /**
     * Values of the wrong type raise ClassCastException.
     */
    public final void setAttribute(String key, Object value) {
        if (key.equals("text")) {
            this.setText((String) value);
        } else if (key.equals("font")) {
            this.font = (FontElement) value;
        } else {
            super.setAttribute(key, value);
        }
    }

    public final Object getAttribute(String key) {
        if (key.equals("text")) {
            return this.joinLines();
        } else if (key.equals("font")) {
            return this.font;
        } else if (key.equals("current")) {
            // The line chosen by the last paint or layout.
            return Element.boxInt(this.currentLine);
        }
        return super.getAttribute(key);
    }

    final Element create(Attributes arguments) {
        String text = arguments.getStringOr("text", (String) null);
        Ticker ticker = new Ticker(text);
        Component.loadAttributes(ticker, arguments);
        // The font resource is assigned after loadAttributes, so when present it is the ticker's
        // final font.
        FontElement font = (FontElement) arguments.getResource("font");
        if (font != null) {
            ticker.font = font;
        }
        return ticker;
    }
}
