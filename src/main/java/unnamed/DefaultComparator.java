/*
 * Orders nulls after every non-null, Strings lexicographically and other objects by their integer
 * Sortable key; comparing a String with any other type throws ClassCastException.
 */
package unnamed;

final class
DefaultComparator
    implements Comparator
{
    public final int
    compare(Object one, Object another)
    {
        if (one == another) {
            return 0;
        }
        if (one == null) {
            return 1;
        }
        if (another == null) {
            return -1;
        }

        if (one instanceof String) {
            return ((String)one).compareTo((String)another);
        } else {
            int left = ((Sortable)one).getSortKey();
            int right = ((Sortable)another).getSortKey();
            return left < right ? -1 : (left == right ? 0 : 1);
        }
    }
}
