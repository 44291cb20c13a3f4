package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/**
 * Keys sent through the canvas move the focus with the arrows and FIRE fires onfire.
 */
public class FocusKeyTest {
	/**
	 * Focusable cells: a alone, then the row b c, then the table rows d e and g h. The title text
	 * is never focused.
	 */
	private static final String PAGE = "<vbox name='root'>"
		+ "<text text='title'/>"
		+ "<text name='a' text='A' onfire='f'/>"
		+ "<hbox><text name='b' text='B' onfire='f'/><text name='c' text='C' onfire='f'/></hbox>"
		+ "<table><tr><text name='d' text='D' onfire='f'/><text name='e' text='E' onfire='f'/></tr>"
		+ "<tr><text name='g' text='G' onfire='f'/><text name='h' text='H' onfire='f'/></tr></table>"
		+ "</vbox>";

	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	private void press(int gameAction) {
		// A press followed by a release, as a key reaches the canvas.
		fx.canvas.keyPressed(fx.canvas.getKeyCode(gameAction));
		fx.canvas.keyReleased(fx.canvas.getKeyCode(gameAction));
	}

	private Component focus(Component root) {
		return root.getFocusedChild();
	}

	@Test
	public void arrowsMoveTheFocusAndFireFiresOnfire() throws Exception {
		Component root = fx.show(PAGE);
		fx.render();
		ScreenFixture.Recorder fired = new ScreenFixture.Recorder();
		String[] names = { "a", "b", "c", "d", "e", "g", "h" };
		for (int i = 0; i < names.length; i++)
			fx.get(names[i]).putHandler("onfire", fired);

		// the root is given the focus on its first focusable component
		assertSame(fx.get("a"), focus(root));
		press(Canvas.DOWN);
		assertSame(fx.get("b"), focus(root));
		press(Canvas.RIGHT);
		assertSame(fx.get("c"), focus(root));
		press(Canvas.RIGHT); // the end of the row: no wrapping
		assertSame(fx.get("c"), focus(root));
		press(Canvas.FIRE);
		assertEquals("c:FIRE", fired.toString());
		// into the table, keeping the column while going down
		press(Canvas.DOWN);
		assertSame(fx.get("d"), focus(root));
		// From d, right goes to e and down goes to h, keeping the column.
		press(Canvas.RIGHT);
		press(Canvas.DOWN);
		assertSame(fx.get("h"), focus(root));
		// From h, up goes to e, then to c in the hbox, and a third up reaches a.
		press(Canvas.UP);
		press(Canvas.UP);
		assertSame(fx.get("c"), focus(root));
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals("c:FIRE a:FIRE", fired.toString());
		// the focused component is drawn in the focus colour of its font (blue by default)
		fx.render();
		assertEquals(true, fx.mostly(fx.get("a"), 0));
		assertEquals(false, fx.mostly(fx.get("b"), 0));
		// a page may give the focus to a component of its own
		root = fx.show(PAGE.replaceFirst("name='e'", "name='e' focus='true'"));
		assertSame(fx.get("e"), focus(root));
		// Giving the focus to e leaves a with focus false.
		assertEquals(Boolean.FALSE, fx.get("a").getAttribute("focus"));
	}
}
