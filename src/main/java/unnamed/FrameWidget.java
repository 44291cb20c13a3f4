/*
 * Frame element that gives its child the full available size and reports that size as its own.
 * create builds a new instance configured from the given attributes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out its single child within the given size and paints it centered, filling the
 * surrounding area with white.
 */
public final class FrameWidget extends SingleChildContainer {
	public final String getKind() { return "frame"; }

	protected final void layoutContent(Size maxSize, int maxWidth, int maxHeight) {
		Component child = getContent();

		child.layout(maxWidth, maxHeight);
		maxSize.setSize(maxWidth, maxHeight);
	}

	protected final void paintContent(Graphics g, int x, int y, int w, int h) {
		Component child;
		int childWidth, childHeight;

		childWidth = (child = getContent()).getWidth();
		childHeight = child.getHeight();
		// A 40-wide child in a 100-wide area starts at x + 50 - 20 = x + 30.
		if(childWidth < w || childHeight < h) {
			g.setColor(0xffffff);
			g.fillRect(x, y, w, h);
			if(childWidth < w) x += w / 2 - childWidth / 2;
			if(childHeight < h) y += h / 2 - childHeight / 2;
		}
		child.paint(g, x, y);
	}

	final Element create(Attributes sreenMetrics) {
		FrameWidget frame;

		SelectableContainer.readAttributes(frame = new FrameWidget(), sreenMetrics);
		return frame;
	}
}
