/*
 * Evaluates logging procedures chosen by procedure id. Each procedure turns its argument results
 * into text and then discards it, logs it to Log as an error or warning, records it as a
 * StatsLogger event, or flushes statistics. Arguments are walked as a Pair list until nilValue.
 */
package unnamed;

public final class LogFunctions extends SpecialForm {

    /**
     * Appends each argument's text to sb, using the cause's message for a Condition. When several
     * arguments are Conditions, the last cause is returned for the log call to attach. Null is
     * returned if there are none.
     */
    private final static Exception collectText(StringBuffer sb, Pair expr, Environment env) {
        Exception errorSource = null;
        while (expr != nilValue) {
            Value v = evalBody(expr, env);
            expr = expr.getCdr();

            if (v instanceof StringValue) {
                sb.append(((StringValue)v).text);
            } else if (v instanceof Condition) {
                errorSource = ((Condition)v).getCause();
                sb.append(errorSource.getMessage());
            } else
                sb.append(v.toString());
        }
        return errorSource;
    }
    protected final Value evaluate(Procedure procedure, Pair expr, Environment env, Environment context) {
		switch(procedure.id) {
		// Ids 0 and 2 still evaluate their arguments, so side effects of those expressions happen
		// even though nothing is logged.
		case 0: // text is evaluated but not logged
		{
            collectText(new StringBuffer(), expr, env);
            return nilValue;
        }
		case 1: // error
		{
            StringBuffer buffer = new StringBuffer();
            Exception source = collectText(buffer, expr, env);
            Log.error(buffer.toString(), source);
            return nilValue;
        }
		case 2: // text is evaluated but not logged
		{
            collectText(new StringBuffer(), expr, env);
            return nilValue;
        }
		case 3: // warning
		{
            StringBuffer buffer = new StringBuffer();
            Exception source = collectText(buffer, expr, env);
            Log.warn(buffer.toString(), source);
            return nilValue;
        }
		case 4: // event with a list of string arguments
		{
            // The first argument gives the event kind, and the remaining arguments from getCdr
            // onward become the data strings.
            String kind = toText(evalBody(expr, env)).text;
            String[] data = collectStrings(expr.getCdr(), env);
            StatsLogger.logEvent(kind, data);
            return nilValue;
        }

		case 5: // flush
        {
            return flushStats();
        }
		default:
			throw undefinedFunction(procedure);
		}
	}

    private static final Value flushStats() {
        try {
            // A failing flush is only logged as a warning, so the form still returns nilValue.
            StatsLogger.flushIfNeeded();
        } catch (Exception ex) { Log.warn(ex); }
        return nilValue;
    }

    /** Returns result of evaluation of all items in the list collected into an
     * array.
     */
    private static final String[] collectStrings(Pair expr, Environment env) {
        ObjectList list = new ObjectList();
        while (expr != nilValue) {
            Value v = evalBody(expr, env);
            expr = expr.getCdr();

            if (v instanceof StringValue) {
                list.addElement(((StringValue)v).text);
            } else if (v instanceof Condition) {
                list.addElement(((Condition)v).getCause().getMessage());
            } else
                list.addElement(v.toString());
        }

        return (String[])list.toArray(new String[list.items.size()]);
    }

}
