package unnamed;

/**
 * A checked exception that carries the exception that caused it.
 */
public class WrappedException extends Exception {
	/**
	 * A field of its own; the message is not taken from the cause.
	 */
	public final Exception cause;

	public WrappedException(String message, Exception cause) {
		super(message);
		this.cause = cause;
	}
}
