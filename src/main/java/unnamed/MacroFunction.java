package unnamed;

/**
 * Primitive special form: its operands are passed unevaluated.
 */
public class MacroFunction extends Procedure {
    public MacroFunction(String name, int id, SpecialForm dispatcher) {
        super(name, id, dispatcher);
    }

    protected boolean isMacro() {
        return true;
    }
}
