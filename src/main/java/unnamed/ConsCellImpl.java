/*
 * Mutable singly linked list cell: car holds the element and cdr the rest, and every chain ends at
 * Value.EMPTY, so a cell is never an empty list. The searches (member, delete, find, position)
 * share one pattern: an optional key function maps each element, an optional test function
 * compares the item with that result, and any non-EMPTY test result is a match; with no test,
 * equals decides. push, nconc, delete, set and reverse change cells in place, so every holder of
 * those cells sees the change.
 */
package unnamed;

/**
 * ConsCell implementation
 */
public final class ConsCellImpl implements Pair
{
  private Value car;
  private Pair cdr;

  /**
   * Counts every cell built, since each constructor ends in the two-argument one.
   */
  private static int instanceCount;

  /**
   * Make a one element list
   */
  public ConsCellImpl(Value item)
  {
    this(item, Value.EMPTY);
  }

  /**
   * Make a head/tail pair
   */
  public ConsCellImpl(Value head, Pair tail)
  {
    car = head;
    cdr = tail;
    instanceCount++;
  }

  /**
   * Make a list with N elements
   */
  public ConsCellImpl(int size)
  {
    this(Value.EMPTY, Value.EMPTY);
    if (size == 0) {
      throw new IllegalArgumentException("Invalid list size: " + size);
    }
    // Every cell holds EMPTY as its element; size 3 gives this cell plus two more. Size 0 is
    // refused because a cell always counts as one element.
    Pair last = this;
    for (int i = 1; i < size; ++i) {
      last = last.setCdr(new ConsCellImpl(Value.EMPTY, Value.EMPTY));
    }
  }

  /**
   * Evaluates the first item in the list as a function
   */
  public final Value apply(Environment env)
  {
    if ((car instanceof LispSymbol) == false) {
      throw new ScriptException("Undefined function: " + this);
    }
    // The function receives the whole list, head included; Owner.funcall drops that head, so the
    // operands start at the second cell.
    Owner function = env.findFunction((LispSymbol) car);
    if (function == null) {
      throw new ScriptException("Undefined function: " + this);
    }
    return function.funcall(this, env);
  }

  public final boolean equals(Object q)
  {
    if ((q instanceof ConsCellImpl) == false) {
      return false;
    }
    ConsCellImpl arg = (ConsCellImpl) q;
    Pair left = this;
    Pair right = arg;

    // Walks both chains in step; the lists are equal only when each pair of elements is equal and
    // both chains end together, so (a b) and (a b c) differ.
    for (; left != Value.EMPTY; left = left.getCdr()) {
      if (right == Value.EMPTY) {
        return false;
      }
      if (!left.getCar().equals(right.getCar())) {
        return false;
      }
      right = right.getCdr();
    }
    return right == Value.EMPTY;
  }

  public final Object getValue()
  {
    return this;
  }

  public final String toString()
  {
    final Value EMPTY = Value.EMPTY;
    StringBuffer buf = new StringBuffer();
    buf.append('(');

    for (Pair curr = this; curr != EMPTY; curr = curr.getCdr()) {
      buf.append(curr.getCar());
      if (curr.getCdr() != EMPTY) {
        buf.append(' ');
      }
    }
    buf.append(')');
    return buf.toString();
  }

  public final int size()
  {
    // Counting starts at 1 because this cell is itself an element; (a b c) takes two steps to
    // reach c, giving 3.
    int count = 1;
    for (Pair n = this; n.getCdr() != Value.EMPTY; n = n.getCdr()) {
      ++count;
    }
    return count;
  }

  public final Sequence copy()
  {
    final Pair EMPTY = Value.EMPTY;

    ConsCellImpl head;
    ConsCellImpl parent = head = new ConsCellImpl(car);

    // Only the cells are new; each copy refers to the same element object. Each one-argument cell
    // starts with an EMPTY tail, which only the last cell keeps.
    for (Pair next = cdr; next != EMPTY; next = next.getCdr()) {
      ConsCellImpl child = new ConsCellImpl(next.getCar());
      parent.cdr = child;
      parent = child;
    }
    return head;
  }

