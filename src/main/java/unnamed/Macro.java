/*
 * A user-defined macro that keeps its parameter list, its body forms and the environment it was
 * defined in. The constructor rewrites the lambda list once so that each parameter after the
 * optional and key markers is a Pair. bindArguments relies on that shape when it matches call
 * arguments to required, nested, optional, rest and key parameters. invoke evaluates the body in a
 * context derived from the defining environment, then evaluates the resulting expansion in the
 * caller's dynamic environment.
 */
package unnamed;

import java.util.Hashtable;

public final class Macro extends Owner
{
    //-----------------------------------------------------
    private LispSymbol name;
    private Pair params;
    private Pair body;
    private Environment env;

    //-----------------------------------------------------
    public Macro( LispSymbol name, Pair params, Pair body, Environment env )
    {
        this.name = name;
        this.params = params;
        this.body = body;
        this.env = env;

        // This must run before any invoke, because bindArguments casts optional and key parameters
        // to Pair.
        processLambdaList(params);
    }

    //-----------------------------------------------------
    public final String toString()
    {
        // An EMPTY name marks an anonymous macro.
        String s = (name==EMPTY) ? "anonymous" : name.getName();

        StringBuffer b = new StringBuffer("#<Macro ");
        b.append(s).append(" arg: ").append(params).append(">");
        return b.toString();
    }

    //-----------------------------------------------------
    protected final boolean isMacro()
    {
        return true;
    }

    //-----------------------------------------------------
    protected final Value invoke( Pair args, Environment caller, Environment dynamic )
    {
        // Parameters are bound in a context derived from the defining environment, not the
        // caller's.
        ChildContext ctx = (ChildContext) env.derive(dynamic);

        bindArguments(params, args, ctx);

        Value v = EMPTY;
        Pair p = body;

        // Each body form is evaluated in order and only the last value is kept; an empty body
        // leaves EMPTY.
        while (p != EMPTY)
        {
            v = p.getCar().apply(ctx);
            p = p.getCdr();
        }

        // The body's result is the expansion, which is evaluated again in the dynamic environment
        // to give the value of the macro call.
        return v.apply(dynamic);
    }


    //-----------------------------------------------------
    private void processLambdaList(Pair lambdaList)
    {
        if (lambdaList == EMPTY)
            return;

        boolean foundOptional = false;
        boolean foundKey = false;
        boolean foundRest = false;

        Pair p = lambdaList;
        // In the required section, nested lists are processed recursively for destructuring, and
        // scanning stops at the optional or key marker.
        while (p != EMPTY)
        {
            Value o = p.getCar();
            p = p.getCdr();
            if (o instanceof Pair)
            {
                processLambdaList( (Pair) o );
            }
            if ( optionalMarker.equals(o) )
            {
                foundOptional = true;
                break;
            }
            if ( keyMarker.equals(o) )
            {
                foundKey = true;
                break;
            }
            // The element after a rest marker is skipped so that it is not treated as a required
            // parameter.
            if ( restMarker.equals(o) )
                p = p.getCdr();
        }

        // In the optional section, bare symbols become Pairs and a rest marker is skipped together
        // with its name. After the rest name, any element other than a marker throws.
        if (foundOptional)
        {
            while (p != EMPTY)
            {
                Value o = p.getCar();
                if ( keyMarker.equals(o) )
                {
                    foundKey = true;
                    p = p.getCdr();
                    break;
                }
                else if ( restMarker.equals(o) )
                {
                    foundRest = true;
                    p = p.getCdr();
                }
                else if (o instanceof LispSymbol && !foundRest)
                {
                    p.setCar( new ConsCellImpl(o) );
                }
                else if (foundRest)
                    throw new IllegalStateException("Invalid lambda list.");

                p = p.getCdr();
            }
        }

        // Each key parameter given as a bare symbol is wrapped the same way; the allow-other-keys
        // marker is left as it is.
        if (foundKey)
        {
            while (p != EMPTY)
            {
                Value o = p.getCar();
                if (o instanceof LispSymbol && !o.equals(allowOtherKeysMarker))
                    p.setCar( new ConsCellImpl(o) );

                p = p.getCdr();
            }
        }
    }

