/*
 * Binds script command names to numeric ids in registerCommands, then evaluate dispatches on that
 * id to drive widget panes, navigation, keys and the display. Each case evaluates its own
 * unevaluated argument list through evalBody, then turns the results into widgets with toComponent
 * or toPane, which look up string names in the environment's root table. The two writer forms, ids
 * 1 and 19, evaluate their target form from bodyOf(args) in the global environment and the
 * assigned value from the rest of args. Most commands reach the display through getDisplay, the
 * midlet's root view. The static registeredNames set is filled during registration and read when
 * attributes are assigned.
 */
package unnamed;

import com.solvarex.mobin.Main;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

/**
 * Implementation of widget commands.
 */
public final class WidgetCommands extends SpecialForm {
	/* Command table */
	public final void registerCommands(SystemContext context) {
		/* View/Model */
		defineSpecial(context, "find-pane", 0);
		// The attribute reader takes id 2. Id 1 is kept for its writer, which is registered below
		// under the same name.
		defineSpecial(context, "attribute", 2);
		defineSpecial(context, "request-focus", 3);
		defineSpecial(context, "focused-component", 4);
		/* Pane */
		defineSpecial(context, "show", 5);
		defineSpecial(context, "hide", 6);
		defineSpecial(context, "withdraw", 7);
		defineSpecial(context, "root", 8);
		defineSpecial(context, "parent", 9);
		defineSpecial(context, "index", 10);
		defineSpecial(context, "size", 11);
		defineSpecial(context, "select", 12);
		defineSpecial(context, "unselect", 13);
		defineSpecial(context, "selected-index", 14);
		defineSpecial(context, "selected-child", 15);
		defineSpecial(context, "add-child", 16);
		defineSpecial(context, "remove-child", 17);
		defineSpecial(context, "remove-children", 18);
		// Id 19 is skipped here because it belongs to the child writer registered below.
		defineSpecial(context, "child", 20);
		defineSpecial(context, "children", 21);
		defineSpecial(context, "set-animation", 22);
		defineSpecial(context, "add-animation", 23);
		defineSpecial(context, "show-frame", 24);
		defineSpecial(context, "relayout", 25);
		defineSpecial(context, "repaint", 26);
		/* Display */
		defineSpecial(context, "open", 27);
		defineSpecial(context, "back", 28);
		defineSpecial(context, "back*", 29);
		defineSpecial(context, "fire", 30);
		defineSpecial(context, "key-press", 31);
		defineSpecial(context, "key-press-p", 32);
		defineSpecial(context, "set-landscape", 33);
		defineSpecial(context, "snapshot", 34);
		defineSpecial(context, "set-standby", 35);
		defineSpecial(context, "standby-p", 36);
		/* Symbolic writers */
		defineSetfSpecial(context, "child", 19);
		// Both writers reuse reader names, "child" at 20 and "attribute" at 2, but carry their own
		// ids, which evaluate handles as the setf cases 19 and 1.
		defineSetfSpecial(context, "attribute", 1);
		/* Symbolic attributes */
		registerName("style");
		// When a string is assigned to an attribute with one of these names, case 1 of evaluate
		// stores the root-table entry with that name instead of the string.
		registerName("font");
		registerName("scrollbar");
		/* Pseudo-special macros */
		defineFunction(context, "set-standby-hook", 37);
		defineFunction(context, "open-widget", 38);
	}
	
	
	/**
	 * Any id without a case falls out of the switch and throws undefinedFunction.
	 */
	public final Value evaluate(Procedure p, Pair args, Environment env, Environment global) {
		switch (p.id) {
		case 0: // (find-pane name)
			return findPane(args, env, global);
		case 1: { // (set-attribute widget name value)
			// The target widget and key are evaluated in the global environment, not the caller's,
			// because env is replaced here.
			env = global;
			Pair list = toList(bodyOf(args));
			Pair rest = args.getCdr();
			
			Element e = toComponent(list.getCar().apply(env), env);
			Value key = list.getCdr().getCar().apply(env);
			Value value = evalBody(rest, env);
			// A nil key means the label. For example, (setf (attribute w nil) "OK") calls
			// setLabel("OK").
			String name = (key == nilValue) ? "label" : toSymbol(key).getLabel();
			// Names starting with an underscore store the script Value object itself, not its
			// getValue result, and skip the invalidation below.
			if (name.startsWith("_")) {
				e.setAttribute(name, value);
			} else {
				if (key == nilValue) {
					e.setLabel((String)value.getValue());
				} else if (value instanceof StringValue && registeredNames.contains(name)) {
					e.setAttribute(name, env.getRootTable().get(((StringValue)value).text));	
				} else {
					e.setAttribute(name, value.getValue());	
				}
				// A Component can invalidate itself. Any other element forces a full layout of the
				// root.
				if (e instanceof Component) {
					((Component) e).invalidate();
				} else {
					getDisplay().layoutRoot();
				}
			}
			return value;
		}
		case 2: { // (get-attribute widget name)
			Value value = evalBody(args, env);
			Element e = toComponent(value, global);
			value = evalBody(args.getCdr(), env);
			// If the name argument is nil, the label is returned, which matches the nil-key rule
			// of the writer.
			if (value == nilValue) {
				return Environment.toValue(e.getLabel());
			}
			return Environment.toValue(e.getAttribute(toSymbol(value).getLabel()));
		}
		case 3: // (request-focus child)
			Component c = toPane(evalBody(args, env), global);
			return c.requestFocus() ? trueValue : nilValue;
		case 4: // (focused-component pane)
			c = toPane(evalBody(args, env), global);
			return Environment.toValue(c.getFocusedChild());
		case 5:
		case 6: // (show pane) / (hide pane)
			// Show and hide share one case, and id 5 selects visible. The returned value mirrors
			// the new visibility.
			boolean v = p.id == 5;
			c = toPane(evalBody(args, env), global);
			c.setVisible(v);
			c.invalidate();
			return v ? trueValue : nilValue;
		case 7: // (withdraw pane)
			c = toPane(evalBody(args, env), global);
			c.setWithdrawn(true);
			c.invalidate();
			return nilValue;
		case 8: { // (root +[pane])
			Value value = evalBody(args, env);
			return Environment.toValue(value == nilValue?
					getDisplay().getRoot()
					:toPane(value, global).getRoot());
		}
		case 9: // (parent pane)
			return Environment.toValue(toPane(evalBody(args, env), global).getParent());
		case 10: // (index pane)
			c = toPane(evalBody(args, env), global);
			SelectableContainer parent = c.getParent();
			// A pane with no parent reports index -1.
			return new NumberValue((parent != null)? parent.indexOfChild(c) : -1);
		case 11: { // (size pane)
			// The cast throws ClassCastException when the pane is not a container. The same
			// applies to every container command below.
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			return new NumberValue(parent.children.size());
		}
		case 12: // (select pane id)
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			int index = toInteger(evalBody(args.getCdr(), env)).value;
			return parent.selectChild(index)? trueValue : nilValue;
		case 13: // (unselect pane)
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			// Selecting index -1 clears the selection.
			parent.selectChild(-1);
			return nilValue;
		case 14: // (selected-index pane)
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			return new NumberValue(parent.getSelectedIndex());
		case 15: // (selected-child pane)
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			return Environment.toValue(parent.getSelectedChild());
		case 16: { // (add-child parent element insert-point)
			Value value = evalBody(args, env);
			Pair rest = args.getCdr();
			parent = (SelectableContainer) toPane(value, global);
			value = evalBody(rest, env);
			rest = rest.getCdr();
			c = toPane(value, global);
			
			Value position = evalBody(rest, env);
			// A nil or omitted position appends the child. Otherwise it is inserted at that index.
			if (position == nilValue) {
				parent.addChild(c);
			} else {
				parent.insertChild(toInteger(position).value, c);
			}
			parent.invalidate();
			// The added child's value is returned, not the parent.
			return value;
		}
		case 17: { // (remove-child pane child +del-p)
			Value value = evalBody(args, env);
			Pair rest = args.getCdr();
			parent = (SelectableContainer) toPane(value, global);
			value = evalBody(rest, env);
			rest = rest.getCdr();
			// Deletion defaults to true when the flag is omitted. Only an explicit nil keeps the
			// child alive and returns it.
			boolean del = rest == nilValue || evalBody(rest, env) != nilValue;
			
			// A number removes by index. Anything else is found by identity, and nil is returned
			// without invalidating if it is not a child.
			if (value instanceof NumberValue) {
				c = parent.removeChild(toInteger(value).value);
			} else {
				c = toPane(value, global);
				int at = parent.children.indexOf(c);
				if (at == -1) {
					return nilValue;
				}
				parent.removeChild(at);
			}
			parent.invalidate();
			if (del) {
				c.clear();
				return nilValue;
			}
			// The detached but uncleared child is handed back to the script.
			return new JavaObject(c);
		}
		case 18: { // (remove-children widget +del-p)
			Value value = evalBody(args, env);
			Pair rest = args.getCdr();
			parent = (SelectableContainer) toPane(value, global);
			boolean del = rest == nilValue || evalBody(rest, env) != nilValue;
			
			value = nilValue;
			// With deletion, each child is cleared. Otherwise they are collected into a list,
			// which must happen before the vector is emptied below.
			if (del) { // O (n)
				Enumeration en = parent.children.elements();
				while (en.hasMoreElements()) {
					((Component) en.nextElement()).clear();
				}
			} else {
				value = toChain(parent.children.elements());
			}
			/* Clean children references */
			for (int i = 0, children = parent.children.size(); i < children; i++) {
				((Component) parent.children.elementAt(i)).setParent(null);
			}
			// Parent links were cut above before the vector is emptied, and the selection is then
			// reset to none.
			parent.children.removeAllElements();
			parent.updateSelection(-1);
			parent.invalidate();
			return value;
		}
		case 19: { // (setf (child pane index +del-p) child)
			// Same writer pattern as case 1. The pane, index and delete flag come from the setf
			// target form, and the new child comes from the rest.
			env = global;
			Pair list = toList(bodyOf(args));
			Pair rest = args.getCdr();
			parent = (SelectableContainer) toPane(evalBody(list, env), env);
			list = list.getCdr();
			Value position = evalBody(list, env);
			list = list.getCdr();
			boolean del = list == nilValue || evalBody(list, env) != nilValue;
			
			Value value = evalBody(rest, env);
			c = toPane(value, env);
			// A nil index replaces child 0. setChild returns the child it displaced, which is
			// cleared unless the flag is an explicit nil.
			Component old = parent.setChild(position == nilValue?
					0
					:toInteger(position).value, c);
			parent.invalidate();
			if (del) {
				old.clear();
			}
			return value;
		}
		case 20: { // (child parent id)
			Value value = evalBody(args, env);
			Pair rest = args.getCdr();
			parent = (SelectableContainer) toPane(value, global);
			value = evalBody(rest, env);
			
			// A nil id reads child 0.
			return new JavaObject(parent.getChild(value == nilValue?
					0
					: toInteger(value).value));
		}
		case 21: // (children pane)
			parent = (SelectableContainer) toPane(evalBody(args, env), global);
			return toChain(parent.children.elements());
		case 22: { // (set-animation pane +transition-elem)
			Environment e = global;
			Pair rest = args.getCdr();
			Component comp = toPane(evalBody(args, env), e);
			Value show = evalBody(rest, env);
			// Running transitions are finished first, so the new transition replaces them instead
			// of queuing. A nil transition only finishes them.
			comp.finishTransitions();
			if (show != nilValue) {
				Transition t = (Transition) toPane(show, e);
				comp.addTransition(t);
				t.invalidate();
			}
			return show;
		}
		case 23: { // (add-animation pane transition-elem)
			Environment e = global;
			Pair rest = args.getCdr();
			Component comp = toPane(evalBody(args, env), e);
			Value show = evalBody(rest, env);
			// Unlike set-animation, existing transitions are kept, and the pane is invalidated
			// rather than the transition.
			comp.addTransition((Transition) toPane(show, e));
			comp.invalidate();
			return show;
		}
		case 24: // (show-frame transition-elem)
			// The given pane becomes the display root directly.
			getDisplay().setRoot(toPane(evalBody(args, env), global));
			return nilValue;
		case 25: // (relayout)
			getDisplay().relayout();
			return nilValue;
		case 26: // (repaint)
			getDisplay().refresh();
			return nilValue;
		case 27: // (open link.type +replace-last-p)
			return openPage(args, env);
		case 28: // (back)
			return goBack(args, env);
		case 29: // (back*)
			return setBackDepth(args, env);
		case 30: // (fire)
			// Arguments are evaluated only for their side effects and their results are discarded.
			for (Pair rest = args; rest != nilValue; rest = rest.getCdr()) {
				evalBody(rest, env);
			}
			// Key code and game action of the fire key
			getDisplay().onKeyPressed(-5, Canvas.FIRE);
			return nilValue;
		case 31: // (key-press key)
			return pressKey(args, env);
		case 32: // (key-press-p key)
			return isKeyPressed(args, env);
		case 33: { // (set-landscape landscape-p)
			int mode;
			Value value = evalBody(args, env);
			// Nil selects rotation mode 0. Any other value selects 6.
			if (value == nilValue) {
				mode = 0;
			} else {
				mode = 6;
			}
			getDisplay().setRotation(mode);
			return nilValue;
		}
		case 34: // (snapshot video-pane +directory +name)
			return takeSnapshot(args, env, global);
		case 35: // (set-standby standby-p)
			getDisplay().sendStandby(evalBody(args, env) != nilValue);
			return nilValue;
		case 36: // (standby-p)
			if (getDisplay().isStandby()) {
				return trueValue;
			}
			return nilValue;
		case 37: { // (set-standby-hook hook)
			// The hook is bound to the global environment and wrapped in a DeferredAction for the
			// display to run on standby.
			Owner fn = toFunction(evalBody(args, env), global);
			getDisplay().setStandbyCallback(
					new DeferredAction(fn, global));
			return nilValue;
		}
		case 38: // (open-widget url caller overlay-p)
			return openWidget(args, env);
		}
		throw undefinedFunction(p);
	}

