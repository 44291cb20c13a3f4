package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A component is the abstract superclass of all displayable elements.
 */
public abstract class Component extends Element
{
	/** Increasing counter for component name generation. */
	private static int idCounter = 0;

	/** Names of event attributes. */
	private static String[] eventNames =
	{
		"onfocus", "onblur", "onselect", "onunselect",
		"onfire", "onsoft1", "onsoft2", "onkeypress",
		"onclick", "ondblclick",
		"onpointerdown", "onpointerdrag", "onpointerup"
	};

	/** Parent container. */
	private SelectableContainer parent;

	/** Layouted X offset relative to the parent container. */
	private int screenX=0;

	/** Layouted Y offset relative to the parent container. */
	private int screenY=0;

	/** Preferred width (pixels, or a 16.16 fraction for percentages), -1 if not set. */
	private int prefWidth=-1;

	/** Preferred height (pixels, or a 16.16 fraction for percentages), -1 if not set. */
	private int prefHeight=-1;

	/** Valid layouted width. */
	private int layoutWidth;

	/** Valid layouted height. */
	private int layoutHeight;

	/** Arrow images. */
	private static Image[] arrowImages;

	/** Arrows bitmask, describing the arrows to be drawn. */
	private int arrows;

	/** Content style. */
	private Style style;

	/** Margin for the box model. */
	private Rectangle margin;

	/** Padding for the box model. */
	private Rectangle padding;

	/** Box style (containing content style, margin and padding). */
	private Style boxStyle;

	/** Horizontal and vertical default alignment. */
	private int align;

	/** Clipping bitmask. */
	private int clip;

	/** Registered event handlers. */
	private Hashtable handlers;

	/** Optional link URL. */
	private String href;

	/** The component-specific keypress mask. -1 is the default mask. */
	private int keyMask=-1;

	/** Modal flag. */
	private boolean modal=false;

	/** Shown (1), hidden (0) or withdrawn (-1). */
	private int visibility=1;

	/** Input focus support. Only one component may be focused at a time. */
	private boolean focused=false;

	/** Logical key of the last handled key press, 0 if none. */
	private int heldKey=0;

	/** Cache state for stretch in the horizontal direction. */
	private int stretchCacheStateA=-1;

	/** Cache for stretch in the horizontal direction. */
	private boolean stretchCacheValueA=false;

	/** Cache state for stretch in the vertical direction. */
	private int stretchCacheStateB=-1;

	/** Cache for stretch in the vertical direction. */
	private boolean stretchCacheValueB=false;

	/** The last available size key, for cache invalidation. */
	private int minKeyA=-1;

	/** Cache for the minimum size in the accepted dimension. */
	private int minValueA=-1;

	/** The last available size key, for cache invalidation. */
	private int minKeyB=-1;

	/** Cache for the minimum size in the orthogonal dimension. */
	private int minValueB=-1;

	/** The last available size key, for cache invalidation. */
	private int prefKeyA=-1;

	/** Cache for the preferred size in the accepted dimension. */
	private int prefValueA=-1;

	/** The last available size key, for cache invalidation. */
	private int prefKeyB=-1;

	/** Cache for the preferred size in the orthogonal dimension. */
	private int prefValueB=-1;

	/** Generic size to be used during layout calculations. */
	private final Size contentSize=new Size();

	/** The "laid out with" width. */
	private int availWidth=-1;

	/** The "laid out with" height. */
	private int availHeight=-1;

	/** Horizontal alignment offset. */
	private int alignOffsetX;

	/** Accumulated horizontal alignment offset. */
	private int accumOffsetX;

	/** Vertical alignment offset. */
	private int alignOffsetY;

	/** Accumulated vertical alignment offset. */
	private int accumOffsetY;

	/** Additional horizontal size in addition to the layouted size. */
	private int extraWidth;

	/** Additional vertical size in addition to the layouted size. */
	private int extraHeight;

	private static int clipX=0;
	private static int clipY=0;
	private static int clipWidth=Integer.MAX_VALUE;
	private static int clipHeight=Integer.MAX_VALUE;

	/** The paint X offset used for hit-tests. */
	private int paintX;

	/** The paint Y offset used for hit-tests. */
	private int paintY;

	/** The paint width used for hit-tests. */
	private int paintWidth;

	/** The paint height used for hit-tests. */
	private int paintHeight;

	/** Set if the component was outside the clip rectangle on the last paint. */
	private boolean outsideClip=false;

	private static final Rect focusRect=new Rect();

	/** Bitmask of the arrows to be painted. */
	private static int arrowFlags=0;

	/** Arrow positions and pressed states. */
	private static int[][] arrowBounds=new int[4][3];

	/** Arrow clipping bounds, corresponding to arrowBounds. */
	private static final int[][] arrowClipBounds=new int[4][4];

	private static final String[] keyNames=
	{
		"UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "CLEAR",
		"MENU", "SEND", "BACK", "END"
	};

	/** Key state bits, corresponding to keyNames. */
	private static final int[] keyMasks=
	{
		GameCanvas.UP_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.LEFT_PRESSED, GameCanvas.RIGHT_PRESSED,
		GameCanvas.FIRE_PRESSED, 1048576, 2097152,
		4194304,
		8388608, 16777216, 33554432, 67108864
	};

	public Component()
	{
		// The name is the kind plus the counter in hex; a counter of 31 gives the suffix "@1f".
		setName(getKind()+"@"+Long.toString(idCounter++, 16));
	}

	void writeAttributes(NameList attrs)
	{
		super.writeAttributes(attrs);
		attrs.addElement("parent");
		attrs.addElement("index");
		attrs.addElement("width");
		attrs.addElement("height");
		attrs.addElement("arrows");
		attrs.addElement("style");
		attrs.addElement("margin");
		attrs.addElement("padding");
		attrs.addElement("align");
		attrs.addElement("valign");
		attrs.addElement("clip");
		attrs.addAll(eventNames);
		attrs.addElement("href");
		attrs.addElement("key-mask");
		attrs.addElement("modal");
		attrs.addElement("visible");
		attrs.addElement("focus");
		attrs.addElement("withdraw");
	}

	public void clear()
	{
		if (handlers != null)
		{
			handlers.clear();
			handlers=null;
		}
		// A detachable component must be removed from the listener registry here, or the registry
		// keeps calling it after it is cleared.
		if (this instanceof Detachable)
			ListenerRegistry.removeListener((Detachable)this);
		super.clear();
	}

	/**
	 * Returns the current root element.
	 */
	public final Component getRoot()
	{
		Component c=this;
		while (c.parent != null)
			c=c.parent;
		return c;
	}

	/**
	 * Sets a new parent container. Does NOT remove the child from any old
	 * one. May be called with null to reset.
	 *
	 * @param parent the new parent container or null
	 * @throws IllegalStateException if the child already 
	 *         has a parent container
	 */
	public void setParent(SelectableContainer parent)
	{
		if (parent != null && this.parent != null)
			throw new IllegalStateException("Component "+name+
				" has already a parent");
		this.parent=parent;
	}

	/**
	 * Returns the current parent container.
	 */
	public final SelectableContainer getParent()
	{
		return parent;
	}

	/**
	 * Returns the layouted X position, without alignment.
	 */
	public final int getX()
	{
		return screenX-alignOffsetX;
	}

	/**
	 * Returns the layouted Y position, without alignment.
	 */
	public final int getY()
	{
		return screenY-alignOffsetY;
	}

	/**
	 * Returns the alignment-corrected width.
	 */
	public final int getWidth()
	{
		return layoutWidth+extraWidth;
	}

	/**
	 * Returns the alignment-corrected height.
	 */
	public final int getHeight()
	{
		return layoutHeight+extraHeight;
	}

	/**
	 * Sets the arrows bitmask, describing the arrows to be painted.
	 */
	public final void setArrows(int arrows)
	{
		this.arrows=arrows;
		// The images are static and loaded only once for all components. If loading fails, this
		// component's arrows are turned off and the images stay null, so the next setArrows tries
		// again.
		if (this.arrows != 0 && arrowImages == null) {
			try
			{
				arrowImages=new Image[]
				{
					Image.createImage("/img/arrow-up.png"),
					Image.createImage("/img/arrow-down.png"),
					Image.createImage("/img/arrow-left.png"),
					Image.createImage("/img/arrow-right.png")
				};
			}
			catch (Exception e) { this.arrows=0; }
		}
	}

