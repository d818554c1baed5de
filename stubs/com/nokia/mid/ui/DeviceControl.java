// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulated phone
// has no backlight, so keeping it lit does nothing.
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
    }
}
