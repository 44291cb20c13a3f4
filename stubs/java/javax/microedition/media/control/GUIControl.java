/*
 * Stand-in for the device API javax.microedition.media.control.GUIControl
 * (JSR-135; MicroEmulator does not ship it), not the real one: the base of
 * VideoControl, with the member the program calls through VideoControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
