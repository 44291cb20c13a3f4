package unnamed;

import java.util.Enumeration;

/**
 * Access to attributes stored in a cons cell list of alternating symbol names and values.
 * Values are evaluated when requested.
 */
public final class AttributeList2 implements Attributes, Enumeration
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
  public AttributeList2(ConsCell params, Environment tw, FunctionTable linker)
  {
    attributes = params;
    cursor = attributes;
    context = tw;
    paneFactory = linker;
  }

  // Enumeration
  public final boolean hasMoreElements()
  {
    return cursor.getCdr() != Datum.EMPTY;
  }

  // Enumeration
  public final Object nextElement()
  {
    Key name = (Key) cursor.getCar();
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
    return lookup(name) != null;
  }

  public final Object getObject(String name)
  {
    Datum rv;
    if ((rv = lookup(name)) == null || rv == Datum.EMPTY) {
      return null;
    }
    if (rv instanceof Key) {
      return rv.toString();
    }
    if (rv instanceof Literal) {
      return ((Literal) rv).text;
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
    return lookup(name);
  }

  /**
   * Return false on a NIL value
   */
  public final boolean isSet(String name)
  {
    Datum rv = lookup(name);
    if (rv == null) {
      throw new IllegalArgumentException("Missing attribute '" + name + "'.");
    }
    return rv != Datum.EMPTY;
  }

  /**
   * Return false on a NIL value, or the default if the attribute is absent
   */
  public final boolean getFlag(String name, boolean defaultValue)
  {
    Datum arg = lookup(name);
    if (arg == null) {
      return defaultValue;
    }
    return arg != Datum.EMPTY;
  }

  public final int getInt(String name)
  {
    IntegerValue arg = (IntegerValue) require(name);
    return arg.value;
  }

  public final int getIntOr(String name, int defaultValue)
  {
    Datum arg = lookup(name);
    if (arg == null || arg == Datum.EMPTY) {
      return defaultValue;
    }
    return ((IntegerValue) arg).value;
  }

  public final String getStringValue(String name)
  {
    return asString(require(name));
  }

  public final String getStringOr(String name, String defaultValue)
  {
    Datum arg = lookup(name);
    if (arg == null || arg == Datum.EMPTY) {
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
    Datum arg = lookup(name);
    if (arg == null || arg == Datum.EMPTY) {
      return null;
    }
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

  // Returns the value bound to name, or null if absent
  private final Datum lookup(String name)
  {
    final Datum EMPTY = Datum.EMPTY;

    for (ConsCell curr = attributes; curr != EMPTY; curr = curr.getCdr().getCdr()) {
      if (((Key) curr.getCar()).getName().equals(name)) {
        Datum datum = curr.getCdr().getCar();
        final Environment teller = context;
        if (teller != null) {
          datum = datum.apply(teller);
        }
        return datum;
      }
    }
    return null;
  }

  private final Datum require(String name)
  {
    Datum arg = lookup(name);
    if (arg == null) {
      throw new IllegalArgumentException("Missing attribute '" + name + "'.");
    }
    if (arg == Datum.EMPTY) {
      throw new IllegalArgumentException("Invalid argument value " + arg + " for " + name);
    }
    return arg;
  }

  private static String asString(Datum datum)
  {
    if (datum instanceof Key) {
      return datum.toString();
    }
    if (datum instanceof Literal) {
      return ((Literal) datum).text;
    }
    throw new ClassCastException(datum + " is not of type (or symbol string).");
  }

  ConsCell attributes;
  Environment context;
  private FunctionTable paneFactory;
  private ConsCell cursor;
}
