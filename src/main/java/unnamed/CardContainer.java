package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A container whose children are laid on top of each other.
 * A stack paints all children; a deck paints only the selected child.
 */
public class CardContainer extends SelectableContainer {
	
	private boolean deck;
	
	/**
	 * -1 means no child is selected; it is refreshed from getSelectedIndex() before each use.
	 */
	private int currentIndex = -1;
		
	/**
	 * Creates a new <code>stack</code> or a <code>deck</code> container.
	 * 
	 * @param alternatives true for a deck, false for a stack
	 */
	public CardContainer (boolean alternatives) {
		deck = alternatives;
	}
	
	public String getKind() { return deck ? "deck" : "stack"; }

	
	/**
	 * A deck searches only its shown child. A stack searches from last to first, so the child
	 * painted last, which is on top, wins.
	 */
	Component findChildAt (int x, int y) {
		if (deck) {
			if (currentIndex != -1) {
				Component q = getChild(currentIndex).findComponentAt (x, y);
				if (q != null) return q;
			}
		} else
			for (int i = super.children.size() - 1; i >= 0; --i) {
				Component q = getChild(i).findComponentAt (x, y);
				if (q != null) return q;
			}
		return null;		
	}
	
	protected final boolean canFocus(Component preferred) {
		currentIndex = getSelectedIndex(); // the selection moves with its child as children come and go
		Component preferred2 = preferred;
		if (preferred == null) {
			// After children are removed, the selection may point past the end, so it is pulled
			// back to the last child.
			if (currentIndex >= super.children.size()) {
				currentIndex = super.children.size() - 1;
				updateSelection(currentIndex);
			}
			if (currentIndex != -1)
				preferred = getChild(currentIndex);
		}
		for (int i = 0, X = super.children.size(); i < X; ++i) {
			if (getChild(i).requestFocusFrom(preferred)) {
				// The first child to accept focus becomes selected. A previously selected child
				// further along never got the request, so its focus is released here.
				if (currentIndex > i)
					getChild(currentIndex).releaseFocus();
				
				currentIndex = i;
				updateSelection (currentIndex);
				return true;
			}			
		}
		// Passes the caller's original preferred component, which may be null, not the child
		// substituted above.
		return super.canFocus(preferred2);
	}		
	
	
	
	protected final void onUnfocus() {
		currentIndex = getSelectedIndex(); // the selection moves with its child as children come and go
		if (currentIndex != -1)
			getChild(currentIndex).releaseFocus();		
		super.onUnfocus();
	}		
	
	protected final boolean canSelect (int idx) {
		currentIndex = getSelectedIndex(); // the selection moves with its child as children come and go
		// moves the focus from the old selected child to the new one
		boolean foc = false;
		// foc records whether the old child held focus, so the new child asks for focus only in
		// that case.
		if (currentIndex != -1)
			foc = getChild(currentIndex).releaseFocus();		
		updateSelection(currentIndex = idx);
		if (foc) getChild(currentIndex).requestFocusFrom (null);
		return true;
	}


	protected final boolean computeStretch (boolean horiz) {
		for (int i = 0, X = super.children.size(); i < X; ++i)
			if (getChild(i).isStretchable(horiz))
				return true;
		return false;		
	}
	
	/**
	 * All children share one area, so the minimum is the largest child minimum. For example,
	 * children needing 40 and 60 give 60.
	 */
	protected final int measureMin (int w, int h, boolean vertical) {		
		int a = 0;
		for (int i = 0, X = super.children.size(); i < X; ++i) {
			int b = getChild(i).getMinSize (w, h, vertical);
			if (a < b) a = b; 
		}
		return a;
	}
	
	protected final int measurePreferred (int w, int h, boolean vertical) {		
		int a = 0;
		for (int i = 0, X = super.children.size(); i < X; ++i) {
			int b = getChild(i).getPreferredSize (w, h, vertical);
			if (a < b) a = b; 
		}
		return a;
	}	
	
	
	protected final void layoutContent(Size size, int ww, int hh) {
		int w = size.width, h = size.height;
		for (int i = 0, X = super.children.size(); i < X; ++i) {
			Component child = getChild(i);
			child.layout (ww, hh);
			// Grows to fit the largest child. Aligning needs this final size, so it runs in a
			// second loop.
			if (child.getWidth() > w)
				w = child.getWidth();
			if (child.getHeight() > h)
				h = child.getHeight();
		}
		for (int i = 0, X = super.children.size(); i < X; ++i) {
			Component child = getChild(i);
			child.alignTo(w, h, 0);
		}
			
		currentIndex = getSelectedIndex(); // the selection moves with its child as children come and go
		// select the first child of a deck if none is selected
		if (deck && currentIndex == -1) {
			// An empty deck keeps -1.
			currentIndex = super.children.size() > 0 ? 0 : -1;
			updateSelection (currentIndex);
		}
		
		size.width = w;
		size.height = h;
	}
	
	
	protected void paintContent (Graphics g, int x, int y, int aw, int ah) {
		if (deck) {
			if (currentIndex != -1)
				getChild(currentIndex).paint (g, x, y);
		} else
			for (int i = 0, X = super.children.size(); i < X; ++i) {
				getChild(i).paint (g, x, y);
			}
	}
	
	
	Element create(Attributes readBase) {
		CardContainer c = new CardContainer(deck);
		SelectableContainer.readAttributes (c, readBase);
		return c;
	}	

}
