/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * only the members that the app calls, working over android.hardware.usb.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** A CDC device: its data interface carries the serial stream on a bulk in and a bulk out endpoint. */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /** The CDC data interface of the device, or null. */
    static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && endpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            dataInterface = dataInterface(device);
            if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
                connection.close();
                throw new IOException("Could not claim the data interface");
            }
            readEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_IN);
            writeEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_OUT);
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Connection closed");
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            // The timeout argument is ignored here: every read queues the UsbRequest and waits for
            // it, while the library does that only for a timeout of 0 and otherwise makes a bulk
            // transfer bounded by the timeout.
            if (!readRequest.queue(buffer) || current.requestWait() != readRequest) {
                throw new IOException("USB read failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
                throw new IOException("USB write failed");
            }
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }
    }
}
