package unnamed;

/**
 * Primitive function of a family that is called like any other function.
 */
public final class InvokableFunction extends Procedure {
    /**
     * The id is the value that the dispatcher's evaluate switches on when this function is called.
     */
    public InvokableFunction(String name, int id, SpecialForm dispatcher) {
        super(name, id, dispatcher);
    }
}
