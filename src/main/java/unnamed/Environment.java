package unnamed;

import java.util.Hashtable;

/**
 * A context of variable bindings, with a parent context where lookups
 * continue. The top-level context also holds the functions.
 */
public abstract class Environment implements Scope {
    private Environment parent;
    /**
     * Bindings of this level only. Hashtable rejects null, so an unbound name reads as null in
     * lookups.
     */
    private final Hashtable values = new Hashtable();

    protected Environment(Environment parent) {
        this.parent = parent;
    }

    /** Derives a context for a function body; target is the caller's context. */
    public abstract Environment derive(Environment target);

    protected abstract boolean isTopLevel();

    /** Returns the function bound to the name at this level, or null. */
    protected abstract Owner findOwnFunction(LispSymbol name);

    protected abstract void defineFunction(LispSymbol name, Owner function);

    protected abstract void removeFunction(LispSymbol sym);

    /** Returns the object registry held at this level, or null. */
    protected abstract ObjectRegistry getOwnRegistry();

    public Environment getParent() {
        return parent;
    }

    public void setParent(Environment parent) {
        this.parent = parent;
    }

    /** Makes a child context for local bindings. */
    public final Environment fork() {
        return derive(null);
    }

    /** Returns the nearest top-level context. */
    public final Environment getGlobal() {
        Environment env = this;
        // Stops at the first top-level context, or at the root if none is top-level.
        while (!env.isTopLevel() && env.getParent() != null)
            env = env.getParent();
        return env;
    }

    /** Returns the value bound to the symbol here or in a parent, or null. */
    public final Value lookupValue(LispSymbol name) {
        for (Environment env = this; env != null; env = env.getParent()) {
            // The nearest binding hides those of parents.
            Value value = (Value) env.values.get(name);
            if (value != null)
                return value;
        }
        return null;
    }

    /** Binds the symbol at this level. */
    public LispSymbol setValue(LispSymbol name, Value value) {
        // Binds here even when a parent binds the same name.
        values.put(name, value);
        return name;
    }

    public final void setLocal(LispSymbol name, Value value) {
        setValue(name, value);
    }

    /** Sets the symbol where it is bound, or at the top level if unbound. */
    public final void assign(LispSymbol name, Value value) {
        for (Environment env = this; env != null; env = env.getParent()) {
            // containsKey finds a binding by its key; only the first level that binds the name is
            // updated.
            if (env.values.containsKey(name)) {
                env.setValue(name, value);
                return;
            }
        }
        // Names bound nowhere become globals.
        getGlobal().setValue(name, value);
    }

    /** Returns the function bound to the symbol here or in a parent, or null. */
    public final Owner findFunction(LispSymbol name) {
        for (Environment env = this; env != null; env = env.getParent()) {
            Owner function = env.findOwnFunction(name);
            if (function != null)
                return function;
        }
        return null;
    }

    /** Removes the function binding of the symbol (fmakunbound). */
    public final Value unbindFunction(LispSymbol name) {
        for (Environment env = this; env != null; env = env.getParent()) {
            // Removes only the nearest binding, so an outer one of the same name becomes visible
            // again.
            if (env.findOwnFunction(name) != null) {
                env.removeFunction(name);
                break;
            }
        }
        // Returns the symbol whether or not it was bound.
        return name;
    }

    /** Returns the object registry of the nearest context that holds one. */
    public final ObjectRegistry getRootTable() {
        for (Environment env = this; env != null; env = env.getParent()) {
            ObjectRegistry registry = env.getOwnRegistry();
            if (registry != null)
                return registry;
        }
        return null;
    }

    /**
     * Stores a value into a place: a symbol, or a form (f args...) whose
     * setf function gets (args value) unevaluated.
     */
    public final Value setf(Value place, Value value) {
        if (place instanceof LispSymbol) {
            // A symbol's value is evaluated here; for a form, neither the arguments nor the value
            // are evaluated before the call.
            Value result = value.apply(this);
            assign((LispSymbol) place, result);
            return result;
        }
        Pair form = SpecialForm.toList(place);
        Owner function = findFunction(setfName(SpecialForm.toSymbol(form.getCar())));
        if (function == null)
            throw new ScriptException("Undefined function: (setf " + form.getCar() + ")");
        return function.invoke(new ConsCellImpl(form.getCdr(), new ConsCellImpl(value)), null, this);
    }

    /** Defines the setf expander of name (defsetf). */
    public final void defineSetf(LispSymbol name, Pair params, Pair body, Environment env) {
        // Expanders always go to the global context, whatever context defines them.
        getGlobal().defineFunction(setfName(name), new Macro(name, params, body, env));
    }

    /** Returns the symbol naming the setf function of name. */
    public static LispSymbol setfName(LispSymbol name) {
        // Keyed by the text "(setf f)", so it is kept apart from the function f itself.
        return NodeRegistry.getOrCreate("(setf " + name.getName() + ")");
    }

    /** Converts a Java object to a script value. */
    public static Value toValue(Object object) {
        // null and false both map to EMPTY and so read back alike.
        if (object == null)
            return Value.EMPTY;
        if (object instanceof Value)
            return (Value) object;
        if (object instanceof String)
            return new StringValue((String) object);
        if (object instanceof Integer)
            return new NumberValue(((Integer) object).intValue());
        if (object instanceof Float)
            return new FloatValue(((Float) object).floatValue());
        if (object instanceof Boolean)
            return ((Boolean) object).booleanValue() ? (Value) Value.TRUE : Value.EMPTY;
        // Any other object is wrapped as it is.
        return new JavaObject(object);
    }

    // Scope

    public final void setValue(String key, Object value) {
        setValue(NodeRegistry.getOrCreate(key), toValue(value));
    }

    public final Object getProperty(String key) {
        // getOrCreate makes the symbol even for a plain lookup; unbound names give null.
        Value value = lookupValue(NodeRegistry.getOrCreate(key));
        return value == null ? null : value.getValue();
    }
}
