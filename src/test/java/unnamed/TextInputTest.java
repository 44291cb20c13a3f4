package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

/**
 * An input edits its text from the keys sent through the canvas (multi-tap, caret, clear) and from
 * the native text box FIRE opens, and fires onchange.
 */
public class TextInputTest {
	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	private void key(int keyCode) {
		fx.canvas.keyPressed(keyCode);
		fx.canvas.keyReleased(keyCode);
	}

	/** Waits until the display (whose changes the emulator's event thread makes) shows a kind. */
	private static Object shown(Display display, Class kind) throws InterruptedException {
		// At most 100 polls 20 ms apart, about 2 s.
		for (int i = 0; i < 100 && !kind.isInstance(display.getCurrent()); i++)
			Thread.sleep(20);
		return display.getCurrent();
	}

	@Test
	public void inputEditsTextAndFiresOnchange() throws Exception {
		fx.show("<vbox><text text='Name'/><input name='i' onchange='f'/></vbox>");
		Component input = fx.get("i");
		ScreenFixture.Recorder changed = new ScreenFixture.Recorder();
		input.putHandler("onchange", changed);
		fx.render();

		key(Canvas.KEY_NUM2); // a
		key(Canvas.KEY_NUM2); // again within a second: b
		key(Canvas.KEY_NUM3); // d
		assertEquals("bd", input.getAttribute("text"));
		// The caret moves back, between b and d.
		key(fx.canvas.getKeyCode(Canvas.LEFT));
		key(Canvas.KEY_NUM5); // j, at the caret
		assertEquals("bjd", input.getAttribute("text"));
		key(8); // backspace
		assertEquals("bd", input.getAttribute("text"));
		// Five entries, one for each key that changed the text; LEFT changes no text and logs
		// nothing.
		assertEquals("i:null i:null i:null i:null i:null", changed.toString());

		// FIRE opens the native text box; its OK puts the typed text into the input
		Display display = Display.getDisplay(Host.start()); // the program's MIDlet, on the device
		display.setCurrent(fx.canvas);
		// FIRE reaches the canvas only once the canvas is on the display.
		shown(display, Canvas.class);
		key(fx.canvas.getKeyCode(Canvas.FIRE));
		TextBox box = (TextBox) shown(display, TextBox.class);
		assertEquals("bd", box.getString());
		box.setString("typed");
		((TextInput) input).commandAction(new Command("OK", Command.OK, 1), box);
		Platform.setLocked(false); // the text is set on a worker thread, under the lock
		for (int i = 0; i < 100 && !"typed".equals(input.getAttribute("text")); i++)
			Thread.sleep(20);
		Platform.setLocked(true);
		assertEquals("typed", input.getAttribute("text"));
		// The text from the box makes the sixth change.
		assertEquals("i:null i:null i:null i:null i:null i:null", changed.toString());
	}

	@Test
	public void starBeforeTheSignOfANumberDropsItAndTheCaretStaysAtTheStart() throws Exception {
		fx.show("<vbox><input name='i' mode='number' text='-5'/></vbox>");
		fx.render();
		// Two LEFTs put the caret before the minus sign; star drops the sign, and 1 goes in at the
		// start, giving "15".
		key(fx.canvas.getKeyCode(Canvas.LEFT));
		key(fx.canvas.getKeyCode(Canvas.LEFT));
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM1);
		fx.render();
		assertEquals("15", fx.get("i").getAttribute("text"));
	}
}