	/**
	 * Returns the arrows bitmask.
	 */
	public final int getArrows()
	{
		return arrows;
	}

	private void updateBoxStyle()
	{
		if (margin == null && padding == null)
			boxStyle=style;
		else
		{
			// The style is copied before margin and padding are applied, so other users of the
			// same Style object keep its original box.
			boxStyle=(style != null ? style.copy() : new Style());
			if (margin != null) boxStyle.setMargin(margin);
			if (padding != null) boxStyle.setPadding(padding);
		}
	}

	/**
	 * Sets a new content style.
	 *
	 * @param style the new style or null
	 */
	private void setStyle(Style style)
	{
		this.style=style;
		updateBoxStyle();
	}

	/**
	 * Returns the content style.
	 */
	public final Style getStyle()
	{
		return style;
	}

	/**
	 * Sets a new margin.
	 *
	 * @param margin the new margin or null to use no margin
	 */
	private void setMargin(Rectangle margin)
	{
		this.margin=margin;
		updateBoxStyle();
	}

	/**
	 * Sets a new padding.
	 *
	 * @param padding the new padding or null to use no padding
	 */
	private void setPadding(Rectangle padding)
	{
		this.padding=padding;
		updateBoxStyle();
	}

	/**
	 * Returns the alignment bitmask.
	 */
	public final int getAlign()
	{
		return align;
	}

	/**
	 * Returns the clipping bitmask.
	 */
	public int getClip()
	{
		return clip;
	}

	/**
	 * Installs an event handler.
	 *
	 * @param type the event type
	 * @param action the handler action or null to delete the handler
	 */
	public final void putHandler(String type, Handler action)
	{
		if (action != null)
		{
			if (handlers == null)
				handlers=new Hashtable();
			handlers.put(type, action);
		}
		else
		{
			if (handlers != null)
			{
				handlers.remove(type);
				if (handlers.size() == 0)
					handlers=null;
			}
		}
	}

	/**
	 * Returns the event handler for a given type, or null if no such handler
	 * has been registered.
	 */
	public final Handler getHandler(String type)
	{
		if (handlers == null)
			return null;
		return (Handler)handlers.get(type);
	}

	/**
	 * Returns true if this component is modal.
	 */
	public final boolean isModal()
	{
		return modal;
	}

	/**
	 * Sets the visibility of this component, without affecting the
	 * withdrawn status. If the component is currently focused, a
	 * <code>IllegalStateException</code> is thrown.
	 *
	 * @param visible true to make the component visible, false to
	 *                hide it (default is true)
	 * @throws IllegalStateException if the component is focused
     *                               and <code>visible</code> is false
	 */
	public final void setVisible(boolean visible)
	{
		// A focused component cannot be hidden; focus must be released first.
		if (!visible && focused)
			throw new IllegalStateException("Component "+name+" is focused");
		visibility=visible ? 1 : 0;
	}

	/**
	 * Returns whether this component is visible.
	 *
	 * @return true if the component is visible, false if it is hidden
	 *              or withdrawn
	 */
	public final boolean isVisible()
	{
		return visibility == 1;
	}

	/**
	 * Sets the withdraw status of this component, without affecting the
	 * current hide status. If the component is currently focused, a
	 * <code>IllegalStateException</code> is thrown.
	 *
	 * @param withdrawn true to make the component not measurable and
	 *                  not layoutable
	 * @throws IllegalStateException if the component is focused
     *                               and <code>withdrawn</code> is true
	 */
	public final void setWithdrawn(boolean withdrawn)
	{
		if (withdrawn && focused)
			throw new IllegalStateException("Component "+name+" is focused");
		// Withdrawal overrides the hide state. Ending it always makes the component shown (1),
		// even if it was hidden before.
		visibility=withdrawn ? -1 : visibility == -1 ? 1 : visibility;
	}

	/**
	 * Wraps this component into the given transition, which takes the
	 * place of this component in the parent container.
	 *
	 * @param _trans the wrapping transition
	 */
	public final void addTransition(Transition _trans)
	{
		Component comp=this;
		Transition trans=_trans;
		SelectableContainer parent=comp.parent;
		// The component must have a parent. The transition takes its index, and the component then
		// becomes the transition's first child.
		int index=parent.indexOfChild(comp);

		parent.setChild(index, trans);
		parent.invalidate(); // mark new layout
		
		Component highest=comp;
		if (((SelectableContainer)trans).children.size() != 0)
			trans.setChild(0, highest);
		else
			trans.addChild(highest);
		((Component)trans).align=highest.align;
	}

	/**
	 * Removes and finishes all transitions wrapping this component.
	 */
	public final void finishTransitions()
	{
		// The loop ends only when finishing a transition replaces this component's parent with
		// something other than a Transition.
		while (parent instanceof Transition)
		{
			ListenerRegistry.removeListener((Transition)parent);
			((Transition)parent).finish();
		}
	}

	/**
	 * Returns true if the given point is inside this component.
	 */
	public final boolean containsPoint(int x, int y)
	{
		// Bounds are half-open; a point on the right or bottom edge is outside.
		if ((x >= paintX && x < paintX+paintWidth) &&
			(y >= paintY && y < paintY+paintHeight))
			return true;
		else
			return false;
	}

	/**
	 * Finds the subcomponent - this component or its child components -
	 * having the given coordinates.
	 */
	public final Component findComponentAt(int x, int y)
	{
		Component c;
		if (visibility != 1 || !containsPoint(x, y))
			return null;
		if (this instanceof SelectableContainer &&
			(c=((SelectableContainer)this).findChildAt(x, y)) != null)
			return c;
		return this;
	}

	private void updateFocus(boolean focused)
	{
		if (focused == this.focused)
			return;
		if (focused && visibility != 1)
			throw new IllegalStateException("Component "+name+" is hidden");
		Handler h;
		// The handler runs before the flag changes, so onfocus and onblur still see the old focus
		// state.
		if (focused)
		{
			if ((h=getHandler("onfocus")) != null)
				h.fire(this, null);
		}
		else
		{
			if ((h=getHandler("onblur")) != null)
				h.fire(this, null);
		}
		this.focused=focused;
	}

	/**
	 * Checks whether this component or its nearest focus-sharing
	 * ancestor is focused.
	 *
	 * @return true if the component counts as focused
	 */
	public final boolean isFocused()
	{
		Component curr=this;
		do
		{
			if (curr.focused)
				return true;
			// Non-group ancestors are skipped; only the nearest ancestor with the group flag
			// shares its focus state with its descendants.
			SelectableContainer parent=curr.parent;
			while (parent != null)
			{
				Component next=parent;
				if (parent.group)
				{
					curr=parent;
					break;
				}
				parent=next.parent;
			}
			if (parent == null)
				return false;
		}
		while (true);
	}

	/**
	 * Checks whether this component can accept the focus.
	 *
	 * <p><strong>Override</strong></p>
	 */
	protected boolean canFocus(Component reason)
	{
		if (reason != null)
			/* another component requests the focus */
			return false;
		if (href != null)
			return true;
		/* check for other event handlers */
		for (int i=0; i < eventNames.length-5; i++)
		{
			if (getHandler(eventNames[i]) != null)
				return true;
		}
		return false;
	}

	/**
	 * Called before giving the focus to this component to check if it
	 * is really allowed. <code>reason</code> is the requesting
	 * component.
	 */
	final boolean requestFocusFrom(Component reason)
	{
		if (visibility != 1)
			return false;

		// A component asking for its own focus is treated as having no requester, so canFocus can
		// return true.
		reason=(reason == this ? null : reason);
		boolean focused=!outsideClip && canFocus(reason);

		// A focused component that has scrolled out of the clip loses focus through releaseFocus,
		// so onUnfocus runs as well.
		if (outsideClip && this.focused)
			releaseFocus();
		else
			updateFocus(focused);

		return focused;
	}

	/**
	 * Called when this component is being unfocused.
	 *
	 * <p><strong>Override</strong></p>
	 */
	protected void onUnfocus()
	{
	}

