package unnamed;

/**
 * Thrown when a script reads a variable that has no value.
 */
public final class UnboundVariableException extends RuntimeException {
    /**
     * Unchecked, so evaluation code can throw it without declaring it.
     */
    public UnboundVariableException() {
    }

    public UnboundVariableException(String message) {
        super(message);
    }
}
