package unnamed;

/**
 * A list that names are added to: attribute names, file names.
 */
public interface NameList {
	boolean addElement(Object obj);

	boolean addAll(Object[] array);

	int size();

	Object[] toArray(Object[] array);
}
