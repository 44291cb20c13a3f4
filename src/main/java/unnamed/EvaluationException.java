/*
 * Runtime exception for evaluation failures that holds either a plain message or a wrapped
 * exception, taking that exception's message, or its class name when the message is null or empty.
 */
package unnamed;

public final class EvaluationException extends RuntimeException {
    public Exception cause = null;
    public EvaluationException(String message) {
        super(message);
    }
    public EvaluationException(Exception cause) {
        super((cause.getMessage() == null ||
                cause.getMessage().length() == 0) ?
                (cause.getClass().getName()) :
                cause.getMessage());
        this.cause = cause;
    }
    @Override
    public void printStackTrace() {
        if (cause != null) {
            System.out.print("Caused by: ");
        }
    }
}
