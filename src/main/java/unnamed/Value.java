/*
 * Lisp values evaluate through apply and unwrap to Java objects through getValue.
 */
package unnamed;

public interface Value {
  Value apply(Environment caller);

  Object getValue();
  
  static final NilValue EMPTY = (NilValue) NodeRegistry.register(new NilValue());
  static final LispSymbol TRUE = NodeRegistry.createConstant("t");
}
