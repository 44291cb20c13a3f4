package unnamed;

/** A value holding a sequence of elements.
 *
 */
public interface Sequence extends Value {
   /**
    * Any value that SpecialForm.toSequence accepts must provide both methods.
    */
   public int size();
   public Sequence copy();
}
