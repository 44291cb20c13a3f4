package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

/**
 * Test helper for the screen tests: a shown WaiterCanvas, pages parsed as the program loads them,
 * and what a render drew. Holds the platform lock while a test runs, as the program's event and
 * paint code does, so that the canvas' paint loop waits. A test class holds it as a @Rule.
 */
@org.junit.Ignore("a test helper, not a test")
final class ScreenFixture extends org.junit.rules.ExternalResource {
	final WaiterCanvas canvas;
	ObjectRegistry registry;
	Image screen;

	ScreenFixture() {
		Emulator.init();
		// The lock is taken before showNotify, so the paint loop waits from its very start.
		Platform.setLocked(true);
		canvas = new WaiterCanvas();
		// as Display.setCurrent does: the canvas becomes the current one and its loop starts
		canvas.showNotify();
	}

	protected void after() {
		// The canvas is stopped first, then the lock held since the constructor is let go.
		canvas.hideNotify();
		Platform.setLocked(false);
	}

	/** Parses an XML page (as Main.loadPage does) and shows its root. */
	Component show(String xml) throws Exception {
		// A new registry for each page, so names from an earlier page no longer resolve.
		registry = new ObjectRegistry();
		Component root = (Component) RmsFileSystem2.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), registry);
		canvas.setRoot(root);
		return root;
	}

	Component get(String name) {
		return (Component) registry.get(name);
	}

	/** Renders the screen into a new off-screen image. */
	Image render() {
		// A fresh image each time; pixel, drawnIn and mostly read the last one, and screen is null
		// until the first render.
		screen = Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight());
		canvas.render(screen.getGraphics());
		return screen;
	}

	/** Number of pixels of the last render inside the component's box that are not white. */
	int drawnIn(Component c) {
		int[] px = Emulator.pixels(screen);
		int w = screen.getWidth();
		int count = 0;
		// The box is clipped to the image, so a component partly off screen counts only its
		// visible pixels.
		for (int j = Math.max(c.getY(), 0); j < Math.min(c.getY() + c.getHeight(), screen.getHeight()); j++)
			for (int i = Math.max(c.getX(), 0); i < Math.min(c.getX() + c.getWidth(), w); i++)
				if ((px[j * w + i] & 0xffffff) != 0xffffff)
					count++;
		return count;
	}

	int pixel(int x, int y) {
		return Emulator.pixels(screen)[y * screen.getWidth() + x] & 0xffffff;
	}

	/** Whether some pixel in the box is mostly of the colour channel at the shift (0 blue, 8 green). */
	boolean mostly(Component c, int shift) {
		for (int y = c.getY(); y < c.getY() + c.getHeight(); y++)
			for (int x = c.getX(); x < c.getX() + c.getWidth(); x++) {
				int p = pixel(x, y);
				int channel = (p >> shift) & 0xff;
				// For shift 0 the other channels are red and green, for shift 8 red and blue.
				// Example 0x20C030 with shift 8: green 0xC0 is above 0x80, and 0xC0 - 0x60 = 0x60
				// beats both 0x20 and 0x30.
				if (channel > 0x80 && channel - 0x60 > ((p >> 16) & 0xff) && channel - 0x60 > ((p >> (8 - shift)) & 0xff))
					return true;
			}
		return false;
	}

	/** A Java event handler that records what it is fired with. */
	static final class Recorder implements Handler {
		final StringBuffer log = new StringBuffer();

		public void fire(Component component, Object info) {
			// Each call logs "name:info " with array items joined by commas, such as "a:3,4 ";
			// toString drops the last space.
			log.append(component != null ? component.name : "null").append(':');
			if (info instanceof Object[]) {
				Object[] args = (Object[]) info;
				for (int i = 0; i < args.length; i++)
					log.append(i == 0 ? "" : ",").append(args[i]);
			} else
				log.append(info);
			log.append(' ');
		}

		public String toString() {
			return log.toString().trim();
		}
	}
}