	/**
	 * Tries to focus this component.
	 *
	 * @return true if the component could be focused, otherwise
	 *         false, with a warning
	 * @throws IllegalStateException if the component is hidden or clipped
	 */
	public final boolean requestFocus()
	{
		if (visibility != 1)
			throw new IllegalStateException("Component "+name+" is hidden");
		if (outsideClip)
			throw new IllegalStateException("Component "+name+" is clipped");

		if (!canFocus(null))
		{
			Log.warn("Component "+name+" could not be focused");
			return false;
		}
		boolean focused;
		if (focused=getRoot().requestFocusFrom(this))
			updateFocus(focused);
		else
			Log.warn("Component "+name+" could not be focused");
		return focused;
	}

	/**
	 * Unfocuses this component.
	 */
	final boolean releaseFocus()
	{
		if (!focused)
			return false;
		onUnfocus();
		updateFocus(false);
		return true;
	}

	/**
	 * Returns the currently focused child. Returns null if there is no
	 * component is focused in this component's hierarchy, otherwise 
 	 * this component or a child component.
	 */
	public final Component getFocusedChild()
	{
		if (!focused)
			return null;
		// This descends through the first focused child at each level, so it returns the deepest
		// focused component.
		if (this instanceof SelectableContainer)
		{
			SelectableContainer parent=(SelectableContainer)this;
			int count=parent.children.size();
			for (int i=0; i < count; i++)
			{
				Component child;
				if ((child=parent.getChild(i).getFocusedChild()) != null)
					return child;
			}
		}
		return this;
	}

	/**
	 * Translates a script event handler or an URL to an attributes
	 * object. Used internally to translate from a single script or
	 * or URL attribute to an action.
	 */
	static Handler toAction(Object handler, boolean onclient)
	{
		return new ScriptAction(onclient, handler);
	}

	/**
	 * Callback for key events.
	 */
	protected boolean handleKey(int key, int logKey, boolean pressed,
		boolean done)
	{
		return done ? true : dispatchKey(key, logKey, pressed);
	}

	/**
	 * Dispatches a key event.
	 */
	protected boolean dispatchKey(int key, int logKey, boolean press)
	{
		Handler h;
		// translate fire key into link perform
		if (href != null && logKey == Canvas.FIRE &&
			(h=toAction("open", false)) != null)
		{
			if (!press) /* raise event on release */
				h.fire(null, href);
			return true;
		}
		switch (logKey)
		{
			case Canvas.FIRE:
				if ((h=getHandler("onfire")) != null)
				{
					if (!press)
						h.fire(this, "FIRE");
					return true;
				}
				break;
			case 20: // soft key 1
				if ((h=getHandler("onsoft1")) != null)
				{
					if (!press)
						h.fire(this, "SOFT1");
					return true;
				}
				break;
			case 21: // soft key 2
				if ((h=getHandler("onsoft2")) != null)
				{
					if (!press)
						h.fire(this, "SOFT2");
					return true;
				}
				break;
		}
		// With the default mask -1, onkeypress fires but the key is not consumed, so ancestors
		// still see it. An explicit mask both filters the key and consumes it.
		if ((keyMask == -1 || (keyMask & 1<<logKey) != 0) &&
			(h=getHandler("onkeypress")) != null)
		{
			if (press)
			{
				// on press, only direction keys are reported
				boolean report;
				switch (logKey)
				{
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
						// A key code of 0 is never reported on press.
						report=key != 0;
						break;
					default:
						report=false;
				}
				if (report)
					h.fire(this, key != -999 ? GameCanvasBase.getCurrent().getKeyName(key) : GameCanvasBase.keyName(logKey));
			}
			else
				h.fire(this, key != -999 ? GameCanvasBase.getCurrent().getKeyName(key) : GameCanvasBase.keyName(logKey));
			if (keyMask != -1)
				return true;
		}
		return false;
	}

	/**
	 * Handles a key event for finally invoking handleKey(). This method
	 * asks the currently selected component first for handling the event.
	 */
	public final boolean keyEvent(int key, int logKey, boolean press)
	{
		if (!focused)
			return false;
		// A key code of 0 only passes for the logical key this component last consumed.
		if (key == 0 && heldKey != logKey)
			return false;
		boolean done=false;
		Component child;
		// The selected child handles the key first. handleKey then sees whether it was consumed,
		// and by default does not dispatch again.
		if (this instanceof SelectableContainer &&
			(child=((SelectableContainer)this).getSelectedChild()) != null)
			done=child.keyEvent(key, logKey, press);
		done=handleKey(key, logKey, press, done);
		// Only events with a real key code update heldKey, so it records whether this component
		// consumed the last real key.
		if (key != 0)
			heldKey=(done ? logKey : 0);
		return done;
	}

	/**
	 * Dispatches a tap to an event handler:
	 * <ol>
	 *  <li>onclick=...</li>
	 *  <li>ondblclick=...</li>
	 * </ol>
	 *
	 * @return true if an event was fired, otherwise false
	 */
	protected boolean dispatchClick(Point at, boolean dblClick)
	{
		boolean fired=false;
		Handler h;
		if ((h=getHandler("onclick")) != null)
		{
			h.fire(this, new Object[] { new Integer(at.x),
				new Integer(at.y) });
			fired=true;
		}
		if (dblClick && (h=getHandler("ondblclick")) != null)
		{
			h.fire(this, new Object[] { new Integer(at.x),
				new Integer(at.y) });
			fired=true;
		}
		return fired;
	}

	/**
	 * Dispatches a tap by a pointer.
	 *
	 * @see dispatchClick
	 */
	public final boolean handleClick(Point at, boolean dblClick)
	{
		// A tap tries the click handlers first, then a simulated fire key release (links, onfire,
		// onkeypress), then the parent chain.
		if (visibility != 1)
			return false;
		if (dispatchClick(at, dblClick))
			return true;
		// default: if no event handler could be found, simulate a fire key
		if (dispatchKey(-999, Canvas.FIRE, false))
			return true;
		// if that fails, propagate the click upwards
		if (parent != null && parent.handleClick(at, dblClick))
			return true;
		return false;
	}

	/**
	 * Dispatches a pointer event to the handlers:
	 * <ol>
	 *  <li>onpointerdown=...</li>
	 *  <li>onpointerdrag=...</li>
	 *  <li>onpointerup=...</li>
	 * </ol>
	 * 
	 * @param from the press position, null on release
	 * @param to the current position, null on press
	 * @param pointerID the pointer identifier
	 * @param lockedID the current lock state, -1 if already handled
	 * @return -1 if a handler was fired, otherwise <code>lockedID</code>
	 */
	protected int dispatchDrag(Point from,Point to,int pointerID,int lockedID){
		Handler h;
		// to == null is a press, from == null is a release, and both set is a drag.
		if (to==null){
			if ((h=getHandler("onpointerdown")) != null) {
				h.fire(this, new Object[]{new Integer(from.x),new Integer(from.y)});
				return -1;
			}else{
				return lockedID;
			}
		}else if (from==null){
			if ((h=getHandler("onpointerup")) != null) {
				h.fire(this, new Object[]{new Integer(to.x),new Integer(to.y)});
				return -1;
			}else{
				return lockedID;
			}		
		}else{
			if (lockedID!=-1 && (h=getHandler("onpointerdrag")) != null) {
				h.fire(this, new Object[]{new Integer(to.x),new Integer(to.y)});
				return -1;
			}else{
				return lockedID;
			}
		}
	}

	/**
	 * Dispatch a pointer from this node to the parent
	 * 
	 * @see dispatchDrag
	 */
	public final boolean handlePointer(Point from,Point to, final int pointerID){
		return propagatePointer(from, to, pointerID, 0) != 0;
	}

	/**
	 * Dispatches to this node and once the lock is set stops propagation 
	 * 
	 * @see dispatchDrag
	 */
	private int propagatePointer(Point from,Point to, final int pointerID,int lockedID){
		// lockedID -1 means a handler has fired and propagation stops. Otherwise the event bubbles
		// to each ancestor in turn. handlePointer starts the chain with 0.
		if (visibility != 1){
			return lockedID;
		}
		lockedID=dispatchDrag(from,to,pointerID,lockedID);
		if (lockedID==-1){
			return -1;
		}else if (parent!=null){
			if ((lockedID=((Component) parent).propagatePointer(from,to,pointerID,lockedID))==-1){
				return -1;
			}
		}
		return lockedID;
	}

