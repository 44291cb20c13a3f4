/*
 * Stand-in for the device API javax.microedition.amms.control.EffectControl
 * (JSR-234), not the real one: the members the program calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface EffectControl extends Control {
    void setEnabled(boolean enable);

    void setEnforced(boolean enforced);
}
