/*
 * Defines a Value that also exposes a source Value and a text label.
 */
package unnamed;

public interface Operand extends Value {
    public abstract Value getSource();

    public abstract String getLabel();
}