    //-----------------------------------------------------
    private void bindArguments(Pair lambdaList, Pair args, ChildContext ctx)
    {
        boolean foundOptional = false;
        boolean foundRest = false;
        boolean foundKey = false;

        Pair p = lambdaList;

        while (p != EMPTY)
        {
            Value o = p.getCar();
            p = p.getCdr();

            // A nested list parameter destructures the matching argument, which must itself be a
            // Pair, and uses up one argument.
            if (o instanceof Pair)
            {
                bindArguments( (Pair) o, (Pair) first(args), ctx );
                args = args.getCdr();
                continue;
            }

            // A marker ends the required section; the loops that follow continue from p, which
            // already points past the marker.
            if ( optionalMarker.equals(o) )
            {
                foundOptional = true;
                break;
            }
            else if ( keyMarker.equals(o) )
            {
                foundKey = true;
                break;
            }
            else if ( restMarker.equals(o) )
            {
                foundRest = true;
                break;
            }

            // A required parameter with no argument left is an error.
            if (args == EMPTY)
                throw new IllegalArgumentException("Too few arguments in " + "macro " + this);

            ctx.setLocal( (LispSymbol) o, first(args) );

            args = args.getCdr();
        }

        if (foundOptional)
        {
            while (p != EMPTY)
            {
                Value o = p.getCar();
                p = p.getCdr();

                if ( restMarker.equals(o) )
                {
                    foundRest = true;
                    break;
                }
                else if ( keyMarker.equals(o) )
                {
                    foundKey = true;
                    break;
                }

                // Here each optional parameter is a Pair, because processLambdaList wrapped bare
                // symbols. Its car is the symbol and the car of its cdr is the default form.
                Pair optionalParam = (Pair) o;

                Value arg;
                // A supplied argument is bound as it is; otherwise the default form is evaluated
                // in ctx, where earlier parameters are already bound. For a required a, an
                // optional b with default 2 and arguments (1), a is bound to 1 and b to 2.
                if (args != EMPTY)
                {
                    arg = first(args);
                    args = args.getCdr();
                }
                // we do not push unevaluated.
                else
                    arg = optionalParam.getCdr().getCar().apply(ctx);

                LispSymbol param = (LispSymbol) optionalParam.getCar();
                ctx.setLocal(param, arg);
            }
        }

        Pair restArg = EMPTY;
        if (foundRest)
        {
            LispSymbol param = (LispSymbol) p.getCar();
            p = p.getCdr();

            // The remaining arguments are pushed onto a scratch list, which is reversed and then
            // stripped of its first cell with getCdr to give restArg.
            Pair temp = new ConsCellImpl(EMPTY);
            while (args != EMPTY)
            {
                temp.push(first(args));
                args = args.getCdr();
            }
            restArg = ((ConsCellImpl) temp.reverse()).getCdr();

            ctx.setLocal(param, restArg);

            // After the rest parameter only the key section may follow; any other element is an
            // invalid lambda list.
            if (p != EMPTY && keyMarker.equals(p.getCar()))
            {
                foundKey = true;
                p = p.getCdr();
            }
            else if (p != EMPTY)
            {
                throw new IllegalArgumentException("Invalid lambda list.");
            }
        }

        if (foundKey)
        {
            // keys maps each key parameter's name to its symbol; the scan stops at the
            // allow-other-keys marker.
            Hashtable keys = new Hashtable();
            Pair first = p;

            boolean allowOtherKeys = false;
            while (p != EMPTY)
            {
                Value o = p.getCar();

                if ( o.equals(allowOtherKeysMarker) )
                {
                    allowOtherKeys = true;
                    break;
                }

                LispSymbol key = (LispSymbol) ((Pair) o).getCar();
                keys.put( key.getName(), key );

                p = p.getCdr();
            }

            // With a rest parameter, key arguments are read from the rest list, so the rest
            // variable also holds every key and value. Without one, they come from the arguments
            // left after the optionals.
            Pair arg = foundRest ? restArg : args;

            while (arg != EMPTY)
            {
                NamedKey key = (NamedKey) first(arg);
                arg = arg.getCdr();

                // Arguments come in pairs of a NamedKey and its value. An unknown name throws
                // unless other keys are allowed.
                LispSymbol param = (LispSymbol) keys.get( key.name );
                
                if (param == null && !allowOtherKeys)
                    throw new IllegalArgumentException( "Invalid key: " + key.name + " " + this);

                Value value = first(arg);
                arg = arg.getCdr();

                if (param != null && param != EMPTY)
                {
                    // Replacing the entry with EMPTY marks the key as bound, so a repeated key
                    // finds EMPTY and is ignored: the first occurrence wins.
                    keys.put(param.getName(), EMPTY);
                    ctx.setLocal(param, value);
                }
            }

            // In the second pass, each key parameter whose entry is not EMPTY was not supplied, so
            // its default form is evaluated in ctx.
            p = first;
            while (p != EMPTY)
            {
                Value o = p.getCar();

                if ( !o.equals(allowOtherKeysMarker) )
                {
                    Pair keyParam = (Pair) o;
                    LispSymbol param = (LispSymbol) keyParam.getCar();

                    if (keys.get(param.getName()) != EMPTY)
                        ctx.setLocal(param, keyParam.getCdr().getCar().apply(ctx));
                }

                p = p.getCdr();
            }
        }
        else if (args != EMPTY)
        {
            // Without a key section, any arguments left after required, optional and rest binding
            // are an error.
            throw new IllegalArgumentException("Too many arguments in " + "macro " + this);
        }
    }
}
