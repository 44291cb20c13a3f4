/*
 * Loads and runs scripts for a script element. Code from the src URI, read as UTF-8, or label text
 * set later is evaluated into the static globals scope that every instance shares, and any failure
 * is rethrown as ScriptLoadException.
 */
package unnamed;

import java.io.Reader;

/**
 * &lt;script src="..." /&gt;
 */
public final class ScriptElement extends Element {
    public static ScriptEngine interpreter;
    public static Scope globals;

    /** Runs a script */
    public ScriptElement(String sourceURI)
    {
        // With no src attribute, nothing runs at construction.
        if (sourceURI != null) {
            try {
                ScriptElement.load(FileManager.openReader(sourceURI, "UTF-8"));
            } catch (Exception e) { throw new ScriptLoadException(e); }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public final String getKind() { return "script"; }

    final void writeAttributes(NameList attributes) {
        super.writeAttributes(attributes);
        attributes.addElement("src");
    }

    public final void setLabel(String text) {
        try {
            ScriptElement.load(new StringCharReader(text));
        } catch (Exception e) { throw new ScriptLoadException(e); }
    }

    public final String getLabel() { return null; }

    ////////////////////////////////////////////////////////////////////////////

    private static void load(Reader reader) throws Exception {
        try {
            ScriptEngine.eval(reader, globals);
        } catch (EvaluationException e) {
            // An EvaluationException is unwrapped so that its cause, when present, reaches callers
            // instead of the wrapper.
            Exception cause = e.cause;
            throw (cause != null) ? cause : e;
        }
    }

    static Object lookupVariable(String name) {
        Object value = ScriptElement.globals.getProperty(name);
        // A null from globals counts as unbound, so a variable holding null also throws.
        if (value == null) {
            throw new IllegalArgumentException(
                "Unbound variable: " + name);
        }
        return value;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Factory

    /** Element loader */
    final Element create(Attributes attributes)
    {
        // A missing src gives null, which skips loading in the constructor.
        String url = attributes.getStringOr("src", null);
        ScriptElement scriptElement = new ScriptElement(url);
        Element.load(scriptElement, attributes);
        return scriptElement;
    }

}
