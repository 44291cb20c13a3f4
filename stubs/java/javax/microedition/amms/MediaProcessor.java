/*
 * Stand-in for the device API javax.microedition.amms.MediaProcessor
 * (JSR-234), not the real one: the members the program calls. The
 * stand-in GlobalManager never creates one.
 */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

public interface MediaProcessor extends Controllable {
    void setInput(InputStream input, int length) throws MediaException;

    void setInput(Object image) throws MediaException;

    void setOutput(OutputStream output);

    void complete() throws MediaException;
}
