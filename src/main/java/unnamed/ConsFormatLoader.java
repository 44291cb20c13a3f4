/*
 * Loads a resource made of (symbol value) forms, binding each symbol to its value in the given
 * environment and returning a list of the bound symbols.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ConsFormatLoader implements ResourceLoader {
    private static final String[] FORMAT_NAMES;
    
    public final String[] getNames() {
        return FORMAT_NAMES;
    }
    
    public final Value loadResource(final String resourceName,
        final InputStream inputStream,
        final Environment environment)
        throws IOException {
        // Only the two names in FORMAT_NAMES are accepted; any other raises IOException before the
        // stream is read.
        if (!"cons".equals(resourceName)
            && !"application/cons+clme".equals(resourceName))
            throw new IOException(
                    "Unknown format: "
                        + resourceName);
        Pair form;
        Pair result = Value.EMPTY;
        final ExpressionReader expressionReader;
        expressionReader = new ExpressionReader(new Utf8Reader(inputStream));
        // Each form must be a list headed by a symbol, e.g. (title "Home") binds title to "Home";
        // a non-list form fails the cast, and read returns null at end of input.
        while ((form = (Pair) expressionReader.read()) != null) {
            final LispSymbol lispSymbol;
            lispSymbol = (LispSymbol) form.getCar();
            environment.assign(lispSymbol, form.getCdr().getCar());
            // The first symbol replaces the empty list with a new cell; later ones are pushed onto
            // it.
            if (result == Value.EMPTY) {
                result = new ConsCellImpl(lispSymbol);
            } else result.push(lispSymbol);
        }
        
        return result;
    }
    
    static {
        FORMAT_NAMES = new String[]{
            "cons", "application/cons+clme"};
    }
}
