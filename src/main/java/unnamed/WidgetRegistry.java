/*
 * Holds the singleton registry of installed widget suites and tracks which suite is current. The
 * suite list loads lazily from a text file naming one folder per line, and each folder's
 * descriptor is read from its .wad file. Adding, moving and removing suites rewrite that file in
 * list order and log stats events. The kernel suite, id 0, stays outside the list. getCurrentSuite
 * prefers the caller's setThreadSuite entry, then the suite of another registered thread holding a
 * platform lock, then the suite given to setCurrentSuite.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class
WidgetRegistry
    extends ScriptManager
{
    private final static WidgetRegistry instance = new WidgetRegistry();

    private static String widgetsRoot = "/widgets/";

    /**
     * Folder wads live in /widgets/wads/ and the folder list in /widgets/wad-list.txt.
     */
    private static String wadsDir = widgetsRoot + "wads/";

    private static String wadListPath = widgetsRoot + "wad-list.txt";

    private static String kernelWadPath = "/kernel.wad";

    /**
     * Null until getSuites first runs; the order of this list is the order written to the list
     * file.
     */
    private Vector           suites; // Vector of WidgetSuite
    /**
     * Hashtable rejects null values, so noSuiteMarker records a thread explicitly set to have no
     * suite.
     */
    private final Hashtable  threadSuites = new Hashtable();
    private WidgetSuite       currentSuite;

    private static final Object noSuiteMarker = new Object();

    static {
        // Registers the singleton as handler for widget app descriptors as soon as the class
        // loads.
        ScriptManager.register(
            instance,
            "text/vnd.mr.widget.app-descriptor"
        );
    }

    public static WidgetRegistry
    getInstance()
    {
        return instance;
    }

    private WidgetRegistry() {}

    /**
     * Loads the list once. A folder whose descriptor fails to load is logged and skipped, and the
     * list file is then rewritten so that folder drops out. The Enumeration walks the live Vector.
     */
    public final Enumeration
    getSuites()
    {
        if (this.suites == null) {
            Vector folders = readWadList();
            boolean corrected = false;

            this.suites = new Vector(folders.size(), 1);

            for (int i = 0, count = folders.size(); i < count; i++) {
                String folderName = (String)folders.elementAt(i);

                try {
                    Properties descriptor = loadDescriptor(folderName);
                    this.suites.addElement(
                        new WidgetSuite(descriptor, folderName)
                    );
                } catch (Exception ex) {
                    Log.logException(ex);
                    corrected = true;
                }
            }

            if (corrected) {
                try {
                    saveWadList();
                } catch (Exception ex) {
                    Log.logException(ex);
                }
            }
        }

        return this.suites.elements();
    }

    public final WidgetSuite
    getSuite(int id)
    {
        // Id 0 is the kernel suite read from /kernel.wad; it is built anew on each call and never
        // kept in the list.
        if (id == 0) {
            Properties descriptor = loadDescriptor(null);
            return new WidgetSuite(descriptor, null);
        }

        Enumeration suites = getSuites();
        // Ids are compared as decimal strings with Widget-Id; null when none matches.
        String idString = Integer.toString(id);
        while (suites.hasMoreElements()) {
            WidgetSuite suite = (WidgetSuite)suites.nextElement();
            if (idString.equals(suite.getAttribute("Widget-Id"))) {
                return suite;
            }
        }

        return null;
    }

    /**
     * Works on the list loaded by getSuites, and the target index applies after removal: in [A, B,
     * C], moving A to 2 gives [B, C, A]. Save failures are logged rather than thrown, and a suite
     * not in the list gives IllegalStateException.
     */
    public final void
    moveSuite(WidgetSuite suite, int to)
    {
        int from;
        if ((from = this.suites.indexOf(suite)) >= 0) {
            if (from != to) {
                String id = suite.getAttribute("Widget-Id");
                StatsLogger.logEvent(
                    "15", new String[] { id, from + "", to + "" }
                );
                this.suites.removeElementAt(from);
                this.suites.insertElementAt(suite, to);
                try {
                    saveWadList();
                } catch (Exception ex) {
                    Log.logException(ex);
                }
            }
        } else {
            throw new IllegalStateException(
                suite + " is not part of suites list."
            );
        }
    }

    /**
     * Non-deletable suites are left alone. File deletion errors are swallowed so the suite still
     * leaves the list, and only saving the list can throw.
     */
    public final void
    removeSuite(WidgetSuite suite)
        throws IOException
    {
        if (!suite.isDeletable()) {
            return;
        }
        try {
            String directoryName = suite.getAttribute("_Widget-Folder-Name");
            FileManager.removeDirectory(suite.getInstallFolder());
            FileManager.deleteFile(
                getWadPath(directoryName)
            );
        } catch (IOException ignored) {}

        String id = suite.getAttribute("Widget-Id");
        int position;
        // The position is read before removal so the logged index is the suite's last place in the
        // list.
        if ((position = this.suites.indexOf(suite)) != -1) {
            StatsLogger.logEvent("14", new String[] { id, position + "" });
        }

        this.suites.removeElement(suite);
        saveWadList();
    }

    public final Installer
    createContext()
    {
        return new WidgetInstallation(this);
    }

    public final void
    setCurrentSuite(WidgetSuite suite)
    {
        this.currentSuite = suite;
    }

    public final void
    setThreadSuite(Thread thread, WidgetSuite suite)
    {
        if (suite != null) {
            this.threadSuites.put(
                thread,
                suite
            );
        } else {
            this.threadSuites.put(thread, noSuiteMarker);
        }
    }

    public final void
    removeThreadSuite(Thread thread)
    {
        this.threadSuites.remove(thread);
    }

    /**
     * The calling thread's own entry wins at once, with the marker meaning no suite. Otherwise
     * each other registered thread that Platform.isLockedBy reports overrides the global suite,
     * the last such in enumeration order winning; with no match the global currentSuite is
     * returned.
     */
    public final WidgetSuite
    getCurrentSuite()
    {
        WidgetSuite suite = this.currentSuite;
        if (!this.threadSuites.isEmpty()) {
            Thread me = Thread.currentThread(), T;
            for (Enumeration e = this.threadSuites.keys();
                 e.hasMoreElements();) {
                if ((T = (Thread) e.nextElement()) == me) {
                    Object mySuite;
                    if ((mySuite = this.threadSuites.get(T))
                           != noSuiteMarker) {
                        return (WidgetSuite)mySuite;
                    }
                    return null;
                } else if (Platform.isLockedBy(T)) {
                    Object hisSuite;
                    if ((hisSuite = this.threadSuites.get(T))
                           != noSuiteMarker) {
                        suite = (WidgetSuite)hisSuite;
                    } else {
                        suite = null;
                    }
                }
            }
        }
        return suite;
    }

    /**
     * Replaces the suite with the same Widget-Id in place, keeping its position, and does not
     * rewrite the list file. It returns null when the descriptor has no Widget-Id or no suite
     * matches.
     */
    final WidgetSuite
    updateSuite(Properties descriptor,
                String folderName)
    {
        String id;
        if ((id = descriptor.getProperty("Widget-Id")) == null) {
            return null;
        }

        if (this.suites == null) {
            getSuites();
        }

        for (int i = 0; i < this.suites.size(); i++) {
            if (id.equals(((WidgetSuite)suites.elementAt(i)).getAttribute("Widget-Id"))) {
                WidgetSuite suite = new WidgetSuite(descriptor, folderName);
                this.suites.setElementAt(suite, i);
                return suite;
            }
        }
        return null;
    }

    /**
     * Appends at the end without checking for an entry with the same Widget-Id, logs the new
     * position and saves the list.
     */
    final WidgetSuite
    addSuite(Properties descriptor,
             String folderName)
        throws IOException
    {
        String id;
        if ((id = descriptor.getProperty("Widget-Id")) == null) {
            // Is not a widget
            return null;
        }

        if (this.suites == null) {
            getSuites();
        }

        WidgetSuite suite = new WidgetSuite(descriptor, folderName);
        id = descriptor.getProperty("Widget-Id");
        int position = this.suites.size();
        StatsLogger.logEvent("13", new String[] { id, position + "" });
        this.suites.addElement(suite);
        saveWadList();

        return suite;
    }

    /**
     * A null folder means the kernel: widget path "/" and wad /kernel.wad; otherwise
     * "/widgets/<folder>/" and "/widgets/wads/<folder>.wad".
     */
    static String
    getWidgetPath(String folderName)
    {
        if (folderName == null) {
            return "/"; // root folder
        } else {
            return widgetsRoot + folderName + "/";
        }
    }

    static String
    getWadPath(String folderName)
    {
        if (folderName == null) {
            return kernelWadPath;
        } else {
            return wadsDir + folderName + ".wad";
        }
    }

    /**
     * Reads a wad file as UTF-8 properties and closes the stream even when loading fails, ignoring
     * errors on close.
     */
    private static Properties
    loadDescriptor(String folderName)
    {
        Properties descriptor = new Properties((byte) 0);
        InputStream in = FileManager.openInputStream(
            getWadPath(folderName)
        );
        try {
            descriptor.load(in, "UTF-8");
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {}
        }

        return descriptor;
    }

    /**
     * Returns the folder names trimmed, skipping blank lines and lines starting with '#'. A
     * missing file gives an empty list, and other read errors become a RuntimeException carrying
     * only the message text.
     */
    private static Vector
    readWadList()
    {
        Vector   names;
        LineReader   in = null;

        names = new Vector(1, 1);

        try {
            in = FileManager.openReader(
                wadListPath,
                "UTF-8"
            );
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    names.addElement(line);
                }
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
        }

        return names;
    }

    /**
     * Writes each suite's folder name on its own line in list order, going through getSuites so
     * the list loads first if needed; errors on close are ignored.
     */
    private void
    saveWadList()
        throws IOException
    {
        CrlfWriter out = FileManager.openWriter(
            wadListPath,
            "UTF-8"
        );
        try {
            for (Enumeration suites = getSuites(); suites.hasMoreElements();) {
                out.write(
                    ((WidgetSuite)suites.nextElement()).getAttribute("_Widget-Folder-Name"
                    )
                );
                out.newLine();
            }
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {}
        }
    }
}
