package unnamed;

public final class ListIterator {
	private ConsCell cursor;
	public ListIterator(ConsCell arg) {
		this.cursor = arg;
	}
	public final boolean hasNext() {
		return cursor != Datum.EMPTY;
	}
	public final Datum next() {
		Datum op = cursor.getCar();
		cursor = cursor.getCdr();
		return op;
	}
	public final PropertyMap readMap() {
		PropertyMap m = new PropertyMap();
		while (hasNext()) {
			LispSymbol key = (LispSymbol) next();
			Datum lit = next();
			String v = lit instanceof Literal
					? ((Literal) lit).text
					: lit.toString();
			m.put(key.getName(), v);
		}
		return m;
	}
	public final String toString() {
		return cursor.toString();
	}
}
