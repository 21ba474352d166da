package pro.counting.captation;

import org.json.JSONObject;

/**
 * Receives the reply of the API to a status report.
 */
public interface StatusConfigReceivedCallback {
    void run(JSONObject statusReceivedJSON);
}
