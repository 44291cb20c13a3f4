/*
 * Lays out child components in a single row or column and moves focus between them with the arrow
 * keys on its own axis. measureMin and measurePreferred size the box from its children,
 * layoutContent shares the available space among them through interpolate, and paintContent draws
 * them in the same stacking order. When the instance is a TableRow, its cell sizes come from the
 * parent TableWidget, so every row's columns line up. The focus methods share currentIndex, and
 * each entry point refreshes it from the selection before acting, so focusChild, focusPrevious and
 * focusNext can rely on it being current.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BoxLayout
extends SelectableContainer {
	/**
	 * True stacks children top to bottom and handles UP/DOWN; false stacks them left to right and
	 * handles LEFT/RIGHT.
	 */
	private boolean vertical;
	/**
	 * When true, focus that moves past either end continues from the other end; it is stored as
	 * the inverse of the nowrap attribute.
	 */
	private boolean wrap;
	/**
	 * Index of the selected child, or -1 for none.
	 */
	private int currentIndex;

	public String getKind() {
		if (this.vertical)
			return "vbox";
		return "hbox";
	}

	public BoxLayout(boolean vertical) {
		// Starts with no child selected and wrapping off.
		this.currentIndex = -1;
		this.wrap = false;
		this.vertical = vertical;
	}

	final void writeAttributes(NameList cb) {
		super.writeAttributes(cb);
		// Adds nowrap after the inherited attribute names, matching the key handled by
		// setAttribute and getAttribute.
		cb.addElement("nowrap");
	}

	/**
	 * Gives focus to the lowest-index child that accepts it, offering the given child or, when
	 * that is null, the current selection as the origin; if none accepts, the container itself
	 * decides.
	 */
	protected final boolean canFocus(Component child) {
		this.currentIndex = this.getSelectedIndex(); // the selection moves with its child as children come and go
		Component target = child;
		if (target == null) {
			// Clamps a selection left past the end after children were removed; for example, index
			// 5 with 3 children becomes 2.
			if (this.currentIndex >= super.children.size()) {
				this.currentIndex = super.children.size() - 1;
				this.updateSelection(this.currentIndex);
			}
			if (this.currentIndex != -1)
				target = this.getChild(this.currentIndex);
		}
		int count = super.children.size();
		for (int i = 0; i < count; ++i) {
			if (!this.getChild(i).requestFocusFrom((Component)target))
				continue;
			// When the accepting child comes before the previous selection, the previously
			// selected child releases focus, so only one child holds it.
			if (this.currentIndex > i) {
				this.getChild(this.currentIndex).releaseFocus();
			}
			this.updateSelection(this.currentIndex = i);
			return true;
		}
		return super.canFocus(child);
	}

	protected final void onUnfocus() {
		this.currentIndex = this.getSelectedIndex(); // the selection moves with its child as children come and go
		// The bound check guards against an index that went stale after children were removed.
		if (this.currentIndex != -1 && this.currentIndex < super.children.size()) {
			this.getChild(this.currentIndex).releaseFocus();
		}
		super.onUnfocus();
	}

	/**
	 * Moves the selection to index and always accepts; if the old child was holding focus, focus
	 * passes to the new one, and index -1 clears the selection without refocusing.
	 */
	protected final boolean canSelect(int index) {
		this.currentIndex = this.getSelectedIndex(); // the selection moves with its child as children come and go
		boolean hadFocus = false;
		if (this.currentIndex != -1) {
			hadFocus = this.getChild(this.currentIndex).releaseFocus();
		}
		this.updateSelection(this.currentIndex = index);
		if (hadFocus && index != -1) {
			this.getChild(this.currentIndex).requestFocusFrom(null);
		}
		return true;
	}

	/**
	 * Tries to focus child index; in a table, column is the cell position taken from the previous
	 * row, so focus moves straight up or down. Returns false, leaving the selection unchanged, if
	 * the child or cell refuses.
	 */
	private boolean focusChild(int index, int column) {
		if (column != -1) {
			TableRow tableRow = (TableRow)this.getChild(index);
			// A row shorter than the column can't take focus at that column.
			if (column >= tableRow.children.size()) {
				return false;
			}
			Component component = tableRow.getChild(column);
			if (!component.requestFocusFrom(null)) {
				return false;
			}
			// The row must accept the cell as its focus origin; if it refuses, the cell's focus is
			// undone so no cell holds it on its own.
			if (!tableRow.requestFocusFrom(component)) {
				component.releaseFocus();
				return false;
			}
		} else if (!this.getChild(index).requestFocusFrom(null)) {
			return false;
		}
		// The old child is released only after the new one holds focus, so a refusal leaves focus
		// where it was.
		if (this.currentIndex != -1 && this.currentIndex != index) {
			this.getChild(this.currentIndex).releaseFocus();
		}
		this.updateSelection(this.currentIndex = index);
		return true;
	}

	private boolean focusPrevious() {
		int column = -1;
		// In a table, the focused row's own currentIndex gives the column to keep.
		if (this.currentIndex != -1 && this instanceof TableWidget) {
			column = ((BoxLayout)this.getChild(this.currentIndex)).currentIndex;
		}
		// Example: with 4 children, selection 1 and wrap on, this tries 0, then 3, 2 and 1.
		for (int i = this.currentIndex - 1; i >= 0; --i) {
			if (!this.focusChild(i, column)) continue;
			return true;
		}
		if (this.wrap) {
			for (int i = super.children.size() - 1; i >= this.currentIndex; --i) {
				if (!this.focusChild(i, column)) continue;
				return true;
			}
		}
		return false;
	}

	private boolean focusNext() {
		int column = -1;
		if (this.currentIndex != -1 && this instanceof TableWidget) {
			column = ((BoxLayout)this.getChild(this.currentIndex)).currentIndex;
		}
		// Example: with 4 children, selection 2 and wrap on, this tries 3, then 0, 1 and 2; with
		// no selection (-1) it starts at 0 and the wrap loop does not run.
		int index = this.currentIndex + 1;
		int count = super.children.size();
		while (index < count) {
			if (this.focusChild(index, column)) {
				return true;
			}
			++index;
		}
		if (this.wrap) {
			for (int i = 0; i <= this.currentIndex; ++i) {
				if (!this.focusChild(i, column)) continue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Arrow keys on the box's axis move focus, and keyState 0 consumes them without moving. When
	 * no child can take focus in that direction, the key falls through to the inherited handling.
	 */
	protected final boolean dispatchKey(int keyState, int key, boolean repeat) {
		this.currentIndex = this.getSelectedIndex(); // the selection moves with its child as children come and go
		if (this.vertical) {
			switch (key) {
				case Canvas.UP: {
					if (keyState != 0 && !this.focusPrevious()) break;
					return true;
				}
				case Canvas.DOWN: {
					if (keyState != 0 && !this.focusNext()) break;
					return true;
				}
			}
		} else {
			switch (key) {
				case Canvas.LEFT: {
					if (keyState != 0 && !this.focusPrevious()) break;
					return true;
				}
				case Canvas.RIGHT: {
					if (keyState != 0 && !this.focusNext()) break;
					return true;
				}
			}
		}
		return super.dispatchKey(keyState, key, repeat);
	}

	protected boolean computeStretch(boolean verticalAxis) {
		int count = super.children.size();
		for (int i = 0; i < count; ++i) {
			// The box stretches on an axis if any child does.
			if (!this.getChild(i).isStretchable(verticalAxis)) continue;
			return true;
		}
		return false;
	}

	protected int measureMin(int width, int height, boolean verticalAxis) {
		int total = 0;
		int count = super.children.size();
		for (int i = 0; i < count; ++i) {
			int childSize = this.getChild(i).getMinSize(width, height, verticalAxis);
			// Along its own axis the box needs the sum of its children's sizes, across it the
			// largest; for example, a vbox with children 10 and 20 high gives a minimum height of
			// 30.
			if (verticalAxis == this.vertical) {
				total += childSize;
				continue;
			}
			if (total >= childSize) continue;
			total = childSize;
		}
		return total;
	}

	protected int measurePreferred(int width, int height, boolean verticalAxis) {
		int total = 0;
		int count = super.children.size();
		for (int i = 0; i < count; ++i) {
			int childSize = this.getChild(i).getPreferredSize(width, height, verticalAxis);
			// Same rule as measureMin, applied to preferred sizes.
			if (verticalAxis == this.vertical) {
				total += childSize;
				continue;
			}
			if (total >= childSize) continue;
			total = childSize;
		}
		return total;
	}

	// Maps the available space onto a child's size range; stretchable children share any surplus.
	private static int interpolate(int available, int totalFrom, int totalTo, int stretchCount, int from, int to, boolean stretchable) {
		// At or below the summed minimum, each child gets its minimum.
		if (available <= totalFrom) {
			return from;
		}
		// Between the totals, each child grows by the same share; for example, totals 100 and 200,
		// available 150 and a child range of 20..60 give 20 + 40*50/100 = 40.
		if (available <= totalTo) {
			return from + (to - from) * (available - totalFrom) / (totalTo - totalFrom);
		}
		// Beyond the preferred total, the surplus is split evenly among the stretchable children
		// not yet laid out; the others stay at their preferred size.
		if (stretchable) {
			return to + (available - totalTo) / stretchCount;
		}
		return to;
	}

	/**
	 * Collects stretch flags and min/preferred sizes for each slot, lays out fixed children before
	 * stretchable ones so the stretchable ones receive what is left, then aligns every child
	 * across the axis and writes the totals into size.
	 */
	protected final void layoutContent(Size size, int width, int height) {
		int maxDescent = 0;
		int stretchCount = 0;
		TableWidget tableWidget = (this instanceof TableRow ? (TableRow)this : null) != null ? (TableWidget)this.getParent() : null;
		int count = super.children.size();
		// A table row has one slot per table column, which can exceed its own child count.
		int slots = tableWidget != null ? tableWidget.getColumnCount() : count;
		boolean[] stretchable = new boolean[slots];
		int totalMin = 0;
		int totalPreferred = 0;
		int[] minSizes = new int[slots];
		int[] preferredSizes = new int[slots];
		int[] descents = new int[slots];
		for (int i = 0; i < slots; ++i) {
			Component component = null;
			if (i < count)
				component = this.getChild(i);
			if (tableWidget != null) {
				stretchable[i] = tableWidget.hasSelectableColumn(i);
				// In table mode, the table's column values become this slot's min and preferred
				// sizes, so every row sizes its cells alike.
				minSizes[i] = tableWidget.maxWidth(i, width, height);
				preferredSizes[i] = tableWidget.maxHeight(i, width, height);
			} else {
				stretchable[i] = component.isStretchable(this.vertical);
				minSizes[i] = component.getMinSize(width, height, this.vertical);
				preferredSizes[i] = component.getPreferredSize(width, height, this.vertical);
			}
			if (stretchable[i]) {
				++stretchCount;
			}
			totalMin += minSizes[i];
			totalPreferred += preferredSizes[i];
			// Text children record their font descent, so they can be baseline-aligned by shifting
			// each one by maxDescent minus its own descent.
			if (!(component instanceof TextElement)) continue;
			FontFace metrics = ((TextElement)component).font.getMetrics();
			descents[i] = metrics.getHeight() - metrics.getAscent();
			if (descents[i] <= maxDescent) continue;
			maxDescent = descents[i];
		}
		// A vbox starts its width from the incoming size, and an hbox starts its height from it.
		int usedWidth = this.vertical ? size.width : 0;
		int usedHeight = this.vertical ? 0 : size.height;
		// First pass lays out fixed children, second pass the stretchable ones.
		for (int pass = 0; pass <= 1; ++pass) {
			for (int j = 0; j < count; ++j) {
				Component component = this.getChild(j);
				boolean stretch = stretchable[j];
				// Pass 0 takes the non-stretchable children and pass 1 the stretchable ones.
				if (stretch == (pass == 0)) continue;
				int itemMin = minSizes[j];
				int itemPreferred = preferredSizes[j];
				if (this.vertical) {
					// The height argument packs the outer height into the upper 16 bits and the
					// allotted height into the lower 16 bits.
					component.layout(width, height << 16 | BoxLayout.interpolate(height - usedHeight, totalMin, totalPreferred, stretchCount, itemMin, itemPreferred, stretch));
					int childWidth = component.getWidth();
					int childHeight = component.getHeight();
					if (childWidth > usedWidth) {
						usedWidth = childWidth;
					}
					usedHeight += childHeight;
				} else {
					int itemWidth = BoxLayout.interpolate(width - usedWidth, totalMin, totalPreferred, stretchCount, itemMin, itemPreferred, stretch);
					component.layout(width << 16 | itemWidth, height);
					int itemHeight = component.getHeight();
					if (tableWidget != null) {
						// A table cell keeps the column's allotted width rather than its own, so
						// the columns line up.
						component.alignTo(itemWidth, itemHeight, maxDescent - descents[j]);
					} else {
						itemWidth = component.getWidth();
					}
					itemHeight = component.getHeight();
					usedWidth += itemWidth;
					if (itemHeight > usedHeight) {
						usedHeight = itemHeight;
					}
				}
				if (stretch) {
					--stretchCount;
				}
				// Taking the laid-out child out of the totals keeps interpolate's remaining space
				// and totals in step for the children after it.
				totalMin -= itemMin;
				totalPreferred -= itemPreferred;
			}
		}
		// In a vbox, each child is placed across the box's full width; in an hbox, each is aligned
		// to the row height with its baseline offset.
		for (int i = 0; i < count; ++i) {
			Component component = this.getChild(i);
			if (this.vertical) {
				component.placeAt(usedWidth, component.getHeight());
				continue;
			}
			component.alignTo(component.getWidth(), usedHeight, maxDescent - descents[i]);
		}
		size.width = usedWidth;
		size.height = usedHeight;
	}

	/**
	 * Advances y by each child's height in a vbox, or x by each child's width in an hbox, matching
	 * the stacking used by layoutContent.
	 */
	protected final void paintContent(Graphics graphics, int x, int y, int width, int height) {
		int count = super.children.size();
		for (int i = 0; i < count; ++i) {
			Component component = this.getChild(i);
			component.paint(graphics, x, y);
			if (this.vertical) {
				y += component.getHeight();
				continue;
			}
			x += component.getWidth();
		}
	}

	public final void setAttribute(String key, Object value) {
		if (key.equals("nowrap")) {
			this.wrap = !Element.toBoolean(value);
			return;
		}
		super.setAttribute(key, value);
	}

	public final Object getAttribute(String key) {
		if (key.equals("nowrap")) {
			return Element.boxBoolean(!this.wrap);
		}
		return super.getAttribute(key);
	}

	/**
	 * Builds a box with the same axis from the parsed attributes; nowrap defaults to true, so
	 * wrapping is switched on only when nowrap is explicitly false.
	 */
	Element create(Attributes cb) {
		BoxLayout boxLayout = new BoxLayout(this.vertical);
		SelectableContainer.readAttributes(boxLayout, cb);
		boolean wrap = !cb.getFlag("nowrap", true);
		if (wrap) {
			boxLayout.wrap = true;
		}
		return boxLayout;
	}

	/**
	 * Same attribute reading as create, applied to a box that already exists.
	 */
	static void readAttributes(BoxLayout boxLayout, Attributes cb) {
		SelectableContainer.readAttributes(boxLayout, cb);
		boolean wrap = !cb.getFlag("nowrap", true);
		if (wrap)
			boxLayout.wrap = true;
	}
}
