/*
 * Runs script built-ins through Scripts.eval against a host started afresh before each test, then
 * checks what the host recorded (destroy flag, handed-over URLs, vibrations, alarm, push
 * connections) or how long a call took. The property test loads the config through Main's private
 * loadConfig by reflection and puts the platform's property table back afterwards, so later tests
 * see the earlier values. The sleep test holds the platform lock twice and checks that a sleeping
 * script still lets another thread take it. The schedule test feeds paint-loop ticks by hand
 * through ListenerRegistry.dispatch. The confirm test interrupts a thread blocked on a confirm
 * alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvarex.mobin.Main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** The system built-ins (SystemCommandExecutor) against the host they reach. */
public class SystemFunctionsTest {
    /**
     * One host object shared by all tests; its fields are read after each eval to see which calls
     * the scripts made.
     */
    private final Host host = Host.host;

    @Before
    public void startMidlet() {
        // The exact-list checks on host.requests and host.vibrations below rely on the host
        // holding only what the current test recorded.
        Host.start();
    }

    @Test
    public void exitEndsTheMidlet() {
        Scripts.eval("(exit)");
        assertTrue(host.destroyed);
    }

    @Test
    public void propertyReadsConfigJadAndSystemKeysAndSetfSetsOne() throws Exception {
        java.util.Properties config = new java.util.Properties();
        config.load(Main.class.getResourceAsStream("/config.properties"));
        // Snapshot of each config key's current platform value (null when unset), so the finally
        // block can restore it.
        String[] keys = config.keySet().toArray(new String[0]);
        String[] before = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            before[i] = Platform.getProperty(keys[i]);
        }
        try {
            // as Main.init reads it
            FileManager.addFileSystem(new JarStorage());
            // loadConfig is private, so it is reached by reflection; invoking it with a null
            // receiver works because it is static.
            Method loadConfig = Main.class.getDeclaredMethod("loadConfig", String.class, String.class);
            loadConfig.setAccessible(true);
            loadConfig.invoke(null, "/config.properties", "Mobin");
            assertEquals(config.getProperty("ADVERT_SERVER_URL"), Scripts.eval("(property \"ADVERT_SERVER_URL\")"));
        } finally {
            // The values are restored straight into the private Hashtable; keys unset before are
            // removed rather than put back, because a Hashtable rejects null values.
            Field field = Platform.class.getDeclaredField("properties");
            field.setAccessible(true);
            Hashtable properties = (Hashtable) field.get(null);
            for (int i = 0; i < keys.length; i++) {
                if (before[i] == null) {
                    properties.remove(keys[i]);
                } else {
                    properties.put(keys[i], before[i]);
                }
            }
        }
        // Lookups after the restore reach a JAD attribute, a Java system property, a default for a
        // missing key, and a value written with setf.
        assertEquals("Solvarex", Scripts.eval("(property \"MIDlet-Vendor\")"));
        assertEquals(System.getProperty("os.name"), Scripts.eval("(property \"os.name\")"));
        assertEquals("none", Scripts.eval("(property \"f1.absent\" \"none\")"));
        assertEquals("on", Scripts.eval("(setf (property \"f1.switch\") \"on\") (property \"f1.switch\")"));
    }

    @Test
    public void sleepWaitsAndLetsOtherThreadsTakeThePlatformLock() throws Exception {
        // An array so the anonymous thread can write the time; 0 means the lock was never taken.
        final long[] taken = {0};
        Thread other = new Thread() {
            public void run() {
                Platform.setLocked(true);
                taken[0] = System.currentTimeMillis();
                Platform.setLocked(false);
            }
        };
        long start = System.currentTimeMillis();
        long end;
        // held twice, as by an event handler that runs a script
        Platform.setLocked(true);
        // The final assertion passes only if sleep gives up both holds while it waits, since the
        // other thread cannot take a lock still held once.
        Platform.setLocked(true);
        try {
            other.start();
            assertNull(Scripts.eval("(sleep 300)"));
            end = System.currentTimeMillis();
        } finally {
            // Two releases for the two takes, in finally so a failing eval does not leave the lock
            // held for later tests.
            Platform.setLocked(false);
            Platform.setLocked(false);
        }
        // Joining before reading taken[0] also makes the other thread's write visible here.
        other.join();
        assertTrue(end - start >= 300);
        // This thread keeps the lock until after end is read, so a time below end proves the other
        // thread got it during the sleep.
        assertTrue("lock taken while asleep", taken[0] != 0 && taken[0] < end);
    }

    @Test
    public void scheduleRunsTheFunctionOnceTheTicksReachItsDelay() throws Exception {
        // A scope of its own, so the variable ran is shared by all the evals below.
        Scope scope = Scripts.newScope();
        Scripts.eval("(defvar ran nil) (schedule (lambda () (setf ran \"yes\")) 100)", scope);
        // the paint loop reports the time elapsed to its listeners
        ListenerRegistry.dispatch(60);
        // The delay is counted in dispatched ticks, not wall time: 60 of the 100 ms have been
        // reported, so 200 ms of real sleep must not run the function.
        Thread.sleep(200);
        assertNull(Scripts.eval("ran", scope));
        // 60 + 60 = 120 reaches the 100 ms delay; the function then runs on its own, so its effect
        // is polled for up to 5 seconds.
        ListenerRegistry.dispatch(60);
        for (long end = System.currentTimeMillis() + 5000;
                Scripts.eval("ran", scope) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("yes", Scripts.eval("ran", scope));
    }

    @Test
    public void platformRequestAndVoiceCallHandTheUrlToTheHost() {
        assertNotNull(Scripts.eval("(platform-request \"http://example.com/a?b=c\")"));
        assertNotNull(Scripts.eval("(voice-call \"+100200300\")"));
        // voice-call hands over the number behind a tel: prefix; both requests are kept in call
        // order.
        assertEquals(Arrays.asList("http://example.com/a?b=c", "tel:+100200300"), host.requests);
    }

    @Test
    public void vibrateRunsTheDeviceVibrator() {
        // The eval runs inside Host.recordingVibrations, and host.vibrations then lists the
        // durations passed to the vibrator.
        Host.recordingVibrations(new Runnable() {
            public void run() {
                assertNull(Scripts.eval("(vibrate 500)"));
            }
        });
        assertEquals(Arrays.asList(Integer.valueOf(500)), host.vibrations);
    }

    @Test
    public void registerAlarmWakesTheMidletAfterTheIntervalAndZeroCancels() {
        // The interval is in seconds: 60 becomes a wake-up 60000 ms ahead, bounded by the clock
        // before and after the call to allow for time passing during the eval.
        long before = System.currentTimeMillis();
        assertNotNull(Scripts.eval("(register-alarm 60)"));
        long after = System.currentTimeMillis();
        assertEquals(Main.class.getName(), host.alarmMidlet);
        assertTrue(host.alarmTime + " not a minute from now",
                host.alarmTime >= before + 60000 && host.alarmTime <= after + 60000);
        // An interval of 0 cancels the alarm, returns nil and leaves the host's alarm time at 0.
        assertNull(Scripts.eval("(register-alarm 0)"));
        assertEquals(0, host.alarmTime);
    }

    @Test
    public void registerAutostartRegistersThePushConnectionThatAutostartPSees() {
        assertNull(Scripts.eval("(autostart-p)"));
        assertNotNull(Scripts.eval("(register-autostart t)"));
        // The entry under the autostart connection joins Main's class name with " *".
        assertEquals(Main.class.getName() + " *", host.connections.get("autostart://:"));
        assertNotNull(Scripts.eval("(autostart-p)"));
        // nil removes the registration, so autostart-p goes back to nil.
        assertNull(Scripts.eval("(register-autostart nil)"));
        assertNull(Scripts.eval("(autostart-p)"));
    }

    @Test
    public void confirmAnswersNoWhenItsThreadIsInterrupted() throws Exception {
        // Holds either the Boolean answer or whatever was thrown, so an exception shows up as a
        // failed equality rather than being lost.
        final Object[] answer = {null};
        Thread asker = new Thread() {
            public void run() {
                try {
                    answer[0] = Boolean.valueOf(Platform.showConfirm("Go on?", AlertType.INFO));
                } catch (Throwable t) {
                    answer[0] = t;
                }
            }
        };
        asker.start();
        // Waits up to 5 seconds for the alert to become current, so the interrupt reaches
        // showConfirm while it is blocked, not before it starts.
        Display display = Display.getDisplay(Platform.getMidlet());
        for (long end = System.currentTimeMillis() + 5000;
                !(display.getCurrent() instanceof Alert) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Interrupting must make showConfirm answer false; had it thrown, answer[0] would hold the
        // Throwable and the check fails.
        asker.interrupt();
        asker.join(5000);
        assertEquals(Boolean.FALSE, answer[0]);
    }
}
