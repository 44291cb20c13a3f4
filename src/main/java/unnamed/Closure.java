package unnamed;

import java.util.Hashtable;

/**
 * A script function defined in the script itself, as a `closure'.
 *
 */
public final class Closure extends Owner {

    /**
     * The name of this function.
     */
    private LispSymbol name;

    /**
     * Parameter names. This must be a set.
     */
    private Pair params;

    /**
     * The body of the function.
     */
    private Pair body;

    /**
     * The defining environment.
     */
    private Environment environment;

    /**
     * Constructs an anonymous function.
     *
     * @param param list of variable names, must be a set
     * @param body list of expressions.
     * @param environment defining environment
     */
    public Closure(
            final Pair param,
            final Pair body,
            final Environment environment) {
        // An anonymous function carries Value.EMPTY as its name, which toString checks to print
        // "anonymous".
        this(Value.EMPTY, param, body, environment);
    }

    /**
     * Constructs a named function.
     *
     * @param name of the closure
     * @param param list of variable names, must be a set
     * @param body list of expressions.
     * @param environment defining environment
     */
    public Closure(
            final LispSymbol name,
            final Pair param,
            final Pair body,
            final Environment environment) {
        this.name = name;
        this.body = body;
        this.params = param;
        this.environment = environment;

        // A function with no parameters needs no rewriting of its lambda list.
        if (param == Value.EMPTY) {
            return;
        } else {

            /*
             * Wrap optional and key parameter names in lists.
             */
            Pair names;
            boolean optionals = false;
            boolean keyParameters = false;
            boolean rest = false;

            /*
             * Test the parameters, looking for optional symbols.
             */
            names = param;
            // Scans the mandatory section up to the first &optional or &key marker. A &rest marker
            // also skips the symbol after it, so the rest variable is never taken for a marker.
            while (names != Value.EMPTY) {
                final Value element = names.getCar();
                names = names.getCdr();

                if (Owner.optionalMarker.equals(element)) {
                    optionals = true;
                    break;
                } else if (Owner.keyMarker.equals(element)) {
                    keyParameters = true;
                    break;
                } else if (Owner.restMarker.equals(element)) {
                    // Skips the rest variable; the loop head then reads what follows it.
                    names = names.getCdr();
                }
            }

            /*
             * Test the optional parameters, looking for key arguments.
             */
            if (optionals) {
                // Rewrites the list in place with setCar, so the caller's list and params are the
                // same cells and both see the wrapped entries.
                while (names != Value.EMPTY) {
                    final Value element = names.getCar();
                    // After &key, names is left on the first key parameter for the next loop.
                    if (Owner.keyMarker.equals(element)) {
                        keyParameters = true;
                        names = names.getCdr();
                        break;
                    } else if (Owner.restMarker.equals(element)) {
                        rest = true;
                        names = names.getCdr();
                    } else if (element instanceof LispSymbol && !rest) {
                        // Each bare optional symbol becomes a one-element list, so invoke can cast
                        // every optional entry to Pair. Entries that are already lists are left as
                        // they are.
                        names.setCar(new ConsCellImpl(element));
                    } else if (rest) {
                        // After the rest variable only &key may follow; any other entry is
                        // rejected.
                        throw new IllegalStateException(
                                "Invalid lambda list.");
                    }
                    names = names.getCdr();
                }
            }

            /*
             * Wrap the key parameter names, except the
             * allow-other-keys marker.
             */
            if (keyParameters) {
                // The allow-other-keys marker stays a bare symbol because invoke compares entries
                // against it directly.
                while (names != Value.EMPTY) {
                    final Value element = names.getCar();

                    if (element instanceof LispSymbol) {
                        if (!element.equals(Owner.allowOtherKeysMarker)) {
                            names.setCar(new ConsCellImpl(element));
                        }
                    }
                    names = names.getCdr();
                }
            }
        }
    }

