package unnamed;

import java.util.Vector;

/**
 * Special forms for signalling and handling conditions.
 */
public final class ConditionSpecialForms extends SpecialForm
{
  public void register(SystemContext ctx)
  {
    // The numeric ids given here are the case labels dispatched in evaluate; the two must be kept
    // in step.
    defineSpecial(ctx, "condition-message", 0);
    defineSpecial(ctx, "http-error-code", 1);
    defineSpecial(ctx, "error", 2);
    defineMacro(ctx, "ignore-errors", 3);
    defineMacro(ctx, "handler-case", 4);
  }

  /**
   * Dispatch a special form by its opcode.
   */
  protected final Value evaluate(Procedure fn, Pair rawOperands, Environment callerEnv, Environment evaluationEnv)
  {
    switch (fn.id) {
    case 0:
      return Environment.toValue(toCondition(evalBody(rawOperands, callerEnv)).getMessage());
    case 1:
      // The operand must evaluate to an HttpError condition; any other condition fails this cast.
      HttpError e = (HttpError) toCondition(evalBody(rawOperands, callerEnv));
      return new NumberValue(e.getErrorCode());
    case 2: {
      Pair rest = rawOperands;
      Value typeName = evalBody(rest, callerEnv);
      rest = rest.getCdr();
      Vector initArgs = new Vector();
      // A condition object passed as the first operand is rethrown unchanged, and any further
      // operands are ignored.
      if (typeName instanceof Condition) {
        // Rethrow the condition
        throw (Condition) typeName;
      }

      // A bare string becomes the message argument of a plain error condition, ahead of any
      // remaining arguments.
      if (typeName instanceof StringValue) {
        initArgs.addElement(typeName);
        typeName = NodeRegistry.getOrCreate("error");
      }

      for (; rest != nilValue; rest = rest.getCdr()) {
        initArgs.addElement(evalBody(rest, callerEnv));
      }
      throw Condition.signal(toSymbol(typeName), initArgs.elements());
    }
    case 3:
      return ignoreErrors(rawOperands, evaluationEnv);
    case 4:
      return handlerCase(rawOperands, evaluationEnv);
    default:
      throw undefinedFunction(fn);
    }
  }

  /**
   * Evaluate the body. Ignore all errors.
   * 
   * @return The evaluation of the final exp
   */
  private static Value ignoreErrors(Pair exp, Environment env)
  {
    // Any Throwable, not only conditions, turns into nil; without a failure the last form's value
    // is returned, which is nil for an empty body.
    try {
      return evalForms(env, exp);
    } catch (Throwable t) {
      return nilValue;
    }
  }

  /**
   * Evaluate the body with handlers. Rethrow any condition with no matching handler.
   * 
   * @return The evaluation of the final expression
   */
  private static Value handlerCase(Pair exp, Environment env)
  {
    Value body = bodyOf(exp);
    Value item;
    Condition cond;
    Value retVal;

    // Handler clauses follow the single body form.
    Pair handlerList = exp.getCdr();

    try {
      retVal = body.apply(env);
    } catch (Throwable e) {
      if (e instanceof Condition) {
        cond = (Condition) e;
      } else if (e instanceof Exception) {
        cond = Condition.coerce((Exception) e);
      } else {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
          message = e.getClass().getName();
        }
        cond = Condition.coerce(new Exception(message));
      }

      // Clauses are tried in order and the first match wins; the :no-error clause is never
      // considered here.
      while (handlerList != nilValue) {
        Pair handler = toList(bodyOf(handlerList));
        handlerList = handlerList.getCdr();

        item = bodyOf(handler);
        // Keyword clauses such as :no-error never handle a condition
        if (item instanceof NamedKey) {
          continue;
        }
        if (cond.matches(item)) {
          return runHandler(handler.getCdr(), cond, env);
        }
      }
      // Bubble the condition to an outer scope
      throw cond;
    }

    // The :no-error clause runs only when the body finished normally, and it receives the body's
    // value instead of a condition.
    while (handlerList != nilValue) {
      Pair handler = toList(bodyOf(handlerList));
      handlerList = handlerList.getCdr();

      item = bodyOf(handler);
      if (noErrorKeyword.equals(item)) {
        return runHandler(handler.getCdr(), retVal, env);
      }
    }
    return retVal;
  }

  /**
   * Evaluate a condition handler for the given condition.
   */
  private static final Value runHandler(Pair handler, Value retVal, Environment env)
  {
    // The first element is the parameter list, and only its first symbol is bound. An empty list
    // binds nothing, and the caller's environment is used as is.
    Pair dataList = toList(bodyOf(handler));
    Pair bodyCursor = handler.getCdr();

    if (dataList != nilValue) {
      Environment ix = env.fork();
      ix.setLocal(toSymbol(dataList.getCar()), retVal);
      env = ix;
    }

    return evalForms(env, bodyCursor);
  }

  /**
   * Evaluate each form in the environment and return the last value
   */
  private static final Value evalForms(Environment env, Pair body)
  {
    // An empty body yields nil.
    Value rv = nilValue;
    while (body != nilValue) {
      rv = body.getCar().apply(env);
      body = body.getCdr();
    }
    return rv;
  }

  private static final NamedKey noErrorKeyword = (NamedKey) NodeRegistry.getOrCreate(":no-error");
}
