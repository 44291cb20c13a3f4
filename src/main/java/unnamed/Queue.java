package unnamed;

import java.util.Vector;

/**
 * Simple queue data structure built on top of Vector.
 */
public final class Queue extends Vector {
	public synchronized Object enqueue(Object object) {
		addElement(object);
		return object;
	}
	
	/**
	 * Removes from the front (FIFO). When empty it throws EmptyQueueException instead of returning
	 * null.
	 */
	public synchronized Object dequeue() {
		if (size() == 0) {
			throw new EmptyQueueException();
		}
		Object head = elementAt(0);
		removeElementAt(0);
		return head;
	}
}
