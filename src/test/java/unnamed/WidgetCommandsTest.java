/*
 * Writes one page, a frame holding a style and a vbox of three texts, and reopens it before each
 * test so every test starts from the same panes. Each test runs scripts in the page's scope
 * through PageFixture.eval and compares what they return with the panes looked up by name. The
 * panes a and b carry the on-fire handler, which stores "name key" in fired, while c has none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The commands of WidgetCommands, run by scripts in the scope of an open page. */
public class WidgetCommandsTest {
    /**
     * One fixture for the whole class; as a class rule it is set up before writePages runs.
     */
    @ClassRule
    public static final PageFixture PAGES = new PageFixture();

    @BeforeClass
    public static void writePages() throws Exception {
        // Only a and b get an onfire handler; c lacks one, which later keeps it from taking the
        // focus.
        PageFixture.write("panes.xml", "<frame name=\"page\">\n"
                + "  <style name=\"red\" background-color=\"#ff0000\"/>\n"
                + "  <vbox name=\"box\">\n"
                + "    <text name=\"a\" text=\"A\" onfire=\"on-fire\"/>\n"
                + "    <text name=\"b\" text=\"B\" onfire=\"on-fire\"/>\n"
                + "    <text name=\"c\" text=\"C\"/>\n"
                + "  </vbox>\n"
                + "</frame>");
    }

    @Before
    public void open() throws Exception {
        // Reopened before each test, so panes removed, hidden or replaced by an earlier test are
        // back.
        PageFixture.main.navigate("/pages/panes.xml", true);
        // defvar binds fired only once per scope, so setf resets it for each test.
        PageFixture.eval("(defvar fired nil) (setf fired nil) (defun on-fire (name key) (setf fired (concatenate name \" \" key)))");
    }

    private static Object eval(String source) {
        return PageFixture.eval(source);
    }

    /** The Java objects of a list the script gave. */
    private static List<Object> list(Object pair) {
        List<Object> items = new ArrayList<Object>();
        // Walks the pairs up to Value.EMPTY, unwrapping each car with getValue.
        for (Pair p = (Pair) pair; p != Value.EMPTY; p = p.getCdr()) {
            items.add(p.getCar().getValue());
        }
        return items;
    }

    private static Component pane(String name) {
        return (Component) PageFixture.pane(name);
    }

    @Test
    public void findPaneAttributesAndTreeQueries() {
        // find-pane returns the very Component of the page, or nil for an unknown name.
        assertSame(pane("a"), eval("(find-pane \"a\")"));
        assertNull(eval("(find-pane \"nothing\")"));
        assertEquals("A", eval("(attribute \"a\" :text)"));
        assertEquals("A2", eval("(setf (attribute \"a\" :text) \"A2\")"));
        assertEquals("A2", pane("a").getAttribute("text"));
        // A nil key is also stored and read back.
        eval("(setf (attribute \"a\" nil) \"label\")");
        assertEquals("label", eval("(attribute \"a\" nil)"));
        eval("(setf (attribute (find-pane \"box\") :style) \"red\")"); // style names a pane of the page
        assertSame(PageFixture.pane("red"), pane("box").getAttribute("style"));
        // A key the pane does not define is still stored, and the number comes back as given.
        eval("(setf (attribute \"a\" :_mine) 42)");
        assertEquals(42, eval("(attribute \"a\" :_mine)"));
        // With no argument, root gives the page's root; with a name, the root above that pane.
        assertSame(pane("page"), eval("(root)"));
        assertSame(pane("page"), eval("(root \"c\")"));
        assertSame(pane("box"), eval("(parent \"c\")"));
        // Indexes start at 0, so c, the third child, is at 2.
        assertEquals(2, eval("(index \"c\")"));
        assertEquals(3, eval("(size \"box\")"));
        assertSame(pane("b"), eval("(child \"box\" 1)"));
        // Without an index, child gives the first child.
        assertSame(pane("a"), eval("(child \"box\")"));
        assertEquals(Arrays.asList(pane("a"), pane("b"), pane("c")), list(eval("(children \"box\")")));
    }

    @Test
    public void selectionFocusAndVisibility() {
        assertNotNull(eval("(select \"box\" 1)"));
        assertEquals(1, eval("(selected-index \"box\")"));
        assertSame(pane("b"), eval("(selected-child \"box\")"));
        // unselect returns nil and leaves the index at -1.
        assertNull(eval("(unselect \"box\")"));
        assertEquals(-1, eval("(selected-index \"box\")"));
        assertNotNull(eval("(request-focus \"b\")"));
        assertSame(pane("b"), eval("(focused-component \"box\")"));
        assertNull(eval("(request-focus \"c\")")); // no handler: cannot take the focus
        // hide returns nil, show returns non-nil.
        assertNull(eval("(hide \"c\")"));
        assertFalse(pane("c").isVisible());
        assertNotNull(eval("(show \"c\")"));
        assertTrue(pane("c").isVisible());
        // withdraw is recorded as its own attribute, set to TRUE.
        eval("(withdraw \"c\")");
        assertEquals(Boolean.TRUE, pane("c").getAttribute("withdraw"));
    }

