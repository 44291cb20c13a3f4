/*
 * Draws game frames into an off-screen buffer sized to a logical portrait screen, which may be
 * swapped for 90/270 rotation and rescaled to a configured width, then blits it to the device with
 * the rotation applied. Key and pointer input is turned into actions, including extended actions
 * 20 to 26 for soft, clear, menu, send, back and end keys. Directions are rotated to match the
 * screen, held actions are kept in a bitmask, and each hook runs under the Platform lock.
 * showNotify and hideNotify start and stop a PaintThread, and any input that arrives while paused
 * resumes it. Package-level static accessors let that thread drive rendering, flushing, idle
 * timing and pausing.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for game screens containing several platform-specific extensions
 *   - dynamic double-buffering
 *   - rotation, scaling, pointer input scaling
 *   - start/pause handling (handled automatically)
 *   - backlight control (handled automatically)
 *   - frame delay, refresh handling
 *   - extends key codes beyond MIDP, clear code, menu key, etc.
 */
public abstract class GameCanvasBase extends GameCanvas {
	/**
	 * Defaults for the soft-key scan; initSoftKeys may overwrite slots 0 and 1, and being static
	 * these values are shared by every instance.
	 */
	private static final int[]
		softKeyCodes = {-6, -7, -21, -22, 21, 22};

	// direction actions per rotation (index: rotation / 2)
	private static final int[][]
		keyActionMap = {
			null,
			{ Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT },
			{ Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.UP },
			null,
			null,
			{ Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.DOWN },
			{ Canvas.DOWN, Canvas.UP, Canvas.RIGHT, Canvas.LEFT },
		};

	// screen size
	private int screenWidth, screenHeight;
	/**
	 * Its Graphics object doubles as the lock that serializes rendering, blitting, blackouts and
	 * pixel reads.
	 */
	private Image backBuffer;
	private Graphics backGraphics;
	/**
	 * True when sizeChanged rescaled the logical width, so blits go through ImageRenderer instead
	 * of drawImage or drawRegion.
	 */
	private boolean scaled;

	// state
	private boolean doubleBuffered = true;
	/**
	 * Holds a Sprite.TRANS_* value; it is used directly by drawRegion, divided by 2 as a table
	 * column and divided by 4 to test for swapped axes.
	 */
	private int rotation = 0;
	private int frameDelay = 15;
	private boolean inputEnabled = true;
	private long lastActiveTime = 0;
	/**
	 * A negative value turns off resume-on-input in handleKey and in the pointer handlers.
	 */
	private int idleTimeout = 300000;
	/**
	 * Non-null exactly while a loop started by showNotify is running; it guards against starting
	 * or stopping twice.
	 */
	private PaintThread gameLoop = null;
	/**
	 * Set to the canvas that last started its loop; hideNotify does not clear it.
	 */
	private static GameCanvasBase current = null;
	private boolean active = false;
	/**
	 * Static, so one failed DeviceControl call turns off backlight control for all canvases.
	 */
	private static boolean lightsSupported = true;

	// standby application support (Sony Ericsson)
	private boolean standbyMode = Platform.getProperty("SEMC-StandbyApplication", "N").equals("Y");
	/**
	 * Run after each switch into or out of standby, which is signalled by the synthetic key code
	 * -9999.
	 */
	private Runnable standbyCallback = null;

	/**
	 * Squared so pointerDragged can compare mx*mx + my*my without a square root; a threshold of 5
	 * gives 25.
	 */
	private static final int
		dragThresholdSq = Config.dragThreshold * Config.dragThreshold;
	private boolean doubleTap = false;
	private long lastTapTime = 0, lastEventTime = 0;
	/**
	 * Drag totals since the last flush: pressX/pressY hold the last counted position,
	 * dragDx/dragDy the summed movement and dragElapsed the summed time.
	 */
	private int dragElapsed = 0, pressX = 0, pressY = 0, dragDx = 0, dragDy = 0;
	private boolean dragging = false;
	/**
	 * Action that onPointerAction returned for the current press; it stays set in keyStateBits
	 * until release or the next press.
	 */
	private int pressAction = 0;
	/**
	 * Bit n set means action n is held; it is built with 1 << action.
	 */
	private int keyStateBits = 0;
	/**
	 * Turns on the extra -20 MENU and -21 BACK mappings in handleKey.
	 */
	private static final boolean isSunPlatform = Platform.getProperty("microedition.platform", "j2me").startsWith("Sun");

