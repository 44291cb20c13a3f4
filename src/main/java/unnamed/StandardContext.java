package unnamed;

/**
 * Context that holds neither functions nor a registry. Derives further
 * contexts from itself.
 */

public class StandardContext extends Environment {

    /** Only for derive. */
    protected StandardContext(Environment parent) {
        super(parent);
    }


    /** Derives a new context of the given kind.
     * @param target target context, or null for a plain standard context.
     */
    public final Environment derive(Environment target) {
        // Both kinds take this context as parent. A non-null target also keeps that target.
        if (target != null)
            return new ChildContext(this, target);
        else
            return new StandardContext(this);
    }

    /** This context is not the top level one. */
    protected boolean isTopLevel() {
        return false;
    }

    /** No functions are defined at this level. */
    protected Owner findOwnFunction(LispSymbol name) {
        return null;
    }
    /** Defining functions is not supported here. */
    protected void defineFunction(LispSymbol name, Owner function) {
        // Definitions are refused with IllegalStateException rather than stored.
        throw new IllegalStateException("StandardContext can't hold function.");
    }

    protected void removeFunction(LispSymbol sym) {
        throw new IllegalStateException("StandardContext can't hold function.");
    }

    /**
     * Null means this level has no registry of its own.
     */
    protected ObjectRegistry getOwnRegistry() {
        return null;
    }

    /**
     * Rejects every registry, null included.
     */
    public void setRegistry(ObjectRegistry registry) {
        throw new IllegalStateException("StandardContext can't hold registry.");
    }
}
