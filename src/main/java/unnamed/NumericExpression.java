/*
 * Numeric values evaluate to themselves and can be read as a float.
 */
package unnamed;

public abstract class NumericExpression implements Value {
   public Value apply(Environment environment) {
      return this;
   }

   public abstract float toFloat();
}
