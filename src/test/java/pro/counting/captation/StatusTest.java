/*
 * Checks the config round trip: a config file given to the API makes the service apply the reply,
 * send START with its channel and mask, and save it so a new manager restores it. Without a config
 * file, the test expects the logged error, defaults, a default START and nothing saved.
 */
package pro.counting.captation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.Arrays;

import pro.counting.captation.device.CountingDevice;

public class StatusTest extends ServiceHarness {
    @Test
    public void theAnsweredConfigIsAppliedSavedAndRestartsCaptation() throws Exception {
        // Sets four values; every other key keeps its default.
        Files.writeString(config, "{\"UploadBlockSize\": 7, \"StatusPeriod\": 30, \"CollisionMask\": \"0F\", \"CaptationChannel\": 11}");
        CountingDevice device = attachDevice(true);
        startService();

        // The START line carries channel 11 and mask 0F, the values from the reply.
        waitFor(() -> device.commands.contains("START 11 0F"));
        assertTrue(Files.readString(record).contains("/status {\"deviceId\":\"DEV1\",\"deviceKey\":\"KEY1\""));
        assertEquals(7, manager.uploadBlockSize);
        assertEquals(30, manager.statusPeriod);

        // A second instance outside the singleton reads only what was saved to preferences.
        UploadTrackingManager restarted = new UploadTrackingManager();
        restarted.loadConfig(app);
        assertEquals(7, restarted.uploadBlockSize);
        assertEquals(30, restarted.statusPeriod);
        assertEquals("0F", restarted.forceCollisionMask);
        assertEquals(11, restarted.forceCaptationChannel);
    }

    @Test
    public void aReplyWithoutConfigChangesNothing() throws Exception {
        CountingDevice device = attachDevice(true);
        startService();

        waitFor(() -> ShadowLog.getLogsForTag(TrackingService.TAG).stream()
                .anyMatch(log -> log.msg.equals("threadStatus: Error in Status JSON received")));
        assertEquals(100, manager.uploadBlockSize);
        // Only one START, with the defaults, was sent.
        assertEquals(Arrays.asList("RESET", "START 0 0"), device.commands);
        assertFalse(app.getSharedPreferences(UploadTrackingManager.PREFERENCES, Context.MODE_PRIVATE).contains("UploadBlockSize"));
    }
}
