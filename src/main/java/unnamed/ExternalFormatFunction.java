/*
 * Provides two special forms, load and save-values, along with a static registry that maps format
 * names to ResourceLoader objects. load evaluates a file name and keyword/value pairs. It then
 * either reads and evaluates expressions from the UTF-8 text, or passes a byte stream to the
 * loader registered for the chosen format. save-values writes the dynamic value of each listed
 * symbol as one parenthesized line. An IOException from either form is rethrown as a condition in
 * evaluate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

public final class ExternalFormatFunction extends SpecialForm
{
    /**
     * Static, so all instances share it; it is keyed by every name a loader reports, and a later
     * registration under the same name replaces the earlier one.
     */
    private static final Hashtable formats = new Hashtable();

    public static void registerFormat(ResourceLoader format)
    {
	String[] names = format.getNames();
	for (int i = 0; i < names.length; i++) {
	    formats.put(names[i],format);
	}
    }

    public static ResourceLoader findFormat(String name)
    {
	return (ResourceLoader) formats.get(name);
    }

    public final void registerFunctions(SystemContext context)
    {
	// The ids 0 and 1 given here are the values evaluate switches on.
	defineSpecial(context,"load",0);
	defineSpecial(context,"save-values",1);
    }

    protected final Value evaluate(Procedure proc, 
				 Pair body,
				 Environment env, 
				 Environment dynamicEnv) 
    {
	try {
	    switch (proc.id) {
	      case 0:
		return loadFile(body,env,dynamicEnv);
	      case 1:
		return saveFile(body,env,dynamicEnv);
	      default:
		throw undefinedFunction(proc);
	    }
	} catch (IOException e) {
	    throw Condition.coerce(e);
	}
    }

    private static Value loadFile(Pair body, Environment env,
				  Environment dynamicEnv) throws IOException
    {
	String fileName = 
	    toText(evalBody(body,env)).text;
	// After the file name, the body is read as keyword/value pairs: pos holds the keyword and next
	// holds the value expression, so each pass advances two cells. Unknown keywords throw, while
	// print and verbose are accepted and have no effect.
	Pair pos = body.getCdr();
	boolean exists = true;
	String format = "default";
	while (pos != nilValue) {
	    String name = toSymbol(bodyOf(pos)).getName();
	    Pair next = pos.getCdr();
	    Value val = evalBody(next,env);
	    pos = next.getCdr();
	    if (name.equals("external-format")) {
		format = ((PlainNode) toKeyword(val)).name;
	    } else if (name.equals("if-does-not-exist")) {
		// Any non-nil value leaves exists true; nil makes a missing file return nil instead of
		// throwing.
		exists = val != nilValue;
	    } else if (name.equals("print") || name.equals("verbose")) {
		// ignored
	    } else {
		throw new IllegalArgumentException
		    ("Unknown keyword: "+name);
	    }
	}
	try {
	    // Only http or https names without a fresh cache entry count as long jobs; for these, the
	    // platform is paused while data is read.
	    boolean longJob = (fileName.startsWith("http://") || 
			       fileName.startsWith("https://")) &&
		!HttpCache.hasFreshEntry(new Uri(fileName));
	    if ("default".equals(format)) {
		return readFrom(FileManager.openReader(fileName,"UTF-8"),
				dynamicEnv,longJob);
	    } else {
		ResourceLoader loader = findFormat(format);
		if (loader == null) {
		    throw new IllegalArgumentException
			("Unknown external format: "+format);
		}
		if (longJob)
		    Platform.setPaused(true);
		InputStream in = null;
		try {
		    in = FileManager.openInputStream(fileName);
		    return loader.loadResource(format,in,dynamicEnv);
		} finally {
		    if (in != null)
			try { in.close(); } catch (Exception e) {}
		    if (longJob)
			Platform.setPaused(false);
		}
	    }
	} catch (FileNotFoundException e) {
	    if (exists)
		throw e;
	    else
		return nilValue;
	}
    }

    /**
     * Reads and evaluates one expression at a time until read returns null, and returns the last
     * value, or nil for an empty source. The pause covers only the read, and the finally lifts it
     * even when read throws.
     */
    private static Value readFrom(Reader in, Environment env, boolean long_job)
	throws IOException
    {
	ExpressionReader reader = new ExpressionReader(in);
	Value value = nilValue;
	try {
	    while (true) {
		if (long_job)
		    Platform.setPaused(true);
		Value val;
		try {
		    val = reader.read();
		} finally {
		    if (long_job)
			Platform.setPaused(false);
		}
		if (val == null)
		    break;
		value = val.apply(env);
	    }
	} finally {
	    reader.close();
	}
	return value;
    }

    private static Value saveFile(Pair body,
				  Environment env, 
				  Environment dynamicEnv) throws IOException
    {
	CrlfWriter out = null;
	try {
	    String fileName = toText(evalBody(body,env)).text;
	    Pair pos = body.getCdr();
	    // Each further body element must evaluate to a symbol, whose value comes from the dynamic
	    // environment; e.g. symbol x whose value prints as 5 writes "(x 5)" and a line break.
	    out = FileManager.openWriter(fileName,"UTF-8");
	    while (pos != nilValue) {
		LispSymbol name = toSymbol(evalBody(pos,env));
		pos = pos.getCdr();
		String repr = name.apply(dynamicEnv).toString();
		out.write("("+name.getName()+" "+repr+")");
		out.newLine();
	    }
	    // Closing on the success path lets a close error propagate; clearing out then stops the
	    // finally, which only acts after a failure and ignores close errors, from closing a second
	    // time.
	    out.close();
	    out = null;
	    return nilValue;
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (Exception e) {}
	    }
	}
    }
}
