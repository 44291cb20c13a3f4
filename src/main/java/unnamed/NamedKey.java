package unnamed;

/**
 * Represents a keyword, written with a leading colon.
 */
public final class NamedKey extends PlainNode implements Operand {

	/**
	 * Hash code of the string representation.
	 */
	private int hash;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            of this keyword
	 */
	NamedKey(String name) {
		super(name);
		// Cached once from the colon-prefixed text. equals compares name, and equal names give
		// equal prefixed strings, so the hash stays consistent with equals.
		hash = toString().hashCode();
	}

	public final boolean equals(final Object o) {
		if (o == this)
			return true;
		else if (o instanceof NamedKey)
			return super.name.equals(((NamedKey) o).name);
		else
			return false;
	}

	/**
	 * Indicates that this object is a keyword.
	 * 
	 * @return always true
	 */
	public final boolean isKeyword() {
		return true;
	}

	/**
	 * Returns this same instance as the source operand for this object.
	 * 
	 * @return this object
	 */
	public final Value getSource() {
		return this;
	}

	public final String toString() {
		return ":" + super.toString();
	}

	public final int hashCode() {
		return hash;
	}

}
