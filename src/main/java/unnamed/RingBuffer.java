/*
 * Bare int-array holder with head, tail and size fields, no methods.
 */
package unnamed;

final class RingBuffer {
	int[] data;
	int head;
	int tail;
	int size;

	public RingBuffer() { }
}
