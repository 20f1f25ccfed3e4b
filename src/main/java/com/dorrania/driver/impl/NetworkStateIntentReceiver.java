/*
 * On each broadcast it receives, checks whether the device has an active network and shows a long
 * toast when it does not. isOnline is public and static, so other code can run the same check
 * without a broadcast.
 */
package com.dorrania.driver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dorrania.driver.R;

/**
 * Tells the user when a connectivity change leaves the device offline.
 */
public class NetworkStateIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isOnline(context)) {
            Toast.makeText(context, R.string.wifi_disabled, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why the null check
        // comes first.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