	/* Registered attribute names. */
	private static final ObjectSet registeredNames = new ObjectSet();
	
	/**
	 * Adds an attribute name to the registered name set. String values set
	 * on attributes with these names are looked up in the root table.
	 */
	private static void registerName(String name) {
		registeredNames.addElement(name);
	}
	
	/**
	 * Finds a pane by name.
	 */
	private static Value findPane(Pair args, Environment e, Environment global) {
		// An IllegalArgumentException raised while evaluating or converting the name yields nil
		// instead of an error.
		try {
			String name = toText(evalBody(args, e)).text;
			return Environment.toValue(global.getRootTable().get(name));
		} catch (IllegalArgumentException ex) {
			return nilValue;
		}
	}
	
	/* Navigation */
	/**
	 * Navigates to a given URL.
	 */
	private static Value openPage(Pair args, Environment e) {
		try {
			String url = toText(evalBody(args, e)).text;
			boolean replace = evalBody(args.getCdr(), e) != nilValue;
			
			// An empty resolved link is ignored and nil is returned without navigating.
			url = FileManager.resolveLink(url);
			if (url.length() == 0) {
				return nilValue;
			}
			boolean openPlatform;
			// URLs whose path ends in .xml or .clme, in any case, navigate inside the midlet.
			// Other URLs go to the platform. For example, "/v1.2/page" gives the extension
			// "2/page", so it opens on the platform.
			if (FileManager.isUrl(url)) {
				Uri uri = new Uri(url);
				int dotPos;
				String path = uri.path;
				String ext;
				if ((dotPos = path.lastIndexOf('.')) != -1) {
					ext = path.substring(dotPos + 1);
				} else {
					ext = "";
				}
				openPlatform = !(ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("clme"));
			} else {
				// A non-URL link is handed to the platform only when it starts with "tel:".
				openPlatform = url.startsWith("tel:");
			}
			if (!openPlatform) {
				((Main) Platform.getMidlet()).navigate(url, replace);
			} else {
				// The application quits only when the platform reports that it accepted the URL.
				if(Platform.openUrl(url)) {
				    Platform.quit();
				}
			}
			return nilValue;
		} catch (Exception ex) {
			// Any failure is rethrown as a script condition through Condition.coerce.
			throw Condition.coerce(ex);
		}
	}
	