    /**
     * Returns a description of this function.
     *
     * @return a description of this function.
     */
    public final String toString() {
        final String funcName;
        // Value.EMPTY as the name marks an anonymous closure; see the first constructor.
        if (name == Value.EMPTY) {
            funcName = "anonymous";
        } else {
            funcName = name.getName();
        }
        final StringBuffer buffer = new StringBuffer("#<Interpreted Function ");
        buffer.append(funcName).append(" arg: ").append(params).append(">");
        return buffer.toString();
    }

    /**
     * Binds the arguments to the formal parameters in a new local
     * environment, then evaluates the body. The return value is the value
     * of the last body expression, or the empty list for an empty body.
     *
     * @param arg list of expressions to evaluate and use as arguments.
     * @param argEnv the environment for the arguments.
     * @param dynamicEnv the dynamic environment.
     *
     * @return the result of the function application on the arguments.
     */
    protected final Value invoke(
            Pair arg,
            final Environment argEnv,
            final Environment dynamicEnv) {

        boolean optionals = false;
        boolean keyParameters = false;
        boolean rest = false;

        boolean allowOtherKeys;

        // Locals derive from the defining environment, not from the caller's, with the dynamic
        // environment passed along. The cast assumes derive returns a ChildContext.
        final ChildContext locals =
                (ChildContext) this.environment.derive(dynamicEnv);

        /*
         * Analysis: test mandatory, optional, and rest arguments.
         */
        Pair names = this.params;
        // Binds mandatory parameters in order. Each argument is evaluated in argEnv when it is
        // bound, so evaluation order follows parameter order.
        while (names != Value.EMPTY) {
            final Value kar = names.getCar();
            names = names.getCdr();

            if (Owner.optionalMarker.equals(kar)) {
                optionals = true;
                break;
            } else if (Owner.restMarker.equals(kar)) {
                rest = true;
                break;
            } else if (Owner.keyMarker.equals(kar)) {
                keyParameters = true;
                break;
            } else {

                /*
                 * Mandatory arguments.
                 */
                if (arg == Value.EMPTY) {
                    throw new IllegalArgumentException("Too few arguments in function " + this);
                } else {
                    locals.setLocal((LispSymbol) kar,
                            Owner.evalFirst(arg, argEnv));
                    arg = arg.getCdr();
                }
            }
        }

        /*
         * Evaluation of the optional arguments.
         */
        if (optionals) {
            // Each optional entry is a list whose head is the variable and whose second element is
            // the default expression; the constructor sets up this shape.
            while (names != Value.EMPTY) {
                final Value kar = names.getCar();
                names = names.getCdr();

                if (Owner.restMarker.equals(kar)) {
                    rest = true;
                    break;
                } else if (Owner.keyMarker.equals(kar)) {
                    keyParameters = true;
                    break;
                } else {
                    final Pair optionalParam = (Pair) kar;
                    Value value;
                    if (arg != Value.EMPTY) {
                        value = Owner.evalFirst(arg, argEnv);
                        arg = arg.getCdr();
                    } else {
                        // The default is evaluated only when no argument is left. It runs in
                        // locals, so it can refer to parameters bound before it.
                        value = optionalParam.getCdr().getCar().apply(locals);
                    }
                    locals.setLocal((LispSymbol) optionalParam.getCar(), value);
                }
            }
        }

        /*
         * Evaluation of the rest arguments.
         */
        Pair keys = Value.EMPTY;
        // Consumes every remaining argument, so arg is empty when this block ends and the
        // too-many-arguments check cannot fire.
        if (rest) {
            final LispSymbol restParam = (LispSymbol) names.getCar();
            names = names.getCdr();

            // x starts with a placeholder element. Once the list is reversed the placeholder is at
            // the head, and getCdr drops it, leaving the arguments in call order.
            final Pair x = new ConsCellImpl(Value.EMPTY);
            while (arg != Value.EMPTY) {
                x.push(Owner.evalFirst(arg, argEnv));
                arg = arg.getCdr();
            }

            keys = ((Pair) x.reverse()).getCdr();
            locals.setLocal(restParam, keys);

            // After the rest variable only a &key section may follow.
            if (names != Value.EMPTY
                    && Owner.keyMarker.equals(names.getCar())) {
                keyParameters = true;
                names = names.getCdr();
            } else if (names != Value.EMPTY) {
                throw new IllegalArgumentException(
                        "Invalid lambda list.");
            }
        }

        /*
         * Evaluation of the key arguments.
         */
        if (keyParameters) {
            // Maps each key parameter's name string to its symbol. When a key is supplied, its
            // entry is replaced with Value.EMPTY, which marks it as bound for the defaults pass.
            final Hashtable table = new Hashtable();
            Pair crossNames = names;
            allowOtherKeys = false;

            /*
             * Build a table of the declared key parameters.
             */
            while (names != Value.EMPTY) {
                final Value entry = names.getCar();
                names = names.getCdr();

                // Declarations after allow-other-keys are not put in the table, so they can never
                // be matched by a supplied key.
                if (entry.equals(Owner.allowOtherKeysMarker)) {
                    allowOtherKeys = true;
                    break;
                } else {
                    final LispSymbol name = (LispSymbol) ((Pair) entry).getCar();
                    table.put(name.getName(), name);
                }
            }

            /*
             * Evaluate the keys; with a rest list, the keys come from it.
             */
            Environment keyEnv = argEnv;
            // With a rest list, the key/value pairs are read from the values already collected in
            // it, not from the call's argument expressions.
            if (rest) {
                arg = keys;
                keyEnv = null;
            }

            while (arg != Value.EMPTY) {
                // Arguments come in pairs, a key and then its value. Each key must evaluate to a
                // NamedKey, or the cast fails.
                final NamedKey key = (NamedKey) Owner.evalFirst(arg, keyEnv);
                arg = arg.getCdr();

                final LispSymbol keyName = (LispSymbol) table.get(key.name);
                if (keyName == null
                        && !allowOtherKeys) {
                    throw new IllegalArgumentException(
                            "Invalid key: " + key + " " + this);
                } else {
                    final Value value = Owner.evalFirst(arg, keyEnv);
                    arg = arg.getCdr();
                    // A repeated key finds Value.EMPTY in the table. Its value is evaluated and
                    // dropped, so the first occurrence wins. An unknown key allowed by
                    // allow-other-keys also has its value evaluated and dropped.
                    if (keyName != null
                            && keyName != Value.EMPTY) {
                        table.put(keyName.getName(), Value.EMPTY);
                        locals.setLocal(keyName, value);
                    }
                }
            }

            /*
             * Process optional keys.
             */
            while (crossNames != Value.EMPTY) {
                final Value entry = crossNames.getCar();
                crossNames = crossNames.getCdr();

                if (!entry.equals(Owner.allowOtherKeysMarker)) {
                    final Pair keyParam = (Pair) entry;
                    final LispSymbol name = (LispSymbol) keyParam.getCar();
                    // Only keys whose table entry was not set to Value.EMPTY get their default.
                    if (table.get(name.getName()) != Value.EMPTY) {
                        final Pair init = keyParam.getCdr();
                        // evaluates value with the local environment.
                        locals.setLocal(name, init.getCar().apply(locals));
                    }
                }
            }
        }

        /*
         * Check for extra arguments.
         */
        if (arg != Value.EMPTY) {
            // Leftover arguments mean the call had more values than mandatory plus optional
            // parameters.
            throw new IllegalArgumentException(
                    "Too many arguments in function " + this);
        }

        /*
         * Execute the body, return the result.
         */
        Value result = Value.EMPTY;
        // The result is the last body value, or Value.EMPTY for an empty body. updateTarget runs
        // only if the body completes without throwing.
        for (Pair ix = this.body; ix != Value.EMPTY; ix = ix.getCdr()) {
            result = ix.getCar().apply(locals);
        }

        /*
         * Let the local context update its target.
         */
        locals.updateTarget();

        return result;
    }

    /**
     * Closures are ordinary functions: their arguments are evaluated before binding.
     */
    protected final boolean isMacro() {
        return false;
    }
}