	/**
	 * Checks whether a currently pressed key is handled by this component
	 * or one of its focus-sharing ancestors, if focused or hovered.
	 *
	 * @return true if a pressed key is handled, otherwise false
	 */
	public final boolean wantsKeys()
	{
		Component curr=this;
		do
		{
			boolean focused;
			Component hover;
			// When a hover node exists it replaces focus: a component counts only if it is the
			// hover node or one of its ancestors.
			if ((hover=((WaiterCanvas)GameCanvasBase.getCurrent()).getHoverNode()) != null)
			{
				while (hover != null && hover != curr)
					hover=hover.parent;
				focused=hover == curr;
			}
			else
				focused=curr.focused;
			if (focused)
			{
				int keyMask;
				if (curr.keyMask != -1)
					keyMask=curr.keyMask;
				else
				{
					// Without an explicit mask, the mask is built from the installed handlers. An
					// onkeypress handler means every key, but click, double-click and link
					// handlers still add the fire bit.
					keyMask=0;
					if (curr.getHandler("onfire") != null)
						keyMask|=GameCanvas.FIRE_PRESSED;
					if (curr.getHandler("onsoft1") != null)
						keyMask|=0x100000;
					if (curr.getHandler("onsoft2") != null)
						keyMask|=0x200000;
					if (curr.getHandler("onkeypress") != null)
						keyMask=-1;
					if (curr.getHandler("onclick") != null)
						keyMask|=GameCanvas.FIRE_PRESSED;
					if (curr.getHandler("ondblclick") != null)
						keyMask|=GameCanvas.FIRE_PRESSED;
					if (curr.href != null)
						keyMask|=GameCanvas.FIRE_PRESSED;
				}
				if ((GameCanvasBase.getCurrent().getKeyStates() & keyMask) != 0)
					return true;
			}
			SelectableContainer parent=curr.parent;
			while (parent != null)
			{
				Component next=parent;
				if (parent.group)
				{
					curr=parent;
					break;
				}
				parent=next.parent;
			}
			if (parent == null)
				return false;
		}
		while (true);
	}

	/**
	 * Resets all cached layout and measurement results. After calling this
	 * method, the use of the <code>getMinSize()</code> or
	 * <code>getPreferredSize()</code> methods results in a new measurement
	 * run.
	 *
	 * @param parents true to invalidate the parent container as well
	 */
	final void resetCache(boolean parents)
	{
		stretchCacheStateA=-1;
		stretchCacheStateB=-1;
		minKeyA=-1;
		minKeyB=-1;
		prefKeyA=-1;
		prefKeyB=-1;
		availWidth=-1;
		availHeight=-1;
		// Setting parents to true invalidates every ancestor, because each one measures its
		// content from its children.
		if (parents && parent != null)
			parent.invalidate();
	}

	/**
	 * Resets all cached layout and measurement results of this component
	 * and invalidates the parent container.
	 *
	 * <p><strong>Override</strong></p>
	 */
	public void invalidate()
	{
		resetCache(true);
	}

	/**
	 * Checks if the current layouted size of this component is valid.
	 *
	 * @return true if the layouted size is valid, otherwise false
	 * @see #layout
	 */
	public final boolean isLayouted()
	{
		return availWidth != -1 && availHeight != -1;
	}

	/**
	 * Implementation of stretch calculation. Elements that don't support
	 * stretching must return false.
	 * 
	 * <p><strong>Override</strong></p>
	 *
	 * @param horizontal the direction to test
	 * @return true if this component is stretchable
	 * @see #isStretchable
	 */
	protected abstract boolean computeStretch(boolean horizontal);

	/**
	 * Checks whether this component is stretchable in the given
	 * direction. The result is cached.
	 *
	 * @param horizontal the direction to test
	 * @return true if this component is stretchable
	 * @see #computeStretchable
	 */
	public final boolean isStretchable(boolean horizontal)
	{
		if (prefWidth != -1 && !horizontal)
			return false;
		if (prefHeight != -1 && horizontal)
			return false;
		if (horizontal)
		{
			if (stretchCacheStateA != -1)	
				return stretchCacheValueA;
			stretchCacheStateA=1;
			return stretchCacheValueA=computeStretchable(horizontal);
		}
		else
		{
			if (stretchCacheStateB != -1)
				return stretchCacheValueB;
			stretchCacheStateB=1;
			return stretchCacheValueB=computeStretchable(horizontal);
		}
	}

	/**
	 * Computes the stretchability of the current component.
	 *
	 * @param horizontal the direction to test
	 * @return true if this component is stretchable, false if
	 *              it is withdrawn
	 * @see #computeStretch
	 */
	private boolean computeStretchable(boolean horizontal)
	{
		if (visibility == -1)
			return false;
		else
			return computeStretch(horizontal);
	}

	/**
	 * Values below 655 (about 1% in 16.16) are plain pixels; larger ones are fractions of the
	 * reference size. Example: "50%" is stored as 32768, and with scale 240 this gives
	 * (32768*240)>>16 = 120. So a fixed pixel size must stay below 655.
	 */
	private static int scaleValue(int val, int scale)
	{
		if (val < 655) // (1<<16)/100)
			return val;
		else
			return (val*scale)>>16;
	}

	/**
	 * Computes the minimum size of the content of this component if the
	 * given available size is used.
	 *
	 * @param availWidth the available width
	 * @param availHeight the available height
	 * @param vertical true to measure the height, false the width
	 * @return the minimum size in the requested direction
	 * @see #getMinSize
	 */
	protected abstract int measureMin(int availWidth, int availHeight,
		boolean vertical);

	/**
	 * Returns the minimum size of the current component, if the given
	 * width/height is available. A set preferred size is returned scaled;
	 * otherwise the measured result is cached.
	 *
	 * @param availWidth the available width
	 * @param availHeight the available height
	 * @param vertical true to measure the height, false the width
	 * @return the minimum size in the requested direction, or
	 *         0 if this component is withdrawn
	 * @see #measureMin
	 */
	public final int getMinSize(int availWidth, int availHeight,
		boolean vertical)
	{
		if (prefWidth != -1 && !vertical)
			return scaleValue(prefWidth, availWidth);
		if (prefHeight != -1 && vertical)
			return scaleValue(prefHeight, availHeight);
		// Both available sizes are packed into one key, 15 bits each after the mask. Example:
		// 240x320 gives 0x00F00140. Sizes must stay within 0..32767, or different sizes map to the
		// same key.
		int key=(availWidth<<16|availHeight)&getCacheMask();
		if (vertical)
		{
			if (minKeyA == key)
				return minValueA;
			else
			{
				minKeyA=key;
				return minValueA=computeMin(availWidth, availHeight, vertical);
			}
		}
		else
		{
			if (minKeyB == key)
				return minValueB;
			else
			{
				minKeyB=key;
				return minValueB=computeMin(availWidth, availHeight, vertical);
			}
		}
	}

	private final int computeMin(int availWidth, int availHeight,
		boolean vertical)
	{
		int size=0;
		if (visibility != -1)
		{
			if (boxStyle != null)
			{
				// Content is measured in the space left after margin and padding, clamped at 0,
				// and the box extents are added back. Example: 100 available with a 12 pixel
				// extent gives the content 88; a content size of 40 returns 52.
				availWidth=Math.max(availWidth-
					boxStyle.getHorizontalExtent(), 0);
				availHeight=Math.max(availHeight-
					boxStyle.getVerticalExtent(), 0);
			}
			size=measureMin(availWidth, availHeight, vertical);
			if (boxStyle != null)
				size+=(vertical ? boxStyle.getVerticalExtent() :
					boxStyle.getHorizontalExtent());
		}
		return size;
	}

	/**
	 * Computes the preferred size of the content of this component if the
	 * given available width/height is used.
	 *
	 * @param availWidth the available width
	 * @param availHeight the available height
	 * @param vertical true to measure the height, false the width
	 * @return the preferred size in the requested direction
	 * @see #getPreferredSize
	 */
	protected abstract int measurePreferred(int availWidth, int availHeight,
		boolean vertical);

