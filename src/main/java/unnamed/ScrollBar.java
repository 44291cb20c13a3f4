/*
 * Element holding the styles of a vertical and a horizontal scrollbar, each made of a bar and a
 * cursor style, with their combined sizes fixed at construction. drawScrollBar paints a bar
 * background and then its cursor at the given position, and create builds instances from resource
 * attributes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Element {

	private static final Style EMPTY_CELL = new Style();

	public static final ScrollBar NONE = new ScrollBar(null, null, null, null);

	private Style vbar, hbar, vcursor, hcursor;

	private int vbarWidth, vbarHeight;

	private int hbarWidth, hbarHeight;

	private ScrollBar(final Style vbar, final Style hbar,
			final Style vcursor, final Style hcursor) {
		// Null styles fall back to one shared empty Style, so later calls never see null; NONE
		// uses it for all four.
		this.vbar = vbar != null ? vbar : EMPTY_CELL;
		this.hbar = hbar != null ? hbar : EMPTY_CELL;
		this.vcursor = vcursor != null ? vcursor : EMPTY_CELL;
		this.hcursor = hcursor != null ? hcursor : EMPTY_CELL;

		// The vertical bar is as wide as the wider of bar and cursor, and its height adds both
		// vertical extents; the horizontal bar mirrors this.
		this.vbarWidth = Math.max(this.vbar.getHorizontalExtent(),
				this.vcursor.getHorizontalExtent());
		this.vbarHeight = this.vbar.getVerticalExtent()
				+ this.vcursor.getVerticalExtent();
		this.hbarWidth = this.hbar.getHorizontalExtent()
				+ this.hcursor.getHorizontalExtent();
		this.hbarHeight = Math.max(this.hbar.getVerticalExtent(),
				this.hcursor.getVerticalExtent());
	}

	public final String getKind() {
		return "scrollbar";
	}

	final void writeAttributes(final NameList attributes) {
		super.writeAttributes(attributes);
		attributes.addElement("vbar");
		attributes.addElement("hbar");
		attributes.addElement("vcursor");
		attributes.addElement("hcursor");
	}

	public final Style getBar(final boolean vertical) {
		return vertical ? vbar : hbar;
	}

	final int getBarWidth(final boolean vertical) {
		return vertical ? vbarWidth : hbarWidth;
	}

	final int getBarHeight(final boolean vertical) {
		return vertical ? vbarHeight : hbarHeight;
	}

	final void drawScrollBar(final Graphics gr, final int frameX,
			final int frameY, final int scrollRange, final int scrollWindow,
			final int position, final int window, final boolean vertical) {
		if (vertical) {
			// The bar starts at frameY, but the cursor starts at the bar's vertical margin plus
			// position; both sit at frameX + scrollRange, with the bar spanning scrollWindow.
			final int y0 = frameY + vbar.getVerticalMargin();
			vbar.paintBackground(gr, frameX + scrollRange, frameY,
					vbarWidth, scrollWindow);
			vcursor.paintBackground(gr, frameX + scrollRange, y0 + position,
					vbarWidth, window);
		} else {
			final int x0 = frameX + hbar.getHorizontalMargin();
			// The horizontal bar sits at frameY + scrollWindow and spans scrollRange; its cursor
			// starts at the bar's left margin plus position.
			hbar.paintBackground(gr, frameX, frameY + scrollWindow, scrollRange,
					hbarHeight);
			hcursor.paintBackground(gr, x0 + position, frameY + scrollWindow,
					window, hbarHeight);
		}
	}

	public final Object getAttribute(final String key) {
		if (key.equals("vbar"))
			return vbar;
		else if (key.equals("hbar"))
			return hbar;
		else if (key.equals("vcursor"))
			return vcursor;
		else if (key.equals("hcursor"))
			return hcursor;
		else
			return super.getAttribute(key);
	}

	final Element create(final Attributes attributes) {
		// Any of these that is null is replaced by the empty style in the constructor;
		// Element.load then applies the remaining attributes.
		final Style vbar = (Style) attributes.getResource("vbar"), hbar = (Style) attributes
				.getResource("hbar"), vcursor = (Style) attributes
				.getResource("vcursor"), hcursor = (Style) attributes
				.getResource("hcursor");

		final ScrollBar result = new ScrollBar(vbar, hbar, vcursor, hcursor);
		Element.load(result, attributes);
		return result;
	}

}
