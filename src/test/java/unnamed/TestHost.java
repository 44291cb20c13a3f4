package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystemConnectorImpl;

import com.solvarex.mobin.Main;

/**
 * Test helper: starts the program as the device does (Host: emulated device, mobin.jad,
 * record stores) with MicroEmulator's JSR-75 implementation (org.microemu.cldc.file) rooted
 * in folder/disk, so that fileconn.dir.private (file:///root/private/, a system property as at start) is
 * folder/disk/root/private; then runs Main.init, which mounts the file systems as the
 * program does. Starting again is a restart: the disk and the record stores stay.
 */
@org.junit.Ignore("a test helper, not a test")
final class TestHost {
    /**
     * The registration made by the last start, kept so that the next start or stop can unregister
     * it.
     */
    private static org.microemu.cldc.file.FileSystem jsr75;

    private TestHost() {
    }

    /**
     * Starts the program on folder, with Config.fileRoot as given (null: the device's default
     * root, here the disk; "RMS": the record store).
     */
    static Main start(File folder, String fileRoot) throws Exception {
        Main main = Host.start();
        // File systems mounted by an earlier start are closed before the disk is registered again.
        FileManager.closeAll();
        File disk = new File(folder, "disk");
        // The private folder must exist on the disk for fileconn.dir.private to resolve there.
        new File(disk, "root/private").mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", disk.getPath());
        stopDisk();
        jsr75 = new org.microemu.cldc.file.FileSystem();
        jsr75.registerImplementation(config);
        // Set before Main.init, which mounts the file systems.
        Config.fileRoot = fileRoot;
        Main.init(main, new ImageProgressCanvas("/splash.png"));
        return main;
    }

    /** Unmounts the file systems and gives JSR-75 back its default root. */
    static void stop() throws Exception {
        FileManager.closeAll();
        Config.fileRoot = null;
        stopDisk();
    }

    private static void stopDisk() throws Exception {
        if (jsr75 != null) {
            // The connector sits in a private field, reached by reflection so it can be
            // unregistered.
            Field impl = jsr75.getClass().getDeclaredField("impl");
            impl.setAccessible(true);
            ((FileSystemConnectorImpl) impl.get(jsr75)).unregisterImplementation();
            jsr75 = null;
        }
    }

    /** The file behind a path of the disk file system the program mounts on folder. */
    static File diskFile(File folder, String path) {
        // path starts with a slash: "/a.txt" is folder/disk/root/private/Mobin/a.txt.
        return new File(folder, "disk/root/private/Mobin" + path);
    }
}
