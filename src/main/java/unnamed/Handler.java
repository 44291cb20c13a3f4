package unnamed;

/**
 * An event handler that a component fires.
 */
public interface Handler {
	/**
	 * Receives the component that fired the event and the info object passed with it.
	 */
	void fire(Component component, Object info);
}
