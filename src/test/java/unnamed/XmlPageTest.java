/*
 * Opens .xml pages through Main.navigate, as a URL from the program would be opened. It then
 * checks the resulting panes through PageFixture, and checks what the root view lays out and
 * paints. It also checks the errors that bad markup raises. Each test writes its own page file
 * into the fixture, navigates to it, and only then looks panes up by name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;

/** XML pages opened through Main.navigate, as the program loads a .xml URL. */
public class XmlPageTest {
    @ClassRule
    public static final PageFixture PAGES = new PageFixture();

    @Test
    public void pageWithStylesFontsParamsAndScriptOpensAndShows() throws Exception {
        // One page covering the prolog, DOCTYPE, comment, named and numeric entities, a $title
        // query parameter, a style, a font and a CDATA script.
        String page = PageFixture.write("styled.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE frame>\n"
                + "<!-- nested containers, a style, a font, $title from the query -->\n"
                + "<frame name=\"page\">\n"
                + "  <style name=\"boxed\" background-color=\"#ff0000\" padding=\"4\"/>\n"
                + "  <font name=\"big\" style=\"bold\" size=\"20\" color=\"#0000ff\"/>\n"
                + "  <vbox name=\"main\" style=\"boxed\">\n"
                + "    <hbox name=\"row\">\n"
                + "      <text name=\"title\" text=\"$title\" font=\"big\"/>\n"
                + "      <text name='note'>Tom &amp; Jerry &#233;t&eacute;</text>\n"
                + "    </hbox>\n"
                + "    <text name=\"count\" text=\"?\"/>\n"
                + "    <script><![CDATA[\n"
                + "      (setf (attribute \"count\" :text)\n"
                + "            (concatenate (size \"row\") \" in \" (attribute (parent \"row\") :name)))\n"
                + "    ]]></script>\n"
                + "  </vbox>\n"
                + "</frame>\n");
        // The query string supplies $title.
        PageFixture.main.navigate(page + "?title=Hello", false);

        Component root = PageFixture.root();
        assertEquals("page", root.name);
        Element title = PageFixture.pane("title");
        assertEquals("Hello", title.getAttribute("text"));
        // The font attribute holds the font object defined by the font element named big, not its
        // name.
        assertSame(PageFixture.pane("big"), title.getAttribute("font"));
        assertEquals("Tom & Jerry \u00e9t\u00e9", PageFixture.pane("note").getLabel());
        Component main = (Component) PageFixture.pane("main");
        assertSame(PageFixture.pane("boxed"), main.getAttribute("style"));
        assertSame(root, main.getParent());
        // The script runs after the panes above it exist. The row holds two texts and its parent
        // is main, giving "2 in main".
        assertEquals("2 in main", PageFixture.pane("count").getAttribute("text"));

        // shown: laid out to the screen, the style's red background painted
        WaiterCanvas canvas = PageFixture.main.getRootView();
        assertEquals(canvas.getScreenWidth(), root.getWidth());
        // Renders into an offscreen image the size of the screen, so pixels can be read back.
        Image image = Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight());
        canvas.render(image.getGraphics());
        boolean red = false;
        int[] pixels = Emulator.pixels(image);
        for (int i = 0; i < pixels.length; i++) {
            // Masks off the alpha byte, so only the RGB value must equal pure red.
            red |= (pixels[i] & 0xffffff) == 0xff0000;
        }
        assertTrue("style background painted", red);
    }

    @Test
    public void unknownTypeOrAttributeOrBadMarkupIsReportedWithItsLine() throws Exception {
        String[][] cases = {
            {"<vbox>\n  <blink/>\n</vbox>", "Unknown object type 'blink' at line 2"},
            {"<vbox>\n  <text colour=\"red\"/>\n</vbox>", "Invalid attribute 'colour' at line 2"},
            {"<vbox>\n  <text>\n</vbox>", "Unexpected end tag 'vbox' at line 3"},
            {"<vbox>\n  <text name=x/>\n</vbox>", "Quote expected at line 2"},
            {"<vbox>\n  <text/>\n", "Unexpected end of document, 'vbox' is not closed"},
        };
        for (int i = 0; i < cases.length; i++) {
            String page = PageFixture.write("bad" + i + ".xml", cases[i][0]);
            try {
                PageFixture.main.navigate(page, false);
                // fail throws an AssertionError, which the catch below does not take, so a page
                // that loads without error fails the test.
                fail(cases[i][1]);
            } catch (Exception e) {
                // Only the start of the message is fixed, so text after it may vary.
                assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
            }
        }
    }

    @Test
    public void tileKeepsItsTileCountsWhenItsSourceIsSet() throws Exception {
        String page = PageFixture.write("tile.xml", "<vbox><tile name='t' cols='2' rows='1' src='/img/broken.png' tx='2' ty='2'/></vbox>");
        PageFixture.main.navigate(page, false);
        // Setting src again must keep the cols, rows, tx and ty read from the markup.
        PageFixture.eval("(setf (attribute \"t\" :src) \"/img/broken.png\")");
        WaiterCanvas canvas = PageFixture.main.getRootView();
        // A render is needed before the tile's width and height can be read.
        canvas.render(Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight()).getGraphics());
        Component tile = (Component) PageFixture.pane("t");
        assertEquals(16, tile.getWidth()); // two 8x8 tiles of the 16x16 image
        assertEquals(8, tile.getHeight());
    }
}
