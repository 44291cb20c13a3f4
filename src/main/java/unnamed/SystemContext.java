/*
 * Root environment with no parent, whose setParent, setValue and setFunction throw. Built-ins are
 * added instead by the define methods, which reach ScopeContext's setFunction directly and look up
 * names in NodeRegistry.
 */
package unnamed;

/** The root context: it has no parent, and values and functions cannot be
 *  set in it through the ordinary setters.
 */
public final class SystemContext extends ScopeContext {
    private ObjectRegistry root;

    public SystemContext() {
        super(null);
    }

    public final Environment createChild() {
        return new ScopeContext(this);
    }

    public final Environment getParent() {
        return null;
    }

    /**
     * Null until setRoot is called.
     */
    protected final ObjectRegistry getRegistry() {
        return this.root;
    }

    public final void setRoot(ObjectRegistry root) {
        this.root = root;
    }

    public final void setParent(Environment parent) {
        throw new IllegalStateException("Can't set parent of System Context.");
    }

    public final LispSymbol setValue(LispSymbol name, Value value) {
        throw new IllegalStateException("Can't set value in SystemContext.");
    }

    public final LispSymbol setFunction(LispSymbol name, Owner function) {
        throw new IllegalStateException("Can't set function in SystemContext.");
    }

    public final void defineFunction(String name, Owner function) {
        super.setFunction(NodeRegistry.getOrCreate(name), function);
    }

    /**
     * Binds alias to the function that name has now, so name should be defined first; rebinding
     * name later leaves alias unchanged.
     */
    public final void defineAlias(String name, String alias) {
        this.defineFunction(alias, this.findFunction(NodeRegistry.getOrCreate(name)));
    }

    public final void defineSetfFunction(String name, Owner method) {
        // Stored under the symbol that Environment.setfName derives from the name.
        super.setFunction(Environment.setfName(NodeRegistry.getOrCreate(name)), method);
    }
}
