/*
 * Turns an incoming notification intent into a local broadcast whose action is the notification
 * key. The request id is always forwarded, and driver location updates also carry latitude,
 * longitude and customer id.
 */
package Abstractions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

/*
Notification handler

Receives the notifications from the notification handler and prepares the broadcast manager to broadcast it locally to the required activity
 */
public class NotificationHandler {
    private Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    public void handle(Intent intent) {
        // This extra must be present, since it becomes the broadcast action and is compared below.
        String notification = intent.getStringExtra("notification.key");
        String requestId = intent.getStringExtra("request.id");

        BroadcastManager broadcastManager = new BroadcastManager(notification).putExtra("requestId", requestId);

        Log.e("Notification Logger", "Notification: " + notification);
        Log.e("Notification Logger", "Time: " + new Date().toString());

        // The match ignores case; any other key is broadcast with only requestId, which is null
        // when the intent lacks it.
        if (notification.equalsIgnoreCase("DRIVER_LOCATION_UPDATE")) {
            broadcastManager
                    .putExtra("latitude", intent.getStringExtra("latitude"))
                    .putExtra("longitude", intent.getStringExtra("longitude"))
                    .putExtra("customerId", intent.getStringExtra("customerId"));
        }

        broadcastManager.sendBroadcast(this.context);
    }
}
