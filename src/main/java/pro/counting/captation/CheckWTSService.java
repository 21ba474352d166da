/*
 * Starts the tracking service after the device finishes booting or a USB device is attached,
 * unless the UploadTrackingManager singleton reports it already running. Any other broadcast
 * action is only logged.
 */
package pro.counting.captation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public class CheckWTSService extends BroadcastReceiver {
    private UploadTrackingManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CheckWTSService", "Received action: " + intent.getAction());

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.d("CheckWTSService", "Recognized intent, check WTS Service state");
            manager = UploadTrackingManager.getInstance();
            // Only the singleton's serviceStarted flag decides whether to start; this receiver
            // reads it but never sets it.
            if(!manager.serviceStarted) {
                Intent serviceIntent = new Intent(context, TrackingService.class);
                Log.d("CheckWTSService", "WTS Service starting");
                // From Android O on, a service launched from the background must go through
                // startForegroundService, and that service must then call startForeground promptly
                // or the system stops it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent);
                else
                    context.startService(serviceIntent);
            } else {
                Log.d("CheckWTSService", "WTS Service already started");
            }
        }
    }
}
