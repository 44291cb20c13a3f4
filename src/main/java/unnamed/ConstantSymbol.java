/*
 * A symbol node that always evaluates to itself and acts as its own operand source. The value
 * field starts as the symbol itself, so getSource returns this and toString prints the name.
 */
package unnamed;

public final class ConstantSymbol extends PlainNode implements Operand
{
    //-----------------------------------------------------
    private Value value = this;

    //-----------------------------------------------------
    protected ConstantSymbol( String name )
    {
        super(name);
    }

    //-----------------------------------------------------
    public final boolean isSelfEvaluating()
    {
        return true;
    }

    //-----------------------------------------------------
    public final Value getSource()
    {
        return value;
    }

    //-----------------------------------------------------
    public final String toString()
    {
        // The identity test stops toString from calling itself through value.
        if (value == this)
            return super.name;

        return value.toString();
    }
}
