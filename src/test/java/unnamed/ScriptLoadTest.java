/*
 * Mounts the program's file systems over a temp folder once, writes script and data files through
 * FileManager, then loads them from scripts. The :cons format reads each line as a name and value
 * pair and binds the name. save-values writes variables in that same form, so load reads them
 * back. A missing file gives nil only with :if-does-not-exist nil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * load (default and :cons external formats) and save-values, on the file
 * systems Main.init mounts (TestHost puts the disk in a temp folder).
 */
public class ScriptLoadTest {
    @ClassRule
    public static final TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void mount() throws Exception {
        // Started once; each test writes its files under /scriptload on this disk.
        TestHost.start(temp.newFolder("host"), null);
    }

    private static void write(String path, String text) throws IOException {
        // Writing through the program's own file layer lets load find the file at the same path.
        OutputStream out = FileManager.openOutputStream(path);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadEvaluatesAScriptFile() throws IOException {
        write("/scriptload/lib.clme", "(defvar loaded-x 42)\n(defun loaded-f (a) (+ a loaded-x))");
        // loaded-f adds the loaded loaded-x, so 1 + 42 = 43.
        assertEquals(new Integer(43), Scripts.eval("(load \"/scriptload/lib.clme\") (loaded-f 1)"));
    }

    @Test
    public void loadConsFormatBindsEachPair() throws IOException {
        write("/scriptload/data.cons", "(alpha 1)\n(beta \"two\")\n(gamma (1 2 3))\n");
        // gamma gets the list (1 2 3) as written in the file.
        assertEquals("(1 \"two\" (1 2 3))", String.valueOf(Scripts.eval(
            "(load \"/scriptload/data.cons\" :external-format :cons) (list alpha beta gamma)")));
    }

    @Test
    public void saveValuesWritesPairsThatTheConsFormatLoadsBack() {
        Scripts.eval("(defvar sv1 5) (defvar sv2 \"s\") (defvar sv3 '(a \"b\" 3))"
            + " (save-values \"/scriptload/saved.cons\" 'sv1 'sv2 'sv3)");
        // Round trip: the strings keep their quotes, and the nested list keeps the symbol a, the
        // string "b" and 3.
        assertEquals("(5 \"s\" (a \"b\" 3))", String.valueOf(Scripts.eval(
            "(load \"/scriptload/saved.cons\" :external-format :cons) (list sv1 sv2 sv3)")));
    }

    @Test
    public void missingFile() {
        // With :if-does-not-exist nil, a missing file is no error and load gives nil.
        assertNull(Scripts.eval("(load \"/scriptload/missing.clme\" :if-does-not-exist nil)"));
        try {
            Scripts.eval("(load \"/scriptload/missing.clme\")");
            fail();
        } catch (EvaluationException e) {
            // Without that option, the cause of the EvaluationException is a
            // FileNotFoundException.
            assertTrue(e.cause instanceof FileNotFoundException);
        }
    }
}
