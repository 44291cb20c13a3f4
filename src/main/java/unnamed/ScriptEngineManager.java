package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A singleton service provider registry of scripting engines, at least one
 * of which is always available.<p/>
 *
 * This class indexes engines by name, loading unknown engines by a class
 * name built from the engine name and "ScriptEngineFactory". It also indexes
 * engines by MIME type and by file extension.
 *
 */
public final class ScriptEngineManager {

    /**
     * The built-in script engine factory.
     */
    private static final ScriptEngineFactory defaultFactory =
            new ScriptEngineFactory();

    /**
     * The name of the built-in engine.
     */
    public static final String ENGINE_NAME = "clme";

    /**
     * The singleton instance of <code>ScriptEngineManager</code>.
     */
    private static ScriptEngineManager instance;

    /**
     * A <code>Hashtable</code> of script engines indexed by name.
     */
    private final Hashtable enginesByName =
            new Hashtable();

    /**
     * A <code>Hashtable</code> of script engines indexed by MIME type.
     */
    private final Hashtable enginesByMimeType =
            new Hashtable();

    /**
     * A <code>Hashtable</code> of script engines indexed by filename extension.
     */
    private final Hashtable enginesByExtension =
            new Hashtable();

    /**
     * Private constructor, use <code>getInstance</code> to obtain a reference to
     * the current <code>ScriptEngineManager</code> instance.
     */
    private ScriptEngineManager() {

        // register the built-in engine
        register(defaultFactory, ENGINE_NAME);
    }

    /**
     * Returns the singleton instance of <code>ScriptEngineManager</code>, creating
     * it if it does not exist.
     *
     * @return the singleton instance of <code>ScriptEngineManager</code>.
     */
    public static ScriptEngineManager getInstance() {
        // Created on first call; the constructor registers the built-in engine, so ENGINE_NAME
        // always resolves.
        if (instance == null) {
            instance = new ScriptEngineManager();
        }
        return instance;
    }

    /**
     * Finds a script engine by its name, loading it if needed. If the
     * requested engine is not found, the method returns <code>null</code>.
     *
     * @param shortName the short name of the engine.
     *
     * @return the requested engine, or <code>null</code>
     * if the engine is not found.
     */
    public final ScriptEngine getEngineByName(final String shortName) {
        // Unknown names fall through to loading a class built from the name.
        ScriptEngineFactory factory = (ScriptEngineFactory) enginesByName.get(shortName);
        if (factory == null) {
            // A failed load is not recorded, so each later request for the same name tries again.
            factory = loadEngine(shortName);
            if (factory == null) {
                return null;
            }
        }
        return factory.getScriptEngine();
    }

    /**
     * Finds a registered script engine by its script MIME type.
     *
     * @param type the MIME type of the engine.
     *
     * @return the requested engine, or <code>null</code>
     * if the engine is not found.
     */
    public final ScriptEngine getEngineByMimeType(
            final String type) {
        // Only engines already registered are found by MIME type; no loading is attempted here.
        final ScriptEngineFactory factory =
                (ScriptEngineFactory) enginesByMimeType.get(type);
        if (factory == null) {
            return null;
        }
        return factory.getScriptEngine();
    }

    /**
     * Finds a script engine by its name, loads it, and registers
     * it with this <code>ScriptEngineManager</code>.
     *
     * @param shortName the short name of the engine.
     *
     * @return the engine factory, or <code>null</code>
     * if the engine is not found.
     */
    private ScriptEngineFactory loadEngine(final String shortName) {
        // Any Throwable, including a missing class or one that is not a ScriptEngineFactory, ends
        // in null.
        try {
            final ScriptEngineFactory factory =
                    (ScriptEngineFactory) Class.forName(
                    "com.solvarex.mobin.script."
                    + shortName
                    + ".ScriptEngineFactory").
                    newInstance();

            // register the newly loaded engine

            register(factory, shortName);

            return factory;

        } catch (Throwable ignored) {

        }

        return null;
    }

    /**
     * Registers a scripting engine with this <code>ScriptEngineManager</code> instance.
     *
     * @param factory the engine factory to be registered.
     * @param engineName the name the engine is found by.
     */
    private void register(final ScriptEngineFactory factory, final String engineName) {

        // One name, one MIME type and one extension are derived per engine. A repeated name
        // replaces the earlier factory.
        final Vector names = new Vector(1);
        names.addElement(engineName);
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            final String name = (String) e.nextElement();
            enginesByName.put(name, factory);
        }

        final Vector mimeTypes = new Vector(1);
        // The MIME type is "application/" plus the engine name, for example "application/clme". It
        // is also passed to MimeType.registerType.
        mimeTypes.addElement("application/" + engineName);
        for (Enumeration e = mimeTypes.elements();
        e.hasMoreElements();) {
            final String type = (String) e.nextElement();
            MimeType.registerType(type);
            enginesByMimeType.put(type, factory);
        }

        final Vector extensions = new Vector(1);
        // The file extension is the engine name itself, for example "clme".
        extensions.addElement(engineName);
        for (Enumeration e = extensions.elements();
        e.hasMoreElements();) {
            final String extension = (String) e.nextElement();
            enginesByExtension.put(extension, factory);
        }
    }
}
