/*
 * Provides nodes for circular doubly linked lists, each carrying a key, a value and a weight. A
 * static helper also renders a component, with its margin and border, into an RGB array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Linked nodes can be used to form doubly-linked lists which can be
 * put into an array hash table to remember the order of the items or for moving them.
 */

public final class LinkedNode {
	
   LinkedNode prev, next;
	
	Object key;
	Object value;
	int weight;
	
	public LinkedNode(Object key, Object value, int slot) {
		this.key = key;
		this.value = value;
		this.weight = slot;
	}
	
	/**
	 * Removes the node from the linked list which it is part of.
	 */
	public final void unlink() {
		// Assumes the node sits in a list whose neighbours are both set. Its own prev and next are
		// left unchanged.
		prev.next = next;
		next.prev = prev;		
	}
	
	/**
	 * Splices this node in between z and z's current successor.
	 */
	public final void linkAfter(LinkedNode z) {
		this.next = z.next;
		this.prev = z;
		
		prev.next = this;
		next.prev = this;
	}


	private LinkedNode() {}


	/**
	 * Paints a component into an RGB pixel array. Plain image components
	 * without a style are copied directly from their image.
	 */
	public static void paintElement (Component c, int[] rgb, int stride, Graphics real, int tx, int ty, int[] intbuf) {
		int w = c.getWidth(), 
		    h = c.getHeight();
		
		Image file;
		if (c instanceof ImageComponent && c.getStyle() == null) {
			if ((file = ((ImageComponent) c).getImage()) == null)
				return;
			// Centres the image in w by h. A larger image is cropped around its centre: with w 100
			// and an image 140 wide, x is -20, so clipx becomes 20, clipw 100 and x 0.
			int  clipx = 0, 
			     clipy = 0,
			     clipw = file.getWidth(),
			     cliph = file.getHeight(),
			     x = (w - clipw) / 2, 
			     y = (h - cliph) / 2;
			if (x < 0) { clipx = -x; clipw = w; x = 0; }			
			if (y < 0) { clipy = -y; cliph = h; y = 0; }
			PixelBuffer.getRgb(file, rgb, y*stride+x, stride, clipx, clipy, clipw, cliph);
			return;			
		}
	
		// Visibility and arrows are forced for the paint and restored at the end.
		boolean vf = c.isVisible();
		c.setVisible(true);
		int arr = c.getArrows();
		c.setArrows(0);
		
		if (intbuf == null) intbuf = Platform.allocIntArray(w * h);
		
		if (real != null) {			
			GameCanvasBase g = GameCanvasBase.getCurrent();
			// Saves the screen area into rgb, paints, captures the result into intbuf, then draws
			// the saved pixels back so the screen looks unchanged. rgb is cleared afterwards for
			// the composited output.
			g.getPixels (rgb, w, tx, ty, w, h);			
			c.paint(real, tx, ty);			
			g.getPixels (intbuf, w, tx, ty, w, h);
			Component.drawRGBClipped (real, rgb, w, tx, ty, w, h, false);
			for (int i = 0; i < rgb.length; ++i)
				rgb[i] = 0;
		} else {
			Graphics t = (file = Image.createImage(w, h)).getGraphics();
			c.paint(t, 0, 0);
			file.getRGB(intbuf, 0, w, 0, 0, w, h);
		}
		
		int topinset = 0, leftinset = 0, rightinset = 0, bottominset = 0;			
		Style style = c.getStyle();
		if (style != null) {
			leftinset   = style.getMargin().left;
			topinset    = style.getMargin().top;
			// The right and bottom insets hold both sides, so w - rightinset is the inner width.
			// With margins 2 and 3 and w 50, the inset is 5 and the width 45.
			rightinset  = style.getMargin().left + style.getMargin().right;
			bottominset = style.getMargin().top + style.getMargin().bottom;				
			
			
			if (style.getBorderPainter() != null) {
				// The border image is stretched over the area inside the margin, then the insets
				// grow by the border widths.
				PixelBuffer          dst = new PixelBuffer (rgb, topinset*stride+leftinset, stride, w - rightinset, h - bottominset);
				StyledImage Y = style.getBorderPainter();
				StyledImage B = Y;
				B.ensureImage();
				B.ensureCapacity (dst.width, dst.height);
				PixelBuffer _rr = PixelBuffer.fromImage(B.image);				
				B.stretchInto (_rr, dst);	
				
				leftinset   +=  style.getBorder().left;
				topinset    +=  style.getBorder().top;
				rightinset  +=  style.getBorder().left + style.getBorder().right;
				bottominset +=  style.getBorder().top + style.getBorder().bottom;
			}
		}
		
		PixelBuffer src = new PixelBuffer (intbuf, 0, w, w, h);
		PixelBuffer dst = new PixelBuffer (rgb, 0, stride, w, h);
		// Only the area inside the insets is copied from the painted pixels, so the stretched
		// border around it stays visible.
		dst.copyRegion(src, leftinset, topinset, w - rightinset, h - bottominset, leftinset, topinset);

		c.setArrows(arr);
		c.setVisible(vf);
	}	
	
	
}
