/*
 * Registers receivers on the app-local broadcast bus so they get intents whose action equals the
 * given name, as sent by BroadcastManager.
 */
package Abstractions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastHandler {
    private Activity activity;

    public BroadcastHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns its argument so the caller can keep the receiver for later unregistering.
     */
    public BroadcastReceiver handle(BroadcastReceiver broadcastReceiver, String broadCastName) {
        LocalBroadcastManager
                .getInstance(activity)
                .registerReceiver(broadcastReceiver, new IntentFilter(broadCastName));

        return broadcastReceiver;
    }
}
