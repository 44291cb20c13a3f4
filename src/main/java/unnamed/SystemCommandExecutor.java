/*
 * Evaluates built-in system procedures chosen by op.id: quit, property get and set, sleep,
 * threshold scheduling, URL and telephone requests, vibration, and the PushRegistry alarm and
 * autostart calls. Arguments are evaluated in order from the body list, with evalBody on the head
 * and getCdr for each following argument. Results use nilValue for false or nothing and trueValue
 * for success. An unrecognised id throws undefinedFunction.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;

/* default behavior for system commands */
public final class SystemCommandExecutor extends SpecialForm {

	// system
	private static final int QUIT = 0;
	private static final int GETPROPERTY = 1;
	private static final int SETPROPERTY = 2;
	private static final int SLEEP = 3;
	private static final int SCHEDULE = 4;
	// telephony
	private static final int PLATFORM_REQUEST = 5;
	private static final int MAKECALL = 6;
	// device
	private static final int VIBRATE = 7;
	private static final int ALARM = 8;
	private static final int IS_AUTOSTART = 9;
	private static final int REGISTERAUTOSTART = 10;

	protected final Value evaluate(Procedure op, Pair body, Environment env,
										 Environment curEnv) {
		switch (op.id) {
                    // system
                case QUIT: {
                    Pair e = body;
                    // Every argument is evaluated in order for its side effects before the
                    // application quits.
                    while (e != nilValue) {
                            evalBody(e, env);
                            e = e.getCdr();
                    }
                    Platform.quit();
                    return nilValue;
                }
                case GETPROPERTY: {
                    String name = toText(evalBody(body, env)).text;
                    // The second argument is the fallback used when the platform has no such
                    // property. It is evaluated even when it is not needed.
                    Value component = evalBody(body.getCdr(), env);
                    String value;
                    if ((value = Platform.getProperty(name)) == null) {
                            return component;
                    } else {
                            return new StringValue(value);
                    }
                }
                case SETPROPERTY: {
                    // The name comes from applying the first element of the first argument's list
                    // in curEnv. The value is also evaluated in curEnv rather than env, and the
                    // stored StringValue is returned.
                    Value obj = toList(bodyOf(body))
                                    .getCar().apply(curEnv);
                    String name = toText(obj).text;
                    StringValue value = toText(evalBody(body.getCdr(), curEnv));
                    Platform.setProperty(name, value.text);
                    return value;
                }
                case SLEEP: {
                    return sleep(body, env);
                }
                case SCHEDULE: {
                    // (function)
                    Value obj = evalBody(body, env);
                    // The function is resolved in curEnv and is paired with the integer threshold
                    // in a ThresholdCounter registered as a listener.
                    Owner function = toFunction(obj, curEnv);
                    // (thresh)
                    obj = evalBody(body.getCdr(), env);
                    int thresh = toInteger(obj).value;
                    ListenerRegistry.addListener(new ThresholdCounter(thresh, function,
                            curEnv));
                    return nilValue;
                }
                // telephony
                case PLATFORM_REQUEST:
                case MAKECALL: {
                    // Both ids share one path; MAKECALL only prefixes the argument with "tel:".
                    return platformRequest(body, env, op.id == MAKECALL);
                }
                // device
                case VIBRATE: {
                    Display.getDisplay(Platform.getMidlet())
                                    .vibrate(toInteger(evalBody(body, env)).value);
                    return nilValue;
                }
                case ALARM: {
                    return scheduleAlarm(body, env);
                }
                case IS_AUTOSTART: {
                    // listConnections(false) lists every push connection registered for the suite,
                    // so any registered connection counts, not only autostart.
                    int count = PushRegistry.listConnections(false).length;
                    if (count != 0) {
                            return trueValue;
                    } else {
                            return nilValue;
                    }
                }
                case REGISTERAUTOSTART: {
                    return registerAutostart(body, env);
                }
                default: {
                    throw undefinedFunction(op);
                }
		}
	}

	private static Value sleep(Pair args, Environment env) {
		// Counts how many times this thread held the lock, so exactly that many acquisitions are
		// restored in finally. For example, a lock held twice is released twice, the thread
		// sleeps, and the lock is taken twice again. Exceptions, including interruption, are
		// swallowed and nil is returned.
		int lockLevels = 0;

		try {
			// the lock is let go at every level this thread holds it
			for (; Platform.isLockedByCurrentThread(); lockLevels++) Platform.setLocked(false);
			Thread.sleep(toInteger(evalBody(args, env)).value);

		} catch (Exception er) {
		} finally {
			for (; lockLevels > 0; lockLevels--) Platform.setLocked(true);
		}

		return nilValue;
	}

	private static Value platformRequest(Pair args, Environment env, boolean tel) {
		String number = toText(evalBody(args, env)).text;

		// insert protocol
		if (tel) {
			number = "tel:" + number;
		}

		try {
			String result = FileManager.resolveLink(number);

			// An empty resolved link returns nil without opening anything. A successful openUrl
			// returns true.
			if (result.length() == 0) return nilValue;
			if (Platform.openUrl(result)) return trueValue;
			return nilValue;

		} catch (IOException err) {
			throw Condition.coerce(err);
		}
	}

	/**
	 * The interval is in seconds; for example, 30 wakes the app at now + 30000 ms, and 0 passes a
	 * wake time of 0. Security and ConnectionNotFound failures return nil. Any other exception,
	 * including one raised while evaluating the interval, is converted by Condition.coerce.
	 */
	private static Value scheduleAlarm(Pair args, Environment env) {
		try {
			// (interval)
			int interval = toInteger(evalBody(args, env)).value;
			// (wakeup)
			PushRegistry.registerAlarm(Platform.getMidlet().getClass().getName(),
					interval != 0 ? Platform.currentTimeMillis() + interval * 1000L : 0L);

			if (interval != 0) {
				return trueValue;
			} else {
				return nilValue;
			}

		} catch (SecurityException err) {
		} catch (ConnectionNotFoundException err) {
		} catch (Exception err) {
			throw Condition.coerce(err);
		}

		return nilValue;
	}

	private static Value registerAutostart(final Pair args, Environment env) {
		// Any non-nil argument registers the autostart connection for the MIDlet class with filter
		// "*" and returns true. A nil argument unregisters it and returns nil. Security and
		// ConnectionNotFound failures during registration return nil.
		boolean registering = evalBody(args, env) != nilValue;
		String connection = "autostart://:";

		if (registering) {

			try {
				PushRegistry.registerConnection(connection,
						Platform.getMidlet().getClass().getName(), "*");

				return trueValue;

			} catch (SecurityException err) {
			} catch (ConnectionNotFoundException err) {
			} catch (Exception err) {
				throw Condition.coerce(err);
			}

		} else {
			// (disable)
			PushRegistry.unregisterConnection(connection);
		}

		return nilValue;
	}
}
