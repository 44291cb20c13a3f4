package unnamed;

/**
 * Context derived from a {@linkplain StandardContext} that also keeps a
 * target context.
 */
public final class ChildContext extends StandardContext {
    /** Target context. */
    protected Environment target;

    /**
     * Constructs a context.
     * @param globals passed to the base context.
     * @param target target context.
     */
    protected ChildContext(Environment globals, Environment target) {
        super(globals);
        // Kept apart from the parent given to the base.
        this.target = target;
    }
    /** Updates target to match current global state. */
    public final void updateTarget() {
        // Afterwards target and parent are the same context.
        this.target = getParent();
    }
}
