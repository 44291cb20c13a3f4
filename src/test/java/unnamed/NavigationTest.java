/*
 * Drives page history through PageFixture, a class rule that starts the program once for all tests
 * here. Three good pages (two XML, one script) and one page with an unknown element are written,
 * and each shows its query value v in a text pane. The tests open pages from scripts and go back
 * by one, by a count or to the first page. They also check that a failed load leaves the current
 * page and the history as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** open, back and back* through Main's history, as scripts call them. */
public class NavigationTest {
    @ClassRule
    public static final PageFixture PAGES = new PageFixture();

    @BeforeClass
    public static void writePages() throws Exception {
        // Each page binds v from its query string ($v in XML, v in the script page), so assertPage
        // can tell which visit of a page is shown, not only which page.
        PageFixture.write("one.xml", "<vbox name=\"one\"><text name=\"shown\" text=\"$v\"/></vbox>");
        PageFixture.write("two.xml", "<vbox name=\"two\"><text name=\"shown\" text=\"$v\"/></vbox>");
        PageFixture.write("three.clme", "(show-frame (:vbox (:name \"three\") (:text (:name \"shown\" :text v))))");
        // blink is no known pane type, so parsing this page fails with the message checked below.
        PageFixture.write("broken.xml", "<vbox name=\"broken\"><text name=\"shown\" text=\"$v\"/><blink/></vbox>");
    }

    /**
     * Checks the root's name, the global v and the pane's text. It also checks that the pane sits
     * directly under the shown root, which catches a pane left over from an earlier page.
     */
    private static void assertPage(String name, String v) {
        assertEquals(name, PageFixture.root().name);
        assertEquals(v, PageFixture.eval("v"));
        assertEquals(v, PageFixture.pane("shown").getAttribute("text"));
        assertSame(PageFixture.root(), ((Component) PageFixture.pane("shown")).getParent());
    }

    @Test
    public void openWithQueryThenBackRestoresEarlierPagesAndValues() throws Exception {
        PageFixture.main.navigate("/pages/one.xml?v=1", true);
        assertPage("one", "1");
        PageFixture.eval("(open \"/pages/two.xml?v=2\")");
        assertPage("two", "2");
        PageFixture.eval("(open \"/pages/three.clme?v=3\")");
        assertPage("three", "3");
        PageFixture.eval("(back)");
        assertPage("two", "2");
        PageFixture.eval("(open \"/pages/three.clme?v=3\")");
        PageFixture.eval("(open \"/pages/two.xml?v=22\" t)"); // replaces the last page
        assertPage("two", "22");
        // The history is now one, two (v=2), two (v=22), because three was replaced; one step back
        // gives two with v=2.
        PageFixture.eval("(back* 1)");
        assertPage("two", "2");
        PageFixture.eval("(open \"/pages/three.clme?v=3\")");
        // back* t goes to the first page of the history, here one with v=1, skipping two pages.
        PageFixture.eval("(back* t)");
        assertPage("one", "1");
    }

    @Test
    public void pageThatFailsToLoadLeavesTheCurrentOneInPlace() throws Exception {
        PageFixture.main.navigate("/pages/one.xml?v=1", true);
        PageFixture.eval("(open \"/pages/two.xml?v=2\")");
        Component shown = PageFixture.root();
        PageFixture.eval("(defvar message nil)");
        // The error is caught inside the script so eval returns, and message keeps its text for
        // the assertion below.
        PageFixture.eval("(handler-case (open \"/pages/broken.xml?v=3\") (error (e) (setf message (condition-message e))))");
        assertTrue(String.valueOf(PageFixture.eval("message")), String.valueOf(PageFixture.eval("message")).startsWith("Unknown object type 'blink'"));
        // The same object as before: the failed page never replaced the root.
        assertSame(shown, PageFixture.root());
        assertPage("two", "2");
        // One step back from two reaches one, so the failed open added no history entry.
        PageFixture.eval("(back)");
        assertPage("one", "1");
    }
}
