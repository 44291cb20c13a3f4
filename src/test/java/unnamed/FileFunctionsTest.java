/*
 * Checks the file built-ins by running scripts through Scripts.eval and comparing their answers
 * with the files the host keeps in a temporary folder, which TestHost.diskFile reaches. One
 * class-wide temporary folder holds both the host folder and a www folder served by a
 * LocalServerProcess, so a copy from a URL is tested next to copies from disk and from the
 * program's own files. The tests share the host folder and what they write into it, and each test
 * writes under paths no other test uses. The restart test moves the host to another folder and
 * root, then puts it back before it ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 6: the file built-ins and the mounted file systems, from scripts. */
public class FileFunctionsTest {
    /**
     * The rule deletes the whole tree after the class, so neither the host files nor the served
     * files need cleaning up here.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File folder;
    private static LocalServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        folder = tmp.newFolder("host");
        server = new LocalServerProcess(tmp.newFolder("www"));
        // The host folder and www are siblings under the rule's root, so the served file is
        // written relative to that root.
        write(new File(tmp.getRoot(), "www/remote.txt"), "from the server");
        // The host starts with a null root, the disk-backed case that the restart test sets
        // against the RMS root.
        TestHost.start(folder, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        TestHost.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parents, so a nested path such as www/remote.txt can be written in one
        // call.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static String read(File file) throws Exception {
        InputStream in = new java.io.FileInputStream(file);
        // Sizes the buffer by the file's length; the loop is needed because one read may return
        // fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        int n = 0;
        while (n < data.length) {
            n += in.read(data, n, data.length - n);
        }
        in.close();
        return new String(data, "UTF-8");
    }

    private static void writeDisk(String path, String text) throws Exception {
        // Puts a file where scripts see the given path, by mapping that path through
        // TestHost.diskFile onto the shared host folder.
        write(TestHost.diskFile(folder, path), text);
    }

    @Test
    public void sizesAreThoseOfTheDisk() {
        // The built-ins answer Integer objects; only their order is checked, since a real disk's
        // free space keeps changing.
        int available = ((Integer) Scripts.eval("(available-size)")).intValue();
        int total = ((Integer) Scripts.eval("(total-size)")).intValue();
        assertTrue(available > 0);
        assertTrue(total >= available);
    }

    @Test
    public void fileExistPSeesFilesAndFolders() throws Exception {
        writeDisk("/exist/a.txt", "a");
        assertNotNull(Scripts.eval("(file-exist-p \"/exist/a.txt\")"));
        // A trailing slash names a folder.
        assertNotNull(Scripts.eval("(file-exist-p \"/exist/\")"));
        // No test writes /splash.png, yet it is found, so file-exist-p also reaches files outside
        // the disk folder.
        assertNotNull(Scripts.eval("(file-exist-p \"/splash.png\")"));
        assertNull(Scripts.eval("(file-exist-p \"/exist/b.txt\")"));
    }

    @Test
    public void lsListsTheChildrenOfAFolder() throws Exception {
        writeDisk("/listed/a.txt", "a");
        writeDisk("/listed/sub/b.txt", "b");
        String list = String.valueOf(Scripts.eval("(ls \"/listed/\")"));
        // Folders are listed with a trailing slash; the count of 2 shows that ls gives direct
        // children only, and not sub/b.txt.
        assertTrue(list, list.indexOf("\"a.txt\"") != -1);
        assertTrue(list, list.indexOf("\"sub/\"") != -1);
        assertEquals(Integer.valueOf(2), Scripts.eval("(length (ls \"/listed/\"))"));
        // With :if-does-not-exist nil, a missing folder answers nil instead of raising an error.
        assertNull(Scripts.eval("(ls \"/no-such-folder/\" :if-does-not-exist nil)"));
    }

    @Test
    public void fileCopyFromAFileTheJarAndAUrl() throws Exception {
        writeDisk("/copy/source.txt", "copied text");
        Scripts.eval("(file-copy \"/copy/source.txt\" \"/copy/target.txt\")");
        assertEquals("copied text", read(TestHost.diskFile(folder, "/copy/target.txt")));

        // A target ending in a slash is a folder, so the copy keeps the source's name; no test
        // writes config.properties.
        Scripts.eval("(file-copy \"/config.properties\" \"/copy/\")");
        Properties copied = new Properties();
        InputStream in = new java.io.FileInputStream(TestHost.diskFile(folder, "/copy/config.properties"));
        copied.load(in);
        in.close();
        assertEquals("http://127.0.0.1:8765/stats", copied.getProperty("STATS_SERVER_URL"));

        // The copy from the server's URL also lands under its own name, as /copy/remote.txt.
        Scripts.eval("(file-copy \"" + server.url + "remote.txt\" \"/copy/\")");
        assertEquals("from the server", read(TestHost.diskFile(folder, "/copy/remote.txt")));
    }

    @Test
    public void fileDeleteRemovesAFileOrAFolder() throws Exception {
        writeDisk("/trash/a.txt", "a");
        writeDisk("/trash/sub/b.txt", "b");
        assertNotNull(Scripts.eval("(file-delete \"/trash/a.txt\")"));
        assertFalse(TestHost.diskFile(folder, "/trash/a.txt").exists());
        // Deleting a folder removes its files and subfolders with it; a second delete of the
        // folder, now gone, answers nil.
        assertNotNull(Scripts.eval("(file-delete \"/trash/\")"));
        assertFalse(TestHost.diskFile(folder, "/trash").exists());
        assertNull(Scripts.eval("(file-delete \"/trash/\")"));
    }

    @Test
    public void loadAndSaveValuesInEachFormat() throws Exception {
        // save-values writes the named variables; loading in the :cons format sets them again, and
        // the last form of the script gives the answer.
        Scripts.eval("(setf n 42) (setf s \"text\") (save-values \"/values.cons\" 'n 's)");
        assertEquals("text", Scripts.eval(
                "(load \"/values.cons\" :external-format :cons) s"));
        assertEquals(Integer.valueOf(42), Scripts.eval(
                "(load \"/values.cons\" :external-format :cons) n"));

        writeDisk("/program.lisp", "(setf x 2)\n(* x 21)\n");
        // A plain load evaluates each form and answers the last: x is set to 2, so (* x 21) gives
        // 42.
        assertEquals(Integer.valueOf(42), Scripts.eval("(load \"/program.lisp\")"));

        writeDisk("/doc.xml", "<doc><item name=\"a\">first</item></doc>");
        String tree = String.valueOf(Scripts.eval("(load \"/doc.xml\" :external-format :xml)"));
        assertTrue(tree, tree.indexOf("doc") != -1 && tree.indexOf("first") != -1);

        writeDisk("/page.xml", "<vbox name=\"box\"/>");
        // The :xml-ui format builds a component rather than the data tree that :xml gives.
        assertTrue(Scripts.eval("(load \"/page.xml\" :external-format :xml-ui)") instanceof Component);
    }

    @Test
    public void readsAScriptFromTheJar() {
        assertEquals(Integer.valueOf(42), Scripts.eval("(load \"/jar/answer.lisp\")"));
    }

    @Test
    public void aFileOnDiskOrInRmsIsReadBackAfterARestart() throws Exception {
        File rmsFolder = tmp.newFolder("rms-host");
        try {
            // Pass 0 uses the disk with a null root and pass 1 uses the root RMS; calling
            // TestHost.start again on the same folder and root stands for a restart.
            for (int i = 0; i < 2; i++) {
                File host = i == 0 ? folder : rmsFolder;
                String root = i == 0 ? null : "RMS";
                TestHost.start(host, root);
                // With a null root the concatenation writes the string "null", which
                // String.valueOf(root) then matches.
                Scripts.eval("(setf kept \"" + root + "\") (save-values \"/var/kept.cons\" 'kept)");
                TestHost.start(host, root);
                assertEquals(String.valueOf(root), Scripts.eval(
                        "(load \"/var/kept.cons\" :external-format :cons) kept"));
            }
            // The RMS pass leaves no file on disk, so its value came back after the restart
            // without one.
            assertTrue(TestHost.diskFile(folder, "/var/kept.cons").isFile());
            assertFalse(TestHost.diskFile(rmsFolder, "/var/kept.cons").exists());
        } finally {
            // Restores the shared disk host for the tests that run after this one.
            TestHost.start(folder, null);
        }
    }

    @Test
    public void aMissingPathOrAPathOutsideTheSuiteIsAnError() throws Exception {
        // The error message names the path that was given to load.
        assertEquals("File /missing.lisp not found", Scripts.eval(
                "(handler-case (load \"/missing.lisp\") (error (e) (condition-message e)))"));

        writeDisk("/widgets/other/secret.txt", "secret");
        unnamed.Properties manifest = new unnamed.Properties();
        manifest.put("Widget-Name", "Test suite");
        // With a current suite, relative paths resolve into that suite's folder, as own.txt shows.
        WidgetRegistry.getInstance().setCurrentSuite(new WidgetSuite(manifest, "mine"));
        try {
            String suiteFolder = WidgetRegistry.getWidgetPath("mine");
            writeDisk(suiteFolder + "own.txt", "own");
            assertNotNull(Scripts.eval("(file-exist-p \"own.txt\")"));
            // Reading from another suite's folder and writing outside the suite's own folder both
            // fail with a message naming the offending path, and nothing is written.
            String message = (String) Scripts.eval("(handler-case (file-copy \"/widgets/other/secret.txt\" \"stolen.txt\")"
                    + " (error (e) (condition-message e)))");
            assertEquals("Unauthorized file access (/widgets/other/secret.txt)", message);
            message = (String) Scripts.eval("(handler-case (file-copy \"own.txt\" \"/outside.txt\")"
                    + " (error (e) (condition-message e)))");
            assertEquals("Unauthorized file access (/outside.txt)", message);
            assertFalse(TestHost.diskFile(folder, "/outside.txt").exists());
        } finally {
            // Clears the suite, so later tests resolve paths from the root again.
            WidgetRegistry.getInstance().setCurrentSuite(null);
        }
    }
}
