/*
 * A base activity that applies the saved orientation, opens a preferences editor and inflates the
 * given layout. It also registers and unregisters a connectivity-change receiver, using a flag so
 * that repeated bindReciever calls register only once.
 */
package com.dorrania.driver.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

public abstract class AbstractActivity extends Activity {

	public SharedPreferences sharedPreferences;
	/**
	 * Static, so it is shared across instances: each activity creation overwrites it with that
	 * activity's editor.
	 */
	public static SharedPreferences.Editor editPrefs;
	private boolean isReceiverBound = false;
	BroadcastReceiver networkStateIntentReceiver;

	protected void onCreate(Bundle savedInstanceState, int activity) {
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		setRequestedOrientation(sharedPreferences.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		editPrefs = sharedPreferences.edit();
		setContentView(activity);
	}

	public void bindReciever() {
		// Without this guard, a second bind would register another receiver that nothing could
		// unregister.
		if (!isReceiverBound) {
			isReceiverBound = true;
			networkStateIntentReceiver = new NetworkStateIntentReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateIntentReceiver, intentFilter);
		}
	}

	public void unbindReciever() {
		isReceiverBound = true;
		unregisterReceiver(networkStateIntentReceiver);
		// Clearing the flag lets the next bindReciever create and register a fresh receiver.
		isReceiverBound = false;
	}
}
