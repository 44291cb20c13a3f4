/*
 * Checks the forms for binding, branching, sequencing, looping and logic by comparing printed
 * results from Scripts.show; forms that yield nil are checked as a null from Scripts.eval.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Scripts.show;

import org.junit.Test;

/** let/let*, conditionals, sequencing, loops, and/or/not. */
public class ScriptControlTest {

    @Test
    public void letBindsInParallelAndLetStarInSequence() {
        assertEquals("(1 2)", show("(let ((a 1) (b 2)) (list a b))"));
        assertEquals("(1 2)", show("(let* ((a 1) (b (+ a 1))) (list a b))"));
        // let evaluates all its inits before binding any, so b gets the outer a (1), not 5.
        assertEquals("1", show("(defvar a 1) (let ((a 5) (b a)) b)"));
    }

    @Test
    public void conditionalsPickTheirBranch() {
        assertEquals("2", show("(if nil 1 2)"));
        assertEquals("2", show("(when t 1 2)"));
        assertNull(Scripts.eval("(unless t 1)"));
        assertEquals("b", show("(cond ((= 1 2) 'a) ((= 1 1) 'b))"));
        assertEquals("mid", show("(case 3 ((1 2) 'low) ((3 4) 'mid) (otherwise 'high))"));
        // t works as an otherwise clause: 9 matches neither key list.
        assertEquals("high", show("(case 9 ((1 2) 'low) (t 'high))"));
    }

    @Test
    public void prognAndProg1() {
        assertEquals("3", show("(progn 1 2 3)"));
        assertEquals("1", show("(prog1 1 2 3)"));
    }

    @Test
    public void loops() {
        assertEquals("10", show("(let ((s 0)) (dotimes (i 5) (setf s (+ s i))) s)"));
        assertEquals("(3 2 1)", show("(let ((s nil)) (dolist (x '(1 2 3)) (push x s)) s)"));
        // do* steps in order, so acc conses the already-stepped i: i=1 gives (1), i=2 gives (2 1),
        // i=3 gives (3 2 1), and then the end test returns acc.
        assertEquals("(3 2 1)", show("(do* ((i 0 (+ i 1)) (acc nil (cons i acc))) ((= i 3) acc))"));
        assertEquals("3", show("(let ((i 0)) (while (< i 3) (setf i (+ i 1))) i)"));
    }

    @Test
    public void andOrNot() {
        assertEquals("3", show("(and 1 2 3)"));
        // and stops at the first nil, so the undefined function is never called; or likewise stops
        // at 2.
        assertNull(Scripts.eval("(and 1 nil (undefined-function-never-called))"));
        assertEquals("2", show("(or nil 2 (undefined-function-never-called))"));
        assertEquals("t", show("(not nil)"));
    }
}
