package unnamed;

import java.util.Hashtable;

/**
 * The table of interned symbols. A name with a leading colon makes a keyword.
 */
public final class NodeRegistry {
    private static final Hashtable symbols = new Hashtable();
    private static int counter = 0;

    private NodeRegistry() {
    }

    /** Returns the symbol of that name, interning a new one if needed. */
    public static LispSymbol getOrCreate(String name) {
        LispSymbol symbol = (LispSymbol) symbols.get(name);
        if (symbol == null) {
            // A lone ":" has length 1, so it becomes a plain symbol named ":" rather than a
            // keyword with an empty name.
            if (name.length() > 1 && name.charAt(0) == ':')
                symbol = new NamedKey(name.substring(1));
            else
                symbol = new PlainNode(name);
            // Keyed by the full name, colon included, so ":a" and "a" are separate entries.
            symbols.put(name, symbol);
        }
        return symbol;
    }

    /** Returns the interned symbol of that name, or null. */
    public static LispSymbol findSymbol(String name) {
        return (LispSymbol) symbols.get(name);
    }

    /** Interns a constant that evaluates to itself. */
    public static LispSymbol createConstant(String name) {
        LispSymbol symbol = new ConstantSymbol(name);
        // Replaces any symbol already interned under this name, so getOrCreate then returns the
        // constant.
        symbols.put(name, symbol);
        return symbol;
    }

    /** Interns nil. */
    public static LispSymbol register(NilValue nil) {
        symbols.put(nil.getLabel(), nil);
        return nil;
    }

    /** Makes a fresh uninterned symbol. */
    public static LispSymbol gensym() {
        return gensym("G");
    }

    /** Makes a fresh uninterned symbol named from the prefix. */
    public static LispSymbol gensym(String prefix) {
        // The result is never interned. The counter makes G1, G2 and so on unique among gensyms,
        // but findSymbol never returns them, and an interned "G1" is a different symbol.
        return new PlainNode(prefix + (++counter));
    }

    /** Makes a fresh uninterned symbol for a temporary binding. */
    public static LispSymbol newTemporary() {
        return gensym();
    }
}
