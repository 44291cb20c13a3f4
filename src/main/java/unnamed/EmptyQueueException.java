/*
 * An unchecked exception that adds nothing to RuntimeException.
 */
package unnamed;

public final class EmptyQueueException extends RuntimeException {
}
