/*
 * Checks the string built-ins of the script language: substrings and searching, replacing,
 * concatenating and formatting, case changes, comparisons, base64, stripping HTML and digests. It
 * also checks TextUtils.replaceAll directly. Most checks go through assertScript, which evaluates
 * a script in a fresh scope and compares the Java value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringFunctionsTest {
    /**
     * The script is the assertion message, so a failure names the expression.
     */
    private static void assertScript(Object expected, String script) {
        assertEquals(script, expected, Scripts.eval(script));
    }

    @Test
    public void substringAndIndexOf() {
        assertScript("world", "(substring \"hello world\" 6)");
        // The end index is exclusive: 1 to 3 gives "el".
        assertScript("el", "(substring \"hello\" 1 3)");
        // The needle comes first, the result is the zero-based position 3, and it is nil when the
        // needle is missing.
        assertScript(Integer.valueOf(3), "(index-of \"lo\" \"hello\")");
        assertNull(Scripts.eval("(index-of \"x\" \"hello\")"));
    }

    @Test
    public void stringReplaceCountsFromEitherEnd() {
        assertScript("f00 b00", "(string-replace \"o\" \"0\" \"foo boo\")");
        // :count 1 replaces only the first match, and with :from-end only the last.
        assertScript("f0o boo", "(string-replace \"o\" \"0\" \"foo boo\" :count 1)");
        assertScript("foo bo0", "(string-replace \"o\" \"0\" \"foo boo\" :count 1 :from-end t)");
    }

    @Test
    public void stringReplaceOfEmptyTextLeavesTheText() {
        // An empty search text changes nothing.
        assertScript("abc", "(string-replace \"\" \"x\" \"abc\")");
    }

    /**
     * The replacement contains the pattern itself, so the search must go on after the inserted
     * text. The timeout stops the test if it keeps finding what it just inserted.
     */
    @Test(timeout = 5000)
    public void replaceAllGoesOnAfterTheInsertedText() {
        assertEquals("a<{0}>b<{0}>", TextUtils.replaceAll("a{0}b{0}", "{0}", "<{0}>"));
    }

    @Test
    public void concatenateAndFormat() {
        assertScript("a1b2.5", "(concatenate \"a\" 1 \"b\" 2.5)");
        // Placeholders are numbered and may repeat, so {0} and {1} each appear twice.
        assertScript("a + 2 = a2", "(string-format \"{0} + {1} = {0}{1}\" \"a\" 2)");
    }

    @Test
    public void changeCase() {
        assertScript("HELLO", "(string-upcase \"hello\")");
        assertScript("hello", "(string-downcase \"HeLLo\")");
        assertScript("Hello Big World", "(string-capitalize \"hello big world\")");
        // :start 1 :end 3 changes only the characters at positions 1 and 2.
        assertScript("hELlo", "(string-upcase \"hello\" :start 1 :end 3)");
    }

    @Test
    public void compareStrings() {
        assertNotNull(Scripts.eval("(string-equal \"Abc\" \"aBC\")"));
        assertNull(Scripts.eval("(string= \"Abc\" \"aBC\")"));
        // :start1 1 compares the first string from its second character on.
        assertNotNull(Scripts.eval("(string= \"xabc\" \"abc\" :start1 1)"));
        // string< returns the index of the first difference, 2, rather than t.
        assertScript(Integer.valueOf(2), "(string< \"abc\" \"abd\")");
        assertNull(Scripts.eval("(string< \"abd\" \"abc\")"));
        // string-lessp ignores case, so "ABC" is still less than "abd" at index 2.
        assertScript(Integer.valueOf(2), "(string-lessp \"ABC\" \"abd\")");
        assertNotNull(Scripts.eval("(stringp \"x\")"));
        assertNull(Scripts.eval("(stringp 1)"));
    }

    @Test
    public void base64EncodesAndDecodes() {
        assertScript("aMOpbGxv", "(base64-encode \"h\u00e9llo\")");
        assertScript("h\u00e9llo", "(base64-decode \"aMOpbGxv\")");
        assertScript("hello world", "(base64-decode (base64-encode \"hello world\"))");
    }

    @Test
    public void purgeHtmlDropsTagsAndDecodesEntities() {
        // Tags are dropped, and named entities as well as decimal and hex numeric references are
        // decoded.
        assertScript("Fish & chips <3 AB \u00e9",
            "(purge-html \"<p>Fish &amp; <b>chips</b> &lt;3 &#65;&#x42; &eacute;</p>\")");
    }

    @Test
    public void digestsMatchKnownValues() {
        // The quotes are part of the Java string, so it reads as a string literal in the script.
        String fox = "\"The quick brown fox jumps over the lazy dog\"";
        // Digests come back as lowercase hex text.
        assertScript("d41d8cd98f00b204e9800998ecf8427e", "(md5 \"\")");
        assertScript("9e107d9d372bb6826bd81d3542a419d6", "(md5 " + fox + ")");
        assertScript("2fd4e1c67a2d28fced849ee1bb76e7391b93eb12", "(sha1 " + fox + ")");
        // base64 of de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9
        assertScript("3nybhbi3iqa8ino29wqQcBydtNk=", "(hmac-sha1 \"key\" " + fox + ")");
    }
}