	private Graphics cachedGraphics = null;
	/**
	 * Area left out of the next paint; each renderBackBuffer clears it and markDirty grows it.
	 */
	private Rect dirtyRect = new Rect((byte) 0);

	/**
	 * super(false) keeps key events flowing to keyPressed and related methods; setFullScreenMode
	 * then runs sizeChanged, so backBuffer exists before anything uses backGraphics.
	 */
	public GameCanvasBase() {
		super(false);
		setFullScreenMode(true);
		initSoftKeys();
	}

	/**
	 * Probes codes -127 to 128; names containing SOFT or starting with SK fill slot 0 when they
	 * mention LEFT or 1, and slot 1 when they mention RIGHT or 2.
	 */
	private void initSoftKeys() {
		// auto-discover soft-key codes
		for (int i = -127; i <= +128; i++) {
			try {
				// Calls super explicitly because this class overrides getKeyName; codes the
				// platform rejects throw, and the empty catch skips them.
				String keyName = super.getKeyName(i).toUpperCase();

				// scan for SoftL, SoftR
				if (keyName.indexOf("SOFT") != -1 || keyName.startsWith("SK")) {
					// LEFT is tested before RIGHT and before the digits, and a later matching code
					// overwrites an earlier one in the same slot.
					if (keyName.indexOf("LEFT") != -1) softKeyCodes[0] = i;
					else
					if (keyName.indexOf("RIGHT") != -1) softKeyCodes[1] = i;

					else if (keyName.indexOf("1") != -1) softKeyCodes[0] = i;
					else
					if (keyName.indexOf("2") != -1) softKeyCodes[1] = i;
				}
			} catch (Exception ex) {
			}
		}
	}

	public static GameCanvasBase getCurrent() {
		return current;
	}

