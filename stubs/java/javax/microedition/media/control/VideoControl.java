/*
 * Stand-in for the device API javax.microedition.media.control.VideoControl
 * (JSR-135; MicroEmulator does not ship it), not the real one: the members
 * the program calls, with the JSR-135 constant values. MicroEmulator's
 * players answer no VideoControl, so no class implements it here.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
