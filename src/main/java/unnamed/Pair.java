package unnamed;

/**
 * A cons cell and the list it heads. Callers detect the end of a list by comparing with
 * Value.EMPTY. getCdr returns a Pair, so a chain of cdrs keeps its type without casts.
 */
public interface Pair extends Sequence {

    /**
     *
     * @return The element at the head of this cons pair.
     */
    Value getCar();

    /**
     * Updates and returns the element in the head of this cons pair.
     *
     * @param item an object.
     *
     * @return the new element at the head of this cons pair.
     */
    Value setCar(Value item);

    /**
     *
     * @return the element at the tail of the cons pair.
     */
    Pair getCdr();

    /**
     * Updates and returns the element in the tail of the cons pair.
     *
     * @param tail the new tail of this cons pair.
     *
     * @return the new tail of this cons pair.
     */
    Pair setCdr(Pair tail);

    /**
     * Returns the last elements of this list.
     *
     * @param n The number of elements to return.
     * @return A list containing the last n elements in this structure.
     */
    Pair last(int n);

    /**
     * Skips forward in the list and returns the cdr of the nth element of
     * this list.
     *
     * @param n a non-negative number.
     * @return the nth cdr of this list.
     */
    Pair nthcdr(int n);

    /**
     * Appends the provided list to this list.
     *
     * @param list the list to append.
     * @return A list containing the elements of this list followed by
     * the elements contained in <code>list</code>.
     */
    Pair nconc(Pair list);

    /**
     * Returns the tail of this list whose head is <code>item</code>.
     *
     * @param item the item to find.
     * @param testProc the test procedure.
     * @param keyProc the key procedure to produce the comparison key.
     * @param env the interpreter environment.
     *
     * @return the tail of the current list whose car is <code>item</code>.
     */
    Pair member(final Value item, Owner testProc,
    Owner keyProc, final Environment env);

    /**
     * Push an element in the head of this list.
     *
     * @param item an object.
     *
     * @return the new stack.
     */
    Pair push(final Value item);

    /**
     * Returns a shallow copy of this list in reverse order.
     *
     * @return a reversed copy of this list.
     */
    Sequence reversedCopy();

    /**
     * Returns the elements of this list in reverse order.
     *
     * @return the elements of this list in reverse order.
     */
    Sequence reverse();

    /**
     * Deletes the elements that match <code>item</code>.
     */
    Sequence delete(final Value item,
            final Owner testProc,
            final Owner keyProc,
            int start,
            int end,
            int count,
            final Environment env);

    /**
     * Finds an element that matches <code>item</code>.
     */
    Value find(
            final Value item,
            final Owner testProc,
            final Owner keyProc,
            int start,
            int end,
            final Environment env);

    /**
     * Returns the position of the first element that matches <code>item</code>.
     */
    Value position(final Value item,
            final Owner testProc,
            final Owner keyProc,
            int start,
            int end,
            final Environment env);

    /**
     * Reads the element at a position counted from this cell, which needs no walk through getCdr
     * at the call site.
     */
    Value get(int index);

    /**
     * Replaces the element at that position in place, so every list sharing the cell sees the
     * change.
     */
    Value set(int index, Value item);
}
