/*
 * The interpreter's empty-list value, which acts as an operand, a list pair and a symbol named nil
 * at once. Reading operations such as car, cdr, copying, searching and indexing return nil itself,
 * so walking past the end of a list keeps yielding nil. Operations that would mutate it throw
 * IllegalArgumentException.
 */
package unnamed;

public final class NilValue
implements Operand,
Pair,
LispSymbol {
	NilValue() {
	}

	public final boolean isNil() {
		return true;
	}

	public final String getLabel() {
		return "nil";
	}

	public final String getName() {
		return "nil";
	}

	public final Value getSource() {
		return this;
	}

	/**
	 * Equality is identity.
	 */
	public final boolean equals(Object object) {
		if (this == object)
			return true;
		return false;
	}

	/**
	 * Evaluates to itself.
	 */
	public final Value apply(Environment environment) {
		return this;
	}

	/**
	 * Unwrapping to a Java value gives null.
	 */
	public final Object getValue() {
		return null;
	}

	public final String toString() {
		return "nil";
	}

	public final int size() {
		return 0;
	}

	public final Sequence copy() {
		return this;
	}

	public final Value getCar() {
		return this;
	}

	public final Value setCar(Value value) {
		throw new IllegalArgumentException("nil");
	}

	public final Pair getCdr() {
		return this;
	}

	public final Pair setCdr(Pair pair) {
		throw new IllegalArgumentException("nil");
	}

	public final Pair last(int index) {
		return this;
	}

	public final Pair nthcdr(int count) {
		return this;
	}

	public final Pair nconc(Pair pair) {
		// Appending to the empty list yields the appended list itself.
		return pair;
	}

	public final Pair member(Value value, Owner owner, Owner otherOwner, Environment environment) {
		return this;
	}

	public final Pair push(Value value) {
		throw new IllegalArgumentException("nil");
	}

	public final Sequence reversedCopy() {
		return this;
	}

	public final Sequence reverse() {
		return this;
	}

	public final Sequence delete(Value value, Owner owner, Owner otherOwner, int start, int end, int count, Environment environment) {
		return this;
	}

	/**
	 * Searches return nil, meaning not found.
	 */
	public final Value find(Value value, Owner owner, Owner otherOwner, int start, int end, Environment environment) {
		return this;
	}

	public final Value position(Value value, Owner owner, Owner otherOwner, int start, int end, Environment environment) {
		return this;
	}

	public final Value get(int index) {
		return this;
	}

	public final Value set(int index, Value value) {
		throw new IllegalArgumentException("nil");
	}
}
