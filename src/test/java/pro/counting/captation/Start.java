package pro.counting.captation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;

import pro.counting.captation.device.CountingDevice;

/**
 * The start of the app on Robolectric, its host here: it plays the Android system's part. It sets
 * ApiUrl, plugs in the device stand-in, sends BOOT_COMPLETED to the manifest's receiver, starts the
 * service that the receiver asked for, runs the main looper for the given seconds, then stops the
 * service. Run by the README's start command, not by a plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(UploadTrackingManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", System.getProperty("api")).commit();
        new CountingDevice(System.getProperty("id"), System.getProperty("key"),
                Paths.get(System.getProperty("captations"))).attach(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<TrackingService> service = Robolectric
                .buildService(TrackingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        service.destroy();
    }
}
