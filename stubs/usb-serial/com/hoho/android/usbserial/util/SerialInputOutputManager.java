/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * only the members that the app calls, working over android.hardware.usb.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** A reader thread that hands what the port receives, and the error that ends it, to a listener. */
public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** Ends the reader without an error once the port is closed. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