	/**
	 * Logical size after rotation and scaling, not the device size from getWidth().
	 */
	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Recomputes the logical size, since full-screen mode changes getWidth and getHeight.
	 */
	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
		sizeChanged(getWidth(), getHeight());
	}

	/**
	 * Rotates screen in multiples of 90 degrees with <code>Sprite.TRANS_
	 * <i>ROT90</i></code> values. Current implementation only renders the game 
	 * screen on the rotated image, so it is recommended NOT to rely on the 
	 * <code>getWidth()/getHeight()</code> methods !
	 */
	public final void setRotation(int degrees) {
		// Expects a Sprite.TRANS_* constant such as TRANS_ROT90, not a count of degrees;
		// sizeChanged then swaps the dimensions for 90 and 270.
		this.rotation = degrees;
		sizeChanged(getWidth(), getHeight());
	}

	public final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public final void enableInput() {
		inputEnabled = true;
		// Clearing the bits here drops held keys so none stay stuck across the switch.
		keyStateBits = 0;
	}

	public final void disableInput() {
		inputEnabled = false;
		keyStateBits = 0;
	}

	/**
	 * application pause handling
	 * @return true if paused state has changed
	 */
	private boolean setPaused(boolean paused) {
		// Pausing stops the loop through hideNotify before dimming. Resuming always refreshes
		// lastActiveTime, even when already active, which is how input keeps the idle timer alive;
		// it then returns false without touching the backlight.
		if (paused) {
			// pause
			if (!active) return false;
			hideNotify();
		} else {
			// resume
			lastActiveTime = Platform.currentTimeMillis();
			if (active) return false;
		}
		// On pause this also paints the back buffer black and flushes it.
		setBacklight(!paused);
		if (!paused) showNotify();

		return true;
	}

	private void setBacklight(boolean on) {
		// turn off screen to save battery; only works on some devices
		try {
			// Sets light 0 to brightness 100 or 0; any Throwable, including a missing class, turns
			// the feature off for good.
			if (lightsSupported) DeviceControl.setLights(0, on ? 100 : 0);
		} catch (Throwable td) {
			lightsSupported = false;
		}

		if (!on) {
			// turn background black
			synchronized (backGraphics) {
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			flushFrame();
		}
	}

	/**
	 * Creates back-buffer image
	 */
	protected void sizeChanged(int screenWidth, int screenHeight) {
		// work with screen as portrait, rotate frame buffer after rendering
		boolean invert = (rotation / 4) != 0;
		// ROT90 and ROT270 (Sprite values 5 and 6) give 1 when divided by 4, so width and height
		// swap; NONE and ROT180 keep them.
		this.screenWidth = invert ? screenHeight : screenWidth;
		this.screenHeight = invert ? screenWidth : screenHeight;

		// The limit is chosen by logical orientation, and a limit of 0 or less turns scaling off.
		int scaleLimit = this.screenWidth < this.screenHeight
			? Config.portraitLimit
			: Config.landscapeLimit;

		scaled = false;
		if (scaleLimit > 0 && this.screenWidth != scaleLimit) {
			// The height scales in proportion with integer division: 240x320 with a limit of 176
			// gives 176x234.
			this.screenHeight = (this.screenHeight * scaleLimit) / this.screenWidth;
			this.screenWidth = scaleLimit;
			scaled = true;
		}

		// Reallocates only when the size really changes, and publishes the new size as platform
		// properties.
		if (backBuffer == null || this.screenWidth != backBuffer.getWidth() || this.screenHeight != backBuffer.getHeight()) {
			backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
			backGraphics = backBuffer.getGraphics();
			Platform.setProperty("screen.width", "" + this.screenWidth);
			Platform.setProperty("screen.height", "" + this.screenHeight);
			Platform.setProperty("screen.size", "" + this.screenWidth + "x" + this.screenHeight);
		}
	}

	/**
	 * Passes the standby switch as the sentinel code -9999: onTop true goes through keyReleased
	 * and enters standby, false leaves it.
	 */
	public final void sendStandby(boolean onTop) {
		if (onTop) keyReleased(-9999);
		else keyPressed(-9999);
	}

	public final void setStandbyCallback(Runnable standbyCallback) {
		this.standbyCallback = standbyCallback;
	}

	public final boolean isStandby() {
		return standbyMode;
	}

	protected void showNotify() {
		// Guarded by gameLoop, so repeated calls start only one PaintThread.
		if (gameLoop == null) {
			active = true;
			current = this;
			gameLoop = new PaintThread(this);
			gameLoop.start();
		}
	}

	protected void hideNotify() {
		if (gameLoop != null) {
			active = false;
			// Only flags the thread and drops the reference; how the thread exits is up to
			// PaintThread.
			gameLoop.stopped = true;
			gameLoop = null;
		}
	}

	/**
	 * Subclass hook that receives the normalized key code and action under the Platform lock; its
	 * result is not used here.
	 */
	protected boolean onKeyPressed(int keyCode, int action) {
		return false;
	}

	public final void keyPressed(int keyCode) {
		// -9999 is the synthetic standby key, not a device key.
		if (keyCode == -9999) {
			// leave standby mode
			if (standbyMode) {
				standbyMode = false;
				setPaused(false);
				if (standbyCallback != null) standbyCallback.run();
			}
		} else {
			handleKey(keyCode, true, false);
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode == -9999) {
			// enter standby mode
			if (!standbyMode) {
				standbyMode = true;
				// Entering standby also resumes, so the loop keeps running while in standby.
				setPaused(false);
				if (standbyCallback != null) standbyCallback.run();
			}
		} else {
			handleKey(keyCode, false, false);
		}
	}

	protected boolean onKeyRepeated(int keyCode, int action) {
		return false;
	}

	public final void keyRepeated(int keyCode) {
		handleKey(keyCode, true, true);
	}

	private void handleKey(int keyCode, boolean down, boolean repeated) {
		// Any real key press first leaves standby.
		if (down && standbyMode) {
			keyPressed(-9999);
		}

		if (down && idleTimeout >= 0) {
			// If this press actually woke the canvas from pause, it is consumed and not
			// dispatched.
			if (setPaused(false)) {
				return;
			}
		}

		int gameAction = 0;
		try {
			// getGameAction throws for codes it does not know, and gameAction then stays 0.
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}

		// extended actions: 20/21 soft keys, 22 clear, 23 menu, 24 send, 25 back, 26 end
		int action;
		// The label lets the soft-key scan leave both switches at once.
		mapping:
		switch (keyCode) {
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Digit, star and pound keys get action 0 even where getGameAction would map them,
				// so hooks see them only by key code.
				action = 0;
			break;

			default:
			// Checked before game actions: backspace becomes CLEAR (22), and enter and space
			// become FIRE.
			if (keyCode == 8) {
				// backspace
				action = 22;
				break;
			}
			if (keyCode == 10 || keyCode == 32) {
				// enter, space
				action = Canvas.FIRE;
				break;
			}
			// Runs before the soft-key scan, where -21 (slot 2) would otherwise become SOFT_1.
			if (isSunPlatform) {
				if (keyCode == -20) {
					action = 23;
					break;
				}
				if (keyCode == -21) {
					action = 25;
					break;
				}
			}
			switch (gameAction) {
				case Canvas.UP:
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.DOWN:
					// The row is the action and the column is rotation / 2 (NONE 0, ROT180 1,
					// ROT90 2, ROT270 3); UP under ROT90 reads column 2 and becomes LEFT.
					action = keyActionMap[gameAction][this.rotation / 2];
				break;

				default:
				// check for soft keys
				for (int i = 0; i < softKeyCodes.length; i++) {
					if (keyCode == softKeyCodes[i]) {
						// Even slots give 20 (SOFT_1) and odd slots give 21 (SOFT_2); slot 3,
						// holding -22, gives 21.
						action = 20 + i % 2;
						break mapping;
					}
				}

				action = gameAction;
				// Codes -8 to -12 become CLEAR, MENU, SEND, BACK and END unless the device already
				// reports them as FIRE.
				if (gameAction != Canvas.FIRE) {
					if (keyCode == -8) {
						action = 22;
					} else
					if (keyCode == -9) {
						action = 23;
					} else
					if (keyCode == -10) {
						action = 24;
					} else
					if (keyCode == -11) {
						action = 25;
					} else
					if (keyCode == -12) {
						action = 26;
					}
				}
				break;
			}
			break;
		}

		// map actions back to standard key codes, except for printable characters
		if (keyCode < 32 || keyCode > 127) {
			switch (action) {
				case Canvas.UP: keyCode = -1; break;
				case Canvas.LEFT: keyCode = -3; break;
				case Canvas.RIGHT: keyCode = -4; break;
				case Canvas.DOWN: keyCode = -2; break;
				case Canvas.FIRE: keyCode = -5; break;
				case 20: keyCode = -6; break;
				case 21: keyCode = -7; break;
				case 22: keyCode = -8; break;
				case 23: keyCode = -9; break;
				case 24: keyCode = -10; break;
				case 25: keyCode = -11; break;
				case 26: keyCode = -12; break;
			}
		}

		// Presses and releases update the held bits even while input is disabled. A repeat passes
		// only while its action bit is still set; repeats with action 0 always pass.
		if (!repeated) setKeyState(action, down);
		else if (action != 0 && ((keyStateBits & (1 << action)) == 0)) return;

		if (!inputEnabled) return;

		// Releases are never dispatched; they show up only in getKeyStates.
		if (down) {
			if (repeated) dispatchRepeat(keyCode, action);
			else dispatchKey(keyCode, action);
		}
	}

	/**
	 * Maps a device pointer position to logical buffer coordinates, undoing rotation and scaling;
	 * with no rotation, a 240-wide device and a 176-wide buffer, x 120 gives 88.
	 */
	private int toScreenX(int x, int y) {
		int w = getWidth();
		int h = getHeight();
		switch (rotation) {
			default: return (x * screenWidth) / w;
			case Sprite.TRANS_ROT270: return ((h-1-y) * screenWidth) / h;
			case Sprite.TRANS_ROT90: return (y * screenWidth) / h;
			case Sprite.TRANS_ROT180: return ((w-1-x) * screenWidth) / w;
		}
	}

	/**
	 * Counterpart for y; under ROT90 the logical y comes from the mirrored device x (w-1-x).
	 */
	private int toScreenY(int x, int y) {
		int w = getWidth();
		int h = getHeight();
		switch (rotation) {
			default: return (y * screenHeight) / h;
			case Sprite.TRANS_ROT270: return (x * screenHeight) / w;
			case Sprite.TRANS_ROT90: return ((w-1-x) * screenHeight) / w;
			case Sprite.TRANS_ROT180: return ((h-1-y) * screenHeight) / h;
		}
	}

	/**
	 * Maps a logical point back to device x; wAdjust is subtracted only for ROT90 and ROT180,
	 * where the device axis runs opposite to the logical one.
	 */
	final int rotatedX(int x, int y, int wAdjust) {
		int w = getWidth();
		int h = getHeight();
		switch (rotation) {
			default: return (x * w) / screenWidth;
			case Sprite.TRANS_ROT270: return (y * w) / screenHeight;
			case Sprite.TRANS_ROT90: return ((screenHeight-1-y) * w) / screenHeight - wAdjust;
			case Sprite.TRANS_ROT180: return ((screenWidth-1-x) * w) / screenWidth - wAdjust;
		}
	}

	/**
	 * hAdjust is subtracted only for ROT270 and ROT180, where the device y axis runs opposite to
	 * the logical one.
	 */
	final int rotatedY(int x, int y, int hAdjust) {
		int w = getWidth();
		int h = getHeight();
		switch (rotation) {
			default: return (y * h) / screenHeight;
			case Sprite.TRANS_ROT270: return ((screenWidth-1-x) * h) / screenWidth - hAdjust;
			case Sprite.TRANS_ROT90: return (x * h) / screenWidth;
			case Sprite.TRANS_ROT180: return ((screenHeight-1-y) * h) / screenHeight - hAdjust;
		}
	}

	/**
	 * Converts a device length, not a position, to logical units, using the device height when the
	 * rotation swaps axes; no mirroring applies.
	 */
	final int scaleX(int x, int y) {
		int w = getWidth();
		int h = getHeight();
		return rotation / 4 != 0 ? (screenWidth * y) / h : (screenWidth * x) / w;
	}

	final int scaleY(int x, int y) {
		int w = getWidth();
		int h = getHeight();
		return rotation / 4 != 0 ? (screenHeight * x) / w : (screenHeight * y) / h;
	}

	/**
	 * Subclass hook that turns a press into an action treated as a held key; 0 means none.
	 */
	protected int onPointerAction(int x, int y) {
		return 0;
	}

	protected final void pointerPressed(int x, int y) {
		boolean pointerEnabled = Config.pointerEnabled;
		if (!pointerEnabled) return;

		// A press also leaves standby, and if that wakes a paused canvas the press is consumed.
		if (standbyMode) {
			keyPressed(-9999);
		}

		if (idleTimeout >= 0) {
			if (setPaused(false)) {
				return;
			}
		}

		if (!inputEnabled) return;

		// Keeps the converted x in a temporary, because both conversions need the original x.
		int screenX = toScreenX(x, y);
		y = toScreenY(x, y);
		x = screenX;

		long currentTime = Platform.currentTimeMillis();
		// A press within 500 ms of the last tap counts as a double tap; lastTapTime then resets to
		// 0, so a quick third tap does not count again.
		doubleTap = currentTime - lastTapTime < 500;
		lastTapTime = doubleTap ? 0 : currentTime;
		lastEventTime = currentTime;
		dragElapsed = 0;
		pressX = x;
		pressY = y;
		dragDx = dragDy = 0;
		dragging = false;

		// release any previous pressed keys
		setKeyState(pressAction, false);

		// allow subclass to convert pointer action to physical key
		pressAction = mapPointerAction(x, y);
		// FIRE only sets the key bit for games that poll getKeyStates; other actions are also
		// dispatched with key code -999.
		if (pressAction != 0) {
			setKeyState(pressAction, true);
			// allow game to process pointer input, except fire
			if (pressAction != Canvas.FIRE)
				dispatchKey(-999, pressAction);
		}
	}

	protected boolean onPointerReleased(int x, int y, boolean doubleTap) {
		return false;
	}

	protected final void pointerReleased(int x, int y) {
		if (!Config.pointerEnabled) return;

		// take the last movement into account
		pointerDragged(x, y);
		// Sends the drag gathered since the last flush as one scroll from the last counted
		// position.
		if (dragDx != 0 || dragDy != 0) {
			flushScroll(pressX, pressY, dragDx, dragDy, dragElapsed);
		}

		// release key-pad action of this press
		setKeyState(pressAction, false);

		// The pressed action is released even with input disabled, so no bit stays held.
		if (!inputEnabled) return;

		// The double-tap flag is the one set by the matching press.
		dispatchRelease(toScreenX(x, y), toScreenY(x, y), doubleTap);
	}

	protected boolean onPointerScroll(int x, int y, int dx, int dy, int elapsedTime) {
		return false;
	}

	protected final void pointerDragged(int x, int y) {
		if (!Config.pointerEnabled) return;

		if (standbyMode) {
			keyPressed(-9999);
		}

		if (idleTimeout >= 0) {
			if (setPaused(false)) {
				return;
			}
		}

		if (!inputEnabled) return;

		int screenX = toScreenX(x, y);
		y = toScreenY(x, y);
		x = screenX;

		// Movement is measured from the last counted point, not from the original press.
		int mx = x - pressX;
		int my = y - pressY;

		// if drag started and still not passed threshold, ignore this event
		if (!dragging && (mx * mx + my * my) < dragThresholdSq)
			return;
		// Once past the threshold every move counts; with a threshold of 5, a first move of (3,3)
		// gives 18 < 25 and is dropped. Adding elapsedTime keeps lastEventTime equal to now.
		int elapsedTime = (int) (Platform.currentTimeMillis() - lastEventTime);
		lastEventTime += elapsedTime;
		dragElapsed += elapsedTime;
		dragDx += mx;
		dragDy += my;
		pressX = x;
		pressY = y;
		dragging = true;
	}

	/**
	 * flush scroll event to game listener
	 */
	private void flushScroll(int x, int y, int dx, int dy, int elapsedTime) {
		// if pointer scroll event is accepted, release key-pad action
		if (dispatchScroll(x, y, dx, dy, elapsedTime))
			setKeyState(pressAction, false);

		// Callers pass the full totals, so this leaves dragDx, dragDy and dragElapsed at 0 whether
		// or not the game accepted the scroll.
		dragDx -= dx;
		dragDy -= dy;
		dragElapsed -= elapsedTime;
	}

	/**
	 * Each dispatcher runs its hook between setLocked(true) and an unlock in finally, so the lock
	 * is released even if the hook throws.
	 */
	private boolean dispatchKey(int keyCode, int action) {
		try {
			Platform.setLocked(true);
			return onKeyPressed(keyCode, action);
		} finally {
			Platform.setLocked(false);
		}
	}

	private boolean dispatchRepeat(int keyCode, int action) {
		try {
			Platform.setLocked(true);
			return onKeyRepeated(keyCode, action);
		} finally {
			Platform.setLocked(false);
		}
	}

	private int mapPointerAction(int x, int y) {
		try {
			Platform.setLocked(true);
			return onPointerAction(x, y);
		} finally {
			Platform.setLocked(false);
		}
	}

	/**
	 * Always returns false; the hook's result is discarded.
	 */
	private boolean dispatchRelease(int x, int y, boolean doubleTap) {
		try {
			Platform.setLocked(true);
			onPointerReleased(x, y, doubleTap);
		} finally {
			Platform.setLocked(false);
		}
		return false;
	}

	private boolean dispatchScroll(int x, int y, int dx, int dy, int elapsedTime) {
		try {
			Platform.setLocked(true);
			return onPointerScroll(x, y, dx, dy, elapsedTime);
		} finally {
			Platform.setLocked(false);
		}
	}

	private void setKeyState(int action, boolean down) {
		// Java uses only the low five bits of the shift count, so an action of 32 would share bit
		// 0 with action 0.
		int keyState = (1 << action);
		if (down)
			keyStateBits |= keyState;
		else
			keyStateBits &= ~keyState;
	}

	/**
	 * Returns this class's action bitmask; the standard actions use the same 1 << action bits as
	 * GameCanvas's *_PRESSED masks, and the extended actions add bits 20 to 26.
	 */
	public int getKeyStates() {
		return keyStateBits;
	}

	/**
	 * Also names the extended actions 20 to 26; any other value becomes its number as text.
	 */
	public static String keyName(int gameAction) {
		switch (gameAction) {
			case Canvas.UP: return "UP";
			case Canvas.LEFT: return "LEFT";
			case Canvas.RIGHT: return "RIGHT";
			case Canvas.DOWN: return "DOWN";
			case Canvas.FIRE: return "FIRE";
			case Canvas.GAME_A: return "GAME_A";
			case Canvas.GAME_B: return "GAME_B";
			case Canvas.GAME_C: return "GAME_C";
			case Canvas.GAME_D: return "GAME_D";
			case 20: return "SOFT_1";
			case 21: return "SOFT_2";
			case 22: return "CLEAR";
			case 23: return "MENU";
			case 24: return "SEND";
			case 25: return "BACK";
			case 26: return "END";
			default: return "" + gameAction;
		}
	}

	/**
	 * Names the normalized codes that handleKey produces and -999 for pointer dispatch; other
	 * positive codes get a leading plus sign.
	 */
	public String getKeyName(int keyCode) {
		if (keyCode >= 32 && keyCode <= 127) {
			return "" + (char) keyCode;
		} else {
			switch (keyCode) {
				case -999:
				return "POINTER";

				case -1:
				return "UP";

				case -2:
				return "DOWN";

				case -3:
				return "LEFT";

				case -4:
				return "RIGHT";

				case -5:
				return "FIRE";

				case -6:
				return "SOFT1";

				case -7:
				return "SOFT2";

				case -8:
				return "CLEAR";

				case -9:
				return "MENU";

				case -10:
				return "SEND";

				case -11:
				return "BACK";

				case -12:
				return "END";

				default:
				if (keyCode > 0)
					return "+" + keyCode;
				else
					return "" + keyCode;
			}
		}
	}

	protected void notifyEvent(int eventId) {
		// Flushes any pending drag first, so the game sees the scroll before the event.
		if (dragDx != 0 || dragDy != 0) {
			flushScroll(pressX, pressY, dragDx, dragDy, dragElapsed);
		}

		ListenerRegistry.dispatch(eventId);
	}

	/**
	 * subclasses should override this method to render game screen
	 */
	protected abstract void render(Graphics g);

	/**
	 * Clips to the given area and draws the whole buffer, so only that area changes on screen;
	 * scaled buffers are stretched to device size by ImageRenderer.
	 */
	private void blitRegion(Graphics g, int x, int y, int w, int h) {
		synchronized (backGraphics) {
			g.setClip(x, y, w, h);
			if (scaled) {
				ImageRenderer.render(g, backBuffer, getWidth(), getHeight(), rotation);
			} else {
				if (rotation != Sprite.TRANS_NONE)
					g.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, rotation, 0, 0, 0);
				else
					g.drawImage(backBuffer, 0, 0, 0);
			}
		}
	}

	public final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		// Draws four strips around the dirty area, which keeps what is on screen; dirty
		// (10,20,30,40) on 240x320 draws top 240x20, left 10x40, right 200x40 and bottom 240x260.
		if (!isDirtyEmpty()) {
			// blit everything around the marked rectangle, leaving it untouched

			// TOP
			blitRegion(g, 0, 0, w, dirtyRect.y);

			// LEFT
			blitRegion(g, 0, dirtyRect.y, dirtyRect.x, dirtyRect.height);

			// RIGHT
			blitRegion(g, dirtyRect.x+dirtyRect.width, dirtyRect.y, w-dirtyRect.x-dirtyRect.width, dirtyRect.height);

			// BOTTOM
			blitRegion(g, 0, dirtyRect.y+dirtyRect.height, w, h-dirtyRect.y-dirtyRect.height);
		} else {
			// render full screen
			blitRegion(g, 0, 0, w, h);
		}
	}

	private void renderBackBuffer() {
		synchronized (backGraphics) {
			// The dirty area is cleared before rendering, so markDirty calls made inside render
			// apply to this frame's paint.
			dirtyRect.setBounds(0, 0, 0, 0);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			render(backGraphics);
		}
	}

	private void flushFrame() {
		// Paints directly through the off-screen Graphics only when nothing is dirty; otherwise it
		// asks for a repaint and calls serviceRepaints unless this thread holds the Platform lock.
		if (doubleBuffered && isDirtyEmpty()) {
			if (cachedGraphics == null) cachedGraphics = getGraphics();
			synchronized (cachedGraphics) {
				paint(cachedGraphics);
				flushGraphics();
			}
		} else {
			repaint();
			if (!Platform.isLockedByCurrentThread())
				serviceRepaints();
		}
	}

	/**
	 * Renders the back buffer and shows it if the canvas is visible.
	 */
	public final void refresh() {
		// Renders before flushing so the shown frame is current; the flush is skipped while
		// hidden, and setPaused(false) restarts the loop if it had stopped.
		renderBackBuffer();
		if (isShown()) flushFrame();

		// resume if paused
		setPaused(false);
	}

	/**
	 * marks clip rectangle as 'dirty' area
	 */
	public final void markDirty(int x, int y, int width, int height) {
		// Empty input is ignored; otherwise it is merged with the existing area into their
		// bounding box, so (0,0,10,10) then (20,5,5,5) gives (0,0,25,10).
		Rect dr = dirtyRect;
		
		// ignore empty rect
		if (width == 0 || height == 0) {
			return;
		} else if (dr.width != 0 && dr.height != 0) {
			int minX = Math.min(dr.x, x);
			int maxX = Math.max(dr.x + dr.width, x + width);
			int minY = Math.min(dr.y, y);
			int maxY = Math.max(dr.y + dr.height, y + height);
			x = minX; y = minY;
			width = Math.max(maxX - x, 0);
			height = Math.max(maxY - y, 0);
		}
		
		// store the dirty area
		dr.setBounds(x, y, width, height);
	}

	private boolean isDirtyEmpty() {
		Rect dr = dirtyRect;
		return dr.width == 0 || dr.height == 0;
	}

	public final void getPixels(int[] pixels,
		int scanlength, int x, int y, int width, int height)
	{
		// Reads under the buffer's lock so the copy cannot interleave with a render; coordinates
		// are logical.
		synchronized (backGraphics) {
			PixelBuffer.getRgb(backBuffer, pixels, 0, scanlength, x, y, width, height);
		}
	}

	/**
	 * These static package accessors let PaintThread and other package code reach private state
	 * and steps without public methods.
	 */
	static void resetKeyStates(GameCanvasBase canvas) {
		canvas.keyStateBits = 0;
	}

	static long setLastActiveTime(GameCanvasBase canvas, long lastActiveTime) {
		return canvas.lastActiveTime = lastActiveTime;
	}

	static void renderFrameOf(GameCanvasBase canvas) {
		canvas.renderBackBuffer();
	}

	static void flushFrameOf(GameCanvasBase canvas) {
		canvas.flushFrame();
	}

	static int getFrameDelay(GameCanvasBase canvas) {
		return canvas.frameDelay;
	}

	static void backlightOn(GameCanvasBase canvas) {
		canvas.setBacklight(true);
	}

	static int getIdleTimeout(GameCanvasBase canvas) {
		return canvas.idleTimeout;
	}

	static long getLastActiveTime(GameCanvasBase canvas) {
		return canvas.lastActiveTime;
	}

	/**
	 * Returns true only if the canvas was active and is now paused.
	 */
	static boolean pause(GameCanvasBase canvas) {
		return canvas.setPaused(true);
	}
}
