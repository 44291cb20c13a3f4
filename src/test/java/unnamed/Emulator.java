package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's default device (176x176 display, 176x220 full screen) on a
 * plain JVM, headless, so that javax.microedition.lcdui Image, Graphics, Font and (Game)Canvas
 * work, with a current (empty) MIDlet so that Image.createImage("/res") finds class-path resources
 * and Display.getDisplay(..).setCurrent(..) shows a displayable (nothing is drawn on a screen).
 * Call {@link #init()} first (e.g. in a @BeforeClass); it is idempotent.
 * (Marked @Ignore only so that a runner handed this file does not count it as a failed test.)
 */
@org.junit.Ignore("a test helper, not a test")
public final class Emulator {
	/**
	 * Read and set only inside the synchronized init.
	 */
	private static boolean ready;

	private Emulator() {
	}

	public static synchronized void init() {
		if (ready)
			return;
		// Set before the device and its fonts touch AWT, which reads the property once.
		System.setProperty("java.awt.headless", "true");
		// A display component that keeps no image and ignores repaints, so nothing is drawn on a
		// screen.
		final DisplayComponent screen = new DisplayComponent() {
			public void addDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public void removeDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public MutableImage getDisplayImage() {
				return null;
			}

			public void repaintRequest(int x, int y, int width, int height) {
			}
		};
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources come from the class path of the test classes.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			// Platform requests are refused.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceImpl device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(context);
		MIDlet midlet = new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
		// With a current MIDlet, Image.createImage("/res") finds class-path resources.
		MIDletBridge.setCurrentMIDlet(midlet);
		// Set last, so a failure before this point leaves init free to run again.
		ready = true;
	}

	/** The ARGB pixels of an image, row by row. */
	public static int[] pixels(javax.microedition.lcdui.Image image) {
		int w = image.getWidth(), h = image.getHeight();
		// One int per pixel, rows packed with scanlength w. For example, 176x176 gives 30976 ints.
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}
}
