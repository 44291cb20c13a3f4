/*
 * Shows XML pages through the ScreenFixture rule and checks the widgets the program builds from
 * them. Each case calls fx.show with markup, then fx.render, then finds widgets by their name
 * attribute with fx.get. It then reads their kind, bounds or attributes, or what was drawn inside
 * them. Sizes and pixels are read only after a render, and a widget changed by a call is rendered
 * again before it is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Rule;
import org.junit.Test;

/**
 * Every widget type of ObjectRegistry2 lays out and paints, in a page as the program loads it.
 */
public class WidgetPaintTest {
	/**
	 * Definitions put ahead of each page so that style='bg', scrollbar='sb', font='blue' and the
	 * scroll bar's 'bar' parts resolve to something. Removing one would leave the widgets that
	 * name it unresolved.
	 */
	private static final String RES = "<style name='bg' background-color='#ff0000'/>"
		+ "<style name='bar' background-color='#00ff00' padding='2,3,2,3'/>"
		+ "<scrollbar name='sb' vbar='bar' vcursor='bar' hbar='bar' hcursor='bar'/>"
		+ "<font name='blue' color='#0000ff'/>";

	/** kind, a page with the widget of that kind named w. */
	private static final String[][] PAGES = {
		{ "frame", "<frame name='w'><text text='Frame'/></frame>" },
		{ "vbox", "<vbox name='w'><text text='One'/><text text='Two'/></vbox>" },
		{ "hbox", "<hbox name='w'><text text='One'/><text text='Two'/></hbox>" },
		{ "stack", "<stack name='w'><text text='One'/><text text='Two'/></stack>" },
		{ "deck", "<deck name='w'><text text='One'/><text text='Two'/></deck>" },
		{ "table", "<table name='w'><tr><text text='A'/><text text='B'/></tr><tr><text text='C'/></tr></table>" },
		{ "tr", "<table><tr name='w'><text text='A'/><text text='B'/></tr></table>" },
		{ "carousel", "<carousel name='w' items='3' style='bg'><img src='/img/broken.png'/><img src='/img/broken.png'/><img src='/img/broken.png'/></carousel>" },
		{ "wheel", "<wheel name='w' style='bg'><img src='/img/broken.png'/><img src='/img/broken.png'/><img src='/img/broken.png'/></wheel>" },
		{ "scroller", "<scroller name='w' scrollbar='sb' height='40'><vbox><text text='1'/><text text='2'/><text text='3'/><text text='4'/><text text='5'/></vbox></scroller>" },
		{ "carpet", "<carpet name='w' skin='red'><text text='Carpet'/></carpet>" },
		{ "img", "<img name='w' src='/img/broken.png' style='bg'/>" },
		{ "tile", "<tile name='w' cols='3' rows='2' src='/img/broken.png' style='bg'/>" },
		{ "text", "<text name='w' text='Hello' font='blue'/>" },
		{ "ticker", "<ticker name='w' text='News of the day'/>" },
		{ "cloud", "<cloud name='w' tags='red,green,blue' weights='10,50,90'/>" },
		{ "input", "<input name='w' text='abc'/>" },
		{ "space", "<hbox><space name='w' w='10' h='8'/></hbox>" },
		{ "hfill", "<hbox><text text='A'/><hfill name='w'/><text name='b' text='B'/></hbox>" },
		{ "vfill", "<vbox><text text='A'/><vfill name='w'/><text name='b' text='B'/></vbox>" },
	};

	/**
	 * A fresh fixture for each test method, shared by every fx call inside it.
	 */
	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	private static final String IMG = "<img src='/img/broken.png'/>";

	@Test
	public void everyWidgetTypeLaysOutAndPaints() throws Exception {
		// Each pass shows one page, so a failing assertion names the kind through its message.
		for (int i = 0; i < PAGES.length; i++) {
			String kind = PAGES[i][0];
			// The outer vbox holds RES and the page together. This makes the widget named w a
			// child that is laid out in the screen's space.
			fx.show("<vbox>" + RES + PAGES[i][1] + "</vbox>");
			fx.render();
			Component w = fx.get("w");
			assertEquals(kind, w.getKind());
			assertTrue(kind + " laid out", w.isLayouted() && w.getWidth() > 0 && w.getHeight() > 0);
			// Spaces and fills are checked only for their layout, not for drawn pixels.
			if (!kind.equals("space") && !kind.endsWith("fill"))
				assertTrue(kind + " painted", fx.drawnIn(w) > 0);
		}
		// the styles, fonts and scroll bars the pages use: red background, blue text, green bar
		fx.show("<vbox>" + RES + "<text name='w' text='Hello' font='blue' style='bg'/></vbox>");
		fx.render();
		// The text is the first child of the vbox, so its red 'bg' background covers the screen's
		// top-left pixel.
		assertEquals(0xff0000, fx.pixel(0, 0));
		assertTrue(fx.mostly(fx.get("w"), 0));
		// PAGES[9] is the scroller, a 40-high view over five lines, so its 'sb' bars are in use.
		fx.show("<vbox>" + RES + PAGES[9][1] + "</vbox>");
		fx.render();
		assertTrue(fx.mostly(fx.get("w"), 8));
		// fixed spaces; filling spaces push what follows them to the end of the screen
		fx.show("<vbox>" + RES + PAGES[17][1] + "</vbox>");
		fx.render();
		assertEquals(10, fx.get("w").getWidth());
		assertEquals(8, fx.get("w").getHeight());
		// No RES or outer vbox here, since these pages use no definitions.
		fx.show(PAGES[18][1]);
		fx.render();
		// The hfill takes the spare width, so b's right edge lands on the screen's right edge. For
		// example, on a 176-wide screen b ends at x = 176.
		assertEquals(fx.screen.getWidth(), fx.get("b").getX() + fx.get("b").getWidth());
		fx.show(PAGES[19][1]);
		fx.render();
		assertEquals(fx.screen.getHeight(), fx.get("b").getY() + fx.get("b").getHeight());
	}

