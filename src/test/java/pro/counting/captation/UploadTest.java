/*
 * Checks how the service uploads stored tracking rows for the device set up before each test. With
 * the API reachable, the oldest rows up to uploadBlockSizeMax are posted and then removed from the
 * store. With it unreachable, the errors are counted and only the newest maxCaptation rows stay.
 */
package pro.counting.captation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Files;

public class UploadTest extends ServiceHarness {
    @Before
    public void identifiedDevice() {
        manager.WTSDeviceId = "DEV1";
        manager.WTSDeviceKey = "KEY1";
        manager.uploadBlockSize = 2;
    }

    @Test
    public void theOldestRowsAreSentThenDeleted() throws Exception {
        storeRows(11, 12, 13, 14);
        manager.uploadBlockSizeMax = 3;
        startService();

        waitFor(() -> manager.sentTrackingsSuccess == 2);
        String sent = Files.readString(record);
        assertTrue(sent.contains("/trackings {\"deviceId\":\"DEV1\",\"deviceKey\":\"KEY1\""));
        assertTrue(sent.contains("\"localId\":11") && sent.contains("\"localId\":13"));
        // With four rows stored and a cap of 3, row 14 is the one left unsent.
        assertFalse(sent.contains("\"localId\":14"));
        assertEquals(1, manager.getTrackingCount());
        assertEquals(14, manager.getNextTrackings().get(0).localId);
    }

    @Test
    public void anUnreachableApiKeepsTheNewestRowsAndCountsTheError() throws Exception {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so uploads to that address fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            setApiUrl("http://localhost:" + closed.getLocalPort());
        }
        storeRows(11, 12, 13, 14, 15);
        manager.maxCaptation = 3;
        startService();

        waitFor(() -> manager.sentTrackingsError == 2);
        assertEquals(0, manager.sentTrackingsSuccess);
        // Of rows 11 to 15, a maxCaptation of 3 keeps 13, 14 and 15.
        assertEquals(3, manager.getTrackingCount());
        assertEquals(13, manager.getNextTrackings().get(0).localId);
    }
}
