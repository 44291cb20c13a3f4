/*
 * Defines the script functions clicked and open in a fresh global scope, shows two text panes,
 * then presses FIRE on each by key code. Handlers run on another thread, so the test lets the lock
 * go and polls the globals until a handler has set a variable.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * onfire and href of a page run scripts, as the program's handlers do: on a worker thread, in the
 * page's scope, under the platform lock.
 */
public class ScriptHandlerTest {
	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	@After
	public void tearDown() {
		// Clears the shared scope so later tests don't see this test's functions.
		ScriptElement.globals = null;
	}

	private Object waitFor(String variable) throws InterruptedException {
		// Letting the lock go allows the handler thread to take it; the lock is taken again before
		// returning, because the fixture expects to hold it.
		Platform.setLocked(false);
		try {
			// Up to 100 tries of 20 ms, about two seconds; a null result then means the handler
			// never set the variable.
			for (int i = 0; i < 100; i++) {
				Object value = ScriptElement.globals.getProperty(variable);
				if (value != null)
					return value;
				Thread.sleep(20);
			}
			return null;
		} finally {
			Platform.setLocked(true);
		}
	}

	@Test
	public void onfireAndHrefRunScripts() throws Exception {
		ScriptElement.globals = Scripts.newScope();
		// open is defined here so that following href only records its url.
		Scripts.eval("(defun clicked (name key) (setf fired key) (setf from name))"
			+ "(defun open (url) (setf opened url))", ScriptElement.globals);
		fx.show("<vbox><text name='a' text='A' onfire='clicked'/><text name='b' text='B' href='next.xml'/></vbox>");
		fx.render();
		int fire = fx.canvas.getKeyCode(Canvas.FIRE);
		fx.canvas.keyPressed(fire);
		assertEquals("FIRE", waitFor("fired"));
		assertEquals("a", ScriptElement.globals.getProperty("from"));
		// DOWN moves the selection from a to b, so the second FIRE follows b's href.
		fx.canvas.keyPressed(fx.canvas.getKeyCode(Canvas.DOWN));
		fx.canvas.keyPressed(fire);
		assertEquals("next.xml", waitFor("opened"));
	}
}
