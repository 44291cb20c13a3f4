package unnamed;

import com.solvarex.mobin.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The platform class provides a platform-independent interface to OS-specific functionality.
 *
 */
public final class Platform {
    /**
     * Values set here take precedence over MIDlet attributes and system properties in getProperty.
     */
    private static final Properties properties = new Properties();
    private static MIDlet midlet;
    private static final ThreadSlot monitor = new ThreadSlot();
    private static int lockLevels;

    static {
        // Runs before init, while midlet is still null, so lookups made here never consult MIDlet
        // attributes.
        setProperty("system.memory", "" + Runtime.getRuntime().totalMemory());
        setProperty("shared.memory", "" + ImageLoader.isMemoryShared());
        // Must follow the "shared.memory" line, because it reads that value back. It is "true"
        // exactly when memory is not shared.
        setProperty("images.memory", "" + getProperty("shared.memory").equalsIgnoreCase("false"));
        setProperty("microedition.timezone", TimeZone.getDefault().getID());
        // Counts the lock levels that setPaused released, so that resuming can take the same
        // number again.
        lockLevels = 0;
    }

    /**
     * utility class
     */
    private Platform() {
    }

    /**
     * Allocates an int array. If memory runs out, the image and font caches are cleared and the
     * allocation is attempted once more.
     *
     * @param size
     *  the size of the requested array
     * @return
     *  the array
     */
    public static int[] allocIntArray(int size) {
        // Retried once after the caches are freed. A second OutOfMemoryError propagates to the
        // caller.
        try {
            return new int[size];
        } catch (OutOfMemoryError e) {
            Log.logError("Out of memory, clearing caches", e);
            ImageLoader.clearCache();
            FontCache.clearFontPages();
            System.gc();
            return new int[size];
        }
    }

    /**
     * Copying values from one integer array to another.
     *
     * @param fromArray
     *  the array to copy from
     * @param fromOffset
     *  the position in the input array to start at
     * @param toArray
     *  the array to copy to
     * @param toOffset
     *  the position in the output array to start writing
     * @param length
     *  the number of elements to copy
     */
    public static void copyIntArray(int[] fromArray, int fromOffset, int[] toArray,
                                    int toOffset, int length) {
        // Copies front to back. Within one array, a toOffset greater than fromOffset overwrites
        // elements before they are read.
        for (int i = 0; i < length; i++) {
            toArray[toOffset++] = fromArray[fromOffset++];
        }
    }

    /**
     * Copy the contents of an input stream to an output stream, and close both streams upon
     * completion.
     *
     * @param sourceStream
     *  the source stream
     * @param destinationStream
     *  the destination stream
     * @return
     *  the total number of bytes written
     */
    public static int copyStream(InputStream sourceStream, OutputStream destinationStream) {
        // -1 means no byte limit.
        return copyStream(sourceStream, destinationStream, -1);
    }

