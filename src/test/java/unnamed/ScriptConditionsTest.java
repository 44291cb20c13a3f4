/*
 * Checks how script conditions are signalled, caught and passed out. handler-case clauses select
 * by condition type, and ignore-errors turns an error into nil. An uncaught error leaves
 * Scripts.eval as an EvaluationException whose cause is a Java exception of a matching class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Scripts.show;

import org.junit.Test;

/** error, ignore-errors, handler-case, condition-message, and errors reaching the caller. */
public class ScriptConditionsTest {

    /** Runs a script that must fail and returns the cause the caller gets. */
    private static Exception failure(String source) {
        // Only an EvaluationException is taken here; any other exception ends the test as an
        // error.
        try {
            Scripts.eval(source);
        } catch (EvaluationException e) {
            assertTrue(e.cause != null);
            return e.cause;
        }
        // Reached only when the script returned normally; the return after fail is there for the
        // compiler.
        fail("no error from " + source);
        return null;
    }

    @Test
    public void handlerCaseCatchesAnError() {
        assertEquals("boom", show("(handler-case (error \"boom\") (error (e) (condition-message e)))"));
        // A clause type (or a b) matches either type, and error with a symbol first signals that
        // condition type with the message.
        assertEquals("bad", show("(handler-case (error 'type-error \"bad\") ((or io-error type-error) (e) (condition-message e)))"));
        // car of a number signals a type-error.
        assertEquals("caught", show("(handler-case (car 5) (type-error (e) 'caught))"));
        // Without an error, :no-error gets the form's value, so 5 becomes (5 5).
        assertEquals("(5 5)", show("(handler-case 5 (:no-error (v) (list v v)))"));
    }

    @Test
    public void handlerCaseRethrowsAConditionNoClauseMatches() {
        Exception cause = failure("(handler-case (error \"x\") (io-error (e) 'no))");
        // A plain (error "x") comes out as exactly Exception, not a subclass.
        assertEquals(Exception.class, cause.getClass());
        assertEquals("x", cause.getMessage());
    }

    @Test
    public void ignoreErrorsGivesNil() {
        assertNull(Scripts.eval("(ignore-errors (error \"x\") 1)"));
        assertEquals("1", show("(ignore-errors 1)"));
    }

    @Test
    public void errorReachesTheCallerWithItsCause() {
        Exception cause = failure("(error 'type-error \"bad type\")");
        // A script type-error reaches Java as a ClassCastException.
        assertTrue(cause instanceof ClassCastException);
        assertEquals("bad type", cause.getMessage());
    }

    @Test
    public void unboundVariable() {
        assertTrue(failure("(+ 1 undefined-var)") instanceof UnboundVariableException);
        assertEquals("Unbound variable: undefined-var",
            show("(handler-case undefined-var (unbound-variable (e) (condition-message e)))"));
    }

    @Test
    public void undefinedFunction() {
        // An undefined function reaches the caller as a ScriptException, yet scripts catch it as
        // undefined-function.
        assertTrue(failure("(undefined-fun 1)") instanceof ScriptException);
        assertEquals("undef", show("(handler-case (undefined-fun) (undefined-function (e) 'undef))"));
    }
}
