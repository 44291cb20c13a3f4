package unnamed;

/**
 * Integer number value
 */
public final class NumberValue extends NumericExpression {
    /**
     * Public and mutable, while equals and hashCode both read it, so changing it while the object
     * is a hash key breaks lookups.
     */
    public int value = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor

    /** Constructs a value */
    public NumberValue(int value) { super(); this.value = value; }

    ////////////////////////////////////////////////////////////////////////////

    /** Evaluates expression */
    public final Value apply(Environment scope) { return this; }

    /** Equal if the numeric values match */
    public final boolean equals(Object o) {
        return (o instanceof NumberValue) &&
            ((NumberValue) o).value == value;
    }

    /** Converts value to string */
    public final String toString() { return Integer.toString(value); }

    /**
     * Gives a new boxed Integer on every call.
     */
    public final Object getValue() { return new Integer(value); }

    /**
     * The value itself is the hash, which keeps equal numbers hashing equally.
     */
    public final int hashCode() { return value; }

    ////////////////////////////////////////////////////////////////////////////

    /** Returns floating point value */
    public final float toFloat() { return (float)value; }

}
