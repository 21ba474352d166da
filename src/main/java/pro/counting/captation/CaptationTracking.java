/*
 * Holds one stored captation as an immutable value: UploadTrackingManager.getNextTrackings builds
 * it from a cursor row, and toJSON turns it into one element of the trackings array that
 * CallAPI.sendTrackings posts.
 */
package pro.counting.captation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the tracking table: a captation read from the counting device.
 */
public class CaptationTracking {
    /**
     * Row id in the tracking table; removeCaptationEntriesInDB deletes by this value once a block
     * is sent.
     */
    public final long id;
    public final String deviceId;
    public final int localId;
    public final String userMac;
    public final String packet;
    public final int proximity;
    public final long timestamp;

    public CaptationTracking(long id, String deviceId, int localId, String userMac, String packet, int proximity, long timestamp) {
        this.id = id;
        this.deviceId = deviceId;
        this.localId = localId;
        this.userMac = userMac;
        this.packet = packet;
        this.proximity = proximity;
        this.timestamp = timestamp;
    }

    /**
     * Keys repeat the table's column names; put is declared to throw JSONException, which
     * sendTrackings catches.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("deviceId", deviceId)
                .put("localId", localId)
                .put("userMac", userMac)
                .put("packet", packet)
                .put("proximity", proximity)
                .put("timestamp", timestamp);
    }
}
