package unnamed;

import java.util.Enumeration;

/**
 * Access to attributes stored in a cons cell list of alternating symbol names and values.
 * Values are evaluated when requested.
 */
public final class ScriptAttributes implements Attributes, Enumeration
{
  /**
   * Create the wrapper
   * 
   * @param params
   *          list of alternating name symbols and values
   * @param tw
   *          environment in which to evaluate values, or null to leave them unevaluated
   * @param linker
   *          resolves pane names to panes
   */
  public ScriptAttributes(Pair params, Environment tw, ObjectRegistry linker)
  {
    // Readers step two cells at a time, so the list must alternate name and value and have an even
    // length.
    attributes = params;
    cursor = attributes;
    context = tw;
    paneFactory = linker;
  }

  // Enumeration
  public final boolean hasMoreElements()
  {
    // True while a value cell follows the cursor, meaning a whole name/value pair remains.
    return cursor.getCdr() != Value.EMPTY;
  }

  // Enumeration
  public final Object nextElement()
  {
    LispSymbol name = (LispSymbol) cursor.getCar();
    // Skips both the name and its value to land on the next name.
    cursor = cursor.getCdr().getCdr();
    return name.getName();
  }

  public final Enumeration enumerateKeys()
  {
    // Recycle the iterator
    cursor = attributes;
    return this;
  }

  public final boolean hasKey(String name)
  {
    // A presence test only: a nil value still counts as present. The lookup evaluates the value
    // when an environment is set.
    return lookup(name) != null;
  }

  public final Object getObject(String name)
  {
    Value rv;
    // Absent and nil are both reported as null.
    if ((rv = lookup(name)) == null || rv == Value.EMPTY) {
      return null;
    }
    if (rv instanceof LispSymbol) {
      // Symbols become their printed name, strings their text, and functions stay values. Anything
      // else is rejected.
      return rv.toString();
    }
    if (rv instanceof StringValue) {
      return ((StringValue) rv).text;
    }
    if (rv instanceof Owner) {
      return rv;
    }
    throw new ClassCastException(rv + " is not of type (or symbol string function).");
  }

  /**
   * Returns the raw value, or null if the attribute is absent.
   */
  public final Object getAttribute(String name)
  {
    // Unlike getObject, nil comes back as Value.EMPTY rather than null.
    return lookup(name);
  }

  /**
   * Return false on a NIL value
   */
  public final boolean isSet(String name)
  {
    Value rv = lookup(name);
    if (rv == null) {
      // Absence is an error here, whereas getFlag falls back to a default.
      throw new IllegalArgumentException("Missing attribute '" + name + "'.");
    }
    return rv != Value.EMPTY;
  }

  /**
   * Return false on a NIL value, or the default if the attribute is absent
   */
  public final boolean getFlag(String name, boolean defaultValue)
  {
    Value arg = lookup(name);
    if (arg == null) {
      return defaultValue;
    }
    return arg != Value.EMPTY;
  }

  public final int getInt(String name)
  {
    // Absent or nil throws IllegalArgumentException through require; a non-number throws
    // ClassCastException.
    NumberValue arg = (NumberValue) require(name);
    return arg.value;
  }

  public final int getIntOr(String name, int defaultValue)
  {
    Value arg = lookup(name);
    // A nil value counts as absent and yields the default.
    if (arg == null || arg == Value.EMPTY) {
      return defaultValue;
    }
    return ((NumberValue) arg).value;
  }

  public final String getStringValue(String name)
  {
    return asString(require(name));
  }

  public final String getStringOr(String name, String defaultValue)
  {
    Value arg = lookup(name);
    if (arg == null || arg == Value.EMPTY) {
      return defaultValue;
    }
    return asString(arg);
  }

  /**
   * Resolves a pane from its name, or returns the pane held by the attribute.
   * 
   * @return null or a pane
   */
  public final Element getResource(String name)
  {
    Object lvRatioObj;
    Value arg = lookup(name);
    if (arg == null || arg == Value.EMPTY) {
      return null;
    }
    // A string names a pane, and whatever the registry gives for that name is returned.
    if ((lvRatioObj = arg.getValue()) instanceof String) {
      return paneFactory.get((String) lvRatioObj);
    } else if (lvRatioObj instanceof Element) {
      return (Element) lvRatioObj;
    }
    throw new ClassCastException(arg + " is not of type (or string pane).");
  }

  // Object
  public final String toString()
  {
    return attributes.toString();
  }

  /**
   * Takes an attribute out of the list, leaving the script's own list as it is.
   * 
   * @return the value as lookup gives it, or null if absent
   */
  public final Value removeAttribute(String name)
  {
    // The value is evaluated before its pair is dropped, and that evaluated value is returned.
    Value value = lookup(name);
    if (value != null) {
      // Only the first pair with this name is dropped. A later duplicate stays, and lookup would
      // find it next.
      attributes = without(attributes, name);
      cursor = attributes;
    }
    return value;
  }

  // A copy of the list up to the named pair, sharing the rest after it
  private static Pair without(Pair list, String name)
  {
    // Called only after lookup found the name, so the recursion stops before the end of the list.
    if (((LispSymbol) list.getCar()).getName().equals(name)) {
      return list.getCdr().getCdr();
    }
    // Copies the pairs before the match, e.g. removing b from (a 1 b 2 c 3) builds new cells for a
    // and 1 and shares (c 3).
    return new ConsCellImpl(list.getCar(), new ConsCellImpl(list.getCdr().getCar(), without(list.getCdr().getCdr(), name)));
  }

  // Returns the value bound to name, or null if absent
  private final Value lookup(String name)
  {
    final Value EMPTY = Value.EMPTY;

    // The first pair with a matching name wins.
    for (Pair curr = attributes; curr != EMPTY; curr = curr.getCdr().getCdr()) {
      if (((LispSymbol) curr.getCar()).getName().equals(name)) {
        Value datum = curr.getCdr().getCar();
        final Environment teller = context;
        if (teller != null) {
          // Each call evaluates the value afresh, so repeated reads run it again.
          datum = datum.apply(teller);
        }
        return datum;
      }
    }
    return null;
  }

  private final Value require(String name)
  {
    Value arg = lookup(name);
    if (arg == null) {
      throw new IllegalArgumentException("Missing attribute '" + name + "'.");
    }
    if (arg == Value.EMPTY) {
      // A nil value is rejected like absence, but with its own message.
      throw new IllegalArgumentException("Invalid argument value " + arg + " for " + name);
    }
    return arg;
  }

  private static String asString(Value datum)
  {
    if (datum instanceof LispSymbol) {
      return datum.toString();
    }
    if (datum instanceof StringValue) {
      return ((StringValue) datum).text;
    }
    throw new ClassCastException(datum + " is not of type (or symbol string).");
  }

  Pair attributes;
  Environment context;
  private ObjectRegistry paneFactory;
  private Pair cursor;
}
