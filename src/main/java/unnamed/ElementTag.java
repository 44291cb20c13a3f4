package unnamed;

/**
 * Special form to instantiate elements from Scheme scripts.
 * <p>
 * A <b>children</b> attribute lists the panes added to the created element.
 */
public final class ElementTag extends SpecialForm {
	/**
	 * Procedure ids 1 to nextTagId - 1 are XML tags; id 0 is the generic form.
	 */
	public int nextTagId = 1;

	public ElementTag() {
	}
	
	public Value evaluate(Procedure fn, Pair args, Environment env, Environment top) {
		switch (fn.id) {
		case 0:
			// Custom tag or Java class name instantiation
			return createFromChildren(args, env, top);
		default:
			if (fn.id < nextTagId) {
				// Match XML tag
				return createWithContents(fn, args, top);
			}
			throw undefinedFunction(fn);
		}
	}

	private static Value createFromChildren(Pair args, Environment env, Environment top) {
		// First argument is the class name based on evaluated (!) value
		String name = toSymbol(evalBody(args, env)).getName();
		
		// The remaining arguments are attributes
		Pair pairs = args.getCdr();
		ScriptAttributes attributes = new ScriptAttributes(pairs, env, top.getRootTable());
		
		// Take the 'children' attribute out of the attribute list
		Value childBody = attributes.removeAttribute("children");
		if (childBody == null) {
			childBody = Value.EMPTY;
		}
		Pair list = toList(childBody);
		
		// Instantiate
		Element element;
		try {
			element = ObjectRegistry2.create(name, attributes);
			element.setRegistry(top.getRootTable());
		} catch (Exception e) {
			throw Condition.coerce(e);
		}

		// Add children if any
		if (list != null && list != nilValue) {
			SelectableContainer container = toPaneContainer(element);
			for (; list != nilValue; list = list.getCdr()) {
				Value child = list.getCar();
				Object component = child.getValue();
				if (!(component instanceof Component)) {
					throw new ClassCastException(child + " is not of type pane.");
				}
				container.addChild((Component)component);
			}
		}
		return new JavaObject(element);
	}
	
	/**
	 * The first argument supplies the attributes. The rest are evaluated in order: components
	 * become children, strings go to setLabel, and other values are ignored.
	 */
	private static Value createWithContents(Procedure fn, Pair args, Environment env) {
		// Instantiate
		Element element;
		try {
			ObjectRegistry registry = env.getRootTable();
			Pair body = toList(bodyOf(args));
			ScriptAttributes attributes = new ScriptAttributes(body, env, registry);
			args = args.getCdr();
			element = ObjectRegistry2.create(fn.name.getName(), attributes);
			element.setRegistry(registry);
		} catch (Exception e) {
			// This can occur on almost any error: bad attributes or constructor
			throw Condition.coerce(e);
		}

		// Add children
		while (args != nilValue) {
			Object child = evalBody(args, env).getValue();
			args = args.getCdr();
			if (child instanceof Component) {
				SelectableContainer container = toPaneContainer(element);
				container.addChild((Component)child);
			} else if (child instanceof String) {
				element.setLabel((String)child);
			}
		}
		return new JavaObject(element);
	}

	private static SelectableContainer toPaneContainer(Element tag) {
		if (tag instanceof SelectableContainer) {
			return (SelectableContainer)tag;
		}
		// Thrown for any element that is not a SelectableContainer.
		throw new ClassCastException(tag.name + " is not a pane container.");
	}
}
