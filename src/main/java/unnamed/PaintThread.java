/*
 * Runs the frame loop of a game canvas on its own thread until stopped is set. On each pass, while
 * holding the platform lock, it turns held direction keys into repeat events, reports the elapsed
 * milliseconds and renders a frame. Outside the lock it flushes the frame and sleeps to match the
 * frame delay. It also turns the backlight on about every five seconds, and pauses the canvas once
 * the idle timeout passes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

// Needs access to GameCanvasBase internals.
final class PaintThread extends Thread {
    /**
     * Volatile so a stop set from another thread is seen; it is checked again after taking the
     * lock, so no frame renders after stopping.
     */
    volatile boolean stopped;
    private final GameCanvasBase canvas;

    public PaintThread(GameCanvasBase c) {
        super("Paint daemon");
        canvas = c;
        stopped = false;
    }

    public final void run() {
        canvas.setFullScreenMode(true);
        GameCanvasBase.resetKeyStates(canvas);
        long time = Platform.currentTimeMillis();
        GameCanvasBase.setLastActiveTime(canvas,time);
        long lastTime = time;
        long lightBound = time + 5000L;
        while (!stopped) {
            try {
                int keyStates = canvas.getKeyStates();
                try {
                    Platform.setLocked(true);
                    if (stopped)
                        return;
                    if ((keyStates & GameCanvas.UP_PRESSED) != 0)
                        canvas.onKeyRepeated(0,Canvas.UP);
                    if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
                        canvas.onKeyRepeated(0,Canvas.DOWN);
                    if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
                        canvas.onKeyRepeated(0,Canvas.LEFT);
                    if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
                        canvas.onKeyRepeated(0,Canvas.RIGHT);
                    long tick = Platform.currentTimeMillis();
                    int n = (int) (tick-lastTime);
                    lastTime += n;
                    canvas.notifyEvent(n);
                    GameCanvasBase.renderFrameOf(canvas);
                } finally {
                    Platform.setLocked(false);
                }
                GameCanvasBase.flushFrameOf(canvas);
                int n = (int) (Platform.currentTimeMillis()-time);
                time += n;
                // The budget is 1000 divided by getFrameDelay, minus the time spent; e.g. a value
                // of 20 gives 50 ms, and after 30 ms of work the thread sleeps 20 ms, never less
                // than 10.
                n = Math.max(10,1000/GameCanvasBase.getFrameDelay(canvas)-n);
                Thread.sleep(n);
                time += n;
                if (time >= lightBound) {
                    GameCanvasBase.backlightOn(canvas);
                    lightBound = time + 5000L;
                }
                // A negative idle timeout turns idle pausing off.
                if (GameCanvasBase.getIdleTimeout(canvas) >= 0 &&
                    time - GameCanvasBase.getLastActiveTime(canvas) >=
                    GameCanvasBase.getIdleTimeout(canvas)) {
                     if (!canvas.isStandby())
                         GameCanvasBase.pause(canvas);
                }
            } catch (Throwable t) {
                // Logging and carrying on means one failing frame does not end the thread.
                Log.logError(t);
            }
        }
    }
}
