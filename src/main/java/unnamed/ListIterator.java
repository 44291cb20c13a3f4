/*
 * Walks a chain of Pair cells, returning each car and moving to the cdr, until the cursor equals
 * Value.EMPTY.
 */
package unnamed;

public final class ListIterator {
	private Pair cursor;
	public ListIterator(Pair arg) {
		this.cursor = arg;
	}
	public final boolean hasNext() {
		return cursor != Value.EMPTY;
	}
	public final Value next() {
		Value op = cursor.getCar();
		cursor = cursor.getCdr();
		return op;
	}
	/**
	 * Reads entries two at a time, a symbol key then its value; string values keep their raw text,
	 * and other values use toString.
	 */
	public final Properties readMap() {
		Properties m = new Properties();
		while (hasNext()) {
			LispSymbol key = (LispSymbol) next();
			Value lit = next();
			String v = lit instanceof StringValue
					? ((StringValue) lit).text
					: lit.toString();
			m.put(key.getName(), v);
		}
		return m;
	}
	public final String toString() {
		return cursor.toString();
	}
}
