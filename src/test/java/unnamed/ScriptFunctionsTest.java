/*
 * Checks defun, lambda lists with &optional defaults, &rest and &key, defmacro with a backquoted
 * body, and quote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Scripts.show;

import org.junit.Test;

/** defun, lambda lists, defmacro with backquote, quoting. */
public class ScriptFunctionsTest {

    @Test
    public void defunDefinesAFunction() {
        // Both arguments are integers, so the result is an Integer.
        assertEquals(new Integer(49), Scripts.eval("(defun sq (x) (* x x)) (sq 7)"));
    }

    @Test
    public void lambdaListBindsOptionalRestAndKeyArguments() {
        assertEquals("(1 10 nil)", show("(funcall (lambda (a &optional (b 10) &rest r) (list a b r)) 1)"));
        assertEquals("(1 2 (3 4))", show("(funcall (lambda (a &optional (b 10) &rest r) (list a b r)) 1 2 3 4)"));
        assertEquals("(1 5)", show("(funcall (lambda (&key (x 1) y) (list x y)) :y 5)"));
        // With &rest and &key together, the keyword pair also stays in the rest list: r is (:k 3)
        // and k is 3.
        assertEquals("(1 (:k 3) 3)", show("(funcall (lambda (a &rest r &key k) (list a r k)) 1 :k 3)"));
    }

    @Test(expected = EvaluationException.class)
    public void unknownKeyArgumentIsRejected() {
        // Only :x is declared, so :z makes the call fail.
        Scripts.eval("(funcall (lambda (&key x) x) :z 1)");
    }

    @Test
    public void defmacroExpandsItsBackquotedBody() {
        assertEquals(new Integer(11), Scripts.eval(
            "(defmacro inc (v) `(setf ,v (+ ,v 1))) (defvar n 10) (inc n) n"));
        assertEquals("(1 3 (4 5))", show(
            "(defmacro m (a &optional (b 2) &rest more) `(list ,a ,b ',more)) (m 1 3 4 5)"));
        assertEquals("(1 4)", show("(defmacro k (&key (a 1) b) `(list ,a ,b)) (k :b 4)"));
    }

    @Test
    public void quoteAndBackquoteLeaveFormsUnevaluated() {
        assertEquals("x", show("(defvar x 5) 'x"));
        // ,@ splices (4 5) into the list instead of nesting it.
        assertEquals("(a 3 4 5)", show("`(a ,(+ 1 2) ,@(list 4 5))"));
    }
}