	/**
	 * Navigates back to a previous page.
	 */
	private static Value goBack(Pair args, Environment e) {
		// Arguments are evaluated for side effects only. The history always moves back exactly one
		// page.
		for (Pair rest = args; rest != nilValue; rest = rest.getCdr()) {
			evalBody(rest, e);
		}
		try {
			((Main) Platform.getMidlet()).goBack(1);
			return nilValue;
		} catch (Exception ex) {
			throw Condition.coerce(ex);
		}
	}
	
	/**
	 * Navigates back the given number of pages, or all the way back
	 * for trueValue.
	 */
	private static Value setBackDepth(Pair args, Environment e) {
		try {
			// A true value becomes Integer.MAX_VALUE, which goes all the way back. Anything else
			// must convert to an integer.
			Value value = evalBody(args, e);
			((Main) Platform.getMidlet()).goBack(
					(value == trueValue) ?
							Integer.MAX_VALUE
							:toInteger(value).value);
			return nilValue;
		} catch (Exception ex) {
			throw Condition.coerce(ex);
		}
	}
	
	/* Input/Output */
	/**
	 * Notifies a key press event.
	 */
	private static Value pressKey(Pair args, Environment e) {
		// Named keys map to fixed negative key codes and game actions. A single character sends
		// its char code with action 0, so "5" sends 53. Longer text is parsed as a decimal code,
		// so "42" sends 42.
		String keySymbol = toText(evalBody(args, e)).text;
		/* Key code and game action */
		int code;
		int action = 0;
		if ("UP".equals(keySymbol)) {
			code = -1;
			action = 1;
		} else if ("DOWN".equals(keySymbol)) {
			code = -2;
			action = 6;
		} else if ("LEFT".equals(keySymbol)) {
			code = -3;
			action = 2;
		} else if ("RIGHT".equals(keySymbol)) {
			code = -4;
			action = 5;
		} else if ("FIRE".equals(keySymbol)) {
			code = -5;
			action = 8;
		} else if ("SOFT1".equals(keySymbol)) {
			code = -6;
			action = 20;
		} else if ("SOFT2".equals(keySymbol)) {
			code = -7;
			action = 21;
		} else if ("CLEAR".equals(keySymbol)) {
			code = -8;
			action = 22;
		} else if ("MENU".equals(keySymbol)) {
			code = -9;
			action = 23;
		} else if ("SEND".equals(keySymbol)) {
			code = -10;
			action = 24;
		} else if ("BACK".equals(keySymbol)) {
			code = -11;
			action = 25;
		} else if ("END".equals(keySymbol)) {
			code = -12;
			action = 26;
		} else {
			if (keySymbol.length() == 1) {
				code = keySymbol.charAt(0);
			} else {
				try {
					code = Integer.parseInt(keySymbol);
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Invalid key: " + keySymbol);
				}
			}
		}
		((Main) Platform.getMidlet()).getRootView().onKeyPressed(code, action);
		return nilValue;
	}
	