  public final Value getCar()
  {
    return car;
  }

  public final Value setCar(Value arg)
  {
    car = arg;
    return arg;
  }

  public final Pair getCdr()
  {
    return cdr;
  }

  public final Pair setCdr(Pair arg)
  {
    cdr = arg;
    return arg;
  }

  /**
   * Returns the sublist holding the last topN cons cells (the whole list if it is shorter)
   */
  public final Pair last(final int topN)
  {
    final Pair EMPTY = Value.EMPTY;

    Pair from = this;
    Pair rv = this;

    // rv starts moving only after topN steps, so it trails from by topN cells; on (a b c d), topN
    // 2 returns (c d), and topN 0 returns EMPTY.
    for (int i = 0; from != EMPTY; ++i) {
      if (i >= topN) {
        rv = rv.getCdr();
      }
      from = from.getCdr();
    }
    return rv;
  }

  public final Pair nthcdr(int n)
  {
    // skip N-1 links from list start and return the next cons
    if (n == 0) {
      return this;
    }

    final Pair EMPTY = Value.EMPTY;

    // For (a b c) and n 2 the loop walks one link to b and then returns b's tail (c); any n past
    // the end stops at the last cell and returns EMPTY.
    Pair rv = this;
    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    rv = rv.getCdr();
    return rv;
  }

  public final Pair nconc(Pair x)
  {
    // last(1) is the final cell; linking x onto it changes this list in place and shares x's
    // cells.
    Pair eol = last(1);
    eol.setCdr(x);
    return this;
  }

