/*
 * Checks variable binding and assignment in scripts: defvar, setf on variables and on places such
 * as car, elt, getf, symbol-value and symbol-function, and places defined by defsetf.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Scripts.show;

import org.junit.Test;

/** defvar, setf on variables and places, defsetf. */
public class ScriptVariablesTest {

    @Test
    public void defvarSetsOnlyAnUnboundVariable() {
        // The second defvar finds v already bound and leaves it at 1.
        assertEquals("1", show("(defvar v 1) (defvar v 2) v"));
    }

    @Test
    public void setfAssignsVariablesAndPlaces() {
        assertEquals("(10 20 3)", show("(setf l (list 1 2 3)) (setf (car l) 10) (setf (elt l 1) 20) l"));
        // Setting the cdr replaces the whole tail, so (1 2 3) becomes (1 9).
        assertEquals("(1 9)", show("(setf l (list 1 2 3)) (setf (cdr l) '(9)) l"));
        assertEquals("(:a 1 :b 5)", show("(setf p (list :a 1 :b 2)) (setf (getf p :b) 5) p"));
        assertEquals("7", show("(setf (symbol-value 'x) 7) x"));
        assertEquals("6", show("(setf (symbol-function 'f) (lambda (a) (* a 3))) (f 2)"));
    }

    @Test
    public void setfInsideAFunctionChangesTheBindingItFinds() {
        // setf on the parameter a changes only that binding: f returns 5 and g stays 1.
        assertEquals("(5 1)", show("(defvar g 1) (defun f (a) (setf a 5) a) (list (f 0) g)"));
        // setf on a name with no binding inside the function leaves h readable at top level
        // afterwards.
        assertEquals("2", show("(defun f () (setf h 2)) (f) h"));
    }

    @Test
    public void defsetfDefinesAPlace() {
        // The short defsetf form makes (setf (head l) 99) call (set-head l 99).
        assertEquals("(99 2)", show("(defun head (l) (car l)) (defun set-head (l v) (setf (car l) v))"
            + " (defsetf head set-head) (setf l (list 1 2)) (setf (head l) 99) l"));
        // The long form gives a backquote template, which expands into a setf on the car of the
        // cdr.
        assertEquals("(1 42)", show("(defun second (l) (car (cdr l)))"
            + " (defsetf second (l) (v) `(setf (car (cdr ,l)) ,v)) (setf l (list 1 2)) (setf (second l) 42) l"));
    }
}