	/**
	 * Tests for a keypress event.
	 */
	private static Value isKeyPressed(Pair args, Environment e) {
		// Each named key maps to one bit of the root view's key-state word. MENU, END, single
		// characters and numeric codes are rejected here, although pressKey accepts them.
		String keySymbol = toText(evalBody(args, e)).text;
		/* Key state bit masks */
		int mask;
		if ("UP".equals(keySymbol)) {
			mask = 2;
		} else if ("DOWN".equals(keySymbol)) {
			mask = 64;
		} else if ("LEFT".equals(keySymbol)) {
			mask = 4;
		} else if ("RIGHT".equals(keySymbol)) {
			mask = 32;
		} else if ("FIRE".equals(keySymbol)) {
			mask = 256;
		} else if ("SOFT1".equals(keySymbol)) {
			mask = 1048576;
		} else if ("SOFT2".equals(keySymbol)) {
			mask = 2097152;
		} else if ("CLEAR".equals(keySymbol)) {
			mask = 4194304;
		} else if ("SEND".equals(keySymbol)) {
			mask = 16777216;
		} else if ("BACK".equals(keySymbol)) {
			mask = 33554432;
		} else {
			throw new IllegalArgumentException("Invalid key: " + keySymbol);
		}
		if ((((Main) Platform.getMidlet()).getRootView().getKeyStates() & mask) != 0) {
			return trueValue;
		}
		return nilValue;
	}
	
