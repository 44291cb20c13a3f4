package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Each transition runs in the paint loop to its end, calls its callback and leaves its child in
 * its place.
 */
public class TransitionTest {
	private static final String IMG = "<img src='/img/broken.png'/>";
	private static final String[] KINDS = {
		"slide direction='left'", "bounce direction='up'", "flip direction='right'", "fade", "zoom", "bump",
		"contract", "explode", "custom" };

	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	@Test
	public void eachTransitionRunsToItsEndAndCallsItsCallback() throws Exception {
		for (int i = 0; i < KINDS.length; i++) {
			String kind = KINDS[i];
			// The tag is the first word of the kind; the rest are its attributes.
			String tag = kind.indexOf(' ') != -1 ? kind.substring(0, kind.indexOf(' ')) : kind;
			// contract and explode are given a carousel of three items as their child.
			String child = tag.equals("contract") || tag.equals("explode")
				? "<carousel name='x' items='3'>" + IMG + IMG + IMG + "</carousel>"
				: "<text name='x' text='Moving' onfire='f'/>";
			fx.show("<vbox name='root'><" + kind + " name='t' mode='in' duration='300' callback='cb'>" + child
				+ "</" + tag + "></vbox>");
			Transition t = (Transition) fx.get("t");
			assertEquals(kind, "cb", t.getAttribute("callback"));
			ScreenFixture.Recorder callback = new ScreenFixture.Recorder(), next = new ScreenFixture.Recorder();
			t.putHandler("callback", callback);
			t.putHandler("next", next);
			// 20 frames of 50 ms make 1000 ms, well past the duration of 300.
			frames(20);
			Component x = fx.get("x");
			// At the end the transition leaves the tree, and its child takes its place under root.
			assertSame(kind, fx.get("root"), x.getParent());
			assertNull(kind, t.getParent());
			assertEquals(kind, "x:null", callback.toString());
			if (tag.equals("custom"))
				assertEquals("x:0 x:16 x:33 x:50 x:66 x:83 x:100", next.toString());
		}
		// going out, the child is hidden at the end
		fx.show("<vbox name='root'><fade mode='out' duration='100'><text name='x' text='Going' onfire='f'/></fade></vbox>");
		// 10 frames of 50 ms pass the duration of 100.
		frames(10);
		assertEquals(Boolean.FALSE, fx.get("x").getAttribute("visible"));
	}

	@Test
	public void aFlipInIsNearlyFaceOnNearItsEnd() throws Exception {
		fx.show("<vbox name='root'><flip name='t' direction='right' mode='in' duration='1000'>"
			+ "<text name='x' text='MMMMMMMMMMMMMMMM'/></flip></vbox>");
		// 17 frames of 50 ms: 850 of the 1000 ms.
		frames(17);
		// the turning picture covers most of the box; the rest is left unpainted
		Component t = fx.get("t");
		assertTrue(fx.drawnIn(t) * 2 < t.getWidth() * t.getHeight());
	}

	@Test
	public void transitionOfNoDurationEndsAtItsFirstFrame() throws Exception {
		String[] kinds = { "fade", "custom" };
		for (int i = 0; i < kinds.length; i++) {
			fx.show("<vbox name='root'><" + kinds[i] + " mode='in' duration='0'><text name='x' text='At once' onfire='f'/></"
				+ kinds[i] + "></vbox>");
			// A duration of 0 must end within a single frame.
			frames(1);
			assertSame(kinds[i], fx.get("root"), fx.get("x").getParent());
		}
	}

	/** Runs frames of the paint loop, 50 ms each: the tick to the listeners, then the render. */
	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			fx.canvas.notifyEvent(50);
			fx.render();
		}
	}
}
