/*
 * Keeps one shared instance that holds the service's state and settings and does its USB, database
 * and config work. Serial bytes from the device are gathered by a reader thread into readBuffer,
 * and treatReadLines turns complete lines into the identity, a ready flag or stored rows. Rows go
 * into SQLite and are read back oldest first in blocks, deleted after sending, and trimmed by
 * handleOverflow. The USB steps run in this order: setActiveDriver, openUSBActiveDevice,
 * prepareUSBDevice, startCaptationOnUSB once treatReadLines reports READY, and finally
 * closeUSBActiveDevice. prepareDB must run before any table method.
 */
package pro.counting.captation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared state and settings of the service, with the USB work on the counting device, the tracking
 * table and the saved config.
 *
 * Serial protocol, one text line each way: the device sends "ID deviceId deviceKey" after a reset,
 * "READY" when it waits for a start and "TRK localId userMac proximity packet" for each captation;
 * the app sends "RESET" and "START channel collisionMask".
 */
public class UploadTrackingManager {
    public static final String TAG = "UploadTrackingManager";
    public static final String PREFERENCES = "UploadTrackingConfig";
    private static final String ACTION_USB_PERMISSION = "pro.counting.captation.USB_PERMISSION";
    /**
     * Created lazily by getInstance; the test harness clears it through reflection so each test
     * starts from the defaults below.
     */
    private static UploadTrackingManager instance;

    // State kept by the service and its threads
    public volatile boolean serviceStarted = false;
    public volatile boolean wtsUSBPlugged = false;
    public volatile boolean captationRunning = false;
    public volatile String interfaceTitle = "";
    public volatile String interfaceText = "";
    public volatile String WTSDeviceId = "";
    public volatile String WTSDeviceKey = "";
    public volatile long sentTrackingsSuccess = 0;
    public volatile long sentTrackingsError = 0;
    public volatile long unixTimeStartUploadTracking = 0;
    public volatile long unixTimeUploadTrackingLastLoop = 0;

    // Config, saved by updateConfig and restored by loadConfig
    public volatile int uploadBlockSize = 100;
    public volatile int uploadBlockSizeMax = 1000;
    public volatile int maxCaptation = 100000;
    public volatile int statusPeriod = 60; // seconds
    public volatile String forceCollisionMask = "0";
    public volatile int forceCaptationChannel = 0;
    public volatile String apiUrl = "http://localhost:8080";

    /**
     * The driver is chosen by setActiveDriver; the port and ioManager exist only between
     * openUSBActiveDevice and closeUSBActiveDevice.
     */
    private UsbSerialDriver activeDriver;
    private UsbSerialPort activePort;
    private SerialInputOutputManager ioManager;
    /**
     * Written by the serial reader thread and drained by treatReadLines; every access locks the
     * buffer itself, not the manager.
     */
    private final StringBuilder readBuffer = new StringBuilder();
    private SQLiteDatabase db;

    public static synchronized UploadTrackingManager getInstance() {
        if (instance == null) {
            instance = new UploadTrackingManager();
        }
        return instance;
    }

    public static long getCurrentUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    //-------------------------------------------------------------------------------
    //  USB
    //-------------------------------------------------------------------------------
    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbSerialDriver> usbLookup(Context context) {
        return UsbSerialProber.getDefaultProber().findAllDrivers(usbManager(context));
    }

    /** True when permission is held; otherwise asks for it and returns false. */
    public boolean askUSBPermission(Context context, BroadcastReceiver receiver, UsbSerialDriver driver) {
        UsbManager usbManager = usbManager(context);
        if (usbManager.hasPermission(driver.getDevice())) {
            return true;
        }
        Log.d(TAG, "Asking permission for " + driver.getDevice().getDeviceName());
        // The broadcast is limited to this app's package, and FLAG_IMMUTABLE keeps the system from
        // altering the intent.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        usbManager.requestPermission(driver.getDevice(), permissionIntent);
        return false;
    }

    public synchronized void setActiveDriver(UsbSerialDriver driver) {
        activeDriver = driver;
    }

    public synchronized UsbSerialDriver getActiveDriver() {
        return activeDriver;
    }