	/**
	 * Takes a snapshot from a video component.
	 */
	private static Value takeSnapshot(Pair args, Environment e, Environment global) {
		// The directory and base name default when omitted or nil. Only a MediaGadget whose kind
		// is "video" is accepted, and a null path from it becomes an IOException condition.
		Element c = toComponent(evalBody(args, e), global);
		
		Pair rest = args.getCdr();
		Value value = evalBody(rest, e);
		rest = rest.getCdr();
		String parent = (value != nilValue)?
			toText(value).text
			:"/media/photos/";
		value = evalBody(rest, e);
		String name = (value != nilValue)?
			toText(value).text
			:"DSC";
		if (c instanceof MediaGadget && ((MediaGadget) c).getKind().equals("video")) {
			String path;
			if ((path = ((MediaGadget) c).takeSnapshot(parent, name)) == null) {
				throw Condition.coerce(new IOException("Cannot take snapshot"));
			}
			return new StringValue(path);
		} else {
			throw new ClassCastException(c.name + " is not a video component.");
		}
	}

	/**
	 * Opens a widget page.
	 */
	private static Value openWidget(Pair args, Environment e) {
		// The caller argument's wrapped object must be a WidgetSuite. Otherwise the cast fails and
		// is coerced into a condition like any other error.
		try {
			String url = toText(evalBody(args, e)).text;
			Pair rest = args.getCdr();
			Value caller = evalBody(rest, e);
			rest = rest.getCdr();
			boolean overlay = evalBody(rest, e) != nilValue;
			
			Main main = (Main) Platform.getMidlet();
			main.open(url, (WidgetSuite) caller.getValue(), overlay);
			return nilValue;
		} catch (Exception ex) {
			throw Condition.coerce(ex);
		}
	}
	
