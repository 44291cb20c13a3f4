package unnamed;

/**
 * Base class for lisp functions and macros that are called with a list of
 * operands.
 */
public abstract class Owner implements Datum
{
  public static final Key restMarker = SymbolFactory.getOrCreate("&rest");
  public static final Key optionalMarker = SymbolFactory.getOrCreate("&optional");
  public static final Key keyMarker = SymbolFactory.getOrCreate("&key");
  public static final Key allowOtherKeysMarker = SymbolFactory
      .getOrCreate("&allow-other-keys");

  protected abstract Datum invoke(ConsCell operands, Environment env,
      Environment callerEnv);

  protected abstract boolean isMacro();

  protected static final Datum evalFirst(ConsCell rawOperands,
      Environment evaluationEnv)
  {
    if (evaluationEnv != null) {
      return rawOperands.getCar().apply(evaluationEnv);
    }
    return rawOperands.getCar();
  }

  protected static final Datum first(final ConsCell rawOperands)
  {
    return rawOperands.getCar();
  }

  public final Datum apply(Environment ignored)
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
  public final Object process(Object[] inputFrame, Scope evt)
  {
    if (!(evt instanceof Environment)) {
      throw new WrappedException2(evt.getClass().getName()
          + " is not a clme script engine context.");
    }
    Environment context = (Environment) evt;

    try {
      ConsCell fakeOperands = new ConsCellImpl(Datum.EMPTY);
      if (inputFrame != null) {
        for (int i = 0; i < inputFrame.length; ++i) {
          fakeOperands.push(Environment.toValue(inputFrame[i]));
        }
        fakeOperands = (ConsCell) fakeOperands.reverse();
        return funcall(fakeOperands, context).getValue();
      }
      return funcall(Datum.EMPTY, context).getValue();
    } catch (Condition e) {
      throw (WrappedException2) e.getValue();
    } catch (Exception e) {
      throw new WrappedException2(e);
    }
  }

  public final Datum applyUnevaluated(ConsCell rawOperands, Environment funcEnv)
  {
    if (isMacro()) {
      throw new IllegalStateException("Cannot funcall a macro.");
    }

    ConsCell operands = rawOperands.getCdr();

    return invoke(operands, null, funcEnv);
  }

  public final Datum funcall(ConsCell operands, Environment argumentEnv)
  {
    operands = operands.getCdr();

    return invoke(operands, argumentEnv, argumentEnv);
  }
}
