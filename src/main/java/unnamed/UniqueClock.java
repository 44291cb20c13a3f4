package unnamed;

/**
 * Clock readings for names and ids.
 */
public final class UniqueClock {
    private static long last;

    private UniqueClock() {
    }

    /** The current time in milliseconds, greater than any value returned before. */
    public static synchronized long uniqueMillis() {
        long now = Platform.currentTimeMillis();
        // If the clock has not moved or went back, this steps one past the last value. For
        // example, last 1000 and now 1000 give 1001.
        if (now <= last) {
            now = last + 1;
        }
        return last = now;
    }

    /** The current time in seconds. */
    public static int nowSeconds() {
        // Not tied to uniqueMillis, so two calls may return the same second.
        return (int) (Platform.currentTimeMillis() / 1000);
    }
}
