/*
 * Checks evaluation, symbol and equality built-ins, each script run in a fresh scope through
 * Scripts. show compares the printed result, and Scripts.eval with assertNull checks for nil,
 * since nil comes back as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Scripts.show;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** eval/apply/funcall, symbol functions, equality predicates, print. */
public class ScriptSymbolsTest {

    @Test
    public void evalApplyFuncall() {
        assertEquals("3", show("(eval '(+ 1 2))"));
        // apply spreads its last argument, so 1 and (2 3) become (+ 1 2 3), which is 6.
        assertEquals("6", show("(apply '+ 1 '(2 3))"));
        assertEquals("3", show("(funcall '+ 1 2)"));
        assertEquals("3", show("(funcall (lambda (a b) (+ a b)) 1 2)"));
    }

    @Test
    public void boundpAndSymbolValue() {
        assertEquals("t", show("(defvar c 11) (boundp 'c)"));
        assertNull(Scripts.eval("(boundp 'never-bound)"));
        assertEquals("11", show("(defvar c 11) (symbol-value 'c)"));
    }

    @Test
    public void symbolFunctionAndFmakunbound() {
        // A function made by defun is returned by symbol-function as a Closure.
        assertTrue(Scripts.eval("(defun sq (x) (* x x)) (symbol-function 'sq)") instanceof Closure);
        assertNull(Scripts.eval("(defun sq (x) (* x x)) (fmakunbound 'sq) (symbol-function 'sq)"));
    }

    @Test
    public void findSymbolGensymMakeSymbol() {
        // Quoting counter first in the same script interns it, so find-symbol finds it by its
        // name.
        assertEquals("counter", show("'counter (find-symbol \"counter\")"));
        assertNull(Scripts.eval("(find-symbol \"no-such-symbol-anywhere\")"));
        // Each gensym call makes a different symbol, so eq gives nil.
        assertNull(Scripts.eval("(eq (gensym) (gensym))"));
        assertEquals("abc", show("(make-symbol \"abc\")"));
    }

    @Test
    public void equalityAndAtom() {
        assertEquals("t", show("(eq 'a 'a)"));
        assertEquals("t", show("(eql 1 1)"));
        // eq compares identity, so two fresh lists with the same items differ, while equal below
        // compares their contents.
        assertNull(Scripts.eval("(eq (list 1) (list 1))"));
        assertEquals("t", show("(equal (list 1 2) (list 1 2))"));
        assertEquals("t", show("(atom 1)"));
        assertNull(Scripts.eval("(atom (list 1))"));
    }

    @Test
    public void listsOfDifferentLengthAreNotEqual() {
        assertNull(Scripts.eval("(equal (list 1 2) (list 1 2 3))"));
    }

    @Test
    public void printWritesTheValueAndReturnsIt() {
        // System.out is saved so the finally block can put it back even when the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            assertEquals("(1 \"a\")", show("(print (list 1 \"a\"))"));
        } finally {
            System.setOut(out);
        }
        // print writes a newline and a space before the readable form, with strings in quotes.
        assertEquals("\n (1 \"a\")", buffer.toString());
    }
}
