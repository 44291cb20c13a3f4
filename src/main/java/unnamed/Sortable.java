package unnamed;

/**
 * An object that the default ordering compares.
 */
public interface Sortable {
	int getSortKey();
}
