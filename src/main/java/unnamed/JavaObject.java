/*
 * Wraps any Java object as a value that evaluates to itself; wrappers are equal only when they
 * hold the same object, while hash and text come from it.
 */
package unnamed;

public final class JavaObject implements Value
{
  public JavaObject(Object object)
  {
    m_Value = object;
  }

  public final Value apply(Environment env)
  {
    return this;
  }

  public final boolean equals(Object o)
  {
    return (o instanceof JavaObject) && ((JavaObject) o).m_Value == m_Value;
  }

  public final String toString()
  {
    return m_Value.toString();
  }

  public final Object getValue()
  {
    return m_Value;
  }

  public final int hashCode()
  {
    return m_Value.hashCode();
  }

  private Object m_Value;
}
