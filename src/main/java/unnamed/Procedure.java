/*
 * Represents a built-in function by its interned symbol name and numeric id. invoke passes itself
 * to its SpecialForm, whose evaluate selects the behaviour by switching on id.
 */
package unnamed;

/**
 * Primitive function, represented as a Lisp object.
 */
public class Procedure extends Owner {
  private SpecialForm dispatcher;
  public LispSymbol name;
  public int id;

  protected Value invoke(Pair args, Environment caller, Environment dynamic) {
    return dispatcher.evaluate(this, args, caller, dynamic);
  }

  protected boolean isMacro() {
    return false;
  }

  public Procedure(String name, int id, SpecialForm dispatcher) {
    this.name = NodeRegistry.getOrCreate(name);
    this.id = id;
    this.dispatcher = dispatcher;
  }

  public String toString() {
    return "#<Function " + name.getName() + ">";
  }
}
