package unnamed;

/**
 * A row of a table ("tr"): a horizontal box whose cells are sized by the table's columns.
 */
public final class TableRow extends BoxLayout {
	public TableRow() {
		// false gives the horizontal box of a row.
		super(false);
	}

	public String getKind() {
		return "tr";
	}

	Element create(Attributes attrs) {
		TableRow row = new TableRow();
		readAttributes(row, attrs);
		return row;
	}
}
