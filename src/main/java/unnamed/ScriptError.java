package unnamed;

/**
 * An unchecked error raised by the script engine.
 *
 */
public final class ScriptError extends RuntimeException {

    /**
     * Constructs a new <code>ScriptError</code> without a detail message.
     */
    public ScriptError() {
    }

    /**
     * Constructs a new <code>ScriptError</code> with a detail message.
     *
     * @param msg the message detailing the cause for the exception.
     */
    public ScriptError(final String msg) {
        // The message goes to RuntimeException. The error is unchecked, so script failures pass
        // through callers with no throws clause.
        super(msg);
    }
}
