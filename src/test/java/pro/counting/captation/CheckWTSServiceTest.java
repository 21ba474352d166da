/*
 * Checks that CheckWTSService starts TrackingService only on BOOT_COMPLETED and only while
 * manager.serviceStarted is false; another action, or a boot while the flag is set, leaves no
 * started-service intent.
 */
package pro.counting.captation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class CheckWTSServiceTest extends ServiceHarness {
    @Test
    public void bootCompletedStartsTheTrackingService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the queued broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void otherActionsOrARunningServiceStartNothing() {
        new CheckWTSService().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        manager.serviceStarted = true;
        new CheckWTSService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedService());
    }
}
