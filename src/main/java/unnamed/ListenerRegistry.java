package unnamed;

import java.util.Vector;

/**
 * Registry of listeners notified of events; a listener that returns false
 * when notified is removed.
 */
public final class ListenerRegistry {
	private static final Vector listeners = new Vector(1);

	private ListenerRegistry() {
	}

	public static void addListener(Detachable l) {
		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.addElement(l);
		}
	}

	public static void removeListener(Detachable l) {
		listeners.removeElement(l);
	}

	public static void clearListeners() {
		listeners.removeAllElements();
	}

	static void dispatch(int event) {
		// Walks from the end, so removing the listener just notified does not shift the indexes
		// still to be visited.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			Detachable listener;
			if (!(listener = (Detachable) listeners.elementAt(i)).handleEvent(event))
				removeListener(listener);
		}
	}
}