  public final Pair member(Value item, Owner key, Owner test, Environment env)
  {
    final Pair EMPTY = Value.EMPTY;

    ConsCellImpl keyArg = null;
    ConsCellImpl testArg = null;

    // Both argument lists begin with a dummy head because applyUnevaluated drops the first cell:
    // the key sees (element) and the test sees (item element). They are built once and refilled
    // for each element.
    if (key != null) {
      keyArg = new ConsCellImpl(2);
    }
    if (test != null) {
      testArg = new ConsCellImpl(3);
    }
    if (test != null) {
      testArg.set(1, item);
    }

    for (Pair i = this; i != EMPTY; i = i.getCdr()) {
      Value evaluatedItem = i.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Value.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        // Returns the tail that starts at the matching cell, not just the element.
        return i;
      }
    }
    return Value.EMPTY;
  }

  public final Sequence delete(Value item, Owner key, Owner test, int start, int end, int count, Environment env)
  {
    final Value EMPTY = Value.EMPTY;

    // A placeholder head in front of the list lets the first element be unlinked too
    Pair head = new ConsCellImpl(Value.EMPTY, this);

    // Skip <start> links from the placeholder head
    Pair current = head.nthcdr(start);

    ConsCellImpl keyArg = null;
    ConsCellImpl testArg = null;

    if (key != null) {
      keyArg = new ConsCellImpl(2);
    }
    if (test != null) {
      testArg = new ConsCellImpl(3);
    }
    if (test != null) {
      testArg.set(1, item);
    }

    // start keeps counting positions of the original list, removed ones included, so end bounds
    // the original indexes.
    for (; start < end; ++start) {
      if (current.getCdr() == EMPTY) {
        break;
      }

      Value evaluatedItem = current.getCdr().getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Value.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        // count caps the removals: with count 1 the first match is unlinked and the next match
        // ends the loop; count 0 removes nothing.
        if (count-- <= 0) {
          break;
        }

        // current does not advance here, so the element that moves up is tested next.
        current.setCdr(current.getCdr().getCdr());
      } else {
        current = current.getCdr();
      }
    }

    // For (a b a c), item a and count 1, the first a is unlinked, b is passed, and the second a
    // ends the loop, giving (b a c); the result is a different cell from this whenever the first
    // element goes.
    return head.getCdr();
  }

  // Locate an item in the list. If there is no item, return NIL
  public final Value find(Value item, Owner key, Owner test, int start, int end, Environment env)
  {
    final Value EMPTY = Value.EMPTY;
    // With no placeholder head here, nthcdr(start) lands on the element at index start itself.
    Pair current = nthcdr(start);
    ConsCellImpl keyArg = null;
    ConsCellImpl testArg = null;

    if (key != null) {
      keyArg = new ConsCellImpl(2);
    }
    if (test != null) {
      testArg = new ConsCellImpl(3);
    }
    if (test != null) {
      testArg.set(1, item);
    }

    for (; current != EMPTY; current = current.getCdr(), ++start) {
      if (start >= end) {
        break;
      }
      Value evaluatedItem = current.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Value.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        // Returns the element itself, not its key result, so a matching EMPTY element looks the
        // same as no match.
        return current.getCar();
      }
    }

    return EMPTY;
  }

  // Locate an item in the list and return its position. If not found, return NIL
  public final Value position(Value item, Owner key, Owner test, int start, int end, Environment env)
  {
    final Value EMPTY = Value.EMPTY;
    Pair current = nthcdr(start);
    ConsCellImpl keyArg = null;
    ConsCellImpl testArg = null;

    if (key != null) {
      keyArg = new ConsCellImpl(2);
    }
    if (test != null) {
      testArg = new ConsCellImpl(3);
    }
    if (test != null) {
      testArg.set(1, item);
    }

    for (; current != EMPTY; current = current.getCdr(), ++start) {
      if (start >= end) {
        break;
      }

      Value evaluatedItem = current.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Value.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        // start holds the absolute index, so searching (a b c) for c from start 1 returns 2.
        return new NumberValue(start);
      }
    }

    return EMPTY;
  }

  public final Value get(int n)
  {
    if (n == 0) {
      return car;
    }

    final Pair EMPTY = Value.EMPTY;
    Pair rv = this;
    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    // Past the end, the exception carries the steps still left rather than n: get(5) on (a b c)
    // stops at c with 3 left.
    if (n > 0 && rv.getCdr() == EMPTY) {
      throw new ArrayIndexOutOfBoundsException(n);
    }
    return rv.getCdr().getCar();
  }

  public final Value set(int n, Value value)
  {
    if (n == 0) {
      car = value;
      return value;
    }

    final Pair EMPTY = Value.EMPTY;
    Pair rv = this;

    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    if (n > 0 && rv.getCdr() == EMPTY) {
      throw new ArrayIndexOutOfBoundsException(n);
    }
    // Same walk as get; the returned value comes from the target cell's setCar.
    return rv.getCdr().setCar(value);
  }

  public final int hashCode()
  {
    int rv = 1;
    Value c;
    final Pair EMPTY = Value.EMPTY;
    for (Pair cnext = this; cnext != EMPTY; cnext = cnext.getCdr()) {
      c = cnext.getCar();
      // Follows the java.util.List hash rule: start at 1, then multiply by 31 and add each
      // element's hash, with EMPTY or null counting 0; one element with hash 7 gives 38.
      int elhc = (c == EMPTY || c == null) ? 0 : c.hashCode();
      rv = (rv * 31) + elhc;
    }
    return rv;
  }

  public final Sequence reversedCopy()
  {
    // Pushing each later element onto the front reverses the order: (a b c) builds (a), then (b
    // a), then (c b a).
    ConsCellImpl answer = new ConsCellImpl(car);
    for (Pair cnext = cdr; cnext != Value.EMPTY; cnext = cnext.getCdr()) {
      answer.push(cnext.getCar());
    }
    return answer;
  }

  public final Pair push(Value o)
  {
    // The head stays the same object: its old element moves into a new second cell and o takes its
    // place, so anyone holding this cell sees o first.
    cdr = new ConsCellImpl(car, cdr);
    car = o;
    return this;
  }

  public final Sequence reverse()
  {
    final Pair EMPTY = Value.EMPTY;

    Pair current = this;
    Pair next = this.getCdr();
    Pair prev = EMPTY;

    // Turns each cdr back toward the previous cell; this cell becomes the last, so callers must
    // use the returned head, which for (a b c) is the former c cell.
    while (current != EMPTY) {
      current.setCdr(prev);
      prev = current;
      current = next;
      next = next.getCdr();
    }
    return prev;
  }
}
