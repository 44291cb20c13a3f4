/*
 * Checks the script language's number functions through Scripts.eval. Integer arguments give
 * Integer results, and one float argument turns the result into a Float. Comparisons treat 2 and
 * 2.0 alike, and a non-number raises a type-error whose message a script can read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MiscFunctionsTest {
    /**
     * The script is the assertion message, so a failure names the expression; equality also
     * compares boxed types, so Integer 6 never equals Float 6.0.
     */
    private static void assertScript(Object expected, String script) {
        assertEquals(script, expected, Scripts.eval(script));
    }

    @Test
    public void integerArithmeticStaysInteger() {
        assertScript(Integer.valueOf(6), "(+ 1 2 3)");
        assertScript(Integer.valueOf(5), "(- 10 3 2)");
        assertScript(Integer.valueOf(-4), "(- 4)");
        assertScript(Integer.valueOf(24), "(* 2 3 4)");
        // Integer division truncates: 7 / 2 gives 3, not 3.5.
        assertScript(Integer.valueOf(3), "(/ 7 2)");
        // The result takes the divisor's sign: -7 = 3 * (-3) + 2, so 2, not -1.
        assertScript(Integer.valueOf(2), "(mod -7 3)");
    }

    @Test
    public void aFloatArgumentMakesAFloat() {
        assertScript(Float.valueOf(3.5f), "(+ 1 2.5)");
        assertScript(Float.valueOf(3.5f), "(/ 7.0 2)");
        assertScript(Float.valueOf(1.5f), "(mod 7.5 2)");
        assertScript(Float.valueOf(3.0f), "(float 3)");
        // truncate goes toward zero, so -3.7 gives -3 (rounding down would give -4), and the
        // result is an Integer again.
        assertScript(Integer.valueOf(-3), "(truncate -3.7)");
    }

    @Test
    public void comparisonsMixIntegersAndFloats() {
        // Predicates give non-nil for true and nil (null) for false, so only nullness is checked.
        assertNotNull(Scripts.eval("(< 1 2.5 3)"));
        assertNotNull(Scripts.eval("(= 2 2.0)"));
        assertNotNull(Scripts.eval("(<= 1 1 2)"));
        // 3 > 1 holds but 1 > 2 fails, so the whole chain is nil.
        assertNull(Scripts.eval("(> 3 1 2)"));
        assertNull(Scripts.eval("(>= 2 2 3)"));
        // Nil although each pair of neighbours differs, because the first and last arguments are
        // both 1.
        assertNull(Scripts.eval("(/= 1 2 1)"));
    }

    @Test
    public void singleNumberFunctions() {
        assertScript(Integer.valueOf(5), "(1+ 4)");
        assertScript(Float.valueOf(3.5f), "(1- 4.5)");
        assertScript(Integer.valueOf(1), "(min 3 1 2)");
        assertScript(Float.valueOf(2.5f), "(max 1 2.5)");
        assertScript(Integer.valueOf(3), "(abs -3)");
        assertNotNull(Scripts.eval("(zerop 0.0)"));
        assertNotNull(Scripts.eval("(numberp 1)"));
        assertNull(Scripts.eval("(numberp \"1\")"));
    }

    @Test
    public void aNonNumberIsATypeError() {
        assertScript("\"a\" is not a number.",
            "(handler-case (+ 1 \"a\") (type-error (c) (condition-message c)))");
    }
}
