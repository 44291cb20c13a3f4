package unnamed;

/**
 * An ordering for ArrayUtils.sort.
 */
public interface Comparator {
	/**
	 * Negative, zero or positive as left sorts before, with or after right.
	 */
	int compare(Object left, Object right);
}