	/**
	 * Returns the preferred size of the given component, if the given
	 * available width/height is used. A set preferred size is returned
	 * scaled; otherwise the measured result is cached.
	 *
	 * @param availWidth the available width
	 * @param availHeight the available height
	 * @param vertical true to measure the height, false the width
	 * @return the preferred size in the requested direction, or
	 *         0 if this component is withdrawn
	 * @see #measurePreferred
	 */
	public final int getPreferredSize(int availWidth, int availHeight,
		boolean vertical)
	{
		if (prefWidth != -1 && !vertical)
			return scaleValue(prefWidth, availWidth);
		if (prefHeight != -1 && vertical)
			return scaleValue(prefHeight, availHeight);
		int key=(availWidth<<16|availHeight)&getCacheMask();
		if (vertical)
		{
			if (prefKeyA == key)
				return prefValueA;
			else
			{
				prefKeyA=key;
				return prefValueA=computePreferred(availWidth, availHeight, vertical);
			}
		}
		else
		{
			if (prefKeyB == key)
				return prefValueB;
			else
			{
				prefKeyB=key;
				return prefValueB=computePreferred(availWidth, availHeight, vertical);
			}
		}
	}

	private int computePreferred(int availWidth, int availHeight,
		boolean vertical)
	{
		int size=0;
		if (visibility != -1)
		{
			if (boxStyle != null)
			{
				availWidth=Math.max(availWidth-
					boxStyle.getHorizontalExtent(), 0);
				availHeight=Math.max(availHeight-
					boxStyle.getVerticalExtent(), 0);
			}
			size=measurePreferred(availWidth, availHeight, vertical);
			if (boxStyle != null)
				size+=(vertical ? boxStyle.getVerticalExtent() :
					boxStyle.getHorizontalExtent());
		}
		return size;
	}

	/**
	 * The default mask keeps 15 bits per dimension for the cache keys and the layout check.
	 */
	int getCacheMask()
	{
		return 0x7fff7fff;
	}

	/**
	 * Lays out the contents of this component.
	 *
	 * @param contentSize the output size of the content area
	 * @param contentWidth the available width of the content area
	 * @param contentHeight the available height of the content area
     */
	protected abstract void layoutContent(Size contentSize, int contentWidth,
		int contentHeight);

	/**
	 * Lays out this component, unless it is already layouted with the
	 * same available size. The lower 16 bits of each argument hold the
	 * available size, the upper 16 bits an optional reference size
	 * for percentage values.
	 *
	 * @param availWidthScale the available width and reference width
	 * @param availHeightScale the available height and reference height
	 * @see #isLayouted
	 */
	public final void layout(int availWidthScale, int availHeightScale)
	{
		// The lower 16 bits are the available size and the upper 16 bits the reference for
		// percentages. Example: (240<<16)|200 with width "50%" lays out at 120, not 100. A zero
		// reference falls back to the available size.
		int availWidth, availHeight, xFactor, yFactor;
		xFactor=availWidthScale>>16;
		yFactor=availHeightScale>>16;
		availWidth=availWidthScale&0xffff;
		availHeight=availHeightScale&0xffff;
		if (prefWidth != -1)
		{
			availWidth=scaleValue(prefWidth, xFactor !=
				0 ? xFactor : availWidth);
		}
		if (prefHeight != -1)
		{
			availHeight=scaleValue(prefHeight, yFactor !=
				0 ? yFactor : availHeight);
		}
		// Alignment and extra size are cleared before the cache check, so a cached layout also
		// starts unaligned until the parent calls alignTo again.
		alignOffsetX=0;
		alignOffsetY=0;
		extraWidth=0;
		extraHeight=0;

		if (isLayouted() &&
			((availWidth<<16|availHeight)&getCacheMask()) ==
			((this.availWidth << 16 | this.availHeight) & getCacheMask()))
			return;
		accumOffsetX=0;
		accumOffsetY=0;
		this.availWidth=availWidth;
		this.availHeight=availHeight;
		paintX=screenX=0;
		paintY=screenY=0;
		paintWidth=paintHeight=0;
		layoutWidth=layoutHeight=0;
		if (visibility != -1)
		{
			int adjWidth=availWidth;
			int adjHeight=availHeight;
			if (boxStyle != null)
			{
				adjWidth=Math.max(adjWidth-
					boxStyle.getHorizontalExtent(), 0);
				adjHeight=Math.max(adjHeight-
					boxStyle.getVerticalExtent(), 0);
			}
			// A fixed size presets the content size to the space left after margin and padding, so
			// layoutContent can keep it; otherwise it starts at 0.
			contentSize.set(prefWidth != -1 ? adjWidth : 0,
				prefHeight != -1 ? adjHeight : 0);
			layoutContent(contentSize, adjWidth, adjHeight);
			layoutWidth=contentSize.width;
			layoutHeight=contentSize.height;
			if (boxStyle != null)
			{
				layoutWidth+=boxStyle.getHorizontalExtent();
				layoutHeight+=boxStyle.getVerticalExtent();
			}
			// With a fixed size smaller than the box, the content is aligned inside the box. The
			// extra space goes into the layouted size and the offset into accumOffsetX, which
			// paint applies to the content only.
			if (prefWidth != -1 && layoutWidth < this.availWidth)
			{
				alignTo(this.availWidth, layoutHeight, 0);
				layoutWidth+=extraWidth;
				accumOffsetX+=alignOffsetX;
				alignOffsetX=0;
				extraWidth=0;
			}
			if (prefHeight != -1 && layoutHeight < this.availHeight)
			{
				alignTo(layoutWidth, this.availHeight, 0);
				layoutHeight+=extraHeight;
				accumOffsetY+=alignOffsetY;
				alignOffsetY=0;
				extraHeight=0;
			}
		}
	}

	final void placeAt(int x, int y)
	{
		alignTo(x, y, 0);
	}

	/**
	 * Align bits: 1 center, 8 right, otherwise left; 2 middle, 0x40 baseline, 0x20 bottom,
	 * otherwise top. Example: 30 pixels of extra width with center gives an offset of 15.
	 */
	final void alignTo(int width, int height, int maxHeight)
	{
		extraWidth=width-layoutWidth;
		extraHeight=height-layoutHeight;
		if ((align&1) != 0) // horizontal center
			alignOffsetX=extraWidth/2;
		else if ((align&8) != 0) // right
			alignOffsetX=extraWidth;
		else
			alignOffsetX=0;
		if ((align&2) != 0) // vertical center
			alignOffsetY=extraHeight/2;
		else if ((align&0x40) != 0) // baseline
		{
			// For baseline, maxHeight is the space kept below the content. If the extra height is
			// smaller, the extra height is raised to maxHeight and the content sits at the top.
			if (extraHeight >= maxHeight)
				alignOffsetY=extraHeight-maxHeight;
			else
			{
				extraHeight=maxHeight;
				alignOffsetY=0;
			}
		}
		else if ((align&0x20) != 0) // bottom
			alignOffsetY=extraHeight;
		else
			alignOffsetY=0;
	}

	final int getAlignOffsetY()
	{
		return alignOffsetY;
	}

	/**
	 * Paints the content of this component.
	 *
	 * @param g the graphics object
	 * @param x the content area X position
	 * @param y the content area Y position
	 * @param width the content width
	 * @param height the content height
	 */
	protected abstract void paintContent(Graphics g, int x, int y,
		int width, int height);

	/**
	 * The static copies always match the Graphics clip; isOutsideClip, addArrow and paint read
	 * these values instead of the Graphics object.
	 */
	static void setClipRect(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		Component.clipX=clipX;
		Component.clipY=clipY;
		Component.clipWidth=clipWidth;
		Component.clipHeight=clipHeight;
		g.setClip(Component.clipX, Component.clipY, Component.clipWidth, Component.clipHeight);
	}

	static void intersectClip(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		// The result is the overlap of the new rectangle and the current clip. No overlap gives a
		// width or height of 0, never a negative one.
		int minX=Math.max(clipX, Component.clipX);
		int maxX=Math.min(clipX+clipWidth, Component.clipX+Component.clipWidth);
		int minY=Math.max(clipY, Component.clipY);
		int maxY=Math.min(clipY+clipHeight, Component.clipY+Component.clipHeight);
		clipX=minX;
		clipY=minY;
		clipWidth=Math.max(maxX-clipX, 0);
		clipHeight=Math.max(maxY-clipY, 0);
		Component.clipX=clipX;
		Component.clipY=clipY;
		Component.clipWidth=clipWidth;
		Component.clipHeight=clipHeight;
		g.setClip(Component.clipX, Component.clipY, Component.clipWidth, Component.clipHeight);
	}

