/*
 * Wraps an Exception as an unchecked one whose message and text come from the wrapped cause;
 * printStackTrace prints nothing.
 */
package unnamed;

final class ScriptLoadException extends RuntimeException {
    private Exception cause;

    public ScriptLoadException(Exception cause) {
        this.cause = cause;
    }

    /**
     * Falls back to the cause's class name when its message is null or empty.
     */
    public final String getMessage() {
        String message = this.cause.getMessage();
        if (message == null || message.length() == 0) {
            message = this.cause.getClass().getName();
        }
        return message;
    }

    public final void printStackTrace() {
    }

    public final String toString() {
        return this.cause.toString();
    }
}
