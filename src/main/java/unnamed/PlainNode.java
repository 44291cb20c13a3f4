package unnamed;

/**
 * A named symbol; its value and function are bound in an environment.
 */
public class PlainNode implements LispSymbol {
    public String name;

    PlainNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    /** Constants evaluate to themselves. */
    public boolean isSelfEvaluating() {
        return false;
    }

    /** Keywords evaluate to themselves. */
    public boolean isKeyword() {
        return false;
    }

    /** Evaluates to the value bound to this symbol. */
    public Value apply(Environment env) {
        // A subclass overriding either test evaluates to the symbol itself, with no environment
        // lookup.
        if (isSelfEvaluating() || isKeyword())
            return this;
        Value value = env.lookupValue(this);
        // A null from the lookup is reported as an unbound variable, giving the symbol's name.
        if (value == null)
            throw new UnboundVariableException("Unbound variable: " + name);
        return value;
    }

    /**
     * The Java value of a plain symbol is its name string.
     */
    public Object getValue() {
        return name;
    }

    public String toString() {
        return name;
    }
}
