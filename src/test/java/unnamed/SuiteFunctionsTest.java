/*
 * Checks the suite script functions against the local server and the program that SuiteFixture
 * starts. The server and program start once for the class, and after each test the current suite
 * is cleared, so a suite one test makes current does not carry over. install serves a descriptor
 * and a tar under an id and runs download-suite on them. folders lists the installed folders, and
 * restart makes the registry read its suites from disk again. Each test uses its own suite id,
 * since all of them share one disk and one server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import com.solvarex.mobin.Main;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Suites installed from a descriptor and a tar served by the local server,
 * listed, read, made current, restacked and deleted through the script
 * functions of SuiteFunctions.
 */
public class SuiteFunctionsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class. Later restarts reuse the same server and disk.
        SuiteFixture.start();
    }

    @After
    public void backToTheRootSuite() {
        // Setting the current suite to null clears what a test set, for example through
        // set-current-suite.
        WidgetRegistry.getInstance().setCurrentSuite(null);
    }

    private static Object install(String id, String[] descriptor, String... files) throws Exception {
        // serveSuite writes s{id}.tar and s{id}.wad and returns the .wad URL. make-downloader
        // reads the descriptor and download-suite fetches and unpacks the tar.
        String url = SuiteFixture.serveSuite(id, descriptor, files);
        return Scripts.eval("(download-suite (make-downloader \"" + url + "\"))");
    }

    private static String folders() {
        return String.valueOf(Scripts.eval("(mapcar (lambda (s) (suite-folder s)) (get-suites))"));
    }

    /** Starts the program again: the registry (a singleton of this JVM) reads the suites anew. */
    private static void restart() throws Exception {
        // The private suites field is nulled by reflection so the singleton reads the suites anew,
        // as on a fresh start. SuiteFixture.start then restarts the program on the same disk.
        Field suites = WidgetRegistry.class.getDeclaredField("suites");
        suites.setAccessible(true);
        suites.set(WidgetRegistry.getInstance(), null);
        SuiteFixture.start();
    }

    @Test
    public void installsASuiteWithProgressAndListsItAfterARestart() throws Exception {
        String url = SuiteFixture.serveSuite("101", new String[0], "main.xml", "<vbox/>", "icon.png", "x");
        Scope scope = Scripts.newScope();
        // steps collects the reported percents, newest first, because each one is consed onto the
        // front.
        Scripts.eval("(setf steps nil) (setf downloader (make-downloader \"" + url + "\"))", scope);
        // The install folder is /widgets/ followed by the Widget-Id.
        assertEquals("/widgets/101/", Scripts.eval("(installation-pathname downloader)", scope));
        assertEquals(0, Scripts.eval("(verify-disk-space downloader)", scope));
        Object suite = Scripts.eval("(download-suite downloader"
                + " (lambda (bytes percent total) (setf steps (cons percent steps))))", scope);
        assertEquals("101", ((WidgetSuite) suite).getAttribute("Widget-Id"));
        // Consing reverses the order, so the car is the last percent reported (100) and the last
        // element is the first (0).
        assertEquals(100, Scripts.eval("(car steps)", scope));
        assertEquals(0, Scripts.eval("(car (last steps))", scope));
        assertTrue(FileManager.exists("/widgets/101/main.xml"));
        // The descriptor's Widget-Install-Notify URL is sent the install status.
        assertTrue(SuiteFixture.posted("notify101").contains("900 Success"));
        restart();
        // After the restart the suite is still listed, read back from the disk.
        assertTrue(folders().contains("/widgets/101/"));
    }

    @Test
    public void aDirectDownloaderInstallsFromADescriptorGivenAsAList() throws Exception {
        byte[] tar = SuiteFixture.tar("main.xml", "<vbox/>");
        SuiteFixture.serve("s112.tar", tar);
        // make-direct-downloader takes the descriptor as a list of keyword fields instead of
        // fetching a .wad, so only the tar is served.
        Object suite = Scripts.eval("(download-suite (make-direct-downloader (list :Widget-Name \"Direct\""
                + " :Widget-Id \"112\" :Widget-Version \"1.0\" :Widget-Version-Id 1 :Widget-Vendor \"Test\""
                + " :Widget-War-URL \"" + SuiteFixture.base + "s112.tar\" :Widget-War-Size " + tar.length
                + " :Widget-1 \"Direct, d.png, main.xml, preview.xml\")))");
        assertEquals("Direct", ((WidgetSuite) suite).getName());
        assertTrue(FileManager.exists("/widgets/112/main.xml"));
    }

    @Test
    public void readsTheWidgetsOfASuiteAndSetsAProperty() throws Exception {
        install("102", new String[] {
            "Widget-1: Clock, clock.png, clock.xml, clock-preview.xml",
            "Widget-1-Color: red",
            "Widget-2: Notes, notes.png, notes.xml, notes-preview.xml, notes-update.xml, notes-update-preview.xml",
        }, "clock.xml", "<vbox/>");
        Scope scope = Scripts.newScope();
        // find-suite is given the Widget-Id as a number.
        Scripts.eval("(setf widgets (suite-widgets (find-suite 102)))", scope);
        assertEquals("Clock", Scripts.eval("(widget-name (car widgets))", scope));
        assertEquals("clock.png", Scripts.eval("(widget-icon (car widgets))", scope));
        assertEquals("clock.xml", Scripts.eval("(widget-main-page (car widgets))", scope));
        assertEquals("clock-preview.xml", Scripts.eval("(widget-preview-page (car widgets))", scope));
        // Widget-1 lists only four entries, so it has no update pages, while Widget-2 lists six,
        // the last being its update preview page.
        assertNull(Scripts.eval("(widget-update-main-page (car widgets))", scope));
        assertEquals("notes-update-preview.xml", Scripts.eval("(widget-update-preview-page (car (cdr widgets)))", scope));
        // The descriptor line "Widget-1-Color: red" is read as the property "Color" of the first
        // widget.
        assertEquals("red", Scripts.eval("(widget-property (car widgets) \"Color\")", scope));
        Scripts.eval("(setf (widget-property (car widgets) \"Color\") \"blue\")", scope);
        assertEquals("blue", Scripts.eval("(widget-property (car widgets) \"Color\")", scope));
    }

    @Test
    public void aCurrentSuiteReadsItsFilesThroughItsOwnFolder() throws Exception {
        install("103", new String[0], "hello.clme", "\"hello from 103\"");
        assertEquals("/widgets/103/", Scripts.eval("(suite-folder (find-suite 103))"));
        // with-current-suite makes the suite current only for its body, so load finds hello.clme
        // in /widgets/103/ and the next line sees no current suite.
        assertEquals("hello from 103", Scripts.eval("(with-current-suite (find-suite 103) (load \"hello.clme\"))"));
        assertNull(Scripts.eval("(get-current-suite)"));
        // Unlike with-current-suite, this stays in force until the @After method clears it, so a
        // plain load reads from the suite's folder.
        Scripts.eval("(set-current-suite (find-suite 103))");
        assertEquals("/widgets/103/", Scripts.eval("(suite-folder (get-current-suite))"));
        assertEquals("hello from 103", Scripts.eval("(load \"hello.clme\")"));
    }

    /** Issue 18: the root suite's descriptor ships with the program. */
    @Test
    public void theRootSuiteIsReadFromTheProgramsOwnDescriptor() {
        // Suite 0 is the root suite, whose folder is "/", and it cannot be deleted.
        assertEquals("/", Scripts.eval("(suite-folder (find-suite 0))"));
        assertNull(Scripts.eval("(deletable-suite-p (find-suite 0))"));
    }

    @Test
    public void openWidgetOpensTheMainPageOfAWidget() throws Exception {
        install("111", new String[] {"Widget-1: Pad, pad.png, pad.xml, pad-preview.xml"},
                "pad.xml", "<img src=\"pad.png\"/>", "pad.png", "not an image");
        // open-widget makes the suite current and shows the page, so the img src is resolved
        // against /widgets/111/.
        Scripts.eval("(let ((s (find-suite 111))) (open-widget (widget-main-page (car (suite-widgets s))) s nil))");
        assertEquals("/widgets/111/", WidgetRegistry.getInstance().getCurrentSuite().getInstallFolder());
        // The image pane keeps its src as its label even though the file is not a valid image.
        assertEquals("pad.png", ((ImageComponent) Main.rootOf(SuiteFixture.main).getRoot()).getLabel());
    }

    @Test
    public void onlyTheRootSuiteMayInstallDeleteOrRestack() throws Exception {
        install("110", new String[0], "main.xml", "<vbox/>");
        // Each of these calls is refused while a suite other than the root suite is current.
        String[] privileged = {
            "(delete-suite (find-suite 110))",
            "(restack-suite (find-suite 110) 0)",
            "(make-downloader \"" + SuiteFixture.base + "s110.wad\")",
            "(set-current-suite nil)",
        };
        for (String call : privileged) {
            // The first 27 characters are exactly "Unauthorized API invocation" (12 + 1 + 3 + 1 +
            // 10), so anything after them in the message is ignored.
            assertEquals(call, "Unauthorized API invocation", Scripts.eval("(with-current-suite (find-suite 110)"
                    + " (handler-case " + call + " (error (c) (substring (condition-message c) 0 27))))"));
        }
        // The refused delete left the suite installed.
        assertTrue(folders().contains("/widgets/110/"));
    }

    @Test
    public void restacksAndDeletesSuitesButNotAnUndeletableOne() throws Exception {
        install("104", new String[0], "main.xml", "<vbox/>");
        install("105", new String[] {"Widget-Deletable: false"}, "main.xml", "<vbox/>");
        // Restacking to 0 puts suite 105 first in get-suites.
        Scripts.eval("(restack-suite (find-suite 105) 0)");
        assertEquals("/widgets/105/", Scripts.eval("(suite-folder (car (get-suites)))"));
        // A successful delete returns non-nil and removes both the listing and the files.
        assertNotNull(Scripts.eval("(delete-suite (find-suite 104))"));
        assertFalse(folders().contains("/widgets/104/"));
        assertFalse(FileManager.exists("/widgets/104/main.xml"));
        // Widget-Deletable: false makes delete-suite return nil and keep the suite.
        assertNull(Scripts.eval("(delete-suite (find-suite 105))"));
        assertTrue(folders().contains("/widgets/105/"));
    }

    @Test
    public void anInvalidDescriptorIsRefusedAndReported() throws Exception {
        // A line "Widget-Vendor:" leaves that required field out, because serveSuite skips lines
        // ending in ':' and does not add its default.
        SuiteFixture.serveSuite("106", new String[] {"Widget-Vendor:"});
        SuiteFixture.serveSuite("107", new String[] {"Widget-War-Size: big"});
        SuiteFixture.serveSuite("108", new String[0]);
        // The same valid descriptor under a .txt name is served as text/plain, which no manager
        // accepts.
        SuiteFixture.serve("s108.txt", java.nio.file.Files.readAllBytes(new java.io.File(SuiteFixture.folder, "s108.wad").toPath()));
        String[] urls = {"s106.wad", "s107.wad", "s108.txt"};
        String[] errors = {"Missing attribute: Widget-Vendor", "Invalid war size: big", "No manager for text/plain"};
        for (int i = 0; i < urls.length; i++) {
            // i = 0, 1, 2 gives the ids "106", "107" and "108".
            String id = "10" + (6 + i);
            assertEquals(errors[i], Scripts.eval("(handler-case (make-downloader \""
                    + SuiteFixture.base + urls[i] + "\") (error (c) (condition-message c)))"));
            // Each refused descriptor reports 906 to its notify URL.
            assertTrue(urls[i], SuiteFixture.posted("notify" + id).contains("906 Invalid Descriptor"));
            assertNull(Scripts.eval("(find-suite " + id + ")"));
            // Nothing is registered or written for a refused suite.
            assertFalse(FileManager.exists("/widgets/" + id + "/"));
        }
    }

    @Test
    public void aCancelledDownloadInstallsNothing() throws Exception {
        String url = SuiteFixture.serveSuite("109", new String[0], "main.xml", "<vbox/>");
        // The progress callback cancels at its first report, and download-suite then returns nil.
        assertNull(Scripts.eval("(let ((d (make-downloader \"" + url + "\")))"
                + " (download-suite d (lambda (bytes percent total) (cancel-downloader d))))"));
        // The cancel is reported with status 902.
        assertTrue(SuiteFixture.posted("notify109").contains("902 User Cancelled"));
        assertNull(Scripts.eval("(find-suite 109)"));
        assertFalse(FileManager.exists("/widgets/109/main.xml"));
    }

    /** An archive that ends inside an entry or its padding is an error, not a hang. */
    @Test(timeout = 60000)
    public void aCutArchiveIsRefused() throws Exception {
        // "<vbox/>" is 7 bytes, so 512 + 7 keeps the header and all the data but none of the 505
        // padding bytes and neither end block.
        byte[] tar = java.util.Arrays.copyOf(SuiteFixture.tar("main.xml", "<vbox/>"), 512 + 7);
        // The declared size is the cut length, 519, so the descriptor agrees with what is served.
        String url = SuiteFixture.serveSuite("113", new String[] {"Widget-War-Size: " + tar.length});
        SuiteFixture.serve("s113.tar", tar);
        assertEquals("End of archive", Scripts.eval("(handler-case (download-suite (make-downloader \""
                + url + "\")) (error (c) (condition-message c)))"));
        assertNull(Scripts.eval("(find-suite 113)"));

        // 512 + 3 keeps only 3 of the 7 data bytes. The first header still reads, but the next
        // call must skip past the cut data and runs out.
        TarInputStream in = new TarInputStream(new java.io.ByteArrayInputStream(tar, 0, 512 + 3));
        assertEquals("main.xml", in.nextEntry().name);
        try {
            in.nextEntry();
            // Reached only if the second nextEntry returns instead of throwing.
            fail("an entry cut in its data");
        } catch (java.io.EOFException e) {
            assertEquals("End of archive", e.getMessage());
        }
    }

    /** The default ordering of ArrayUtils.sort (DefaultComparator) puts Sortable items in the order of their keys. */
    @Test
    public void defaultOrderingSortsSortableItemsByTheirKeys() {
        // The keys are distinct multiples of 10 given out of order, so after sorting item i must
        // have key (i + 1) * 10.
        int[] keys = {30, 10, 50, 20, 40};
        Object[] items = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            final int key = keys[i];
            // Each anonymous Sortable returns the key captured through the final local.
            items[i] = new Sortable() {
                public int getSortKey() {
                    return key;
                }
            };
        }
        // No comparator is given, so the default ordering is used.
        ArrayUtils.sort(items);
        for (int i = 0; i < items.length; i++) {
            assertEquals((i + 1) * 10, ((Sortable) items[i]).getSortKey());
        }
    }
}
