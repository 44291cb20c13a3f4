package unnamed;

/**
 * A symbol: a name that can be bound to a value and to a function.
 */
public interface LispSymbol extends Value {
    String getName();

    String getLabel();

    /** The symbols the reader puts in front of 'x, `x, ,x and ,@x. */
    static final LispSymbol QUOTE = NodeRegistry.getOrCreate("quote");
    /**
     * Like QUOTE, these constants are created by NodeRegistry.getOrCreate when the interface is
     * initialized, so the registry must be usable at that point.
     */
    static final LispSymbol QUASIQUOTE = NodeRegistry.getOrCreate("quasiquote");
    static final LispSymbol UNQUOTE = NodeRegistry.getOrCreate("unquote");
    static final LispSymbol UNQUOTE_SPLICING = NodeRegistry.getOrCreate("unquote-splicing");
}
