/*
 * Builds one local-broadcast intent whose action is the broadcast name, collects string extras
 * fluently, and sends it within the app process.
 */
package Abstractions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastManager {
    /**
     * One intent per instance, so extras pile up and each sendBroadcast sends the same intent with
     * all extras added so far.
     */
    private Intent intent;

    public BroadcastManager(String broadcastName) {
        intent = new Intent(broadcastName);
    }

    public BroadcastManager putExtra(String key, String valueAsString) {
        intent.putExtra(key, valueAsString);
        return this;
    }

    public void sendBroadcast(Context context) {
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }
}
