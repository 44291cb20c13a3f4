/*
 * A mutable int wrapper used as a hash key. equals and hashCode both use the int. reset changes
 * the int in place and returns the same object, so one key can be reused for repeated lookups.
 */
package unnamed;

final class IntKey
{
    //-----------------------------------------------------
    public int value;

    //-----------------------------------------------------
    public IntKey(int v)
    {
        value = v;
    }

    //-----------------------------------------------------
    public final IntKey reset(int v)
    {
        value = v;
        return this;
    }

    //-----------------------------------------------------
    public final boolean equals(Object o)
    {
        if (((IntKey)o).value == value)
            return true;

        return false;
    }

    //-----------------------------------------------------
    public final int hashCode()
    {
        return value;
    }
}
