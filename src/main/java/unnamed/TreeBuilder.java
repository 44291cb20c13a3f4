package unnamed;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Builds a tree of cons cells from parse events. The stack top is always the cell the next child
 * is appended after.
 */
final class TreeBuilder extends NullHandler {
    private Hashtable textCache;
    Stack stack;

    TreeBuilder() {
        this.textCache = new Hashtable();
        this.stack = new Stack();
    }

    /**
     * @inheritDoc
     */
    public final void startDocument() {
        // A sentinel head cell. The first child is attached to its cdr.
        stack.push(new ConsCellImpl(Value.EMPTY));
    }

    /**
     * @inheritDoc
     */
    public final void endDocument() {
        // The car of the top cell becomes the result left on the stack.
        Pair root = (Pair) stack.pop();
        stack.push(root.getCar());
        // Frees the cache. The builder cannot be reused, since internText would then fail on a
        // null table.
        textCache = null;
    }

    /**
     * @inheritDoc
     */
    public final void startElement(String name, ParamTable params) {
        // Built from the last attribute backwards, pushing each value and then its key, so that
        // prepending keeps the source order: key0 value0 key1 value1.
        int paramsIdx = params.m_keys.size() - 1;
        Pair paramTree = Value.EMPTY;
        if (paramsIdx >= 0) {
            paramTree = new ConsCellImpl(internText(params.getValueAt(paramsIdx)));
            paramTree.push(qualifiedName(params.getKeyAt(paramsIdx)));
            paramsIdx--;
            while (paramsIdx >= 0) {
                paramTree.push(internText(params.getValueAt(paramsIdx)));
                paramTree.push(qualifiedName(params.getKeyAt(paramsIdx)));
                paramsIdx--;
            }
        }

        // The node is (name attributes). Pushing its cdr makes child nodes follow the attribute
        // list.
        Pair handler = new ConsCellImpl(qualifiedName(name), new ConsCellImpl(paramTree));
        attach(handler);
        stack.push(handler.getCdr());
    }

    /**
     * @inheritDoc
     */
    public final void endElement(String tagName) {
        // Returns to the parent's tail. This relies on every start event having a matching end
        // event.
        stack.pop();
    }

    /**
     * @inheritDoc
     */
    public final void characters(String text) {
        // Text that is only whitespace is dropped.
        text = text.trim();
        if (text.length() > 0) {
            Pair top = (Pair) stack.peek();
            if (top.getCar() instanceof StringValue) {
                // Adjacent trimmed chunks are joined with no space, so "foo" and "bar" become
                // "foobar". Joined text is not interned.
                text = new StringBuffer().append(((StringValue) top.getCar()).text).append(text).toString();
                top.setCar(new StringValue(text));
            } else {
                attach(new StringValue(text));
            }
        }
    }

    /**
     * @inheritDoc
     */
    public final void handle(LocatedParseException ex) {
        // Recoverable parse errors are logged and parsing continues.
        Log.logWarning(ex);
    }

    /**
     * @inheritDoc
     */
    public final void raise(LocatedParseException ex) throws LocatedParseException {
        // Fatal parse errors propagate and end the build.
        throw ex;
    }

    /**
     * Attach an element to the layout tree and descend into it.
     *
     * @param value
     *  the child element to add
     */
    private void attach(Value value) {
        stack.push(((Pair) stack.pop()).setCdr(new ConsCellImpl(value)));
    }

    /**
     * Returns a unique {@code StringValue} for this text. Each {@code TreeBuilder} should only use
     * a single instance for each piece of text, to minimize memory usage.
     *
     * @param name
     *  the string to cache
     * @return
     *  a {@code StringValue} for this string
     */
    private StringValue internText(String name) {
        // Equal attribute values within one document share a single StringValue instance.
        StringValue result = (StringValue) textCache.get(name);
        if (result == null) {
            textCache.put(name, result = new StringValue(name));
        }
        return result;
    }

    /**
     * Creates a qualified name symbol from a string.
     *
     * @param name
     *  the symbol name
     * @return
     *  the requested symbol, either existing or created
     */
    private static LispSymbol qualifiedName(String name) {
        // The name gets a ":" prefix, so "div" becomes ":div". The symbols come from a registry
        // that all builders share.
        return NodeRegistry.getOrCreate(new StringBuffer().append(":").append(name).toString());
    }
}
