package unnamed;

import java.util.Vector;

/**
 * Class for logging messages.
 */
public final class Log {

	/**
	 * Higher numbers are more severe. A message reaches listeners only when its severity is at
	 * least level.
	 */
	private static final int INFO = 2, WARN = 3, ERROR = 4, FATAL = 5;

	/**
	 * Registered log listeners.
	 */
	private static final Vector listeners = new Vector(1, 1);

	/**
	 * System log level (all messages are captured).
	 */
	private static int level = Integer.MIN_VALUE;

	/**
	 * Prevents instantiation.
	 */
	private Log() {
	}

	/**
	 * Restricts logging to fatal messages.
	 */
	public static void restrictToFatal() {
		// No method in this class lowers level again, so INFO, WARN and ERROR messages stay
		// dropped after this call.
		level = FATAL;
	}

	/**
	 * Retrieves the current severity restriction level for the message logger.
	 * 
	 * @return the lowest severity that is logged, or Integer.MIN_VALUE if all
	 *         messages are logged
	 */
	public static int getLevel() {
		return level;
	}

	/**
	 * Adds a new listener to the log system.
	 * 
	 * @param listener
	 */
	public static void addListener(final Logger listener) {
		// Duplicates are not checked, so a listener added twice receives each message twice.
		listeners.addElement(listener);
	}

	/**
	 * Removes all the listeners.
	 */
	public static void flushListeners() {
		for (int i = 0, s = listeners.size(); i < s; ++i) {
			listeners.elementAt(i);
		}
		listeners.removeAllElements();
	}

	/**
	 * Logs the given message, which can just be a description of the fact.
	 * Optionally, if an exception has been caught, its name or message can be
	 * added to the message log.
	 * 
	 * @param severity
	 *            a constant representing the severity of the message
	 * @param message
	 *            the text that will be added to the log; if null and an
	 *            exception object is provided, its message (or the class name,
	 *            if message not set) will be shown
	 * @param e
	 *            possible exception that caused this message to occur, or a
	 *            programmatically created exception representing a fatal error;
	 *            can be null
	 */
	private static void log(final int severity, String message, final Throwable e) {

		if (message == null && e != null) {
			message = e.getMessage();
			if (message == null || message.length() == 0)
				message = e.getClass().getName();
		}

		// With the initial level Integer.MIN_VALUE, every severity passes. Listeners are called in
		// the order they were added and get the severity with the resolved message.
		if (severity >= level)
			for (int i = 0, s = listeners.size(); i < s; ++i)
				((Logger) listeners.elementAt(i)).log(severity, message);
	}

	/**
	 * Logs a warning (error of least severity).
	 * 
	 * @param message
	 *            the text that will be added to the log; if null and an
	 *            exception object is provided, its message (or the class name,
	 *            if message not set) will be shown
	 */
	public static void warn(final String message) {
		log(WARN, message, null);
	}

	/**
	 * Logs an exception after a warning (error of least severity).
	 * 
	 * @param message
	 *            the text that will be added to the log; if null and an
	 *            exception object is provided, its message (or the class name,
	 *            if message not set) will be shown
	 * @param e
	 *            possible exception that caused this message to occur, or a
	 *            programmatically created exception representing a fatal error;
	 *            can be null
	 */
	public static void warn(final String message, final Throwable e) {
		log(WARN, message, e);
	}

	/**
	 * Logs an exception as a warning (error of least severity).
	 * 
	 * @param e
	 *            exception to be logged
	 */
	public static void warn(final Throwable e) {
		log(WARN, null, e);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param message
	 *            the text that will be added to the log; if null and an
	 *            exception object is provided, its message (or the class name,
	 *            if message not set) will be shown
	 */
	public static void error(final String message) {
		log(ERROR, message, null);
	}

	/**
	 * Logs an exception after an error message.
	 * 
	 * @param message
	 *            the text that will be added to the log; if null and an
	 *            exception object is provided, its message (or the class name,
	 *            if message not set) will be shown
	 * @param e
	 *            possible exception that caused this message to occur, or a
	 *            programmatically created exception representing a fatal error;
	 *            can be null
	 */
	public static void error(final String message, final Throwable e) {
		log(ERROR, message, e);
	}

	/**
	 * Logs an exception as an error (standard severity).
	 * 
	 * @param e
	 *            exception to be logged
	 */
	public static void error(final Throwable e) {
		log(ERROR, null, e);
	}

	/**
	 * Logs an exception as a fatal error.
	 * 
	 * @param e
	 *            exception to be logged, or a programmatically created
	 *            exception representing a fatal error
	 */
	public static void fatal(final Throwable e) {
		log(FATAL, null, e);
	}

	/**
	 * Logs an informative message.
	 */
	public static void info(final String message) {
		log(INFO, message, null);
	}

	/**
	 * Logs an exception after an informative message.
	 */
	public static void info(final String message, final Throwable e) {
		log(INFO, message, e);
	}

	/**
	 * The aliases below forward at fixed severities: log and logMessage use INFO, warning and
	 * logWarning use WARN, and the rest use ERROR.
	 */
	public static void log(final String message) {
		info(message);
	}

	public static void logMessage(final String message) {
		info(message);
	}

	public static void warning(final Throwable e) {
		warn(e);
	}

	public static void logWarning(final Throwable e) {
		warn(e);
	}

	public static void logError(final Throwable e) {
		error(e);
	}

	public static void logError(final String message, final Throwable e) {
		error(message, e);
	}

	public static void logException(final Throwable e) {
		error(e);
	}

	public static void report(final Throwable e) {
		error(e);
	}
}
