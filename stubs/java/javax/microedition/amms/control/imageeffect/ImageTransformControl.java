/*
 * Stand-in for the device API
 * javax.microedition.amms.control.imageeffect.ImageTransformControl
 * (JSR-234), not the real one: the members the program calls.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.amms.control.EffectControl;

public interface ImageTransformControl extends EffectControl {
    int getSourceWidth();

    int getSourceHeight();

    void setTargetSize(int width, int height, int rotation);
}
