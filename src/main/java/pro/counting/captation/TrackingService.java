/*
 * Runs as an Android service that keeps three background threads working on one shared
 * UploadTrackingManager singleton. One thread finds a USB serial counting device, gets permission,
 * opens it and keeps reading lines from it. A second uploads stored trackings to the web API in
 * blocks, and a third sends status reports and applies the config the server sends back. onCreate
 * only builds the threads and registers the USB attach receiver; onStartCommand prepares the
 * database, loads config, then starts the threads and goes to the foreground. The threads and the
 * receiver coordinate only through manager fields such as wtsUSBPlugged, uploadBlockSize,
 * statusPeriod and the device id and key, and onDestroy stops everything by interrupting.
 */
package pro.counting.captation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TrackingService extends Service {
    public static final String TAG = "TrackingService";
    /**
     * The three thread objects are built in onCreate and started together in onStartCommand, only
     * while still in the NEW state. onDestroy interrupts them.
     */
    private Thread threadCaptation;
    private Thread threadUpload;
    private Thread threadStatus;
    /**
     * The USB receiver also uses this object as its lock in onReceive.
     */
    public Context appContext;
    /**
     * The same singleton is fetched again in onStartCommand. The anonymous Runnables read this
     * field when they run, not when they are created.
     */
    private UploadTrackingManager manager;
    /**
     * Both the upload and status threads assign a fresh CallAPI to this one field once the device
     * id and key are known.
     */
    CallAPI api; // web API

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        // Standard init
        appContext = getApplicationContext(); // Context of the application
        manager = UploadTrackingManager.getInstance();

        // listen for USB device attachment
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Must stay paired with unregisterReceiver in onDestroy, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(usbReceiver, filter);



        // Each outer pass looks up drivers and picks the first one. When permission is granted it
        // opens the device and stays in the read loop until an error or an interrupt. After a
        // session it waits 2 s before the next pass; with no usable device it waits 5 s.
        threadCaptation = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Starting thread CAPTATION");
                boolean running = true;

                while (running) {
                    // Manage USB communication here

                    manager.wtsUSBPlugged = false; // reset as new loop has started

                    // usbList is a public field that the attach receiver also overwrites.
                    usbList = manager.usbLookup(appContext);
                    if (usbList.size() > 0) {

                        // When permission is not yet available, no driver is made active and the
                        // flag stays false, so the pass ends in the 5-second wait.
                        if(manager.askUSBPermission(appContext, usbReceiver, usbList.get(0))) {
                            manager.setActiveDriver(usbList.get(0));
                            manager.wtsUSBPlugged = true;
                            manager.interfaceTitle = "Counting Device found, connecting...";
                        } else {
                            // permissions not OK for now, waiting for granting
                            manager.interfaceTitle = "Counting Device detected, waiting for permissions granting.";
                            manager.interfaceText = "If this problem persists, try to unplug / replug the USB device or go to https://support.example";
                        }



                    } else {
                        manager.interfaceTitle = "No Counting USB device found";
                        manager.interfaceText = "If this problem persists, try to plug device in another USB port or go to https://support.example";
                    }

                    if (manager.wtsUSBPlugged) {
                        // Open the first picked driver
                        boolean opened = manager.openUSBActiveDevice(TrackingService.this);


                        // If opening fails, the read loop is skipped and the pass falls through to
                        // the 2-second pause before retrying.
                        if (opened) {

                            Log.d(TAG, "USB device reset running");

                            // A one-element array is used because the anonymous Callable can only
                            // capture effectively final locals, and the flag must still be changed
                            // from inside it.
                            final boolean[] errorOccured = {false};

                            // Set the error handler to manage errors from captation through USB
                            manager.prepareUSBDevice(

                                    // this callable function will be called when there are errors occuring
                                    new Callable<Void>() {
                                        // Marks the session as failed and closes the device. The
                                        // read loop sees the flag on its next check and leaves,
                                        // and the outer loop then retries.
                                        public Void call() throws Exception {
                                            errorOccured[0] = true;
                                            manager.closeUSBActiveDevice();
                                            return null;
                                        }
                                    }
                            );

                            // run infinite loop for lines comprehension
                            try {
                                // Leaves on the error flag or on an interrupt. An interrupt that
                                // arrives while sleeping below is raised as InterruptedException
                                // and handled by the catch.
                                while(true) {

                                    if (errorOccured[0]) {
                                        break; // leave the read loop and retry
                                    }


                                    // isInterrupted does not clear the flag, so the 2-second sleep
                                    // after this loop throws at once and ends the outer loop
                                    // through its catch.
                                    if (threadCaptation.isInterrupted()) {
                                        manager.closeUSBActiveDevice();
                                        Log.d(TAG, "ThreadCaptation has been interrupted");
                                        running = false;
                                        break;
                                    }
                                    if (running) {
                                        // read lines from USB as an event

                                        if (manager.treatReadLines()) {
                                            // a restart has been triggered
                                            Log.d(TAG, "ThreadCaptation restart in progress");
                                            // treatReadLines returning true asks for captation to
                                            // be started again on the already open device. The
                                            // status thread calls the same method after a
                                            // device-related config change.
                                            manager.startCaptationOnUSB();

                                        }
                                        // With a 10 ms pause the loop polls about 100 times per
                                        // second instead of spinning.
                                        Thread.sleep(10);

                                    } else {
                                        break;
                                    }
                                }


                            } catch(InterruptedException e) {
                                // Close connection to USB
                                manager.closeUSBActiveDevice();
                                Log.d(TAG, "ThreadCaptation has been interrupted");
                                // Throwing InterruptedException cleared the interrupt flag. The
                                // 2-second sleep below therefore runs in full, and the outer while
                                // then ends because running is false.
                                running = false;
                            }

                        }
                    } else {
                        try {
                            // Tells the rest of the code that nothing is capturing while no device
                            // is in use.
                            manager.captationRunning = false;
                            Thread.sleep(5000);
                            // continue skips the 2-second pause below, so with no device the retry
                            // interval is 5 s.
                            continue;
                        } catch (InterruptedException e) {
                            // An interrupt during this wait ends the thread, not through the
                            // read-loop path.
                            break;
                        }
                    }
                    try {
                        // Reached after a read session ends or an open attempt fails, giving the
                        // device time before the next lookup.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        break;
                    }

                }
            }
        });

        // Thread responsible for uploading every XX seconds to the API
        threadUpload = new Thread(new Runnable() {
            // Polls every 5 s until both device identifiers are known. It then stays in the upload
            // loop until interrupted and does not return to the waiting stage.
            public void run() {

                Log.d(TAG, "Starting thread UPLOAD");

                // The catch blocks restore the interrupt flag, because catching
                // InterruptedException clears it and this test would otherwise keep the loop
                // going.
                while (!threadUpload.isInterrupted()) {

                    // wait until UUID & device_key are obtained
                    if (!manager.WTSDeviceId.equals("") && !manager.WTSDeviceKey.equals("")) {

                        api = new CallAPI();

                        // Set once when uploading begins. The per-iteration timestamp below is
                        // refreshed on every pass, so together they show how long uploading has
                        // been running and when it last looped.
                        manager.unixTimeStartUploadTracking = UploadTrackingManager.getCurrentUnixTimestamp();

                        while (!threadUpload.isInterrupted()) {

                            manager.unixTimeUploadTrackingLastLoop = UploadTrackingManager.getCurrentUnixTimestamp();

                            try {

                                long totalCaptations = manager.getTrackingCount();

                                // uploadBlockSize may be changed by the status thread at any time,
                                // and the new value applies from the next check. For example, with
                                // a block size of 50 and 30 stored lines, the else branch waits 10
                                // s and checks again.
                                if (totalCaptations >= manager.uploadBlockSize) {
                                    Log.d(TAG, "Total captation = " + totalCaptations);
                                    // Create trackings to be sent to the API
                                    List<CaptationTracking> trackingsPile = manager.getNextTrackings();

                                    // send trackings to API
                                    boolean result = api.sendTrackings(trackingsPile);
                                    // On failure, continue skips the database removal, so the same
                                    // trackings remain stored for a later attempt after
                                    // handleOverflow and a 10-second pause.
                                    if (!result) {
                                        manager.handleOverflow();
                                        // increment
                                        manager.sentTrackingsError += manager.uploadBlockSize;
                                        Thread.sleep(10 * 1000); // sleep 10 seconds
                                        continue;
                                    }

                                    // remove sent trackings from DB
                                    manager.removeCaptationEntriesInDB(trackingsPile);

                                    // update statistics
                                    manager.sentTrackingsSuccess += manager.uploadBlockSize;



                                } else {
                                    Log.d(TAG, totalCaptations + " captation lines, waiting for " + manager.uploadBlockSize + " before sending");
                                    Thread.sleep(10 * 1000); // sleep 10 seconds
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt(); // keeps the stop request for the loop test
                            }
                        }

                        Log.d(TAG, "threadUpload has been interrupted");
                        // Returning here avoids the second log line after the outer loop.
                        return;

                    } else {
                        try {
                            Log.d(TAG, "threadUpload: waiting for device infos");
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt(); // keeps the stop request for the loop test
                        }
                    }
                }
                Log.d(TAG, "threadUpload has been interrupted");

            }
        });

        // Uses the same wait for the device identifiers as the upload thread. It then sends a
        // status report every statusPeriod seconds, and the callback applies any config the reply
        // carries.
        threadStatus = new Thread(new Runnable() {
            public void run() {

                Log.d(TAG, "Starting thread STATUS");

                while (!threadStatus.isInterrupted()) {
                    // wait until UUID & device_key are obtained
                    if (!manager.WTSDeviceId.equals("") && !manager.WTSDeviceKey.equals("")) {
                        api = new CallAPI();
                        while (!threadStatus.isInterrupted()) {

                            try {
                                // Send status to API
                                JSONObject statusJSON = manager.getStatusJSON();
                                boolean success = api.sendStatus(statusJSON, new StatusConfigReceivedCallback() {
                                    @Override
                                    public void run(JSONObject statusReceivedJSON) {
                                        try {
                                            // Each config key is optional. A value of the wrong
                                            // type makes getInt or getString throw, and the catch
                                            // at the end handles it. Keys applied before the
                                            // failing one stay changed, while updateConfig and the
                                            // restart are skipped.
                                            if (!statusReceivedJSON.has("config")) {
                                                Log.e(TAG, "threadStatus: Error in Status JSON received");
                                            } else {
                                                JSONObject configJSON = statusReceivedJSON.getJSONObject("config");

                                                // Manage UploadBlockSize
                                                if (configJSON.has("UploadBlockSize")) {
                                                    Log.d(TAG, "threadStatus: UploadBlockSize changed from " + manager.uploadBlockSize + " to " + configJSON.getInt("UploadBlockSize"));
                                                    manager.uploadBlockSize = configJSON.getInt("UploadBlockSize");
                                                }

                                                // Manage UploadBlockSizeMax
                                                if (configJSON.has("UploadBlockSizeMax")) {
                                                    Log.d(TAG, "threadStatus: UploadBlockSizeMax changed from " + manager.uploadBlockSizeMax + " to " + configJSON.getInt("UploadBlockSizeMax"));
                                                    manager.uploadBlockSizeMax = configJSON.getInt("UploadBlockSizeMax");
                                                }

                                                // Manage MaxCaptation
                                                if (configJSON.has("MaxCaptation")) {
                                                    Log.d(TAG, "threadStatus: MaxCaptation changed from " + manager.maxCaptation + " to " + configJSON.getInt("MaxCaptation"));
                                                    manager.maxCaptation = configJSON.getInt("MaxCaptation");
                                                }

                                                // Manage StatusPeriod
                                                if (configJSON.has("StatusPeriod")) {
                                                    Log.d(TAG, "threadStatus: StatusPeriod changed from " + manager.statusPeriod + " to " + configJSON.getInt("StatusPeriod"));
                                                    manager.statusPeriod = configJSON.getInt("StatusPeriod");
                                                }

                                                // Restart USB thread for any config change in it
                                                boolean restartUSBThread = false;

                                                // Manage CollisionMask
                                                if (configJSON.has("CollisionMask")) {
                                                    Log.d(TAG, "threadStatus: CollisionMask changed from " + manager.forceCollisionMask + " to " + configJSON.getString("CollisionMask"));
                                                    manager.forceCollisionMask = configJSON.getString("CollisionMask");
                                                    restartUSBThread = true;
                                                }

                                                // Manage CaptationChannel
                                                if (configJSON.has("CaptationChannel")) {
                                                    Log.d(TAG, "threadStatus: CaptationChannel changed from " + manager.forceCaptationChannel + " to " + configJSON.getInt("CaptationChannel"));
                                                    manager.forceCaptationChannel = configJSON.getInt("CaptationChannel");
                                                    restartUSBThread = true;
                                                }

                                                // Persist config for next restarts
                                                manager.updateConfig(getApplicationContext());

                                                if (restartUSBThread) {
                                                    // restart captation on the active device
                                                    manager.startCaptationOnUSB();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error in Status JSON received");
                                        }

                                    }
                                });
                                if (!success) {
                                    Log.e(TAG, "Status error");
                                } else {
                                    Log.d(TAG, "Status sent");
                                }
                                // statusPeriod is in seconds, so a period of 60 gives a 60,000 ms
                                // sleep.
                                Thread.sleep(manager.statusPeriod * 1000); // sleep x seconds
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt(); // keeps the stop request for the loop test
                            }
                        }
                        Log.d(TAG, "threadStatus has been interrupted");
                        return;
                    } else {
                        try {
                            Log.d(TAG, "threadStatus: waiting for device infos");
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt(); // keeps the stop request for the loop test
                        }
                    }
                }
                Log.d(TAG, "threadStatus has been interrupted");

            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Standard init
        appContext = getApplicationContext(); // Context of the application
        manager = UploadTrackingManager.getInstance();

        // Prepare db in device storage
        Log.d(TAG, "Preparing SQLITE db");
        manager.prepareDB(getApplicationContext());
        // output current lines in database
        Log.d(TAG, "Current lines in DB: " + manager.getTrackingCount());

        // Load the config
        Log.d(TAG, "Loading config");
        manager.loadConfig(getApplicationContext());

        Log.d(TAG, "Active device is " + manager.getActiveDriver());

        // start threads, once: a later start command finds them running
        if (threadCaptation.getState() == Thread.State.NEW) {
            threadCaptation.start();
            threadUpload.start();
            threadStatus.start();
        }

        // This runs on every start command. Below API 26 it only sets the started flag.
        initForeground();

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // The threads are interrupted but not joined, so they may keep running briefly after
        // onDestroy returns. Each one stops at its next interrupt check or sleep.
        if (threadCaptation.isAlive()) {
            threadCaptation.interrupt();
        }
        if (threadUpload.isAlive()) {
            threadUpload.interrupt();
        }
        if (threadStatus.isAlive()) {
            threadStatus.interrupt();
        }
        // Done last, after the threads have been asked to stop, which keeps the pairing with
        // registerReceiver in onCreate.
        unregisterReceiver(usbReceiver);
    }

    //-------------------------------------------------------------------------------
    //  USB
    //-------------------------------------------------------------------------------
    public List<UsbSerialDriver> usbList;

    // USB-related attributes
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Only device attachment is handled; every other action is logged and ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "INTENT RECEIVED: " + action);


            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // USB device attached case
                synchronized (appContext) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "device received in intent: " + device);

                    // When the intent carries a device and the lookup finds a driver, the first one
                    // becomes active and wtsUSBPlugged is set. The captation loop resets that flag
                    // at the start of each pass.
                    if (device != null) {
                        Log.d(TAG, "Permission granted for device" + device);
                        // The attached device itself is not used to pick the driver. The first
                        // driver from a new lookup becomes active, just as in the captation loop.
                        usbList = manager.usbLookup(appContext);
                        if (usbList.size() > 0) {
                            manager.setActiveDriver(usbList.get(0));
                            manager.wtsUSBPlugged = true;
                        }
                    } else {
                        Log.d(TAG, "NULL DEVICE ");
                    }
                }
            }
        }
    };

    /**
     * Creating a channel with an ID that already exists does not create a second channel, so
     * calling this on every start command is harmless. Reusing notification id 1001 keeps a single
     * foreground notification.
     */
    private void initForeground() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Counting running";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Counting running",
                    NotificationManager.IMPORTANCE_LOW);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentText("Service is running")
                    .setContentTitle("Service enabled")
                    .setSmallIcon(R.drawable.ic_notif_icon)
                    .build();


            startForeground(1001, notification);
        }
        // Set on every SDK level, including those where no foreground notification is posted.
        manager.serviceStarted = true;

    }

}
