package unnamed;

/**
 * Displays a grid of children.
 * <p>
 * Only rows are accepted as children.
 */
public final class TableWidget extends BoxLayout {
	public TableWidget() {
		super(true);
	}

	public String getKind() {
		return "table";
	}
	
	/**
	 * Rows may differ in length; the widest row sets the count, and 0 when there are no rows.
	 */
	public int getColumnCount() {
		int maxColumnCount = 0;
		for (int i = 0; i < children.size(); ++i) {
			int columnCount = ((TableRow)getChild(i)).children.size();
			if (columnCount > maxColumnCount) {
				maxColumnCount = columnCount;
			}
		}
		return maxColumnCount;
	}
	
	/**
	 * All three insertion paths check the type, so the TableRow casts in this class hold.
	 */
	public void insertChild(int index, Component element) {
		if (!(element instanceof TableRow)) {
			throw new IllegalArgumentException("Only <tr> is authorized in <table>");
		}
		super.insertChild(index, element);
	}
	
	public void addChild(Component element) {
		if (!(element instanceof TableRow)) {
			throw new IllegalArgumentException("Only <tr> is authorized in <table>");
		}
		super.addChild(element);
	}
	
	public Component setChild(int index, Component element) {
		if (!(element instanceof TableRow)) {
			throw new IllegalArgumentException("Only <tr> is authorized in <table>");
		}
		return super.setChild(index, element);
	}
	
	boolean hasSelectableColumn(int pos) {
		// The column is selectable when it has a child which is stretchable
		int height = children.size();
		for (int y = 0; y < height; ++y) {
			TableRow row = (TableRow)getChild(y);
			// Rows shorter than pos are skipped.
			if (pos < row.children.size() && row.getChild(pos).isStretchable(false)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Gets the maximum width of specified column, given the available height.
	 */
	int maxWidth(int pos, int height, int maxWidth) {
		int maxColumnWidth = 0;
		for (int y = 0, rowCount = children.size(); y < rowCount; ++y) {
			TableRow row = (TableRow)getChild(y);
			
			// Skip rows that have no such column
			if (pos < row.children.size()) {
				int columnWidth = row.getChild(pos).getMinSize(height, maxWidth, false);
				if (maxColumnWidth < columnWidth) {
					maxColumnWidth = columnWidth;
				}
			}
		}
		return maxColumnWidth;
	}

	/**
	 * Gets the maximum height of specified column.
	 */
	int maxHeight(int pos, int width, int height) {
		int maxColumnHeight = 0;
		for (int y = 0, rowCount = children.size(); y < rowCount; ++y) {
			TableRow row = (TableRow)getChild(y);
				
			// Skip rows that have no such column
			if (pos < row.children.size()) {
				int columnHeight = row.getChild(pos).getPreferredSize(width, height, false);
				if (maxColumnHeight < columnHeight) {
					maxColumnHeight = columnHeight;
				}
			}
		}
		return maxColumnHeight;
	}

	Element create(Attributes context) {
		TableWidget element = new TableWidget();
		readAttributes(element, context);
		return element;
	}
}
