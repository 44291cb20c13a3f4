/*
 * Provides a Lisp string value that evaluates to itself and unwraps to its Java text. Equality and
 * hash both follow the text.
 */
package unnamed;

public final class StringValue implements Sequence {
  public String text = "";

  public StringValue(String value) {
    this.text = value;
  }

  public final int size() {
    return text.length();
  }

  public final Sequence copy() {
    return new StringValue(text);
  }

  public final Value apply(Environment env) {
    return this;
  }

  public final boolean equals(Object o) {
    if (o instanceof StringValue && ((StringValue) o).text.equals(text)) {
      return true;
    }
    else {
      return false;
    }
  }

  public final Object getValue() {
    return text;
  }

  public final String toString() {
    StringBuffer buffer = new StringBuffer("\"");
    int n = text.length();

    for (int i = 0; i < n; i++) {
      char c = text.charAt(i);

      // Escapes quotes and backslashes so the printed form reads back as a string. For example,
      // a"b prints as "a\"b".
      if (c == '"' || c == '\\') {
        buffer.append('\\');
      }

      buffer.append(c);
    }

    return buffer.append('"').toString();
  }

  public final int hashCode() {
    return text.hashCode();
  }
}