	@Test
	public void lcduiFontSizeNameIgnoresTheFaceBits() {
		// Face and style bits are ORed onto the size constant. The name must come from the size
		// bits alone, giving "small" for SIZE_SMALL whatever the face or weight.
		assertEquals("small", LcdFontMetrics.sizeName(Font.FACE_MONOSPACE | Font.STYLE_BOLD | Font.SIZE_SMALL));
		assertEquals("large", LcdFontMetrics.sizeName(Font.FACE_PROPORTIONAL | Font.SIZE_LARGE));
	}

	@Test
	public void deckSelectionFromTheMarkupFollowsItsCardWhenCardsAreRemoved() throws Exception {
		// selected='2' is a zero-based index, so the third card, c, starts selected.
		fx.show("<deck name='w' selected='2'><text name='a' text='One'/><text name='b' text='Two'/><text name='c' text='Three'/></deck>");
		SelectableContainer w = (SelectableContainer) fx.get("w");
		fx.render();
		assertSame(fx.get("c"), w.getSelectedChild());
		// Removing card a moves c from index 2 to index 1. The selection must follow the card and
		// not stay at index 2, which no longer exists.
		w.removeChild(0);
		// Marks the deck for a new layout, so the next render works on the two remaining cards.
		w.invalidate();
		fx.render();
		assertSame(fx.get("c"), w.getSelectedChild());
		// After the removal, index 0 holds b.
		w.selectChild(0);
		assertSame(fx.get("b"), w.getSelectedChild());
	}

	@Test
	public void wheelsOfDifferentSizesPaintOnOneScreen() throws Exception {
		// Two wheels with three and two images on one screen. Both must draw, not just the first.
		fx.show("<vbox><wheel name='w'>" + IMG + IMG + IMG + "</wheel><wheel name='v'>" + IMG + IMG + "</wheel></vbox>");
		fx.render();
		assertTrue(fx.drawnIn(fx.get("w")) > 0 && fx.drawnIn(fx.get("v")) > 0);
	}

	@Test
	public void tickerWithoutTextHasNoText() throws Exception {
		fx.show("<vbox><ticker name='w'/></vbox>");
		fx.render();
		// With no text attribute in the markup, the attribute reads as null, not as an empty
		// string.
		assertNull(fx.get("w").getAttribute("text"));
	}

	@Test
	public void scrollerIsAsLargeAsItsContent() throws Exception {
		// whether the space is short (a tall space follows) or not
		for (int i = 0; i < 2; i++) {
			// On the first pass a 1000-high space follows the scroller and competes for the vbox's
			// height. On the second pass nothing follows it. In both, the scroller must keep a
			// height above zero.
			fx.show("<vbox><scroller name='w'><text text='Hello'/></scroller>" + (i == 0 ? "<space w='1' h='1000'/>" : "") + "</vbox>");
			fx.render();
			assertTrue(fx.get("w").getHeight() > 0);
		}
	}

	@Test
	public void scrollerOffsetsFromTheMarkupAndAttributes() throws Exception {
		// dy='100%' scrolls to the end: the 1000-high space makes content c far taller than the
		// 40-high scroller.
		fx.show("<vbox><scroller name='w' height='40' dy='100%'><vbox name='c'><text text='Top'/><space w='10' h='1000'/></vbox></scroller></vbox>");
		fx.render();
		Component w = fx.get("w"), c = fx.get("c");
		// When scrolled to the end, the bottom of the content meets the bottom of the scroller.
		assertEquals(w.getY() + w.getHeight(), c.getY() + c.getHeight()); // scrolled to the end
		// Setting only the horizontal offset must not reset dy.
		w.setAttribute("dx", new Integer(0)); // leaves the vertical offset
		fx.render();
		assertEquals(w.getY() + w.getHeight(), c.getY() + c.getHeight());
	}
}
