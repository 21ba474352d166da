/*
 * Gives each test a new manager singleton, an HTTP server from ApiStandIn on a free port with its
 * record and config files, and helpers to start the service, attach a CountingDevice, store rows
 * and poll for a condition. The service is destroyed and the server stopped after every test.
 */
package pro.counting.captation;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import pro.counting.captation.api.ApiStandIn;
import pro.counting.captation.device.CountingDevice;

/** Runs the service as the system would, against the API stand-in, with a fresh manager each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHarness {
    protected Application app;
    protected UploadTrackingManager manager;
    protected HttpServer api;
    protected Path record;
    protected Path config;
    protected ServiceController<TrackingService> service;

    @Before
    public void freshManagerAndApi() throws Exception {
        // Clearing the private static field makes getInstance build a new manager with default
        // values.
        Field instance = UploadTrackingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = UploadTrackingManager.getInstance();
        app = RuntimeEnvironment.getApplication();
        record = Files.createTempFile("record", ".txt");
        // The config path is the record file's name plus ".json" in the same directory.
        config = record.resolveSibling(record.getFileName() + ".json");
        // Port 0 lets the system choose a free port, which is read back on the next line.
        api = ApiStandIn.start(0, record, config);
        // Written under ApiUrl, the preference key loadConfig reads.
        setApiUrl("http://localhost:" + api.getAddress().getPort());
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set this field to null.
        if (service != null) {
            service.destroy();
        }
        api.stop(0);
    }

    protected void setApiUrl(String url) {
        app.getSharedPreferences(UploadTrackingManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("ApiUrl", url).commit();
    }

    protected TrackingService startService() {
        // Flags 0 and start id 1.
        service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        return service.get();
    }

    protected CountingDevice attachDevice(boolean permission, String... captations) throws IOException {
        Path file = Files.createTempFile("captations", ".txt");
        Files.write(file, Arrays.asList(captations));
        // DEV1 and KEY1 are the identity the tests later expect in stored rows and status bodies.
        CountingDevice device = new CountingDevice("DEV1", "KEY1", file);
        device.attach(permission);
        return device;
    }

    /** Rows with the given localIds, stored before the service starts. */
    protected void storeRows(int... localIds) {
        TrackingDBHelper helper = new TrackingDBHelper(app);
        for (int localId : localIds) {
            ContentValues values = new ContentValues();
            values.put("deviceId", "DEV1");
            values.put("localId", localId);
            helper.getWritableDatabase().insert(TrackingDBHelper.TABLE_NAME, null, values);
        }
        helper.close();
    }

    /**
     * Polls every 50 ms and fails with "timed out" after 20 seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20 * 1000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