    @Test
    public void addRemoveAndReplaceChildren() {
        // Without an index add-child appends; an index of 0 puts the pane first.
        eval("(add-child \"box\" (make-pane :text :name \"d\"))");
        eval("(add-child \"box\" (make-pane :text :name \"first\") 0)");
        assertEquals(Arrays.asList(pane("first"), pane("a"), pane("b"), pane("c"), pane("d")), list(eval("(children \"box\")")));
        Component b = pane("b");
        // After first was inserted, b sits at index 2.
        assertSame(b, eval("(remove-child \"box\" 2 nil)")); // kept
        assertNull(b.getParent());
        assertNull(eval("(remove-child \"box\" \"first\")")); // deleted: leaves the page
        assertNull(eval("(find-pane \"first\")"));
        eval("(setf (child \"box\" 0) (make-pane :text :name \"e\"))"); // a is replaced and deleted
        assertNull(eval("(find-pane \"a\")"));
        assertEquals(Arrays.asList(pane("e"), pane("c"), pane("d")), list(eval("(children \"box\")")));
        Component c = pane("c");
        // With nil the removed children are kept: returned in order and detached.
        assertEquals(Arrays.asList(pane("e"), c, pane("d")), list(eval("(remove-children \"box\" nil)")));
        assertNull(c.getParent());
        assertEquals(0, eval("(size \"box\")"));
        // c was only detached, so find-pane still finds it; remove-children without nil then
        // deletes it.
        eval("(add-child \"box\" (find-pane \"c\"))");
        assertNull(eval("(remove-children \"box\")"));
        assertNull(eval("(find-pane \"c\")"));
    }

    @Test
    public void selectionFollowsItsChildWhenChildrenAreAddedRemovedOrCleared() {
        // b is selected at 1; inserting at 0 moves it to 2, and removing index 0 moves it back,
        // yet the selected child stays b.
        eval("(select \"box\" 1)");
        eval("(add-child \"box\" (make-pane :text :name \"first\") 0)");
        assertSame(pane("b"), eval("(selected-child \"box\")"));
        eval("(remove-child \"box\" 0)");
        assertSame(pane("b"), eval("(selected-child \"box\")"));
        eval("(remove-child \"box\" 1 nil)"); // b itself
        assertNull(eval("(selected-child \"box\")"));
        // After b is gone, the children are a and c, so index 1 selects c; removing a moves c to 0
        // and keeps it selected.
        eval("(select \"box\" 1)");
        eval("(remove-child \"box\" (find-pane \"a\"))"); // by pane, before the selection
        assertSame(pane("c"), eval("(selected-child \"box\")"));
        eval("(remove-children \"box\" nil)");
        assertNull(eval("(selected-child \"box\")"));
        eval("(add-child \"box\" (find-pane \"c\") 0)");
        eval("(select \"box\" 0)");
        eval("(defvar old (find-pane \"box\"))");
        // Replacing the page's first child clears box, so its selection is gone even though old
        // still refers to it.
        eval("(setf (child \"page\") (make-pane :vbox))"); // box is replaced and cleared
        assertNull(eval("(selected-child old)"));
    }

    @Test
    public void animationsFrameLayoutAndPaint() {
        // A 10-second duration keeps the fade from ending during the test; set-animation puts it
        // between b and box.
        Object fade = eval("(set-animation \"b\" (make-pane :fade :mode \"in\" :duration 10000))");
        assertSame(fade, pane("b").getParent());
        assertSame(pane("box"), ((Component) fade).getParent());
        // nil ends the transitions around b, which goes back directly under box.
        assertNull(eval("(set-animation \"b\" nil)")); // finishes the transitions around b
        assertSame(pane("box"), pane("b").getParent());
        Object slide = eval("(add-animation \"c\" (make-pane :slide :direction \"left\" :mode \"in\" :duration 10000))");
        assertSame(slide, pane("c").getParent());
        // show-frame makes the new vbox the page's root.
        eval("(show-frame (:vbox (:name \"other\")))");
        assertSame(pane("other"), PageFixture.root());
        assertNull(eval("(relayout)"));
        assertNull(eval("(repaint)"));
    }

    @Test
    public void keysLandscapeSnapshotAndStandby() throws Exception {
        // DOWN moves the focus from a to b, and fire then reaches the focused b.
        eval("(request-focus \"a\")");
        eval("(key-press \"DOWN\")");
        assertSame(pane("b"), eval("(focused-component \"page\")"));
        eval("(fire)");
        // The handler's effect is awaited, not read at once; concatenate joins the pane name and
        // the key.
        assertEquals("b FIRE", PageFixture.await("fired"));
        eval("(setf fired nil)");
        eval("(key-press \"FIRE\")");
        assertEquals("b FIRE", PageFixture.await("fired"));
        // UP is not held, so key-press-p is nil.
        assertNull(eval("(key-press-p \"UP\")"));

        WaiterCanvas canvas = PageFixture.main.getRootView();
        // Landscape swaps the screen's width and height; nil brings the width back.
        int width = canvas.getScreenWidth(), height = canvas.getScreenHeight();
        eval("(set-landscape t)");
        assertEquals(height, canvas.getScreenWidth());
        eval("(set-landscape nil)");
        assertEquals(width, canvas.getScreenWidth());

        eval("(defvar message nil)");
        // snapshot on a pane that is not a video raises an error, which handler-case catches to
        // read its message.
        eval("(handler-case (snapshot \"a\") (error (e) (setf message (condition-message e))))");
        assertEquals("a is not a video component.", eval("message"));

        // The hook stores 1 or 0 according to whether standby was on when it ran.
        eval("(defvar hooked nil) (setf hooked nil) (set-standby-hook (lambda () (setf hooked (if (standby-p) 1 0))))");
        eval("(set-standby t)");
        assertNotNull(eval("(standby-p)"));
        // The hook's effect is awaited, not read at once.
        assertEquals(1, PageFixture.await("hooked"));
        eval("(set-standby nil)");
        assertNull(eval("(standby-p)"));
    }
}
