/*
 * Mutable holder pairing a Thread with an integer count, starting at null and zero.
 */
package unnamed;

public final class ThreadSlot {
	public Thread thread = null;
	public int holdCount = 0;
}
