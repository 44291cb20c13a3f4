/*
 * Passes output on to a wrapped stream. Array writes are broken into single write(int) calls, so a
 * subclass that overrides write(int) sees every byte. Closing flushes first, ignores a failed
 * flush, and then closes the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ForwardingOutputStream
  extends OutputStream
{
    
    protected OutputStream out;
    
    protected ForwardingOutputStream(OutputStream out) {
        this.out = out;
    }
    
    public void write(int b) throws IOException {
        this.out.write(b);
    }
    
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            this.write(b[off + i]);
        }
    }
    
    public void flush() throws IOException {
        this.out.flush();
    }
    
    public void close() throws IOException {
        try {
            this.flush();
        } catch (IOException e) {
            
        }
        this.out.close();
    }
}