	/* Utilities */
	/**
	 * Utility method to get the current drawing surface.
	 */
	private static WaiterCanvas getDisplay() {
		return ((Main) Platform.getMidlet()).getRootView();
	}
	
	/**
	 * Utility method to coerce a value into a widget component,
	 * performing a look up if needed.
	 */
	private static Element toComponent(Value value, Environment e) {
		Object o;
		// A string is treated as a pane name and looked up in the root table of the given
		// environment.
		if ((o = value.getValue()) instanceof String) {
			return e.getRootTable().get((String) o);
		}
		if (o instanceof Element) {
			return (Element) o;
		}
		throw new ClassCastException(value + " is not of type (or string pane).");
	}
	
	/**
	 * Utility method to coerce a value into a widget pane, performing
	 * a look up if needed.
	 */
	private static Component toPane(Value value, Environment e) {
		Element element;
		// A null lookup result fails the instanceof test as well, so an unknown name is reported
		// as a ClassCastException.
		if ((element = toComponent(value, e)) instanceof Component) {
			return (Component) element;
		}
		throw new ClassCastException(value + " is not of type pane.");
	}
	
	/**
	 * Converts an enumeration of panes to a list chain.
	 */
	private static Pair toChain(Enumeration en) {
		// The list keeps enumeration order, and an empty enumeration yields nilValue. Each step
		// moves current to the value returned by setCdr, so later cells are attached after the
		// newest one.
		Pair chain = nilValue;
		if(en.hasMoreElements()) {
			Component element = (Component) en.nextElement();
			chain = new ConsCellImpl(new JavaObject(element));
			Pair current = chain;
			while (en.hasMoreElements()) {
				element = (Component) en.nextElement();
				current = current.setCdr(new ConsCellImpl(new JavaObject(element)));
			}
		}
		return chain;
	}
	
	/**
	 * Returns the empty result of a command.
	 */
	static NilValue emptyResult() {
		// Returns the shared nil value used for commands that produce no result.
		return nilValue;
	}
}
