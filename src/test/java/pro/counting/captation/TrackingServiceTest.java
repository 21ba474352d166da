/*
 * Drives TrackingService with CountingDevice and the harness's API server. The tests check the
 * foreground notification, the rows stored from TRK lines after RESET and START, the permission
 * request, reopening after a read error, choosing an attached device, and stopping. Private thread
 * fields are read through reflection to test their state and end.
 */
package pro.counting.captation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.counting.captation.device.CountingDevice;

public class TrackingServiceTest extends ServiceHarness {
    @Test
    public void startPostsTheForegroundNotificationAndMarksTheServiceStarted() {
        TrackingService started = startService();

        Notification notification = shadowOf(started).getLastForegroundNotification();
        assertEquals("Service enabled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notif_icon, notification.getSmallIcon().getResId());
        assertTrue(manager.serviceStarted);
    }

    @Test
    public void captationStoresTheDeviceLinesAfterStartingIt() throws Exception {
        manager.forceCaptationChannel = 6;
        manager.forceCollisionMask = "3F";
        // The middle line has "two" as localId, so only two rows are expected.
        CountingDevice device = attachDevice(true,
                "TRK 1 aa:bb:cc:dd:ee:01 -40 0a0b", "TRK two aa:bb:cc:dd:ee:02 -50 0c0d", "TRK 3 aa:bb:cc:dd:ee:03 -60 0e0f");
        startService();

        waitFor(() -> manager.getTrackingCount() == 2);
        // The configured channel 6 and mask 3F reach the device in the START line.
        assertEquals(Arrays.asList("RESET", "START 6 3F"), device.commands);
        List<CaptationTracking> rows = manager.getNextTrackings();
        assertEquals("DEV1", rows.get(0).deviceId);
        assertEquals(1, rows.get(0).localId);
        assertEquals("aa:bb:cc:dd:ee:01", rows.get(0).userMac);
        assertEquals(-40, rows.get(0).proximity);
        assertEquals("0a0b", rows.get(0).packet);
        assertEquals(3, rows.get(1).localId);
        assertTrue(manager.captationRunning);
    }

    @Test
    public void withoutPermissionItIsAskedAndNothingIsOpened() throws Exception {
        CountingDevice device = attachDevice(false);
        startService();

        // Once permission is refused, the device is never connected and no plug is recorded.
        waitFor(() -> device.permissionRequests == 1);
        assertEquals(0, device.connections);
        assertFalse(manager.wtsUSBPlugged);
    }

    @Test
    public void aReadErrorClosesTheDeviceAndTheNextPassOpensItAgain() throws Exception {
        CountingDevice device = attachDevice(true);
        startService();
        waitFor(() -> device.commands.size() == 2);

        // Breaking the link makes the serial reader fail; the test then waits for a second RESET
        // and START on a second connection.
        device.breakLink();

        waitFor(() -> device.commands.size() == 4);
        assertEquals(2, device.connections);
        assertEquals(Arrays.asList("RESET", "START 0 0", "RESET", "START 0 0"), device.commands);
    }

    @Test
    public void anAttachedDeviceBecomesTheActiveOne() throws Exception {
        CountingDevice device = attachDevice(false);
        startService();

        // An attach broadcast with the device as extra; after idling, its driver is the active
        // one, though permission was refused.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(device.usbDevice, manager.getActiveDriver().getDevice());
    }

    @Test
    public void stopEndsTheThreadsAndClosesTheDevice() throws Exception {
        CountingDevice device = attachDevice(true);
        TrackingService started = startService();
        waitFor(() -> manager.captationRunning);

        assertStopEndsTheThreads(started);
        assertFalse(manager.captationRunning);
        // After the stop, only CheckWTSService receivers remain registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .allMatch(wrapper -> wrapper.broadcastReceiver instanceof CheckWTSService));
    }

    @Test
    public void stopWhileWaitingForADeviceEndsTheThreadsWithoutAnError() throws Exception {
        TrackingService started = startService();
        Thread captation = thread(started, "threadCaptation");
        // The captation thread enters a timed wait while no device is attached; the test stops it
        // there.
        waitFor(() -> captation.getState() == Thread.State.TIMED_WAITING);

        assertStopEndsTheThreads(started);
    }

    @Test
    public void aSecondStartKeepsTheRunningThreads() throws Exception {
        TrackingService started = startService();
        // A second start command leaves the first captation thread running.
        service.startCommand(0, 2);

        assertTrue(thread(started, "threadCaptation").isAlive());
    }

    @Test
    public void anAttachedDeviceThatIsNoSerialDeviceIsIgnored() throws Exception {
        startService();
        // This device is never attached, unlike the others, and the test expects no active driver
        // after its attach broadcast.
        UsbDevice unknown = new CountingDevice("DEV2", "KEY2", Files.createTempFile("none", ".txt")).usbDevice;

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, unknown));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(manager.getActiveDriver());
    }

    /**
     * Catches exceptions thrown by any thread during destroy, waits up to 10 seconds for each of
     * the three threads, and fails if one is alive or anything went uncaught; the previous handler
     * is restored.
     */
    private void assertStopEndsTheThreads(TrackingService started) throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            service.destroy();
            service = null;
            for (String name : new String[]{"threadCaptation", "threadUpload", "threadStatus"}) {
                Thread thread = thread(started, name);
                thread.join(10 * 1000);
                assertFalse(name, thread.isAlive());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    /**
     * Reads a private Thread field of the service by its name.
     */
    private static Thread thread(TrackingService started, String name) throws Exception {
        Field field = TrackingService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Thread) field.get(started);
    }
}
