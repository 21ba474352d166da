/*
 * Stand-in for the counting device, which is hardware: a UsbDevice put into Robolectric's
 * ShadowUsbManager that speaks the app's serial protocol over ShadowUsbDeviceConnection. It answers
 * RESET with its identity and READY, sends the TRK lines of its captation file once, after the first
 * START, and prints each command that it gets.
 */
package pro.counting.captation.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountingDevice {
    /** The ids of res/xml/device_filter.xml. */
    public static final int VENDOR_ID = 0x1209, PRODUCT_ID = 0x0001;
    private static final int PACKET_SIZE = 64;
    private static volatile CountingDevice attached;

    public final UsbDevice usbDevice;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile int permissionRequests;
    public volatile int connections;
    private final String id;
    private final String key;
    private final List<String> captations;
    private volatile boolean started;
    private volatile Thread link;

    public CountingDevice(String id, String key, Path captationFile) throws IOException {
        this.id = id;
        this.key = key;
        this.captations = Files.readAllLines(captationFile);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "counting", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{data});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Counting", "Counting device", "1.0", new UsbConfiguration[]{configuration}, id,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return id;
                    }
                });
    }

    /** Plugs the device in, with or without the app's permission to use it. */
    public void attach(boolean permission) {
        attached = this;
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, permission);
    }

    /** Breaks the current link as a failing cable would: the app's next read fails. */
    public void breakLink() {
        link.interrupt();
    }

    private void connected(ShadowUsbDeviceConnection connection) {
        connections++;
        link = new Thread(() -> serve(connection), "CountingDevice");
        link.start();
    }

    private void serve(ShadowUsbDeviceConnection connection) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getOutgoingDataStream(), StandardCharsets.US_ASCII))) {
            for (String command; (command = in.readLine()) != null; ) {
                System.out.println("CountingDevice got: " + command);
                commands.add(command);
                if (command.equals("RESET")) {
                    send(connection, List.of("ID " + id + " " + key, "READY"));
                } else if (command.startsWith("START ") && !started) {
                    started = true;
                    send(connection, captations);
                }
            }
        } catch (IOException e) {
            System.out.println("CountingDevice link closed: " + e.getMessage());
        }
    }

    /** Sends whole packets, padded with blank lines, as the shadow's UsbRequest waits for full buffers. */
    private static void send(ShadowUsbDeviceConnection connection, List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        while (text.length() % PACKET_SIZE != 0) {
            text.append('\n');
        }
        connection.writeIncomingData(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Records the app's permission requests. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            if (attached != null && attached.usbDevice.equals(device)) {
                attached.permissionRequests++;
            }
        }
    }

    /** Hands each connection to the device once the app has claimed its interface. */
    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            if (claimed && attached != null) {
                attached.connected(this);
            }
            return claimed;
        }
    }
}
