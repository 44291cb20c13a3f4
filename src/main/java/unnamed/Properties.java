package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  A persistent set of properties that can be loaded from an input stream.
 *
 */
public final class Properties 
    extends Hashtable
{
    
    /**
     *  Constructs an empty property list.
     */
    public Properties(byte b) {
        // The byte argument is ignored.
        this();
    }
    
    public Properties() {
    }
    
    /**
     *  Returns the value of the specified key in this property list.
     *
     *  @param key the property key.
     *
     *  @return the value in this property list with the specified key value.
     */
    public final String getProperty(String key) {
        // Throws ClassCastException if a non-String value was stored through the Hashtable
        // methods.
        return (String) this.get(key);
    }

    
    /**
     *  Searches for the property with the specified key in this property list.
     *  The method returns the default value argument if the property is not found.
     *
     *  @param key the property key.
     *  @param defaultValue the default value.
     *
     *  @return the value in this property list with the specified key value.
     */
    public final String getProperty(String key, String defaultValue) {
        String value;
        if ((value = this.getProperty(key)) == null) {
            return defaultValue;
        }
        
        return value;
    }
    
    /**
     *  Checks if the specified character is a whitespace.
     *
     *  @param c the character.
     *
     *  @return true if the specified character is a whitespace; otherwise, false.
     */
    private static boolean isWhitespace(char c) {
        return c == ' '  || 
               c == '\t' || 
               c == '\r' || 
               c == '\n' || 
               c == '\f';
    }
    
    /**
     *  Reads a property list (key and element pairs) from the input byte stream.
     *
     *  @param in the input stream.
     *  @param encoding the character encoding.
     */
    public final void load(InputStream in, String encoding) {
        try {
            // Anything thrown, including an unsupported encoding, is rethrown unwrapped.
            LineReader din = new LineReader(new InputStreamReader(in, encoding), (byte) 0);
            String line;
            while ((line = din.readLine()) != null) {
                int start = 0;
                int end = line.length();
                
                for (; start < end && isWhitespace(line.charAt(start)); start++) {
                    
                }
                
                if (start == end) {
                    continue;
                }
                
                // comment
                char c = line.charAt(start);
                if (c == '#' || c == '!') {
                    continue;
                }
                
                // find delim
                int firstStart = start;
                // Whitespace alone does not separate key from value. A line with no '=' or ':'
                // becomes a key with an empty value.
                while (true) {
                    if (start >= end) {
                        break;
                    }
                    
                    c = line.charAt(start);
                    if (c == '=' || c == ':') {
                        break;
                    }
                    
                    start++;
                }
                
                int firstEnd = start;
                while (firstEnd > firstStart && isWhitespace(line.charAt(firstEnd - 1))) {
                    firstEnd--;
                }
                
                // Example: "  a b = x y " gives key "a b" and value "x y ". A line "=x" gives an
                // empty key.
                String first = line.substring(firstStart, firstEnd);
                
                // Only leading whitespace of the value is skipped; trailing whitespace is kept.
                while (start + 1 < end && isWhitespace(line.charAt(start + 1))) {
                    start++;
                }
                
                // A repeated key keeps its last value.
                this.put(first, (start < end) ? line.substring(start + 1) : "");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     *  Returns a string representation of this property list, one entry per 
     *  line, each rendered as the key, an equals sign =, and the associated 
     *  element.
     * 
     *  @return a string representation of this property list
     */
    public final String toString() {
        // Order follows the Hashtable's enumeration. Nothing is escaped, so a key containing '='
        // or ':' is split differently when this output is loaded.
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = this.get(key);
            buffer
              .append(key)
              .append('=')
              .append(value)
              .append('\n');
        }
        return buffer.toString();
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
