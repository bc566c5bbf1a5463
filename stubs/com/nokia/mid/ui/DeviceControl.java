// Stand-in for the Nokia UI API's DeviceControl, which no registry serves:
// the phone's lights are a device, so this call does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
