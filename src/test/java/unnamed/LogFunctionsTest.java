package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The log-* built-ins (LogFunctions) and the levels they reach the log listeners at. */
public class LogFunctionsTest {

    @Test
    public void eachLogFunctionLogsAtItsLevel() throws Exception {
        // The listener below appends "severity message" for each entry that reaches it.
        final Vector logged = new Vector();
        // Main's class initializer restricts the log to fatal messages (Log.restrictToFatal)
        Field level = Log.class.getDeclaredField("level");
        level.setAccessible(true);
        Object restricted = level.get(null);
        // The lowest possible level, so the restriction does not hide these messages.
        level.set(null, Integer.valueOf(Integer.MIN_VALUE));
        Log.addListener(new Logger() {
            protected void emit(int severity, String message) {
                logged.addElement(severity + " " + message);
            }
        });
        try {
            Scripts.eval("(log-info \"info \" 1) (log-debug \"debug\")"
                + " (log-warning \"warning \" 2) (log-error \"error \" 3)");
        } finally {
            // Listeners are flushed before the old level comes back, so nothing queued is lost or
            // filtered.
            Log.flushListeners();
            level.set(null, restricted);
        }
        // log-info and log-debug evaluate their text but do not log it
        assertEquals(Arrays.asList("3 warning 2", "4 error 3"), logged);
    }
}
