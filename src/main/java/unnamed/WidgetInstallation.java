/*
 * Installs a widget from a tar archive described by an attribute set. loadProperties must run
 * first. It checks for an existing suite with the same Widget-Id, which makes this an upgrade into
 * that suite's folder, and validates required attributes. install extracts the archive, writes the
 * attributes as "key: value" lines to the widget's wad file, then registers the result with the
 * owner. cancel may run during install: it flags the active extractor, and install then deletes
 * what it wrote.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

final class WidgetInstallation implements Installer {

    /**
     * Checked only when loadProperties gets nonzero flags.
     */
    private static final String[] requiredAttributes = {
        "Widget-Name",
        "Widget-Id",
        "Widget-Version",
        "Widget-Version-Id",
        "Widget-Vendor",
        "Widget-War-URL",
        "Widget-War-Size",
    };

    private WidgetRegistry owner;
    private TarExtractor download;
    private boolean cancelled;
    private boolean finished;
    /**
     * Set when a suite with the same Widget-Id exists. It selects updateSuite over addSuite and
     * skips the folder-name check.
     */
    private boolean upgrade;

    private Properties attributes; // widget attributes
    private String folderName; // folder name to install the widget

    protected WidgetInstallation(WidgetRegistry owner) {
        this.owner = owner;
    }

    public final void loadProperties(Properties attributes, int flags) {
        this.attributes = attributes;

        // With flags 0, folderName stays null, so the suite search and all validation are skipped.
        folderName = flags == 0 ? null : attributes.getProperty("Widget-Id");

        try {
            WidgetSuite suite = null;
            if (folderName != null) {
                final String id = this.attributes.getProperty("Widget-Id");
                for (Enumeration e = owner.getSuites(); e.hasMoreElements(); ) {
                    WidgetSuite s = (WidgetSuite) e.nextElement();
                    if (id.equals(s.getAttribute("Widget-Id"))) {
                        suite = s;
                        break;
                    }
                }
            }
            // An upgrade installs into the existing suite's folder, and a non-deletable suite
            // stays non-deletable.
            if (suite != null) {
                if (!suite.deletable) {
                    attributes.put("Widget-Deletable", "false");
                }
                upgrade = true;
                folderName = suite.getAttribute("_Widget-Folder-Name");
            }
        } catch (Exception e) {
            // Lookup failures are logged rather than thrown, and validation still runs.
            Log.error(e);
        }

        if (flags != 0) {
            for (int i = 0; i < requiredAttributes.length; i++) {
                String name = requiredAttributes[i];
                if (!this.attributes.containsKey(name)) {
                    throw new ScriptError("Missing attribute: " + name);
                }
            }
            String warSize = this.attributes.getProperty("Widget-War-Size");
            try {
                // Parsed here only to reject bad values. getWarSize parses again later.
                Integer.parseInt(warSize);
            } catch (NumberFormatException e) {
                throw new ScriptError("Invalid war size: " + warSize);
            }

            String widget1 = this.attributes.getProperty("Widget-1");
            // Widget-1 must be present and split on ',' into at least four pieces.
            if (widget1 == null || TextUtils.split(widget1, ',').length < 4) {
                throw new ScriptError("Invalid value: " + widget1);
            }

            // For a new install folderName is the Widget-Id, so it must name a single path
            // segment.
            if (!upgrade && !isValidFolderName(folderName)) {
                throw new ScriptError("Invalid value: " + folderName);
            }
        }
    }

    private static boolean isValidFolderName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * For example, war size 5000 with 3000 free gives 2000. Enough free space gives 0.
     */
    public final int getMissingSpace() {
        long freeSize = FileManager.getFreeSize();
        long remaining = getWarSize() - freeSize;
        if (remaining > 0) {
            return (int) remaining;
        }
        return 0;
    }

    public final String getWarUrl() {
        return attributes.getProperty("Widget-War-URL");
    }

    public final String getNotifyUrl() {
        return attributes.getProperty("Widget-Install-Notify");
    }

    public final Object install(InputStream inputStream, ProgressListener progress) throws IOException {
        try {
            // A cancel before install starts returns null and writes nothing.
            if (cancelled) {
                return null;
            }
            String path = WidgetRegistry.getWidgetPath(folderName);
            int warSize = getWarSize();

            // Held in a field during extraction so that cancel can set the extractor's cancelled
            // flag.
            download = new TarExtractor();
            download.extract(inputStream, warSize, path, progress);
            download = null;

            if (!cancelled) {
                // Skipped if cancelled during extraction. The wad records every attribute,
                // including any Widget-Deletable added by loadProperties.
                OutputStream outputStream = FileManager.openOutputStream(WidgetRegistry.getWadPath(folderName));
                try {
                    CrlfWriter cw = new CrlfWriter(new OutputStreamWriter(outputStream, "UTF-8"), (byte) 0);
                    for (Enumeration keys = this.attributes.keys(); keys.hasMoreElements(); ) {
                        Object key = keys.nextElement();
                        Object value = this.attributes.get(key);
                        cw.write(key + ": " + value);
                        cw.newLine();
                    }
                    cw.flush();
                } finally {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // From here cancel no longer takes effect and only reports the current state.
            finished = true;

            // Covers a cancel that arrived during extraction or during the wad write: files are
            // removed and null is returned.
            if (cancelled) {
                deleteFiles();
                return null;
            }
            
            if (upgrade) {
                return owner.updateSuite(this.attributes, folderName);
            } else {
                return owner.addSuite(this.attributes, folderName);
            }
        } catch (EvalException s) {
            // On a script or I/O failure, partial files are removed before rethrowing.
            deleteFiles();
            throw s;
        } catch (IOException e) {
            deleteFiles();
            throw e;
        }
    }

    /**
     * Returns true when cancellation is applied because install has not finished. Otherwise it
     * returns whether a cancel had already been recorded, so it is false after a completed
     * install.
     */
    public final synchronized boolean cancel() {
        if (!finished) {
            if (download != null) {
                download.cancelled = true;
            }
            cancelled = true;
            return true;
        }
        return cancelled;
    }

    public final String getInstallPath() {
        return WidgetRegistry.getWidgetPath(folderName);
    }

    private int getWarSize() {
        // A missing or non-numeric value gives 0, since parseInt(null) throws
        // NumberFormatException.
        String warSize = attributes.getProperty("Widget-War-Size");
        try {
            return Integer.parseInt(warSize);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void deleteFiles() {
        // Each removal is tried separately, so a failure on the folder still lets the wad file be
        // deleted. A null folderName does nothing.
        if (folderName != null) {
            try {
                FileManager.removeDirectory(WidgetRegistry.getWidgetPath(folderName));
            } catch (IOException e) {
                Log.error(e);
            }
            try {
                FileManager.deleteFile(WidgetRegistry.getWadPath(folderName));
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

}
