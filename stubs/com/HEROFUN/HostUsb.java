// Stand-in for HostUsb of the HEROFUN (HYF) fingerprint sensor SDK, which ships with the device: it
// finds and authorises the sensor on the USB bus. The stand-in's sensor is a file (see LAPI), so no
// USB device is ever open.
package com.HEROFUN;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

public class HostUsb {

    public HostUsb(Activity activity) {
    }

    /** The sensor's open USB device, or null. */
    public UsbDevice hasDeviceOpen() {
        return null;
    }

    public boolean AuthorizeDevice(UsbDevice device) {
        return true;
    }
}
