/*
 * Opens script pages through Main.navigate on the fixture's program and checks the pane tree they
 * build. The first test builds named styles, fonts and panes with both make-pane and the :type
 * forms, passes a query parameter and shows a frame. It then checks that names resolve to the very
 * panes defined and that parents and children are linked. The second test checks the messages for
 * an unknown type, an unknown attribute and a child that is not a pane, and the error for a page
 * that never sets a root.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.ClassRule;
import org.junit.Test;

/** Script pages (.clme) opened through Main.navigate, building their panes with make-pane and the :<type> forms. */
public class ScriptPageTest {
    /**
     * One fixture serves the whole class, so both tests share its program and the page files it
     * writes.
     */
    @ClassRule
    public static final PageFixture PAGES = new PageFixture();

    @Test
    public void pageBuiltWithMakePaneAndTypeFormsIsShownWithShowFrame() throws Exception {
        // The page defines a style and a font by name and a function that returns a text pane,
        // then shows a frame whose vbox refers to the style by name and whose hbox gets its
        // children from a list.
        String page = PageFixture.write("built.clme", ""
                + "(make-pane :style :name \"boxed\" :background-color \"#ff0000\" :padding \"4\")\n"
                + "(make-pane :font :name \"big\" :style \"bold\" :size 20)\n"
                + "(defun note () (:text (:name \"note\") \"Tom & Jerry\"))\n"
                + "(show-frame\n"
                + "  (:frame (:name \"page\")\n"
                + "    (:vbox (:name \"main\" :style \"boxed\")\n"
                + "      (make-pane :hbox :name \"row\"\n"
                + "                 :children (list (:text (:name \"title\" :text title :font \"big\")) (note)))\n"
                + "      (:text (:name \"count\" :text (concatenate 1 \"+\" 1))))))\n");
        // The query part reaches the script as the variable title, which the title pane's :text
        // reads below as "Hello".
        PageFixture.main.navigate(page + "?title=Hello", false);

        Component root = PageFixture.root();
        assertEquals("page", root.name);
        Element title = PageFixture.pane("title");
        assertEquals("Hello", title.getAttribute("text"));
        // The font given as the name "big" resolves to the font pane itself, so identity is
        // checked, not equality.
        assertSame(PageFixture.pane("big"), title.getAttribute("font"));
        assertEquals("Tom & Jerry", PageFixture.pane("note").getLabel());
        Component main = (Component) PageFixture.pane("main");
        assertSame(PageFixture.pane("boxed"), main.getAttribute("style"));
        assertSame(root, main.getParent());
        assertSame(main, ((Component) PageFixture.pane("row")).getParent());
        // Both the inline title pane and the pane returned by (note) end up among the row's
        // children.
        assertEquals(2, ((SelectableContainer) PageFixture.pane("row")).children.size());
        // concatenate turns its numbers into text, so 1, "+" and 1 give "1+1".
        assertEquals("1+1", PageFixture.pane("count").getAttribute("text"));
        // show-frame gives the root the full screen width of the root view.
        assertEquals(PageFixture.main.getRootView().getScreenWidth(), root.getWidth());
    }

    @Test
    public void unknownTypeOrAttributeIsAnError() throws Exception {
        // Each case pairs a script with a part of the condition message it must raise.
        String[][] cases = {
            {"(:vbox () (make-pane :blink))", "Unknown object type 'blink'"},
            {"(:vbox () (:text (:colour \"red\")))", "Invalid attribute 'colour'"},
            {"(make-pane :vbox :children (list (make-pane :style)))", "is not of type pane"},
        };
        for (int i = 0; i < cases.length; i++) {
            // The setf resets message after the defvar, so a case that raises nothing shows "null"
            // and fails instead of passing on a message left by an earlier case.
            PageFixture.eval("(defvar message nil) (setf message nil)");
            // handler-case catches the error and stores its condition message, so the test reads
            // it back as a plain value.
            PageFixture.eval("(handler-case " + cases[i][0] + " (error (e) (setf message (condition-message e))))");
            Object message = PageFixture.eval("message");
            // Only a part of the message has to match, and the failure text shows the script with
            // what it got.
            assertTrue(cases[i][0] + ": " + message, String.valueOf(message).indexOf(cases[i][1]) != -1);
        }
        // a script page that does not install a root of its own is an error
        try {
            // This page makes a pane but never shows a frame, so navigate has no root to install.
            PageFixture.main.navigate(PageFixture.write("noroot.clme", "(make-pane :vbox)"), false);
            // Reached only if navigate returns normally.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("UI root has not been set", e.getMessage());
        }
    }
}
