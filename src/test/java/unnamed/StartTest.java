package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.solvarex.mobin.Main;

/**
 * Issue 14: the program starts as the host starts it (startApp, then /main.clme), installs a
 * suite from the start page, opens its widget, comes back, and keeps the suite after a restart.
 */
public class StartTest {
    /**
     * Shared with the helpers; each test sets it from SuiteFixture.start.
     */
    private static Main main;

    /** The name of the root pane once it is the one expected (or the last one seen). */
    private static String shown(String expected) throws InterruptedException {
        // Polls up to 200 times 50 ms, about 10 s, since the page may not be shown yet when the
        // call that opens it returns.
        String name = null;
        for (int i = 0; i < 200 && !expected.equals(name); i++) {
            Thread.sleep(50);
            WaiterCanvas view = main.getRootView();
            name = view != null && view.getRoot() != null ? view.getRoot().name : null;
        }
        // Returning the last name seen lets a failed assertion show which page was up instead.
        return name;
    }

    private static Object eval(String source) {
        // Runs in the program's own global scope, so it sees the start page's panes, which a fresh
        // Scripts scope would not.
        return Scripts.eval(source, ScriptElement.globals);
    }

    private static void restart() throws InterruptedException {
        // destroyApp then startApp on the same disk, as the host restarts the program.
        main.destroyApp(true);
        main.startApp();
        assertEquals("start", shown("start"));
    }

    @Test
    public void startsInstallsOpensAndKeepsASuite() throws Exception {
        main = SuiteFixture.start();
        // No descriptor lines are given, so the defaults add "Widget-1: Widget 201, ...", the text
        // checked below.
        String url = SuiteFixture.serveSuite("201", new String[0],
                "main.xml", "<vbox name='hello'><text text='Hello'/></vbox>", "icon.png", "x");
        restart();
        eval("(setf (attribute \"url\" :text) \"" + url + "\")");
        eval("(install \"install\")");
        assertEquals("start", shown("start"));
        assertEquals("Widget 201", eval("(attribute \"widget-0\" :text)"));
        eval("(open-item \"widget-0\")");
        assertEquals("hello", shown("hello"));
        eval("(back)");
        assertEquals("start", shown("start"));
        restart();
        // The installed suite's item is still listed after the restart.
        assertNotNull(eval("(find-pane \"widget-0\")"));
    }

    /** The start page's item that shows the text. */
    private static String item(String text) {
        // Items are numbered from widget-0 without gaps. The scan stops at the first missing one
        // and gives null if no item shows the text.
        for (int i = 0; eval("(find-pane \"widget-" + i + "\")") != null; i++) {
            if (text.equals(eval("(attribute \"widget-" + i + "\" :text)"))) {
                return "widget-" + i;
            }
        }
        return null;
    }

    /** Issue 17: a widget whose page fails to load leaves the start page whole, saying why. */
    @Test
    public void aWidgetThatFailsToOpenLeavesTheStartPageShowingWhy() throws Exception {
        main = SuiteFixture.start();
        // Both Widget-1 and Widget-2 are given, so the default Widget-1 line is not added.
        String url = SuiteFixture.serveSuite("202", new String[] {
                "Widget-1: Broken, icon.png, bad.xml, bad.xml", "Widget-2: Good, icon.png, good.xml, good.xml"},
                "bad.xml", "<vbox name='bad'><slide/></vbox>", "good.xml", "<vbox name='good'/>");
        restart();
        eval("(setf (attribute \"url\" :text) \"" + url + "\")");
        eval("(install \"install\")");
        assertEquals("start", shown("start"));
        // The bad page holds a slide without a direction.
        eval("(open-item \"" + item("Broken") + "\")");
        assertEquals("start", shown("start"));
        assertTrue(String.valueOf(eval("(attribute \"status\" :text)")).contains("Missing attribute 'direction'"));
        // The url field is still present, so the start page was not replaced.
        assertNotNull(eval("(attribute \"url\" :text)"));
        eval("(open-item \"" + item("Good") + "\")");
        assertEquals("good", shown("good"));
    }
}
