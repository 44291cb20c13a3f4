/*
 * Stand-in for the device API com.nokia.mid.ui.DeviceControl (Nokia UI
 * API), not the real one. setLights does nothing: the host has no lights.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    /**
     * Does nothing here, unlike a Nokia device, which sets the light.
     */
    public static void setLights(int num, int level) {
    }
}
