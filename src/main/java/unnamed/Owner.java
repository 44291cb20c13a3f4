/*
 * Base for callable lisp values: a call list loses its first cell, and the remaining operands go
 * to invoke. funcall passes the caller's environment both for evaluating operands and as caller
 * context, while applyUnevaluated passes null for the first, so operands reach invoke as given;
 * macros are refused there. Functions evaluate to themselves and compare by identity.
 */
package unnamed;

/**
 * Base class for lisp functions and macros that are called with a list of
 * operands.
 */
public abstract class Owner implements Value
{
  public static final LispSymbol restMarker = NodeRegistry.getOrCreate("&rest");
  public static final LispSymbol optionalMarker = NodeRegistry.getOrCreate("&optional");
  public static final LispSymbol keyMarker = NodeRegistry.getOrCreate("&key");
  public static final LispSymbol allowOtherKeysMarker = NodeRegistry
      .getOrCreate("&allow-other-keys");

  protected abstract Value invoke(Pair operands, Environment env,
      Environment callerEnv);

  protected abstract boolean isMacro();

  protected static final Value evalFirst(Pair rawOperands,
      Environment evaluationEnv)
  {
    // A null environment means the operands are already values, as applyUnevaluated supplies them.
    if (evaluationEnv != null) {
      return rawOperands.getCar().apply(evaluationEnv);
    }
    return rawOperands.getCar();
  }

  protected static final Value first(final Pair rawOperands)
  {
    return rawOperands.getCar();
  }

  public final Value apply(Environment ignored)
  {
    return this;
  }

  public final boolean equals(Object q)
  {
    return (this == q);
  }

  public final Object getValue()
  {
    return this;
  }

  /**
   * Calls this function with Java arguments converted to lisp values.
   */
  public final Object process(Object[] args, Scope scope)
  {
    if (!(scope instanceof Environment)) {
      throw new EvaluationException(scope.getClass().getName()
          + " is not a clme script engine context.");
    }
    Environment context = (Environment) scope;

    try {
      // The leading EMPTY cell is the head that funcall strips: pushing 1 then 2 gives (2 1
      // EMPTY), and reversing yields (EMPTY 1 2), so invoke sees (1 2).
      Pair fakeOperands = new ConsCellImpl(Value.EMPTY);
      if (args != null) {
        for (int i = 0; i < args.length; ++i) {
          fakeOperands.push(Environment.toValue(args[i]));
        }
        fakeOperands = (Pair) fakeOperands.reverse();
        return funcall(fakeOperands, context).getValue();
      }
      return funcall(Value.EMPTY, context).getValue();
    } catch (Condition e) {
      // A condition is replaced by the EvaluationException its value holds; any other exception is
      // wrapped.
      throw (EvaluationException) e.getValue();
    } catch (Exception e) {
      throw new EvaluationException(e);
    }
  }

  public final Value applyUnevaluated(Pair rawOperands, Environment funcEnv)
  {
    if (isMacro()) {
      throw new IllegalStateException("Cannot funcall a macro.");
    }

    Pair operands = rawOperands.getCdr();

    return invoke(operands, null, funcEnv);
  }

  public final Value funcall(Pair operands, Environment argumentEnv)
  {
    operands = operands.getCdr();

    return invoke(operands, argumentEnv, argumentEnv);
  }
}
