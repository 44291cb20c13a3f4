package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Pointer presses, drags and releases sent through the canvas reach the component under them.
 */
public class PointerTest {
	@Rule
	public final ScreenFixture fx = new ScreenFixture();

	private ScreenFixture.Recorder on(String name, String event) {
		ScreenFixture.Recorder r = new ScreenFixture.Recorder();
		fx.get(name).putHandler(event, r);
		return r;
	}

	@Test
	public void pressAndReleaseClickTheComponentUnderThePointer() throws Exception {
		fx.show("<vbox><text name='a' text='AAAA' onclick='f'/>"
			+ "<text name='m' text='MMMM' margin='0,0,0,20' onclick='f'/></vbox>");
		ScreenFixture.Recorder down = on("a", "onpointerdown"), up = on("a", "onpointerup");
		ScreenFixture.Recorder clickA = on("a", "onclick"), clickM = on("m", "onclick");
		fx.render();
		fx.canvas.pointerPressed(3, 4);
		// While the pointer is down, the pressed component is the hover node; after release it is
		// none again.
		assertEquals(fx.get("a"), fx.canvas.getHoverNode());
		fx.canvas.pointerReleased(3, 4);
		assertEquals("a:3,4", down.toString());
		assertEquals("a:3,4", up.toString());
		assertEquals("a:3,4", clickA.toString());
		// the margin of m (20 pixels on its left) is not m
		int y = fx.get("m").getY() + 2;
		// A press and release at x 10 falls in m's margin and must record no click; only the one
		// at x 22 does.
		fx.canvas.pointerPressed(10, y);
		fx.canvas.pointerReleased(10, y);
		fx.canvas.pointerPressed(22, y);
		fx.canvas.pointerReleased(22, y);
		assertEquals("m:22," + y, clickM.toString());
		assertEquals(null, fx.canvas.getHoverNode());
	}

	@Test
	public void aDragScrollsAndIsNoClick() throws Exception {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 20; i++)
			lines.append("<text text='line " + i + "' onclick='f'/>");
		fx.show("<vbox><scroller name='s' height='60'><vbox name='list'>" + lines + "</vbox></scroller></vbox>");
		ScreenFixture.Recorder drag = on("list", "onpointerdrag");
		Component first = (Component) ((SelectableContainer) fx.get("list")).getChild(0);
		ScreenFixture.Recorder click = new ScreenFixture.Recorder();
		first.putHandler("onclick", click);
		fx.render();
		fx.canvas.pointerPressed(20, 5);
		Thread.sleep(30);
		fx.canvas.pointerDragged(20, 35);
		fx.canvas.notifyEvent(20); // a frame of the paint loop: the drag goes out, the scroller moves
		fx.canvas.pointerReleased(20, 35);
		// The drag handler gets the end point 20,35, and the drag means the first line gets no
		// click.
		assertEquals("list:20,35", drag.toString());
		assertEquals("", click.toString());
		// without a handler of its own in the way, the drag reaches the scroller
		fx.get("list").putHandler("onpointerdrag", null);
		fx.canvas.pointerPressed(20, 45);
		Thread.sleep(30);
		// Dragging 30 pixels upward, from 45 to 15, scrolls the scroller's content by a positive
		// dy.
		fx.canvas.pointerDragged(20, 15);
		fx.canvas.notifyEvent(20);
		fx.canvas.pointerReleased(20, 15);
		assertTrue(((Integer) fx.get("s").getAttribute("dy")).intValue() > 0);
	}

	@Test
	public void aClickOnASideItemOfACarouselReachesThatItem() throws Exception {
		String img = "<img src='/img/broken.png'/>";
		fx.show("<vbox><carousel name='a' items='3'>" + img + img + "<img name='a2' src='/img/broken.png'/>"
			+ "</carousel><carousel name='b' items='3'>" + img + img + img + "</carousel></vbox>");
		ScreenFixture.Recorder click = on("a2", "onclick");
		fx.render();
		// item 2 is drawn left of the selected item 0, about 70 pixels left of the centre
		Component a = fx.get("a");
		// 68 pixels left of the carousel's centre and 10 below its top lies on item 2, drawn left
		// of the selected item 0.
		int x = a.getX() + a.getWidth() / 2 - 68, y = a.getY() + 10;
		fx.canvas.pointerPressed(x, y);
		fx.canvas.pointerReleased(x, y);
		assertEquals("a2:" + x + "," + y, click.toString());
	}
}
