package pro.counting.captation;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Client of the web API at the ApiUrl setting. Each request is a JSON POST that carries the device
 * id and key; a call succeeds only on a 2xx answer.
 */
public class CallAPI {
    public static final String TAG = "CallAPI";
    private final UploadTrackingManager manager = UploadTrackingManager.getInstance();

    /** POST {ApiUrl}/trackings with {"deviceId", "deviceKey", "trackings": [rows]}. */
    public boolean sendTrackings(List<CaptationTracking> trackings) {
        try {
            JSONArray rows = new JSONArray();
            for (CaptationTracking tracking : trackings) {
                rows.put(tracking.toJSON());
            }
            JSONObject body = new JSONObject()
                    .put("deviceId", manager.WTSDeviceId)
                    .put("deviceKey", manager.WTSDeviceKey)
                    .put("trackings", rows);
            return post("/trackings", body) != null;
        } catch (JSONException e) {
            Log.e(TAG, "Trackings not sent", e);
            return false;
        }
    }

    /** POST {ApiUrl}/status with the status, which holds the device id and key; the parsed reply goes to the callback. */
    public boolean sendStatus(JSONObject statusJSON, StatusConfigReceivedCallback callback) {
        String reply = post("/status", statusJSON);
        if (reply == null) {
            return false;
        }
        try {
            callback.run(new JSONObject(reply));
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Status reply is not JSON: " + reply);
            return false;
        }
    }

    /** Returns the body of a 2xx answer, or null. */
    private String post(String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(manager.apiUrl + path).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                Log.e(TAG, "POST " + path + " answered " + code);
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "POST " + path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
