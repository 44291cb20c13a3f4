/*
 * Loads xml-ui resources by parsing the input against the environment's root table and wrapping
 * the result as a JavaObject. Any other format name raises an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads resources in the xml-ui format.
 */
public final class UiFormatLoader implements ResourceLoader {
  private static final String[] FORMATS = { "xml-ui" };

  public final String[] getNames() {
    return FORMATS;
  }

  public final Value loadResource(String format, InputStream input, Environment environment) throws IOException {
    if ("xml-ui".equals(format)) {
      // Expose the environment as the globals while parsing.
      Scope oldGlobals = ScriptElement.globals;

      // The parser reads globals from ScriptElement, so the environment is installed before
      // parsing.
      ScriptElement.globals = environment;

      try {
        return new JavaObject(RmsFileSystem2.parse(input, environment.getRootTable()));
      }
      catch (Exception e) {
        throw Condition.coerce(e);
      }
      finally {
        // Restores the previous globals even when parsing fails.
        ScriptElement.globals = oldGlobals;
      }
    }
    else {
      throw new IOException("Unknown format: " + format);
    }
  }
}
