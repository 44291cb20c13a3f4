/*
 * Compares by evaluating a predicate form, after first replacing each value by the result of the
 * key form when one is given. Both forms are Pair objects reused for every call, with the
 * arguments written into slots 1 and 2 just before each evaluation. The predicate is asked both
 * ways: a non-nil result for (a, b) gives -1, then for (b, a) gives 1, and otherwise 0. Because
 * the pairs are overwritten, one instance cannot safely compare on two threads at once.
 */
package unnamed;

// Orders two values with a binary predicate; if a key function is given,
// it is applied to both values first.

final class PairComparator implements Comparator {
  private final Pair primary;
  private final Owner evaluator;
  private final Environment context;
  private final Pair secondary;
  private final Owner secondaryEvaluator;

  PairComparator(Pair primary, Owner evaluator, Environment context,
                 Pair secondary, Owner secondaryEvaluator) {
    this.primary = primary;
    this.evaluator = evaluator;
    this.context = context;
    this.secondary = secondary;
    this.secondaryEvaluator = secondaryEvaluator;
  }

  public final int compare(Object key1, Object key2) {
    if (primary != null) {
      primary.set(1,(Value)key1);
      key1 = evaluator.applyUnevaluated(primary,context);
      primary.set(1,(Value)key2);
      key2 = evaluator.applyUnevaluated(primary,context);
    }

    secondary.set(1,(Value)key1);
    secondary.set(2,(Value)key2);
    if (secondaryEvaluator.applyUnevaluated(secondary,context) != 
        SpecialForm.nilValue)
      return -1;

    secondary.set(1,(Value)key2);
    secondary.set(2,(Value)key1);
    if (secondaryEvaluator.applyUnevaluated(secondary,context) != 
        SpecialForm.nilValue)
      return 1;

    return 0;
  }
}