    /**
     * Requires activeDriver to be set. Only the driver's first port is used. On failure activePort
     * keeps its old value.
     */
    public synchronized boolean openUSBActiveDevice(Context context) {
        UsbDeviceConnection connection = usbManager(context).openDevice(activeDriver.getDevice());
        if (connection == null) {
            Log.e(TAG, "Could not open " + activeDriver.getDevice().getDeviceName());
            return false;
        }
        UsbSerialPort port = activeDriver.getPorts().get(0);
        try {
            port.open(connection);
        } catch (IOException e) {
            Log.e(TAG, "Could not open the serial port: " + e.getMessage());
            return false;
        }
        activePort = port;
        // Emptied so bytes left over from an earlier connection cannot join the new device's first
        // line.
        synchronized (readBuffer) {
            readBuffer.setLength(0);
        }
        return true;
    }

    /** Starts reading the active device and resets it; a read error calls onError. */
    public synchronized void prepareUSBDevice(final Callable<Void> onError) {
        ioManager = new SerialInputOutputManager(activePort, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                synchronized (readBuffer) {
                    // ISO-8859-1 maps each byte to exactly one char, so decoding never fails and a
                    // newline byte stays a '\n' even when a line arrives over several reads.
                    readBuffer.append(new String(data, StandardCharsets.ISO_8859_1));
                }
            }

            @Override
            public void onRunError(Exception e) {
                Log.e(TAG, "USB read error: " + e.getMessage());
                try {
                    onError.call();
                } catch (Exception ex) {
                    Log.e(TAG, "USB error handler failed", ex);
                }
            }
        });
        ioManager.start();
        // Sent right after reading starts so the ID and READY answers after the reset land in
        // readBuffer.
        writeCommand("RESET");
    }

    /** Handles the lines received since the last call; true when the device is ready for a start. */
    public boolean treatReadLines() {
        String lines;
        synchronized (readBuffer) {
            int end = readBuffer.lastIndexOf("\n");
            if (end < 0) {
                return false;
            }
            lines = readBuffer.substring(0, end);
            readBuffer.delete(0, end + 1);
        }
        boolean ready = false;
        // Removing every CR accepts both LF and CRLF line ends.
        for (String line : lines.replace("\r", "").split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splitting on a single space means a doubled space gives an empty field, and the line
            // then fails the field counts and is skipped.
            String[] fields = line.split(" ");
            // An ID line sets both values only when it has exactly three fields.
            if (fields[0].equals("ID") && fields.length == 3) {
                WTSDeviceId = fields[1];
                WTSDeviceKey = fields[2];
                Log.d(TAG, "Device identity: " + WTSDeviceId);
            } else if (line.equals("READY")) {
                ready = true;
            } else if (fields[0].equals("TRK") && fields.length == 5) {
                try {
                    storeCaptation(Integer.parseInt(fields[1]), fields[2], Integer.parseInt(fields[3]), fields[4]);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Skipped line: " + line);
                }
            } else {
                Log.w(TAG, "Skipped line: " + line);
            }
        }
        // True when any line in this batch was READY.
        return ready;
    }

    /**
     * captationRunning turns true only when the START line was written.
     */
    public void startCaptationOnUSB() {
        if (writeCommand("START " + forceCaptationChannel + " " + forceCollisionMask)) {
            captationRunning = true;
        }
    }

    /**
     * Synchronized on the manager like open and close, so the port is not closed during a write. A
     * newline is appended and the write waits up to 1000 ms.
     */
    private synchronized boolean writeCommand(String command) {
        if (activePort == null) {
            Log.w(TAG, "No open device for " + command);
            return false;
        }
        try {
            activePort.write((command + "\n").getBytes(StandardCharsets.US_ASCII), 1000);
            Log.d(TAG, "Sent to device: " + command);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not send " + command + ": " + e.getMessage());
            return false;
        }
    }

    public synchronized void closeUSBActiveDevice() {
        // Cleared first; the reader is stopped before its port is closed, and both fields are
        // nulled so later writeCommand calls return false.
        captationRunning = false;
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }
        if (activePort != null) {
            try {
                activePort.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the device: " + e.getMessage());
            }
            activePort = null;
        }
    }

    //-------------------------------------------------------------------------------
    //  DB
    //-------------------------------------------------------------------------------
    public void prepareDB(Context context) {
        db = new TrackingDBHelper(context).getWritableDatabase();
    }

    /**
     * deviceId is the identity known at this moment, the empty string before any ID line; the
     * timestamp is the phone's reception time in seconds.
     */
    private void storeCaptation(int localId, String userMac, int proximity, String packet) {
        ContentValues values = new ContentValues();
        values.put("deviceId", WTSDeviceId);
        values.put("localId", localId);
        values.put("userMac", userMac);
        values.put("packet", packet);
        values.put("proximity", proximity);
        values.put("timestamp", getCurrentUnixTimestamp());
        db.insert(TrackingDBHelper.TABLE_NAME, null, values);
    }

    public long getTrackingCount() {
        return DatabaseUtils.queryNumEntries(db, TrackingDBHelper.TABLE_NAME);
    }

    /** The oldest rows, at most uploadBlockSizeMax. */
    public List<CaptationTracking> getNextTrackings() {
        List<CaptationTracking> trackings = new ArrayList<>();
        try (Cursor cursor = db.query(TrackingDBHelper.TABLE_NAME,
                new String[]{"id", "deviceId", "localId", "userMac", "packet", "proximity", "timestamp"},
                null, null, null, null, "id ASC", String.valueOf(uploadBlockSizeMax))) {
            while (cursor.moveToNext()) {
                trackings.add(new CaptationTracking(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getLong(6)));
            }
        }
        return trackings;
    }

    /**
     * Each row is deleted by id inside one transaction, so rows stored meanwhile stay, and either
     * all deletions are committed or none.
     */
    public void removeCaptationEntriesInDB(List<CaptationTracking> trackings) {
        db.beginTransaction();
        try {
            for (CaptationTracking tracking : trackings) {
                db.delete(TrackingDBHelper.TABLE_NAME, "id = ?", new String[]{String.valueOf(tracking.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Keeps the newest maxCaptation rows. */
    public void handleOverflow() {
        db.execSQL("DELETE FROM " + TrackingDBHelper.TABLE_NAME + " WHERE id NOT IN (SELECT id FROM "
                + TrackingDBHelper.TABLE_NAME + " ORDER BY id DESC LIMIT ?)", new Object[]{maxCaptation});
    }

    //-------------------------------------------------------------------------------
    //  Status and config
    //-------------------------------------------------------------------------------
    public JSONObject getStatusJSON() {
        JSONObject status = new JSONObject();
        try {
            status.put("deviceId", WTSDeviceId)
                    .put("deviceKey", WTSDeviceKey)
                    .put("usbPlugged", wtsUSBPlugged)
                    .put("captationRunning", captationRunning)
                    .put("interfaceTitle", interfaceTitle)
                    .put("interfaceText", interfaceText)
                    .put("sentTrackingsSuccess", sentTrackingsSuccess)
                    .put("sentTrackingsError", sentTrackingsError)
                    .put("unixTimeStartUploadTracking", unixTimeStartUploadTracking)
                    .put("unixTimeUploadTrackingLastLoop", unixTimeUploadTrackingLastLoop)
                    .put("waitingTrackings", getTrackingCount())
                    .put("config", configJSON());
        } catch (JSONException e) {
            Log.e(TAG, "Status JSON", e);
        }
        return status;
    }

    /**
     * Uses the same keys as the preferences, but leaves out ApiUrl.
     */
    private JSONObject configJSON() throws JSONException {
        return new JSONObject()
                .put("UploadBlockSize", uploadBlockSize)
                .put("UploadBlockSizeMax", uploadBlockSizeMax)
                .put("MaxCaptation", maxCaptation)
                .put("StatusPeriod", statusPeriod)
                .put("CollisionMask", forceCollisionMask)
                .put("CaptationChannel", forceCaptationChannel);
    }

    /**
     * commit writes synchronously before returning; ApiUrl is saved too.
     */
    public void updateConfig(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("UploadBlockSize", uploadBlockSize)
                .putInt("UploadBlockSizeMax", uploadBlockSizeMax)
                .putInt("MaxCaptation", maxCaptation)
                .putInt("StatusPeriod", statusPeriod)
                .putString("CollisionMask", forceCollisionMask)
                .putInt("CaptationChannel", forceCaptationChannel)
                .putString("ApiUrl", apiUrl)
                .commit();
    }

    /**
     * The current field values serve as defaults, so missing keys leave the settings unchanged.
     */
    public void loadConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        uploadBlockSize = config.getInt("UploadBlockSize", uploadBlockSize);
        uploadBlockSizeMax = config.getInt("UploadBlockSizeMax", uploadBlockSizeMax);
        maxCaptation = config.getInt("MaxCaptation", maxCaptation);
        statusPeriod = config.getInt("StatusPeriod", statusPeriod);
        forceCollisionMask = config.getString("CollisionMask", forceCollisionMask);
        forceCaptationChannel = config.getInt("CaptationChannel", forceCaptationChannel);
        apiUrl = config.getString("ApiUrl", apiUrl);
        try {
            Log.d(TAG, "Config: " + configJSON() + ", API at " + apiUrl);
        } catch (JSONException e) {
            Log.e(TAG, "Config JSON", e);
        }
    }
}
