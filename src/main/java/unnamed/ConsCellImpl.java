package unnamed;

/**
 * ConsCell implementation
 */
public final class ConsCellImpl implements ConsCell
{
  private Datum car;
  private ConsCell cdr;

  private static int instanceCount;

  /**
   * Make a one element list
   */
  public ConsCellImpl(Datum item)
  {
    this(item, Datum.EMPTY);
  }

  /**
   * Make a head/tail pair
   */
  public ConsCellImpl(Datum head, ConsCell tail)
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
    this(Datum.EMPTY, Datum.EMPTY);
    if (size == 0) {
      throw new IllegalArgumentException("Invalid list size: " + size);
    }
    ConsCell last = this;
    for (int i = 1; i < size; ++i) {
      last = last.setCdr(new ConsCellImpl(Datum.EMPTY, Datum.EMPTY));
    }
  }

  /**
   * Evaluates the first item in the list as a function
   */
  public final Datum apply(Environment env)
  {
    if ((car instanceof Key) == false) {
      throw new ScriptException("Undefined function: " + this);
    }
    Owner function = env.findFunction((Key) car);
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
    ConsCell left = this;
    ConsCell right = arg;

    for (; left != Datum.EMPTY; left = left.getCdr()) {
      if (right == Datum.EMPTY) {
        return false;
      }
      if (!left.getCar().equals(right.getCar())) {
        return false;
      }
      right = right.getCdr();
    }
    return true;
  }

  public final Object getValue()
  {
    return this;
  }

  public final String toString()
  {
    final Datum EMPTY = Datum.EMPTY;
    StringBuffer buf = new StringBuffer();
    buf.append('(');

    for (ConsCell curr = this; curr != EMPTY; curr = curr.getCdr()) {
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
    int count = 1;
    for (ConsCell n = this; n.getCdr() != Datum.EMPTY; n = n.getCdr()) {
      ++count;
    }
    return count;
  }

  public final Expression rest()
  {
    final ConsCell EMPTY = Datum.EMPTY;

    ConsCellImpl head;
    ConsCellImpl parent = head = new ConsCellImpl(car);

    for (ConsCell next = cdr; next != EMPTY; next = next.getCdr()) {
      ConsCellImpl child = new ConsCellImpl(next.getCar());
      parent.cdr = child;
      parent = child;
    }
    return head;
  }

  public final Datum getCar()
  {
    return car;
  }

  public final Datum setCar(Datum arg)
  {
    car = arg;
    return arg;
  }

  public final ConsCell getCdr()
  {
    return cdr;
  }

  public final ConsCell setCdr(ConsCell arg)
  {
    cdr = arg;
    return arg;
  }

  /**
   * Returns the sublist holding the last topN cons cells (the whole list if it is shorter)
   */
  public final ConsCell last(final int topN)
  {
    final ConsCell EMPTY = Datum.EMPTY;

    ConsCell from = this;
    ConsCell rv = this;

    for (int i = 0; from != EMPTY; ++i) {
      if (i >= topN) {
        rv = rv.getCdr();
      }
      from = from.getCdr();
    }
    return rv;
  }

  public final ConsCell nthcdr(int n)
  {
    // skip N-1 links from list start and return the next cons
    if (n == 0) {
      return this;
    }

    final ConsCell EMPTY = Datum.EMPTY;

    ConsCell rv = this;
    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    rv = rv.getCdr();
    return rv;
  }

  public final ConsCell append2(ConsCell x)
  {
    ConsCell eol = last(1);
    eol.setCdr(x);
    return this;
  }

  public final ConsCell member(Datum item, Owner key, Owner test, Environment env)
  {
    final ConsCell EMPTY = Datum.EMPTY;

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

    for (ConsCell i = this; i != EMPTY; i = i.getCdr()) {
      Datum evaluatedItem = i.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Datum.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        return i;
      }
    }
    return Datum.EMPTY;
  }

  public final Expression delete(Datum item, Owner key, Owner test, int start, int end, int count, Environment env)
  {
    final Datum EMPTY = Datum.EMPTY;

    // Push a placeholder head so that the first element can be unlinked too
    push(Datum.EMPTY);

    // Skip <start> links from the placeholder head
    ConsCell current = nthcdr(start);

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

    for (; start < end; ++start) {
      if (current.getCdr() == EMPTY) {
        break;
      }

      Datum evaluatedItem = current.getCdr().getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Datum.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        if (count-- <= 0) {
          break;
        }

        current.setCdr(current.getCdr().getCdr());
      } else {
        current = current.getCdr();
      }
    }

    return cdr;
  }

  // Locate an item in the list. If there is no item, return NIL
  public final Datum find(Datum item, Owner key, Owner test, int start, int end, Environment env)
  {
    final Datum EMPTY = Datum.EMPTY;
    ConsCell current = nthcdr(start);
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
      Datum evaluatedItem = current.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Datum.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        return current.getCar();
      }
    }

    return EMPTY;
  }

  // Locate an item in the list and return its position. If not found, return NIL
  public final Datum position(Datum item, Owner key, Owner test, int start, int end, Environment env)
  {
    final Datum EMPTY = Datum.EMPTY;
    ConsCell current = nthcdr(start);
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

      Datum evaluatedItem = current.getCar();

      if (key != null) {
        keyArg.getCdr().setCar(evaluatedItem);
        evaluatedItem = key.applyUnevaluated(keyArg, env);
      }

      boolean inList;
      if (test != null) {
        testArg.set(2, evaluatedItem);
        inList = test.applyUnevaluated(testArg, env) != Datum.EMPTY;
      } else {
        inList = evaluatedItem.equals(item);
      }

      if (inList) {
        return new IntegerValue(start);
      }
    }

    return EMPTY;
  }

  public final Datum get(int n)
  {
    if (n == 0) {
      return car;
    }

    final ConsCell EMPTY = Datum.EMPTY;
    ConsCell rv = this;
    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    if (n > 0 && rv.getCdr() == EMPTY) {
      throw new ArrayIndexOutOfBoundsException(n);
    }
    return rv.getCdr().getCar();
  }

  public final Datum set(int n, Datum value)
  {
    if (n == 0) {
      car = value;
      return value;
    }

    final ConsCell EMPTY = Datum.EMPTY;
    ConsCell rv = this;

    while (rv.getCdr() != EMPTY && n > 1) {
      rv = rv.getCdr();
      --n;
    }

    if (n > 0 && rv.getCdr() == EMPTY) {
      throw new ArrayIndexOutOfBoundsException(n);
    }
    return rv.getCdr().setCar(value);
  }

  public final int hashCode()
  {
    int rv = 1;
    Datum c;
    final ConsCell EMPTY = Datum.EMPTY;
    for (ConsCell cnext = this; cnext != EMPTY; cnext = cnext.getCdr()) {
      c = cnext.getCar();
      int elhc = (c == EMPTY || c == null) ? 0 : c.hashCode();
      rv = (rv * 31) + elhc;
    }
    return rv;
  }

  public final Expression copyShallow()
  {
    ConsCellImpl answer = new ConsCellImpl(car);
    for (ConsCell cnext = cdr; cnext != Datum.EMPTY; cnext = cnext.getCdr()) {
      answer.push(cnext.getCar());
    }
    return answer;
  }

  public final ConsCell push(Datum o)
  {
    cdr = new ConsCellImpl(car, cdr);
    car = o;
    return this;
  }

  public final Expression reverse()
  {
    final ConsCell EMPTY = Datum.EMPTY;

    ConsCell current = this;
    ConsCell next = this.getCdr();
    ConsCell prev = EMPTY;

    while (current != EMPTY) {
      current.setCdr(prev);
      prev = current;
      current = next;
      next = next.getCdr();
    }
    return prev;
  }
}