	static int getClipX()
	{
		return clipX;
	}

	static int getClipY()
	{
		return clipY;
	}

	static int getClipWidth()
	{
		return clipWidth;
	}

	static int getClipHeight()
	{
		return clipHeight;
	}

	final void clearClipFlags()
	{
		if (this instanceof SelectableContainer)
		{
			SelectableContainer parent=(SelectableContainer)this;
			int count=parent.children.size();
			for (int i=0; i < count; i++)
				parent.getChild(i).clearClipFlags();
		}
		outsideClip=false;
	}

	final boolean isOutsideClip()
	{
		int screenX=this.screenX;
		int screenY=this.screenY;
		int layoutWidth=this.layoutWidth;
		int layoutHeight=this.layoutHeight;
		int clipX=Component.clipX;
		int clipY=Component.clipY;
		int clipWidth=Component.clipWidth;
		int clipHeight=Component.clipHeight;

		/* an empty size is enlarged by one pixel, together with the
		 * clipping area, so that the overlap test can still succeed
		 */
		if (layoutWidth == 0)
		{
			++layoutWidth;
			++clipWidth;
		}
		if (layoutHeight == 0)
		{
			++layoutHeight;
			++clipHeight;
		}
		if ((screenX+layoutWidth > clipX &&
			screenX < clipX+clipWidth) &&
			(screenY+layoutHeight > clipY &&
			screenY < clipY+clipHeight))
			return false;
		else
		return true;
	}

	/**
	 * Paints this component on the given <code>graphics</code> context.
	 *
	 * @param graphics the graphics context
	 * @param x the x position of the area to paint
	 * @param y the y position of the area to paint
	 */
	public final void paint(Graphics graphics, int x, int y)
	{
		// Hit-test bounds are cleared first, so a hidden or clipped component never answers
		// containsPoint with bounds from an earlier paint.
		paintX=paintY=paintWidth=paintHeight=0;

		if (visibility != 1)
			return;
		if (isDetached())
			throw new IllegalStateException("Component is disposed");
		if (!isLayouted())
			throw new IllegalStateException("Component "+name+
				" is not layouted");
		// Only the root starts a fresh clip and arrow set; children paint inside the clip their
		// ancestors left.
		if (parent == null) /* initialize clipping on top of hierarchy */
		{
			Component.setClipRect(graphics, x, y, availWidth, availHeight);
			arrowFlags=0;
		}
		screenX=x+alignOffsetX;
		screenY=y+alignOffsetY;

		// skip painting if the component lies outside the current clipping
		// rectangle.
		if (outsideClip=isOutsideClip())
			return;

		// hit-test area: the layouted box without the margin
		paintX=screenX; 

		paintY=screenY;
		paintWidth=layoutWidth;
		paintHeight=layoutHeight;
		if (boxStyle != null)
		{
			paintX+=boxStyle.getMargin().left;
			paintY+=boxStyle.getMargin().top;
			paintWidth-=boxStyle.getMargin().right+boxStyle.getMargin().left;
			paintHeight-=boxStyle.getMargin().top+boxStyle.getMargin().bottom;
		}
		
		int cx=x+alignOffsetX;
		int cy=y+alignOffsetY;
		
		if (boxStyle != null)
		{
			boxStyle.paintBackground(graphics, cx, cy, layoutWidth, layoutHeight);
			cx+=boxStyle.getHorizontalMargin();
			cy+=boxStyle.getVerticalMargin();
		}
		
		int oldClipX=clipX, oldClipY=clipY;
		int oldClipW=clipWidth, oldClipH=clipHeight;

		int clip=getClip();
		try
		{
			if (clip != 0)
			{
				// clip bits: 2 left, 8 top, 1 right, 4 bottom edge of the content
				int left=(clip&2) != 0 ? cx : oldClipX;
				int top=(clip&8) != 0 ? cy : oldClipY;
				Component.intersectClip(graphics, left, top,
					(clip&1) != 0 ? cx+contentSize.width-left : oldClipX+oldClipW-left,
					(clip&4) != 0 ? cy+contentSize.height-top : oldClipY+oldClipH-top);
			}
			int paintX=this.paintX;
			int paintY=this.paintY;
			int paintWidth=this.paintWidth;
			int paintHeight=this.paintHeight;
			// The hit-test area is cut to the current clip, so taps only reach the visible part.
			int minX=Math.max(paintX, Component.clipX);
			int maxX=Math.min(paintX+paintWidth, Component.clipX+Component.clipWidth);
			int minY=Math.max(paintY, Component.clipY);
			int maxY=Math.min(paintY+paintHeight, Component.clipY+Component.clipHeight);
			this.paintX=paintX=minX;
			this.paintY=paintY=minY;
			this.paintWidth=paintWidth=Math.max(maxX-paintX, 0);
			this.paintHeight=paintHeight=Math.max(maxY-paintY, 0);

			paintContent(graphics,
				cx+accumOffsetX,
				cy+accumOffsetY,
				contentSize.width,
				contentSize.height);
		}
		finally
		{
			if (clip != 0)
			{
				Component.setClipRect(graphics, oldClipX, oldClipY, oldClipW, oldClipH);
			}
		}
		if (boxStyle != null)
		{
			int paintBoxX=cx-boxStyle.getHorizontalMargin();
			int paintBoxY=cy-boxStyle.getVerticalMargin();
			boxStyle.paintBorder(graphics, paintBoxX, paintBoxY, layoutWidth, layoutHeight);
		}
		// Bits 0x00f and 0xf00 apply while focused. Bits 0x0f0 and 0xf000 apply while unfocused
		// and are shifted down by 4 into the same layout.
		if ((arrows & 0x00f0f) != 0 && focused
		 && !contentSize.isEmpty())
		{
			// The rectangle is centered in the content area, so markArrows places each arrow at
			// the midpoint of an edge.
			setRect(Component.focusRect, contentSize.width/2,
				contentSize.height/2, contentSize.width,
				contentSize.height);
			markArrows(cx+Component.focusRect.x,
				cy+Component.focusRect.y, Component.focusRect.width,
				Component.focusRect.height, arrows);
		}
		if ((arrows & 0x0f0f0) != 0 && !focused
		 && !contentSize.isEmpty())
		{
			setRect(Component.focusRect, contentSize.width/2,
				contentSize.height/2, contentSize.width,
				contentSize.height);
			markArrows(cx+Component.focusRect.x,
				cy+Component.focusRect.y, Component.focusRect.width,
				Component.focusRect.height, arrows >> 4);
		}
		// root marker, draw arrows
		if (parent == null && arrowFlags != 0)
		{
			int flags=Component.arrowFlags;
			if ((flags & 0x08) != 0)
				drawArrow(graphics, 0);
			if ((flags & 0x04) != 0)
				drawArrow(graphics, 1);
			if ((flags & 0x02) != 0)
				drawArrow(graphics, 2);
			if ((flags & 0x01) != 0)
				drawArrow(graphics, 3);
		}
	}

	void setRect(Rect rect, int x, int y, int width, int height)
	{
		rect.x=x;
		rect.y=y;
		rect.width=width;
		rect.height=height;
	}

	/**
	 * Bits 8/4/2/1 place up, down, left and right arrows at the matching edge of the rectangle.
	 * Bits 0x800..0x100 use the opposite image at that edge, e.g. 0x800 shows the down arrow at
	 * the top edge. The key state picks the pressed frame.
	 */
	private static void markArrows(int x, int y, int width, int height,
		int arrowsMask)
	{
		int keyStates=GameCanvasBase.getCurrent().getKeyStates();
		if ((arrowsMask & 0x08) != 0)
		{
			Component.addArrow(0, x, y-height/2,
				(keyStates & GameCanvas.UP_PRESSED) != 0);
		}
		if ((arrowsMask & 0x04) != 0)
		{
			Component.addArrow(1, x, y+height/2,
				(keyStates & GameCanvas.DOWN_PRESSED) != 0);
		}
		if ((arrowsMask & 0x02) != 0)
		{
			Component.addArrow(2, x-width/2, y,
				(keyStates & GameCanvas.LEFT_PRESSED) != 0);
		}
		if ((arrowsMask & 0x01) != 0)
		{
			Component.addArrow(3, x+width/2, y,
				(keyStates & GameCanvas.RIGHT_PRESSED) != 0);
		}
		if ((arrowsMask & 0x800) != 0)
		{
			Component.addArrow(1, x, y-height/2,
				(keyStates & GameCanvas.DOWN_PRESSED) != 0);
		}
		if ((arrowsMask & 0x400) != 0)
		{
			Component.addArrow(0, x, y+height/2,
				(keyStates & GameCanvas.UP_PRESSED) != 0);
		}
		if ((arrowsMask & 0x200) != 0)
		{
			Component.addArrow(3, x-width/2, y,
				(keyStates & GameCanvas.RIGHT_PRESSED) != 0);
		}
		if ((arrowsMask & 0x100) != 0)
		{
			Component.addArrow(2, x+width/2, y,
				(keyStates & GameCanvas.LEFT_PRESSED) != 0);
		}
	}

