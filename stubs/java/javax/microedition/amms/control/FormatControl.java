/*
 * Stand-in for the device API javax.microedition.amms.control.FormatControl
 * (JSR-234), not the real one: the member the program calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface FormatControl extends Control {
    String getFormat();
}
