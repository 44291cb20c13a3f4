package unnamed;

/**
 * A listener of the paint loop's ticks (ListenerRegistry); it is removed when it returns false.
 */
public interface Detachable {
	/**
	 * Return true to keep receiving ticks.
	 */
	boolean handleEvent(int elapsed);
}
