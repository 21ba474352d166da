/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * only the members that the app calls, working over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one attached USB serial device. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