	/**
	 * Maps 0 up, 1 down, 2 left, 3 right to flags 8, 4, 2, 1. Only the last arrow marked per
	 * direction is kept. The current clip is saved so the root can draw it later with that clip.
	 */
	private static void addArrow(int which, int x, int y, boolean active)
	{
		int mask=0x08 >> which;
		Component.arrowFlags|=mask;
		Component.arrowBounds[which][0]=x;
		Component.arrowBounds[which][1]=y;
		Component.arrowBounds[which][2]=active ? 1 : 0;
		Component.arrowClipBounds[which][0]=clipX;
		Component.arrowClipBounds[which][1]=clipY;
		Component.arrowClipBounds[which][2]=clipWidth;
		Component.arrowClipBounds[which][3]=clipHeight;
	}

	private static void drawArrow(Graphics g, int which)
	{
		Image image=arrowImages[which];
		int width=image.getWidth();
		int height=image.getHeight();
		Component.setClipRect(g,
			Component.arrowClipBounds[which][0],
			Component.arrowClipBounds[which][1],
			Component.arrowClipBounds[which][2],
			Component.arrowClipBounds[which][3]);
		// The image holds two frames stacked vertically; a pressed arrow (state 1) uses the lower
		// half.
		drawImage(g, image,
			0, Component.arrowBounds[which][2]*(height/2), width, height/2,
			Component.arrowBounds[which][0],
			Component.arrowBounds[which][1], Graphics.VCENTER|Graphics.HCENTER
			);
	}

	private static boolean hitArrow(int which, int x, int y)
	{
		Image image=arrowImages[which];
		int width=image.getWidth();
		int height=image.getHeight();
		int ax=Component.arrowBounds[which][0];
		int ay=Component.arrowBounds[which][1];
		int aw=width;
		int ah=height/2;
		// The hit box is one frame centered on the arrow position, shrunk by 5 pixels on each
		// side. Example: a 30x40 image gives a 30x20 frame and a 20x10 hit box.
		int x1=ax-width/2;
		int y1=ay-ah/2;
		/* shrink the arrow hit box by 5 pixels on each side */
		x1+=5;
		y1+=5;
		aw-=10;
		ah-=10;
		if (x >= x1 && x < x1+aw && y >= y1 && y < y1+ah)
			return true;
		return false;
	}

	/**
	 * Returns the game action (up 1, down 6, left 2, right 5) of the
	 * painted arrow at the given point, or 0 if there is none.
	 */
	public static int arrowAt(int x, int y)
	{
		if (arrowFlags != 0)
		{
			if ((arrowFlags & 0x8) != 0 &&
				Component.hitArrow(0, x, y))
				return Canvas.UP;
			if ((arrowFlags & 0x4) != 0 &&
				Component.hitArrow(1, x, y))
				return Canvas.DOWN;
			if ((arrowFlags & 0x2) != 0 &&
				Component.hitArrow(2, x, y))
				return Canvas.LEFT;
			if ((arrowFlags & 0x1) != 0 &&
				Component.hitArrow(3, x, y))
				return Canvas.RIGHT;
		}
		return 0;
	}

	static void drawImage(Graphics g, Image img, int x, int y, int w, int h,
		int xAnchor, int yAnchor, int anchor)
	{
		PixelBuffer.drawRegion(g, img, x, y, w, h, xAnchor, yAnchor, anchor);
	}

	public static void drawRGBClipped(Graphics g, int[] rgbData,
		int scanlength, int x, int y, int width, int height,
		boolean processAlpha)
	{
		// When the area starts left of or above the clip, the array offset skips the hidden
		// columns and rows. Example: x=-3 with clipX 0 skips 3 pixels per row and narrows the
		// width by 3.
		int offset=0;
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipWidth=g.getClipWidth();
		int clipHeight=g.getClipHeight();

		if (x < clipX)
		{
			offset+=clipX-x;
			width-=clipX-x;
			x=clipX;
		}
		if (y < clipY)
		{
			offset+=(clipY-y)*scanlength;
			height-=clipY-y;
			y=clipY;
		}
		// A right or bottom overflow only trims the size. A size of 0 or less draws nothing.
		if (x+width > clipX+clipWidth)
			width=clipWidth+(clipX-x);
		if (y+height > clipY+clipHeight)
			height=clipHeight+(clipY-y);
		if (width > 0 && height > 0)
			g.drawRGB(rgbData, offset, scanlength, x, y,
				width, height, processAlpha);
	}

