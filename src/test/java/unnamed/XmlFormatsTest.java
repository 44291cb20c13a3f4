/*
 * Loads XML through the page language's load function in two formats: :xml gives a plain list
 * tree, and :xml-ui builds panes. The source files are written once into the PageFixture before
 * any test runs. Both formats go through PageFixture.eval.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The xml and xml-ui external formats of load, read by XmlParser into TreeBuilder and PageBuilder. */
public class XmlFormatsTest {
    /**
     * One fixture for the whole class, so the files written in writePages stay available to both
     * tests.
     */
    @ClassRule
    public static final PageFixture PAGES = new PageFixture();

    @BeforeClass
    public static void writePages() throws Exception {
        // The file mixes the two quote styles, entities, a comment, an empty element and text with
        // CDATA, so one load covers each case.
        PageFixture.write("tree.xml", "<list kind=\"a\" n='1'>\n"
                + "  <item>one &lt;1&gt;</item>\n"
                + "  <!-- skipped -->\n"
                + "  <item id=\"2\"/>\n"
                + "  text <![CDATA[& more]]>\n"
                + "</list>");
        // $v is filled in from the query of the page that does the loading.
        PageFixture.write("panes.xml", "<vbox name=\"loaded\"><text name=\"inner\" text=\"$v\"/></vbox>");
    }

    @Test
    public void xmlLoadsAsTagAttributesAndChildren() {
        // Each element becomes tag, attribute list (nil when it has none), then children. The
        // entities are decoded, the comment is dropped, and the text run and CDATA join into one
        // string, "text & more".
        assertEquals("(:list (:kind \"a\" :n \"1\") (:item nil \"one <1>\") (:item (:id \"2\")) \"text & more\")",
                String.valueOf(PageFixture.eval("(load \"/pages/tree.xml\" :external-format :xml)")));
    }

    @Test
    public void xmlUiLoadsPanesIntoThePage() throws Exception {
        // The host page's ?v=shown is what turns $v into "shown" in the loaded pane.
        PageFixture.main.navigate(PageFixture.write("host.clme", "(show-frame (:vbox (:name \"host\")))") + "?v=shown", false);
        Object pane = PageFixture.eval("(load \"/pages/panes.xml\" :external-format :xml-ui)");
        assertSame(pane, PageFixture.pane("loaded"));
        assertEquals("shown", PageFixture.pane("inner").getAttribute("text"));
        // The loaded pane has no parent until add-child attaches it to the host.
        PageFixture.eval("(add-child \"host\" (find-pane \"loaded\"))");
        assertSame(PageFixture.root(), ((Component) pane).getParent());
    }
}
