/*
 * Slides or bounces the transition content: updateFrame turns progress and direction into offsetX
 * or offsetY, and paintContent paints the content shifted by them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Specialization for slide and bounce animations.
 */
public final class SlideTransition extends Transition {
	private boolean bounce;
	private int offsetX = 0, offsetY = 0;
	
  public SlideTransition(boolean bounce) {
  	super(0, 0);
  	this.bounce = bounce;
  }

  public String getKind() {
    return bounce ? "bounce" : "slide";
  }
	
	protected void updateFrame(int time, int progress) {
		Component child = getContent();
		int width = child.getWidth();
		int height = child.getHeight();

		// Remap the progress for the bounce effect
		if (bounce) {
			// Bounce doubles the first half of progress, so 16384 becomes 32768 and the end
			// position is reached at 32768; after that a sine term scaled by 10/100 is subtracted
			// from 65536.
			progress = progress >= 32768 ? 65536 - FixedMath.sin(100 * (progress - 32768) / 50 << 10 >> 16) * 10 / 100 : progress * 100 / 50;
		}
		
		// Forward motion slides in from a full width or height away to 0, e.g. direction 1 with
		// width 200 and progress 32768 gives -100; reverse moves out from 0, and other direction
		// values leave the offsets unchanged.
		if (!reverse) {
			switch (direction) {
			case 1: offsetX = ((width * progress) >> 16) - width; break;
			case 2: offsetX = width - ((width * progress) >> 16);  break;
			case 4: offsetY = ((height * progress) >> 16) - height; break;
			case 8: offsetY = height - ((height * progress) >> 16); break;
			}
		} else {
			switch (direction) {
			case 1: offsetX = (width * progress) >> 16; break;
			case 2: offsetX = -((width * progress) >> 16); break;
			case 4: offsetY = (height * progress) >> 16; break;
			case 8: offsetY = -((height * progress) >> 16); break;
			}
		}
	}

	protected void paintContent(Graphics g, int x, int y, int width, int height) {
		getContent().paint(g, x + offsetX, y + offsetY);
	}

	Element create(Attributes context) {
		SlideTransition element = new SlideTransition(bounce);
		super.copyAttributes(element, context);
		return element;
	}
}
