/*
 * Loads XML resources: a stream of type "xml" or "application/xml" is parsed by XmlParser with a
 * TreeBuilder as its target. The item on top of the builder's stack is returned as a Pair.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XmlFormat implements ResourceLoader {
    private static final String[] names = { "xml", "application/xml" };

    public final String[] getNames() {
        return names;
    }

    public final Value loadResource(String type, InputStream in, Environment env)
        throws IOException
    {
        if (!"xml".equals(type) && !"application/xml".equals(type)) {
            throw new IOException("Unknown format: " + type);
        }

        try {
            XmlParser parser = new XmlParser();
            TreeBuilder builder = new TreeBuilder();
            parser.parse(in, builder);
            return (Pair)builder.stack.pop();
        } catch (WrappedException e) {
            // Errors arriving as a WrappedException are rethrown as whatever Condition.coerce
            // produces from them.
            throw Condition.coerce(e);
        }
    }
}
