/*
 * Stands in for the device side that MicroEmulator reaches through its bridges, as one shared
 * instance that records platform requests, vibrations, push connections, alarms and the destroy
 * notice for tests to inspect. Its static block registers it as the PushRegistry delegate when the
 * class loads, and start installs it on the emulator, resets what it recorded and builds a Main.
 * Application properties come from mobin.jad in the working folder. Records live in memory for as
 * long as the instance does, across every start.
 */
package unnamed;

import com.solvarex.mobin.Main;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the host the program meets on a device, as MicroEmulator's bridges
 * reach it (MIDletBridge for the MIDlet's platformRequest, notifyDestroyed and
 * getAppProperty; the Device for Display.vibrate; the PushRegistry delegate),
 * recording what reaches it. The JAD is mobin.jad. {@link #start()} starts a Main
 * as the emulator starts the MIDlet (its constructor runs Platform.init).
 */
@org.junit.Ignore("a test helper, not a test")
final class Host implements MicroEmulator, PushRegistryDelegate, Implementation {
    /**
     * Declared before the static block, so the instance already exists when it is registered.
     */
    static final Host host = new Host();

    /**
     * requests holds each URL given to platformRequest, vibrations holds the first argument of
     * each vibrate call, and connections maps each push connection to a "midlet filter" string.
     */
    final Vector requests = new Vector();
    final Vector vibrations = new Vector();
    final Hashtable connections = new Hashtable();
    String alarmMidlet;
    /**
     * A value of -1 stands for no alarm.
     */
    long alarmTime = -1;
    boolean destroyed;

    private final java.util.Properties jad = new java.util.Properties();
    private final RecordStoreManager records = new MemoryRecordStoreManager();

    static {
        // the PushRegistry takes its delegate when it is first loaded
        ImplFactory.register(PushRegistryDelegate.class, host);
    }

    private Host() {
        // Read once when the instance is built; a missing or unreadable file fails the class's
        // initialisation.
        try (Reader in = new FileReader("mobin.jad")) {
            jad.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs the host on the emulator's default device and starts a Main. */
    static Main start() {
        // init is idempotent, so every start may call it.
        Emulator.init();
        MIDletBridge.setMicroEmulator(host);
        // The recordings are reset but the record store is not, so stored records outlive a
        // restart.
        host.requests.removeAllElements();
        host.vibrations.removeAllElements();
        host.connections.clear();
        host.alarmMidlet = null;
        host.alarmTime = -1;
        host.destroyed = false;
        return new Main();
    }

    /** Runs the task with the device's vibrator recorded in {@link #vibrations}. */
    static void recordingVibrations(Runnable task) {
        final Device device = DeviceFactory.getDevice();
        // A proxy takes vibrate, records its first argument and answers true; every other call
        // goes on to the device that was set before.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            host.vibrations.addElement(args[0]);
                            return Boolean.TRUE;
                        }
                        return m.invoke(device, args);
                    }
                }));
        try {
            task.run();
        } finally {
            // The earlier device is restored even if the task throws.
            DeviceFactory.setDevice(device);
        }
    }

    // MicroEmulator

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return jad.getProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return Host.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        return true;
    }

    // PushRegistryDelegate

    public void registerConnection(String connection, String midlet, String filter) {
        connections.put(connection, midlet + " " + filter);
    }

    public boolean unregisterConnection(String connection) {
        // Answers true only for a connection that was registered.
        return connections.remove(connection) != null;
    }

    public String[] listConnections(boolean available) {
        // Lists every registered connection, whatever the flag says.
        String[] list = new String[connections.size()];
        connections.keySet().toArray(list);
        return list;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
        long previous = alarmTime;
        alarmMidlet = midlet;
        alarmTime = time;
        // Answers the time of the alarm it replaces, or 0 when none was set: a first call answers
        // 0, and a second call answers the first call's time.
        return previous < 0 ? 0 : previous;
    }
}
