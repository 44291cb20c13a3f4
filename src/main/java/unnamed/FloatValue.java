/*
 * Float constant in the expression tree: evaluating it in any environment returns the same object,
 * and equality treats two NaN values as equal.
 */
package unnamed;

public final class FloatValue extends NumericExpression {
  public float value = 0;

  public FloatValue(float number) { this.value = number; }

  @Override
  public Value apply(Environment env) { return this; }

  @Override
  public boolean equals(Object that) {
    return (that instanceof FloatValue) &&
      (((FloatValue)that).value == value
       || Float.isNaN(value) && Float.isNaN(((FloatValue)that).value));
  }

  @Override
  public String toString() { return Float.toString(value); }

  @Override public Object getValue() { return new Float(value); }
  
  @Override
  public int hashCode() {
    // Returns 0 for both 0.0f and -0.0f, which compare equal under == but have different bit
    // patterns, so equal values hash alike.
    return value == 0 ? 0 : Float.floatToIntBits(value);
  }

  @Override
  public float toFloat() { return value; }

}