    /**
     * Copy the contents of an input stream to an output stream, and close both streams upon
     * completion.
     *
     * @param sourceStream
     *  the source stream
     * @param destinationStream
     *  the destination stream
     * @param contentLength
     *  the maximum number of bytes to copy, or a negative value for no limit
     * @return
     *  the total number of bytes written
     */
    public static int copyStream(InputStream sourceStream, OutputStream destinationStream, int contentLength) {
        try {
            try {
                byte[] copyBuffer = new byte[4096];
                // A negative length means unlimited. For example, contentLength 10000 reads at
                // most 4096, 4096 and then 1808 bytes.
                int limit = contentLength >= 0 ? contentLength : Integer.MAX_VALUE;
                int totalLength = 0;
                int copyLength;
                // The limit is tested first, so no read is issued once the limit is reached. A
                // contentLength of 0 copies nothing, but still flushes and closes both streams.
                while ((limit > 0) && ((copyLength = sourceStream.read(copyBuffer, 0,
                        FixedMath.min(copyBuffer.length, limit))) != -1)) {
                    destinationStream.write(copyBuffer, 0, copyLength);
                    limit -= copyLength;
                    totalLength += copyLength;
                }
                destinationStream.flush();
                return totalLength;
            } finally {
                // The nested finally closes the source even when closing the destination throws.
                try {
                    destinationStream.close();
                } finally {
                    sourceStream.close();
                }
            }
        } catch (IOException e) {
            // The original IOException reaches callers unchanged, although this method declares no
            // checked exception.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Defines a platform (midlet configuration) property.
     *
     * @param key
     *  the property name
     * @param value
     *  the property value
     * @return
     *  the value of this property before it was set, or null if it did not exist
     */
    public static String setProperty(String key, String value) {
        // The old value may come from a MIDlet attribute or a system property, not only from this
        // table.
        String oldValue = getProperty(key);
        properties.put(key, value);
        return oldValue;
    }

    /**
     * Returns the requested platform (midlet configuration) property, if the property does not
     * exist, the property is queried from the system.
     *
     * @param key
     *  the property name
     * @return
     *  the value of this property, or null if it does not exist
     */
    public static String getProperty(String key) {
        String value;
        // Lookup order: local table, then MIDlet attribute (only after init), then the "@" class
        // probe, then system property.
        if ((value = properties.getProperty(key)) != null) {
            return value;
        } else {
            if ((midlet != null) && ((value = midlet.getAppProperty(key)) != null)) {
                return value;
            }

            // "@name" yields "true" when the class after the "@" can be loaded. It never yields
            // "false". If loading fails, the whole key, "@" included, is passed to
            // System.getProperty.
            if (key.startsWith("@")) {
                try {
                    Class.forName(key.substring(1));
                    value = "true";
                } catch (Throwable t) {
                }

                if (value != null) {
                    return value;
                }
            }

            if ((value = System.getProperty(key)) != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the requested platform (midlet configuration) property, if the property does not
     * exist, this function returns the specified default value.
     *
     * @param key
     *  the property name
     * @param defaultValue
     *  a default value, if the property does not exist
     * @return
     *  the value of the property, or the default value
     */
    public static String getProperty(String key, String defaultValue) {
        String value;
        if ((value = getProperty(key)) != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Initializes the platform and records the screen properties.
     *
     * @param midlet
     *  the application's midlet
     */
    public static void init(MIDlet midlet) {
        // Must be set first, because the Display lookup below and all later attribute lookups read
        // it.
        Platform.midlet = midlet;
        Canvas nullCanvas = new BareGameCanvas();
        // Full-screen mode is set before the size is read, so the dimensions cover the whole
        // screen.
        nullCanvas.setFullScreenMode(true);

        setProperty("screen.width", "" + nullCanvas.getWidth());
        setProperty("screen.height", "" + nullCanvas.getHeight());
        setProperty("screen.size", "" + nullCanvas.getWidth() + "x" + nullCanvas.getHeight());
        // Touch is reported only when the device has pointer events and Config.touchEnabled is
        // set.
        setProperty("screen.touch", "" + (nullCanvas.hasPointerEvents() && Config.touchEnabled));

        Display display = Display.getDisplay(Platform.midlet);

        setProperty("screen.color", "" + display.isColor());
        setProperty("screen.bitsperpixel", "" + FixedMath.ceilLog2(display.numColors()));
        setProperty("screen.alphalevels", "" + display.numAlphaLevels());
    }

    /**
     * Get the application's MIDlet.
     *
     * @return
     *  the application's MIDlet
     */
    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Get the title of an alert depending on its type.
     *
     * @param type
     *  the {@code AlertType} of the message
     * @return
     *  the title of the message
     */
    private static String alertTitle(AlertType type) {
        // Any other type, including null, gives an alert with no title.
        String title = null;
        if (type == AlertType.INFO) {
            title = Localizer.getInstance().getString("MSG_INFORMATION", "Information");
        } else if (type == AlertType.WARNING) {
            title = Localizer.getInstance().getString("MSG_WARNING", "Warning");
        } else if (type == AlertType.ERROR) {
            title = Localizer.getInstance().getString("MSG_ERROR", "Error");
        }
        return title;
    }

    /**
     * Displays an alert box, unless an alert is already being displayed.
     *
     * @param message
     *  the message to display
     * @param alertType
     *  the alert box type
     * @param pushHistory
     *  whether to install a {@code DismissAlertListener} on the alert
     */
    public static void showAlert(String message, AlertType alertType, boolean pushHistory) {
        String title = alertTitle(alertType);

        // The alert is built before the check below and dropped if another alert is already
        // showing.
        Alert alert = new AlertBox(title, message, alertType);
        alert.setTimeout(Alert.FOREVER);
        if (pushHistory) {
            alert.setCommandListener(new DismissAlertListener());
        }

        Display display = Display.getDisplay(Platform.midlet);
        Displayable previous = display.getCurrent();

        // An alert already on screen wins, and this message is discarded without notice.
        if (previous instanceof Alert) {
            return;
        }

        ((AlertBox) alert).owner = previous;
        display.setCurrent(alert);
    }

    /**
     * Displays an confirmation box. The UI Thread will block until the user chooses between
     * OK and Cancel or until the thread is interrupted.
     *
     * @param message
     *  the message to display
     * @param alertType
     *  the alert box type
     * @return
     *  {@code true} if the user clicked "OK" or an alert is already being displayed,
     *  {@code false} if the user clicked "Cancel" or the thread was interrupted
     */
    public static boolean showConfirm(String message, AlertType alertType) {
        String title = alertTitle(alertType);

        Alert alert = new AlertBox(title, message, alertType);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command(
                Localizer.getInstance().getString("MSG_INPUT_OK", "OK"), Command.OK, 1));
        alert.addCommand(new Command(
                Localizer.getInstance().getString("MSG_INPUT_CANCEL", "Cancel"), Command.CANCEL, 2));

        // The one-element array is both the answer slot and the monitor. The wait loop below
        // relies on the listener setting element 0 and notifying on this array.
        final Boolean[] result = {null};
        alert.setCommandListener(new CommandWaiter(result));

        // The monitor is taken before the alert is shown. A listener that locks this array
        // therefore cannot set and notify before the wait starts.
        synchronized (result) {
            Display display = Display.getDisplay(Platform.midlet);
            Displayable previous = display.getCurrent();

            // Reports OK without asking when another alert is on screen.
            if (previous instanceof Alert) {
                return true;
            }

            ((AlertBox) alert).owner = previous;
            display.setCurrent(alert);

            try {
                // The loop re-checks the slot after every wakeup, so a spurious wakeup does not
                // end the wait.
                while (result[0] == null) {
                    result.wait();
                }
            } catch (InterruptedException ex) {
            }
            // Runs after both an answer and an interrupt, and restores the screen that was current
            // before the alert.
            display.setCurrent(((AlertBox) alert).owner);
        }

        // Element 0 is still null after an interrupt, which counts as Cancel.
        return result[0] != null && result[0].booleanValue();
    }

    /**
     * Acquires or releases the platform lock for the current thread. Acquiring waits while another
     * thread holds the lock. Locking is recursive: if the current thread already holds the lock,
     * it will not block the caller. Releasing a lock the current thread does not hold throws
     * {@code IllegalMonitorStateException}.
     *
     * @param locked
     *  {@code true} to acquire the lock, {@code false} to release it
     */
    public static void setLocked(boolean locked) {
        if (locked) {
            ThreadSlot slot = monitor;
            // Reentrant: holdCount records how many times the owning thread has acquired the lock.
            synchronized (slot) {
                Thread current = Thread.currentThread();
                while (true) {
                    if ((slot.thread == null) || (slot.thread == current)) {
                        slot.thread = current;
                        slot.holdCount++;
                        break;
                    } else {
                        try {
                            // Interrupts are swallowed, and the thread keeps waiting for the lock.
                            slot.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
        } else {
            ThreadSlot slot = monitor;
            Thread current = Thread.currentThread();
            synchronized (slot) {
                // Only the owner may release. Because of this, no other thread can clear or change
                // an owner once it is set.
                if (slot.thread != current) {
                    throw new IllegalMonitorStateException();
                }
                // Only the release that matches the first acquisition frees the lock. For example,
                // two acquisitions need two releases.
                if (--slot.holdCount == 0) {
                    slot.thread = null;
                }
                // Wakes one waiter on every release. If the lock is still held, that waiter
                // re-checks the owner and waits again.
                slot.notify();
            }
        }
    }

    /**
     * Checks if the current thread is currently locked.
     *
     * @return
     *  {@code true} if the current thread has locked the platform, {@code false} otherwise
     */
    public static boolean isLockedByCurrentThread() {
        // Reads the owner without taking the monitor. For the calling thread the answer is exact,
        // since only that thread can set or clear itself as owner.
        if (monitor.thread == Thread.currentThread()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the specified thread currently holds the lock.
     *
     * @param thread
     *  the {@code Thread} to test for
     * @return
     *  {@code true} if the thread has locked the platform, {@code false} otherwise
     */
    public static boolean isLockedBy(Thread thread) {
        if (monitor.thread == thread) {
            return true;
        }
        return false;
    }

    /**
     * Pauses the platform (or resumes it, depending on the argument). Pausing releases the lock if
     * the current thread holds it, at every level it holds; resuming re-acquires it in that case.
     *
     * @param paused
     *  {@code true} if the platform is being paused, {@code false} if it is being resumed
     */
    public static void setPaused(boolean paused) {
        if (paused) {
            ((Main) midlet).getRootView().setPauseState(0);
            // Releases every level this thread holds and counts them. For example, two levels held
            // leaves lockLevels at 2. A thread that holds no lock leaves lockLevels at 0.
            for (lockLevels = 0; isLockedByCurrentThread(); lockLevels++) {
                setLocked(false);
            }
        } else {
            ((Main) midlet).getRootView().setPauseState(-1);
            // Re-acquires as many levels as pausing released. The thread that calls resume becomes
            // the owner.
            for (; lockLevels > 0; lockLevels--) {
                setLocked(true);
            }
        }
    }

    /**
     * Fetches the current system time.
     *
     * @return
     *  the current system time
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Makes a best-effort attempt to free up memory immediately.
     */
    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Open an URL with the mobile phone's default user agent.
     *
     * @param url
     *  the URL to open
     * @return
     *  the result of {@code MIDlet.platformRequest}
     */
    public static boolean openUrl(String url) {
        try {
            try {
                // free cached images and fonts before handing the URL to the platform
                ImageLoader.clearCache();
                FontCache.clearFontPages();
                System.gc();
                // Under MIDP, true means the MIDlet must exit before the request can be carried
                // out.
                return midlet.platformRequest(url);
            } catch (SecurityException e) {
                // A user refusal arrives as SecurityException and is passed on as an IOException
                // carrying this message.
                throw new IOException("Internet access denied by user");
            }
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Exit the current MIDlet.
     */
    public static void quit() {
        try {
            // Only IllegalStateException is caught here, so a failure in stats logging of that
            // kind does not stop the exit.
            StatsLogger.logEvent("2", "" + HttpClient.getReceivedBytes());
        } catch (IllegalStateException ex) {
            Log.logError(ex);
        }

        // Any exception from destroyApp is logged, so notifyDestroyed below still runs.
        try {
            ((Main) midlet).destroyApp(true);
        } catch (Exception ex) {
            Log.logWarning(ex);
        }
        midlet.notifyDestroyed();
    }

    /**
     * Throws the given exception without requiring it to be declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, so no checked exception has to be declared. The
        // RuntimeException return type lets callers write "throw", although this method never
        // returns.
        throw (T) thrown;
    }
}
