/*
 * Animates its single child in or out over a number of ticks, while subclasses draw each frame in
 * updateFrame from the elapsed ticks and a 16.16 fraction. handleEvent advances progress by each
 * tick delta, waits out the delay, runs frames until delay plus duration is reached, fires the
 * callback handler, then calls finish to put the child back into the parent in the transition's
 * place. captureScaled copies the child's pixels into sourcePixels and targetPixels for
 * pixel-based effects, and clear and invalidate drop those buffers. copyAttributes parses the
 * attributes and registers the transition as a listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Transition
extends SingleChildContainer
implements Detachable {
	/**
	 * 1 is right, 2 left, 4 down and 8 up; -1 means this transition type takes no direction.
	 */
	int direction;
	/**
	 * True for mode out.
	 */
	boolean reverse;
	/**
	 * Ticks the animation runs; -1 means it never finishes on its own.
	 */
	int duration;
	private int delay;
	/**
	 * Ticks since the start, or -1 before the first event.
	 */
	private int progress;
	int[] sourcePixels;
	int[] targetPixels;

	public Transition(int direction, int duration) {
		this.progress = -1;
		this.sourcePixels = null;
		this.targetPixels = null;
		this.direction = direction;
		this.reverse = false;
		this.duration = duration;
		this.delay = 0;
	}

	void writeAttributes(NameList cb) {
		super.writeAttributes(cb);
		if (this.direction != -1) {
			cb.addElement("direction");
		}
		cb.addElement("mode");
		cb.addElement("duration");
		cb.addElement("delay");
		cb.addElement("callback");
	}

	public final void clear() {
		this.sourcePixels = null;
		this.targetPixels = null;
		super.clear();
	}

	public final void invalidate() {
		this.sourcePixels = null;
		this.targetPixels = null;
		super.invalidate();
	}

	/**
	 * Replaces itself in the parent with its child, then frees its buffers.
	 */
	final void finish() {
		SelectableContainer selectableContainer = this.getParent();
		int index = selectableContainer.indexOfChild(this);
		selectableContainer.setChild(index, this.removeChild(0));
		selectableContainer.invalidate();
		this.clear();
	}

	final boolean captureRegion(Graphics graphics, int x, int y) {
		return this.captureScaled(graphics, x, y, -1, -1);
	}

	final boolean captureScaled(Graphics graphics, int x, int y, int width, int height) {
		try {
			Component component = this.getContent();
			int childWidth = component.getWidth();
			int childHeight = component.getHeight();
			if (width == -1) {
				width = childWidth;
			}
			if (height == -1) {
				height = childHeight;
			}
			this.sourcePixels = Platform.allocIntArray(childWidth * childHeight + childWidth);
			this.targetPixels = Platform.allocIntArray(width * height);
			LinkedNode.paintElement(component, this.sourcePixels, childWidth, graphics, x, y, this.targetPixels);
			return true;
		}
		catch (OutOfMemoryError outOfMemoryError) {
			Log.error("Cannot grab pixel buffer", outOfMemoryError);
			// Without buffers, the animation jumps to its end so the next event finishes it; with
			// no duration, progress is set to the maximum.
			this.progress = this.duration != -1 ? this.delay + this.duration : Integer.MAX_VALUE;
			return false;
		}
	}

	protected abstract void updateFrame(int elapsed, int fraction);

	/**
	 * Returns true while the transition is still running.
	 */
	public final boolean handleEvent(int delta) {
		boolean running = false;
		// The first step after pixels were captured advances by exactly one tick, whatever the
		// delta.
		if (this.progress == 0 && this.sourcePixels != null) {
			delta = 1;
		}
		boolean finished = false;
		if (this.progress == -1) {
			this.progress = 0;
		} else {
			this.progress += delta;
		}
		// Clamps at the end so the last frame is drawn at the full fraction.
		if (this.duration != -1 && this.progress >= this.delay + this.duration) {
			this.progress = this.delay + this.duration;
			finished = true;
		}
		if (this.progress >= this.delay) {
			Component component = this.getContent();
			if (!component.isVisible()) {
				component.setVisible(true);
				component.invalidate();
			}
			// Example: duration 40 and elapsed 10 give (10<<16)/40 = 16384, a quarter; duration -1
			// passes 0.
			int elapsed = this.progress - this.delay;
			// fraction is a 16.16 fixed-point share of the duration (whole when it is zero)
			this.updateFrame(elapsed, this.duration > 0 ? (elapsed << 16) / this.duration : this.duration == 0 ? 1 << 16 : 0);
		} else {
			this.updateFrame(0, 0);
		}
		if (finished) {
			Handler action;
			Component component = this.getContent();
			// An outgoing transition hides its child and drops its focus when done, except for
			// CustomTransition.
			if (this.reverse && !(this instanceof CustomTransition)) {
				component.releaseFocus();
				component.setVisible(false);
			}
			if ((action = this.getHandler("callback")) != null) {
				action.fire(component, null);
			}
			// The callback fires before the child is moved back into the parent.
			this.finish();
		}
		if (!finished) {
			running = true;
		}
		return running;
	}

	public final Object getAttribute(String key) {
		if (key.equals("direction")) {
			switch (this.direction) {
				case 1: {
					return "right";
				}
				case 2: {
					return "left";
				}
				case 4: {
					return "down";
				}
				case 8: {
					return "up";
				}
			}
			return null;
		}
		if (key.equals("mode")) {
			if (!this.reverse) {
				return "in";
			}
			return "out";
		}
		if (key.equals("duration")) {
			return Element.boxInt(this.duration);
		}
		if (key.equals("delay")) {
			return Element.boxInt(this.delay);
		}
		if (key.equals("callback")) {
			Handler action;
			if ((action = this.getHandler("callback")) != null) {
				return action.toString();
			}
			return null;
		}
		return super.getAttribute(key);
	}

	/**
	 * Reads attributes into transition, using this instance as the template. Direction is parsed
	 * only when the template has one, and duration is required unless the template's is -1, in
	 * which case it defaults to -1. Throws IllegalArgumentException for an unknown direction or
	 * mode.
	 */
	final void copyAttributes(Transition transition, Attributes cb) {
		int newDirection;
		int parsedDirection = -1;
		if (this.direction != -1) {
			String string = cb.getStringValue("direction");
			if (string.equals("up")) {
				parsedDirection = 8;
			} else if (string.equals("down")) {
				parsedDirection = 4;
			} else if (string.equals("left")) {
				parsedDirection = 2;
			} else if (string.equals("right")) {
				parsedDirection = 1;
			} else {
				throw new IllegalArgumentException(new StringBuffer().append("Invalid direction (").append(string).append(")").toString());
			}
		}
		newDirection = parsedDirection;
		boolean out = false;
		String string = cb.getStringValue("mode");
		if (string.equals("in")) {
			out = false;
		} else if (string.equals("out")) {
			out = true;
		} else {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid mode (").append(string).append(")").toString());
		}
		boolean newReverse = out;
		int newDuration = this.duration != -1 ? cb.getInt("duration") : cb.getIntOr("duration", -1);
		if (this.direction != -1) {
			transition.direction = newDirection;
		}
		transition.reverse = newReverse;
		transition.duration = newDuration;
		SelectableContainer.readAttributes(transition, cb);
		// Delay keeps its current value when the attribute is absent.
		int newDelay = cb.getIntOr("delay", -1);
		if (newDelay != -1) {
			transition.delay = newDelay;
		}
		Object object = cb.getObject("callback");
		if (object != null) {
			transition.putHandler("callback", Component.toAction(object, false));
		}
		ListenerRegistry.addListener(transition);
	}
}
