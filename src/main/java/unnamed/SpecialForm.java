package unnamed;

/** A base class for objects that implement special forms provided by the
    language.
 */
public abstract class SpecialForm {
    /**
     * The Procedure carries the id it was registered with, so one instance can be registered under
     * several names and tell them apart by id.
     */
    protected abstract Value evaluate(Procedure procedure, Pair args,
                                      Environment withEnv, Environment local);

    /** A static instance of nil for use in Lisp Special Forms. */
    public static final NilValue nilValue = Value.EMPTY;

    /** A static instance of t for use in Lisp Special Forms. */
    public static final LispSymbol trueValue = Value.TRUE;

    /** Evaluates the first argument in the given environment.
     *  If environment is null, returns the unevaluated argument.
     */
    public static final Value evalBody(Pair args, Environment environment) {
        if (environment != null) {
            // Only the first element of args is used; any later elements are ignored.
            return args.getCar().apply(environment);
        } else {
            return args.getCar();
        }
    }

    /** Returns the first argument, unevaluated. */
    public static final Value bodyOf(Pair args) {
        return args.getCar();
    }

    /* Resolves a function object, or a symbol naming a function in the
       given environment. */
    public static Owner toFunction(Value value, Environment
                                           environment) {
        // A function object is returned as is, with no lookup.
        if (value instanceof Owner) {
            return (Owner) value;
        } else if (value instanceof LispSymbol) {
            Owner function;
            // A symbol requires a non-null environment. An unbound symbol falls through to the
            // exception below.
            if ((function = environment.findFunction((LispSymbol) value)) != null) {
                return function;
            }
        }

        // Values that are neither functions nor symbols, such as numbers, also end up here.
        throw new ScriptException("Undefined function: " + value);
    }

    public static ScriptException undefinedFunction(Procedure procedure) {
        // The id is included so that an unhandled id in evaluate can be traced to its form.
        return new ScriptException("Undefined function: " + procedure.name + " with offset " + procedure.id);
    }

    public final void defineSpecial(SystemContext context, String name, int id)
    {
        context.defineFunction(name, new Procedure(name, id, this));
    }

    public final void defineSetfSpecial(SystemContext context, String name, int id)
    {
        // Stored under the setf name of the symbol. The Procedure's own name reads "(setf name)",
        // e.g. "(setf car)".
        context.defineSetfFunction(name,
                                    new Procedure("(setf " + name + ")",
                                                  id, this));
    }

    public final void defineMacro(SystemContext context, String name, int id)
    {
        context.defineFunction(name, new MacroFunction(name, id, this));
    }

    public final void defineFunction(SystemContext context, String name, int id)
    {
        context.defineFunction(name, new InvokableFunction(name, id, this));
    }

    public final void defineSetfFunction(SystemContext context, String name, int id)
    {
        context.defineSetfFunction(name,
                                    new InvokableFunction("(setf " + name + ")",
                                                  id, this));
    }

    public final void defineSimple(SystemContext context, String name) {
        // Unlike the other define methods, this takes no id.
        context.defineFunction(name, new SecureApiFunction(name, this));
    }

    /** Utility method for converting a function argument to a condition object.
     */
    public static final Condition toCondition(Value object) {
        // Each of these converters throws ClassCastException rather than returning null. A null
        // argument fails the instanceof test and produces a message such as "null is not a
        // condition."
        if (object instanceof Condition) {
            return (Condition) object;
        } else {
            throw new ClassCastException(object + " is not a condition.");
        }
    }

    /** Utility method for converting a function argument to a keyword object.
     */
    public static final NamedKey toKeyword(Value object) {
        if (object instanceof NamedKey) {
            return (NamedKey) object;
        } else {
            throw new ClassCastException(object + " is not a keyword.");
        }
    }

    /** Utility method for converting a function argument to a list object.
     */
    public static final Pair toList(Value object) {
        if (object instanceof Pair) {
            return (Pair) object;
        } else {
            throw new ClassCastException(object + " is not a list.");
        }
    }

    /** Utility method for converting a function argument to a number object.
     */
    public static final NumericExpression toNumber(Value object) {
        if (object instanceof NumericExpression) {
            return (NumericExpression) object;
        } else {
            throw new ClassCastException(object + " is not a number.");
        }
    }

    /** Utility method for converting a function argument to an integer object.
     */
    public static final NumberValue toInteger(Value object) {
        if (object instanceof NumberValue) {
            return (NumberValue) object;
        } else {
            throw new ClassCastException(object + " is not an integer.");
        }
    }

    /** Utility method for converting a function argument to a string object.
     */
    public static final StringValue toText(Value object) {
        if (object instanceof StringValue) {
            return (StringValue) object;
        } else {
            throw new ClassCastException(object + " is not a string.");
        }
    }

    /** Utility method for converting a function argument to a sequence object.
     */
    public static final Sequence toSequence(Value object) {
        if (object instanceof Sequence) {
            return (Sequence) object;
        } else {
            throw new ClassCastException(object + " is not a sequence.");
        }
    }

    /** Utility method for converting a function argument to a symbol object.
     */
    public static final LispSymbol toSymbol(Value object) {
        if (object instanceof LispSymbol) {
            return (LispSymbol) object;
        } else {
            throw new ClassCastException(object + " is not a symbol.");
        }
    }
}
