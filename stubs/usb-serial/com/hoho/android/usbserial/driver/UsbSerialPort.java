/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * only the members that the app calls, working over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

/** One serial port of a driver. */
public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Blocks until data arrives; returns the count of bytes put into dest. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    UsbEndpoint getReadEndpoint();
}
