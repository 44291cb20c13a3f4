/*
 * Acts as the top-level environment: it keeps a function table keyed by symbol and an object
 * registry, and reports itself as top level. derive builds the nested contexts below it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Top-level context: holds the functions and the object registry of a
 * script, above the local contexts.
 */
public class ScopeContext extends Environment {
    private final Hashtable functions = new Hashtable();
    private ObjectRegistry registry;

    public ScopeContext(Environment parent) {
        super(parent);
    }

    /**
     * With a target, derive returns a ChildContext over this scope and that target; with null, a
     * StandardContext over this scope.
     */
    public Environment derive(Environment target) {
        if (target != null)
            return new ChildContext(this, target);
        else
            return new StandardContext(this);
    }

    protected boolean isTopLevel() {
        return true;
    }

    public LispSymbol setFunction(LispSymbol name, Owner function) {
        // A later definition for the same symbol replaces the earlier one.
        functions.put(name, function);
        return name;
    }

    protected Owner findOwnFunction(LispSymbol name) {
        return (Owner) functions.get(name);
    }

    protected void defineFunction(LispSymbol name, Owner function) {
        setFunction(name, function);
    }

    protected void removeFunction(LispSymbol sym) {
        functions.remove(sym);
    }

    protected ObjectRegistry getRegistry() {
        return registry;
    }

    protected ObjectRegistry getOwnRegistry() {
        return getRegistry();
    }

    /**
     * The registry stays null until this is called.
     */
    public void setRegistry(ObjectRegistry registry) {
        this.registry = registry;
    }
}
