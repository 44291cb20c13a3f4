/*
 * Hosts a media player in the component tree: it opens its source on a worker pool, tracks the
 * player's progress through PlayerListener events, and paints either a status label or the video
 * area with a control bar. The state field goes from -1 (no source) to 0, 1 and 2 as 'created',
 * 'realized' and 'prefetched' arrive, or to 255 on error. Layout height, painting and
 * startPlayback all depend on that state. The play and pause attributes drive the playing and
 * paused flags, which the static accessors at the end expose to MediaOpener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaGadget extends Component implements PlayerListener {
    private static final String MSG_OPENING_TEXT
	    = Localizer.getInstance().getString("MSG_PLAYER_OPENING", "Opening...");
    private static final String MSG_BUFFERING_TEXT
	    = Localizer.getInstance().getString("MSG_PLAYER_BUFFERING", "Buffering...");
    private static final String MSG_READY_TEXT
	    = Localizer.getInstance().getString("MSG_PLAYER_READY", "Ready");
    private static final String MSG_ERROR_TEXT
	    = Localizer.getInstance().getString("MSG_PLAYER_ERROR", "Error!");

    /**
     * Holds the same pool object as ImageComponent.loader, so cancelPending and stopLoader clear
     * or stop that shared pool, image loading included.
     */
    private static WorkerPool dispatcher = ImageComponent.loader;

    private String type;
    private String src;

    private MediaPlayer handle;
    // -1: no source, 0: opening, 1: buffering, 2: ready, 255: error
    private int state;

    /**
     * When true and a source is set, a row of iconHeight is added under the video and the control
     * bar is painted there.
     */
    private boolean gadgets;
    private int volume;
    private boolean loop;
    /**
     * playing and paused together give three states: stopped (playing false), playing, and paused
     * (both true); getAttribute reports play and pause from this pair.
     */
    private boolean playing;
    private boolean paused;

    private static Image icons;
    static {
	try {
	    // If loading fails, icons stays null, iconHeight becomes 0 and the control bar is never
	    // drawn.
	    icons = Image.createImage("/img/gadgets.png");
	} catch (Exception e) {
	    // Can't load icons image
	}
    }

    private static final int MEDIA_ICONS_PLAY_WIDTH = 10;
    private static final int MEDIA_ICONS_LOOP_WIDTH = 10;
    private static final int MEDIA_ICONS_DRAG_WIDTH = 6;
    private static final int MEDIA_ICONS_MUTE_WIDTH = 13;
    private static final int MEDIA_ICONS_VOL_WIDTH = 13;
    private static final int MEDIA_ICONS_DIG_WIDTH = 5;
    /**
     * Widths of the sprites laid side by side in the icon strip, in this order; drawDigits sums
     * the first five (52 pixels) to find where the digit glyphs start.
     */
    private static final int[] iconWidths = {MEDIA_ICONS_PLAY_WIDTH, MEDIA_ICONS_LOOP_WIDTH,
	MEDIA_ICONS_DRAG_WIDTH, MEDIA_ICONS_MUTE_WIDTH, MEDIA_ICONS_VOL_WIDTH, MEDIA_ICONS_DIG_WIDTH};

    private static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_SMALL);

    private static final int iconHeight = icons != null ? icons.getHeight() : 0;

    public MediaGadget(String type, String src) {
	super();

	this.type = type;
	this.src = src;

	// Created before setSource, which uses the handle to close it when src is null.
	this.handle = new MediaPlayer(type);
	this.state = -1;

	setSource(src);

	this.gadgets = true;
	// Goes through setVolume so the player also receives the starting level, not just the field.
	setVolume(100);
	this.loop = false;
	this.playing = true;
	this.paused = false;
    }

    public final String getKind() {
	return type;
    }

    /**
     * Adds the names this gadget handles in setAttribute and getAttribute to the superclass list.
     */
    final void writeAttributes(NameList dest) {
	super.writeAttributes(dest);

	dest.addElement("src");
	dest.addElement("gadgets");
	dest.addElement("volume");
	dest.addElement("loop");
	dest.addElement("play");
	dest.addElement("pause");
	dest.addElement("onend");
    }

    /**
     * Closes and drops the player before the superclass cleanup; any later call that reaches
     * handle would throw a NullPointerException.
     */
    public final void clear() {
	handle.close();
	handle = null;

	super.clear();
    }

    /**
     * The label of this gadget is its media source, so setting the label reopens the media.
     */
    public final void setLabel(String text) {
	setSource(text);
    }

    public final String getLabel() {
	return src;
    }

    /**
     * Resets state to -1 first, so nothing is painted and no bar height is reserved until the
     * player reports again. A non-null src queues a MediaOpener and returns at once; a null src
     * closes the player.
     */
    private void setSource(String src) {
	this.src = src;
	this.state = -1;

	if (src != null) {
	    WorkerPool disp = dispatcher;

	    // start open task
	    disp.execute(new MediaOpener(this, src), 0);
	    return;
	}

	// no source: close the player
	handle.close();
    }

    private void setVolume(int v) {
	// The clamped value is stored in both the field and the player, so the two always agree.
	this.volume = v = FixedMath.clamp(v, 0, 100);
	handle.setVolume(v);
    }

    public static void cancelPending() {
	dispatcher.clear();
    }

    public static void stopLoader() {
	dispatcher.stop();
    }

    /**
     * Volume and loop count are pushed on every start, so changes made before the media was ready
     * still take effect. Failures are logged rather than thrown.
     */
    private void startPlayback(boolean restart) {
	// only when ready
	if (state == 2) {
	    try {
		handle.setVolume(volume);
		handle.setLoopCount(loop ? -1 : 1);
		handle.play(restart);
	    } catch (Exception ex) {
		Log.error("Cannot start media "+src, ex);
	    }
	}
    }

    /**
     * Non-video gadgets throw. Otherwise the last listed snapshot encoding is used, or null when
     * none are listed, and any failure is logged and returns null.
     */
    public final String takeSnapshot(String dir, String prefix) {
	if (!type.equals("video")) {
	    throw new IllegalArgumentException("Only <video> can take snapshots");
	}

	try {
	    // pick a "default" encoding
	    String encoding = null;
	    String[] encodings = MediaPlayer.getSnapshotEncodings();
	    if (encodings != null) {
		encoding = encodings[encodings.length - 1];
	    }

	    return handle.snapshot(encoding, dir, prefix);
	} catch (Exception e) {
	    Log.error("Cannot take snapshot", e);
	    return null;
	}
    }

    // ****************** PlayerListener interface **************************************

    public final void playerUpdate(Player player, String event, Object eventData) {
	// Each event is tested on its own; these three steps move state to 0, 1 and 2, which
	// paintContent and startPlayback check.
	if (event.equals("created")) {
	    state = 0;
	}

	if (event.equals("realized")) {
	    state = 1;
	}

	if (event.equals("sizeChanged")) {
	    // A size change hands a RefreshTask for this gadget to TaskScheduler rather than acting
	    // inside the listener callback.
	    TaskScheduler.execute(new RefreshTask(this));
	}

	if (event.equals("prefetched")) {
	    state = 2;
	}

	if (event.equals(PlayerListener.END_OF_MEDIA)) {
	    // onend fires only when not looping.
	    if (!loop) {
		Handler handler = getHandler("onend");
		if (handler != null) {
		    handler.fire(this, null);
		}
	    }
	}

	if (event.equals(PlayerListener.ERROR)) {
	    // eventData is cast to String; a null or empty message is replaced before logging.
	    String msg = (String) eventData;
	    if (msg == null || msg.length() == 0) {
		msg = "Unknown media player error";
	    }
	    Log.error(msg);

	    state = 255;
	}
    }

    protected final boolean computeStretch(boolean horiz) {
	return false;
    }

    /**
     * Minimum and preferred size are the same: the player's raw video size scaled by the current
     * canvas, plus the bar row in height when it is shown.
     */
    protected final int measureMin(int available, int suggested, boolean vertical) {
	int vidw = handle.getVideoWidth();
	int vidh = handle.getVideoHeight();

	return vertical ? viewHeight(vidw, vidh) : viewWidth(vidw, vidh);
    }

    protected final int measurePreferred(int available, int suggested, boolean vertical) {
	return measureMin(available, suggested, vertical);
    }

    protected final void layoutContent(Size contentSize, int hint, int other) {
	int vidw = handle.getVideoWidth();
	int vidh = handle.getVideoHeight();

	// Grows the content to at least the scaled video size, but never shrinks what the caller
	// passed.
	contentSize.width = FixedMath.max(viewWidth(vidw, vidh), contentSize.width);
	contentSize.height = FixedMath.max(viewHeight(vidw, vidh), contentSize.height);
    }

    private static String twoDigits(int i) {
	return i < 10 ? "0"+i : ""+i;
    }

    /**
     * Converts milliseconds to mm:ss; minutes do not wrap at 60, so 3,725,000 ms gives 62:05.
     */
    private static String formatTime(long time) {
	long sec = time / 1000;

	int ssec = (int) (sec % 60);
	int min = (int) (sec / 60);

	return twoDigits(min)+":"+twoDigits(ssec);
    }

    private static int viewWidth(int rawWidth, int rawHeight) {
	return GameCanvasBase.getCurrent().scaleX(rawWidth, rawHeight);
    }

    private int viewHeight(int rawWidth, int rawHeight) {
	int viewHeight = GameCanvasBase.getCurrent().scaleY(rawWidth, rawHeight);

	// The bar row counts only when gadgets are on and a source is set.
	if (gadgets && state != -1) {
	    viewHeight += iconHeight;
	}

	return viewHeight;
    }

    private static void drawDigits(Graphics g, String str, int x, int y) {
	final int len = str.length();

	for (int i = 0; i < len; ++i) {
	    // Glyphs follow the order of this string, each 5 pixels wide from offset 52, so ':' (index
	    // 11) is taken from 52 + 11 * 5 = 107; formatTime output uses only these characters.
	    int idx = "0123456789/:".indexOf(str.charAt(i));

	    int sxoff = iconWidths[0]+iconWidths[1]+iconWidths[2]+iconWidths[3]+iconWidths[4];

	    drawImage(g, icons, sxoff+idx*iconWidths[5], 0,
		    iconWidths[5], iconHeight, x+i*iconWidths[5], y, 0);
	}
    }

    /**
     * Draw filled label (background + text at the bottom left)
     */
    private static void drawLabel(Graphics g, String text, int textColor,
	    		int x, int y, int width, int height) {
	// blank background
	g.setColor(0x000000);
	g.fillRect(x, y, width, height);

	// draw text
	g.setColor(textColor);
	g.setFont(labelFont); // small font
	g.drawString(text, x + 1, y + height - 1, Graphics.BOTTOM|Graphics.LEFT);
    }

    protected final void paintContent(Graphics g,
		int x, int y, int width, int height) {
	// State -1 matches no case, so nothing is painted while there is no source.
	switch (state) {
	case 255: // error
	    drawLabel(g, MSG_ERROR_TEXT, 0xFF0000, x, y, width, height);
	    break;

	case 0: // opening
	    drawLabel(g, MSG_OPENING_TEXT, 0xFFFFFF, x, y, width, height);
	    break;

	case 1: // buffering
	    drawLabel(g, MSG_BUFFERING_TEXT, 0xFFFFFF, x, y, width, height);
	    break;

	case 2: // ready
	    // Ready but not playing shows the Ready label instead of the video area.
	    if (!playing) {
		drawLabel(g, MSG_READY_TEXT, 0xFFFFFF, x, y, width, height);
		break;
	    }

	    GameCanvasBase screen = GameCanvasBase.getCurrent();

	    // record previous viewport
	    int prevX = handle.getDisplayX();
	    int prevY = handle.getDisplayY();

	    // get logical size
	    int viewWidth = handle.getVideoWidth();
	    int viewHeight = handle.getVideoHeight();
	    
	    // map to logical coords
	    int lx = x + width / 2 - screen.scaleX(viewWidth, viewHeight) / 2;
	    // The bar row is left out so the video centres in the space above it.
	    int availHeight = height - (gadgets ? iconHeight : 0);
	    int ly = y + availHeight / 2 - screen.scaleY(viewWidth, viewHeight) / 2;

	    int newX = screen.rotatedX(lx, ly, viewWidth);
	    int newY = screen.rotatedY(lx, ly, viewHeight);

	    // move viewport
	    if (prevX != newX || prevY != newY) {
		// The move is queued on the worker pool rather than done during paint.
		dispatcher.execute(new ViewportTask(this, newX, newY), 0);
	    }

	    // mark screen dirty
	    screen.markDirty(prevX, prevY, viewWidth, viewHeight);

	    // The bar paints over a black fill of the whole content area; the video itself is not
	    // drawn through g.
	    if (gadgets && icons != null) {
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);

		int bottom = y + height - iconHeight;

		boolean stopped = handle.getState() != Player.STARTED;

		// The first 10-pixel sprite shows when the player is not started, the next one when it is.
		int playOff = stopped ? 0 : MEDIA_ICONS_PLAY_WIDTH;

		drawImage(g, icons, playOff, 0, MEDIA_ICONS_PLAY_WIDTH,
			iconHeight, x, bottom, 0);

		int volume = handle.getVolume();
		// Volume 0 shows no bars, otherwise 1 + volume / 25, so 100 gives 5 and 30 gives 2; the
		// level sprite is cropped to 2 + 2 * bars pixels, which is 12 at full volume.
		int volLen = volume != 0 ? 1 + volume / 25 : 0;

		// volume
		drawImage(g, icons, MEDIA_ICONS_PLAY_WIDTH + MEDIA_ICONS_LOOP_WIDTH + MEDIA_ICONS_DRAG_WIDTH,
			0, MEDIA_ICONS_MUTE_WIDTH, iconHeight,
			x + width - MEDIA_ICONS_MUTE_WIDTH, bottom, 0);

		drawImage(g, icons,
			MEDIA_ICONS_PLAY_WIDTH + MEDIA_ICONS_LOOP_WIDTH + MEDIA_ICONS_DRAG_WIDTH + MEDIA_ICONS_MUTE_WIDTH,
			0, 2 + 2 * volLen, iconHeight,
			x + width - MEDIA_ICONS_MUTE_WIDTH, bottom, 0);

		long time = handle.getPosition();
		long duration = handle.getDuration();

		String timings = formatTime(time) + "/" + formatTime(duration);
		// "mm:ss/mm:ss" is 11 characters, so the timings take 55 pixels, right-aligned against the
		// volume icon.
		int timingsWidth = timings.length() * MEDIA_ICONS_DIG_WIDTH;

		g.setColor(0xFFFFFF);
		drawDigits(g, timings, x + width - MEDIA_ICONS_MUTE_WIDTH - timingsWidth, bottom);

		// The seek track runs from after the play icon to before the timings, inset by half a knob
		// at each end. With width 200: maxDrag 129, minDrag 13, dragWidth 116, so halfway through
		// the media the knob sits 58 pixels in.
		int maxDrag = width - MEDIA_ICONS_MUTE_WIDTH - timingsWidth - MEDIA_ICONS_DRAG_WIDTH / 2;

		int minDrag = MEDIA_ICONS_PLAY_WIDTH + MEDIA_ICONS_DRAG_WIDTH / 2;

		int dragWidth = maxDrag - minDrag;

		// A zero duration pins the knob at the start instead of dividing by zero.
		int dragOff = duration != 0 ? (int) (dragWidth * time / duration) : 0;

		g.setColor(0xFFFFFF);
		g.drawLine(x + minDrag, bottom + iconHeight / 2,
			x + maxDrag - 1, bottom + iconHeight / 2);

		drawImage(g, icons, MEDIA_ICONS_PLAY_WIDTH + MEDIA_ICONS_LOOP_WIDTH, 0,
			MEDIA_ICONS_DRAG_WIDTH, iconHeight, x + minDrag - MEDIA_ICONS_DRAG_WIDTH / 2 + dragOff, bottom, 0);
	    }

	    break;
	}
    }

    public final void setAttribute(String name, Object value) {
	if (name.equals("src")) {
	    setSource((String) value);
	    return;
	}

	if (name.equals("gadgets")) {
	    gadgets = Element.toBoolean(value);
	    return;
	}

	if (name.equals("volume")) {
	    setVolume(((Integer) value).intValue());
	    return;
	}

	if (name.equals("loop")) {
	    loop = Element.toBoolean(value);
	    return;
	}

	if (name.equals("play")) {
	    boolean play = Element.toBoolean(value);

	    if (play) {
		// Resuming from pause continues from the current position; any other play restarts.
		boolean wasPaused = playing && paused;

		playing = true;
		paused = false;

		startPlayback(!wasPaused);
	    } else {
		// Stopping also clears pause, so the next play restarts from the beginning.
		playing = false;
		paused = false;
		 
		handle.stop();
	    }

	    return;
	}

	if (name.equals("pause")) {
	    boolean pause = Element.toBoolean(value);

	    if (pause) {
		// Pause sets the flag even when not playing; unpausing resumes only if playing is set.
		paused = true;

		handle.stop();
	    } else {
		paused = false;

		if (playing) {
		    startPlayback(false);
		}
	    }

	    return;
	}

	if (name.equals("onend")) {
	    // A null value removes the handler.
	    putHandler(name, value != null ? Component.toAction(value, false) : null);
	    return;
	}

	super.setAttribute(name, value);
    }

    public final Object getAttribute(String name) {
	if (name.equals("src")) {
	    return src;
	}

	if (name.equals("gadgets")) {
	    return Element.boxBoolean(gadgets);
	}

	if (name.equals("volume")) {
	    return Element.boxInt(volume);
	}

	if (name.equals("loop")) {
	    return Element.boxBoolean(loop);
	}

	if (name.equals("play")) {
	    // Reports play only when playing and not paused, and pause only when both are set.
	    return Element.boxBoolean(playing && !paused);
	}

	if (name.equals("pause")) {
	    return Element.boxBoolean(playing && paused);
	}

	if (name.equals("onend")) {
	    Handler handler = getHandler(name);
	    return handler != null ? handler.toString() : null;
	}

	return super.getAttribute(name);
    }

    final Element create(Attributes args) {
	// Builds a new gadget of the same kind from markup attributes. The constructor defaults stand,
	// and only values that differ from them are written, e.g. gadgets only when false and volume
	// only when not -1. The flags are set directly, without calling startPlayback.
	MediaGadget pd = new MediaGadget(type, args.getStringOr("src", null));
	loadAttributes(pd, args);

	boolean gadgetsOn = args.getFlag("gadgets", true);
	if (!gadgetsOn) {
	    pd.gadgets = gadgetsOn;
	}

	// user volume supplied?
	int volume = args.getIntOr("volume", -1);
	if (volume != -1) {
	    pd.setVolume(volume);
	}

	// play in loop?
	boolean loop = args.getFlag("loop", false);
	if (loop) {
	    pd.loop = loop;
	}

	boolean play = args.getFlag("play", true);
	if (!play) {
	    pd.playing = play;
	}

	boolean pause = args.getFlag("pause", false);
	if (pause) {
	    pd.paused = pause;
	}

	Object handler = args.getObject("onend");
	if (handler != null) {
	    pd.putHandler("onend", Component.toAction(handler, false));
	}

	return pd;
    }

    // ****************** accessors for MediaOpener **************************************

    static MediaPlayer getHandle(MediaGadget g) {
	return g.handle;
    }

    static boolean isPlaying(MediaGadget g) {
	return g.playing;
    }

    static boolean isPaused(MediaGadget g) {
	return g.paused;
    }

    static void startPlaybackNow(MediaGadget g) {
	// Starts from the beginning, and like startPlayback does nothing until state is 2.
	g.startPlayback(true);
    }
}
