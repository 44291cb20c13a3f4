/*
 * Keeps one manager per type name in a shared table; registering also records the type with
 * MimeType, and lookup throws for unknown names.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Registry of script managers keyed by type name.
 */
public abstract class ScriptManager
{
  public abstract Installer createContext();

  public static void register(ScriptManager inst, String mime)
  {
    registry.put(mime, inst);
    MimeType.registerType(mime);
  }

  public static ScriptManager lookup(String mime)
  {
    ScriptManager rv = (ScriptManager) registry.get(mime);
    if (rv == null) {
      throw new IllegalArgumentException("No manager for " + mime);
    }
    return rv;
  }

  /**
   * Declared before the static block, so the table exists when that block loads the named class.
   */
  private static final Hashtable registry = new Hashtable();
  static {
    try {
      Class.forName("unnamed.WidgetRegistry");
    } catch (ClassNotFoundException e) {
      Log.report(e);
    }
  }
}