	private static int parsePercent(String percent)
	{
		try
		{
			if (!percent.endsWith("%"))
				throw new IllegalArgumentException("Invalid percentage value "+
					"("+percent+")");
			int value=Integer.parseInt(percent.substring(0,
				percent.length()-1));
			// Example: "50%" gives (50<<16)/100 = 32768. A value without a trailing '%' or with a
			// non-numeric part throws IllegalArgumentException.
			return (value<<16)/100;
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Invalid percentage value "+
				"("+percent+")");
		}
	}

	private static int parseHAlign(String halign)
	{
		if (halign.equals("left"))
			return 4;
		else if (halign.equals("center"))
			return 1;
		else if (halign.equals("right"))
			return 8;
		else
			throw new IllegalArgumentException("Invalid "+
				"horizontal alignment ("+halign+")");
	}

	private static int parseVAlign(String valign)
	{
		if (valign.equals("top"))
			return 16;
		else if (valign.equals("middle"))
			return 2;
		else if (valign.equals("baseline"))
			return 64;
		else if (valign.equals("bottom"))
			return 32;
		else
			throw new IllegalArgumentException("Invalid "+
				"vertical alignment ("+valign+")");
	}

	private static int parseKeyMask(String keymask)
	{
		int mask=0;
		String[] names=TextUtils.split(keymask, ',');

		for (int i=0; i < names.length; i++)
		{
			int index;
			if ((index=ArrayUtils.indexOf(keyNames, names[i])) == -1)
				throw new IllegalArgumentException("Invalid key mask ("+
					keymask+")");
			else
				mask|=keyMasks[index];
		}
		return mask;
	}

	private static int toPixels(Object value)
	{
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		else
			return parsePercent((String)value);
	}

	private static Object toDimensionValue(int value)
	{
		// This is the inverse of parsePercent: below 655 is pixels, otherwise a percentage, so
		// 32768 gives "50%".
		if (value < 655) // (1<<16)/100)
			return Element.boxInt(value);
		else
			return ""+(value*100>>16)+"%";
	}

	private static int getIntAttr(Attributes attrs, String key)
	{
		try
		{
			// A missing attribute gives -1 (not set). A value that is not an integer is read as a
			// percentage.
			return attrs.getIntOr(key, -1);
		}
		catch (Exception e)
		{
			return parsePercent(attrs.getStringValue(key));
		}
	}

	private static Rectangle getBoxAttr(Attributes attrs, String key)
	{
		String rect=attrs.getStringOr(key, null);
		if (rect == null) return null;
		return new Rectangle(rect);
	}

	public void setAttribute(String key, Object value)
	{
		if (key.equals("width"))
			prefWidth=toPixels(value);
		else if (key.equals("height"))
			prefHeight=toPixels(value);
		else if (key.equals("arrows"))
			setArrows(((Integer)value).intValue());
		else if (key.equals("style"))
			setStyle((Style)value);
		else if (key.equals("margin"))
			setMargin(value != null ? new Rectangle((String)value) : null);
		else if (key.equals("padding"))
			setPadding(value != null ? new Rectangle((String)value) : null);
		else if (key.equals("align"))
			align=(align&~0xd)|parseHAlign((String)value);
		else if (key.equals("valign"))
			align=(align&~0x72)|parseVAlign((String)value);
		else if (key.equals("clip"))
			clip=((Integer)value).intValue();
		else if (ArrayUtils.indexOf(eventNames, key) != -1)
			putHandler(key, value != null ? toAction(value, false) : null);
		else if (key.equals("href"))
			href=(String)value;
		else if (key.equals("key-mask"))
			keyMask=value != null ? parseKeyMask((String)value) : -1;
		else if (key.equals("modal"))
			modal=Element.toBoolean(value);
		else if (key.equals("visible"))
			setVisible(Element.toBoolean(value));
		else if (key.equals("focus"))
		{
			// Only a true value is accepted; removing focus through this attribute throws.
			if (Element.toBoolean(value))
				requestFocus();
			else
				throw new IllegalArgumentException("Unsupported focus "+
					"value ("+value+")");
		}
		else if (key.equals("withdraw"))
			setWithdrawn(Element.toBoolean(value));
		else
			super.setAttribute(key, value);
	}

	public Object getAttribute(String key)
	{
		if (key.equals("root"))
			return getRoot();
		else if (key.equals("parent"))
			return parent;
		else if (key.equals("index"))
			return Element.boxInt(parent != null ? parent.indexOfChild(this) : -1);
		else if (key.equals("x"))
			return Element.boxInt(getX());
		else if (key.equals("y"))
			return Element.boxInt(getY());
		else if (key.equals("width"))
			return toDimensionValue(getWidth());
		else if (key.equals("height"))
			return toDimensionValue(getHeight());
		else if (key.equals("arrows"))
			return Element.boxInt(arrows);
		else if (key.equals("style"))
			return style;
		else if (key.equals("margin"))
			return margin != null ? margin.toString() : null;
		else if (key.equals("padding"))
			return padding != null ? padding.toString() : null;
		else if (key.equals("align"))
		{
			if ((align&1) != 0)
				return "center";
			else if ((align&8) != 0)
				return "right";
			else
				return "left";
		}
		else if (key.equals("valign"))
		{
			if ((align&2) != 0)
				return "middle";
			else if ((align&0x40) != 0)
				return "baseline";
			else if ((align&0x20) != 0)
				return "bottom";
			else
				return "top";
		}
		else if (key.equals("clip"))
			return Element.boxInt(getClip());
		else if (ArrayUtils.indexOf(eventNames, key) != -1)
		{
			Handler h=getHandler(key);
			return h != null ? h.toString() : null;
		}
		else if (key.equals("href"))
			return href;
		else if (key.equals("key-mask"))
		{
			if (keyMask != -1)
			{
				int mask=keyMask;
				String names="";
				for (int i=0; i < keyMasks.length; i++)
				{
					if ((mask & keyMasks[i]) != 0)
					{
						if (names.length() != 0)
							names+=",";
						names+=keyNames[i];
					}
				}
				return names;
			}
			else
				return null;
		}
		else if (key.equals("modal"))
			return Element.boxBoolean(isModal());
		else if (key.equals("visible"))
			return Element.boxBoolean(isVisible());
		else if (key.equals("focus"))
			return Element.boxBoolean(isFocused());
		else if (key.equals("withdraw"))
			return Element.boxBoolean(visibility == -1);
		else
			return super.getAttribute(key);
	}

	/**
	 * Loads the attributes of a component and adds the component to the
	 * parent container if one is given.
	 *
	 * @param component the target component
	 * @param attrs the attributes to set
	 * @see #setAttribute
	 * @see Element#load
	 */
	static void loadAttributes(Component component, Attributes attrs)
	{
		Element.load(component, attrs);

		// add to parent container if specified
		SelectableContainer parent;
		if ((parent=(SelectableContainer)attrs.getResource("parent"))
			!= null)
		{
			// The component is inserted before its sizes and style are set; by default it goes at
			// the end of the parent's children.
			parent.insertChild(attrs.getIntOr("index", parent.children.size()), component);
			parent.invalidate();
		}

		// size
		int size;
		if ((size=Component.getIntAttr(attrs, "width")) != -1)
			component.prefWidth=size;
		if ((size=Component.getIntAttr(attrs, "height")) != -1)
			component.prefHeight=size;

		int flags;
		Style style;
		Rectangle box;

		if ((flags=attrs.getIntOr("arrows", 0)) != 0)
			component.setArrows(flags);

		if ((style=(Style)attrs.getResource("style")) != null)
			component.setStyle(style);

		if ((box=Component.getBoxAttr(attrs, "margin")) != null)
			component.setMargin(box);
		if ((box=Component.getBoxAttr(attrs, "padding")) != null)
			component.setPadding(box);

		String halign, valign, keyMaskValue;
		int align=(
			((halign=attrs.getStringOr("align", null)) == null ? 0 :
			 Component.parseHAlign(halign)) |
			((valign=attrs.getStringOr("valign", null)) == null ? 0 :
			 Component.parseVAlign(valign)));
		if (align != 0)
			component.align=align;

		int clip;
		if ((clip=attrs.getIntOr("clip", 0)) != 0)
			component.clip=clip;

		// event handlers
		Object value;
		for (int i=0; i < eventNames.length; i++)
		{
			if ((value=attrs.getObject(eventNames[i])) != null)
				component.putHandler(eventNames[i], Component.toAction(value, false));
		}

		// link and key mask
		String href;
		if ((href=attrs.getStringOr("href", null)) != null)
			component.href=href;
		int keyMask;
		if ((keyMask=((keyMaskValue=attrs.getStringOr("key-mask",
			null)) == null ? -1 : Component.parseKeyMask(keyMaskValue))) != -1)
			component.keyMask=keyMask;

		// modal attribute
		boolean modal;
		if (modal=attrs.getFlag("modal", false))
			component.modal=modal;

		// visibility
		boolean visible;
		// Only values that differ from the defaults are applied, so loading never resets what the
		// constructor set.
		if (!(visible=attrs.getFlag("visible", true)))
			component.setVisible(visible);
		boolean withdrawn;
		if (withdrawn=attrs.getFlag("withdraw", false))
			component.setWithdrawn(withdrawn);

		// Focus is requested last, after visibility and withdrawal are known, because requestFocus
		// throws for a hidden component.
		if (attrs.getFlag("focus", false))
			component.requestFocus();
	}

	/**
	 * Raises an event. Scripts are always lock-protected.
	 *
	 * @param handler the onclient action
	 * @param component the calling component
	 * @param args the arguments, <code>null</code> list if there are no arguments
	 */
	static void fireEvent(Object handler, Component component, Object args)
	{
		try
		{
			Object[] callArgs=null;
			if (args != null)
			{
				if (args instanceof Object[])
					callArgs=(Object[])args;
				else
					callArgs=new Object[] { args };
			}
			if (component != null)
			{
				if (callArgs != null)
				{
					// The component name always comes first. Example: a click at (10,20) calls the
					// handler with [name, 10, 20].
					Object[] tempArgs=new Object[callArgs.length+1];
					tempArgs[0]=component.name;
					for (int i=0; i < callArgs.length; i++)
						tempArgs[i+1]=callArgs[i];
					callArgs=tempArgs;
				}
				else
					callArgs=new Object[] { component.name };
			}
			try
			{
				// The platform stays locked while the script runs; the finally block unlocks it
				// even if the script throws.
				Platform.setLocked(true);
				Object[] _args=callArgs;
				Object _handler=handler;
				try
				{
					if (_handler instanceof String)
						ScriptEngine.invoke((String)_handler, _args,
							ScriptElement.globals);
					else
						((Owner)_handler).process(_args,
							ScriptElement.globals);
				}
				catch (EvaluationException e)
				{
					// Evaluation failures are unwrapped to their cause before logging.
					throw e.cause != null ? e.cause : e;
				}
			}
			finally
			{
				Platform.setLocked(false);
			}
		}
		catch (Throwable e)
		{
			// Every failure is logged and swallowed, so a failing handler never breaks event
			// dispatch or painting.
			Log.error(e);
		}
	}
}
