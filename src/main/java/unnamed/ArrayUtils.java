/*
 * Static array helpers: a linear search by equality, an in-place quicksort driven by a Comparator,
 * and a random shuffle of an index range. sort substitutes the default comparator for null and
 * hands the whole array to the recursive quickSort, while shuffle works alone with a fresh Random
 * per call.
 */
package unnamed;

import java.util.Random;

/**
 * Provide static helpers for arrays
 *
 */
public final class ArrayUtils {
    private static final Comparator DEFAULT_COMPARATOR =
        new DefaultComparator();
        
    private ArrayUtils() {
        //
    }
    
    /**
     * Returns the first index whose element equals object by equals(), or where both are null, and
     * -1 when absent, including for an empty array.
     */
    public static int indexOf(final Object[] array,
        final Object object) {
        for (int i = 0; i < array.length; i++)
            if (object == null ? array[i] == null
                : object.equals(array[i]))
            return i;
        return -1;
    }

    /**
    * Sort an array, comparing using the default comparator
    *
    * @param array The array to sort
    */
    public static void sort(final Object[] array) {
        sort(array, null);
    }
    
    /**
     * Sort an array, using a specified ordering
     *
     * @param array The array to sort
     */
    public static void sort(final Object[] array,
        Comparator comparator) {
        int from = 0;
        int to = array.length;
        if (from > to)
            throw new IllegalArgumentException("Invalid array indexes " +"(" + from + " > " + to + ")");
        if (to > array.length)
            throw new ArrayIndexOutOfBoundsException(to);
        if (comparator == null) comparator = DEFAULT_COMPARATOR;
        
        // Arrays of zero or one element are left untouched; quickSort takes inclusive bounds,
        // hence to - 1.
        if (from < to - 1) quickSort(array, from, to - 1, comparator);
    }
    
    private static void quickSort(final Object[] array,
        final int from,
        final int to,
        final Comparator comparator) {
        int i = from;
        int j = to;
        // Shift binds looser than +, so this is the middle index (i + j) / 2; e.g. from 0, to 4
        // picks index 2.
        final Object pivot = array[i + j >> 1];
        while (true) {
            while (comparator.compare(array[i], pivot) < 0) i++;
            while (comparator.compare(array[j], pivot) > 0) j--;
            if (i >= j) break;
            final Object interchange = array[i];
            array[i++] = array[j];
            array[j--] = interchange;
        }
        if (from < j) quickSort(array, from, j, comparator);
        if (j + 1 < to) quickSort(array, j + 1, to, comparator);
    }
    
    /**
     * Randomize an array
     *
     * @param array The array to randomize
     * @param from The start index
     * @param to the end index
     */
    public static void shuffle(final Object[] array,
        final int from,
        int to) {
        if (from > to)
            throw new IllegalArgumentException("Invalid array indexes " + "(" + from + " > " + to + ")");
        if (from < 0 || to > array.length)
            throw new ArrayIndexOutOfBoundsException((from < 0) ? from : to);
        final Random random = new Random();
        // Fisher-Yates over the half-open range [from, to): each pass swaps a random slot into the
        // last free position and shrinks to; e.g. from 2, to 5 first fills index 4 from one of
        // indexes 2 to 4.
        for (; to > from + 1; to--) {
            // Masking the sign bit keeps next non-negative so the modulo below yields 0 to to -
            // from - 1.
            final int next = random.nextInt() & 0x7fffffff;
            final int last = to - 1;
            final int pick = from + next % (to - from);
            final Object interchange = array[last];
            array[last] = array[pick];
            array[pick] = interchange;
        }
    }
}
