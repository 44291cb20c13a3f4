/*
 * Wraps another Writer and forwards every write, flush and close to it unchanged. Its one addition
 * is newLine, which emits a carriage return and line feed whatever the platform's own separator
 * is.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public class CrlfWriter extends Writer {
    public Writer target;

    // The byte argument is ignored.
    public CrlfWriter(Writer target, byte marker) {
        this(target);
    }
    
    private CrlfWriter(Writer target) {
        this.target = target;
    }
    
    /**
     * HttpCache.saveIndex ends each index line with this call.
     */
    public final void newLine() throws IOException {
        target.write("\r\n");
    }

    public void write(int ch) throws IOException {
        target.write(ch);
    }

    public void write(char[] chars, int start, int length) throws IOException {
        target.write(chars, start, length);
    }

    public void write(String string, int start, int length) throws IOException {
        target.write(string, start, length);
    }

    public void flush() throws IOException {
        target.flush();
    }

    public void close() throws IOException {
        target.close();
    }
}
