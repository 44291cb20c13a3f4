/*
 * Unchecked exception with a no-argument and a message constructor.
 */
package unnamed;

public final class ScriptException extends RuntimeException {

    public ScriptException() {
        super();
    }

    public ScriptException(String msg) {
        super(msg);
    }

}
