/*
 * Startup screen that checks connectivity and Google Play services before handing off to SignIn.
 * onCreate applies the stored orientation and uses the gps_check layout. It runs checkInternet,
 * passes the app's version name to Crittercism, and registers a receiver for DISPLAY_MESSAGE
 * broadcasts, which onDestroy unregisters. checkInternet runs again on every resume until it has
 * once found a connection. After that it either reports missing Play services or moves to SignIn
 * when device registration returns false. Without a connection it offers the wireless settings,
 * and returning from there retries the check.
 */
package com.dorrania.driver.activity;

import Abstractions.NeutralMessageBox;

import Utils.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AbstractActivity {
	TextView mDisplay;
	/**
	 * Latches true after the first connected check, so later calls do nothing, including the case
	 * where Play services were missing.
	 */
	private boolean checkInternetPassedOnce = false;
	private SharedPreferences sharedPreferencesOrientation;
	private String version;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.gps_check);

		checkInternet();

		try {
			// If the package lookup fails, version stays null and the Crittercism config carries
			// no customVersionName.
			version = SplashScreen.this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		JSONObject crittercismConfig = new JSONObject();
		try {
			crittercismConfig.put("customVersionName", version);
		} catch (JSONException e) {
		}
		Crittercism
				.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID",
						crittercismConfig);

		mDisplay = (TextView) findViewById(R.id.display);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"DISPLAY_MESSAGE"));

	}

	/**
	 * Any result other than SUCCESS, such as missing or outdated services, counts as unavailable.
	 */
	private boolean checkGooglePlayService() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

	public void checkInternet() {
		if (!checkInternetPassedOnce) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				checkInternetPassedOnce = true;
				if (!checkGooglePlayService()) {
					new NeutralMessageBox(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show(this, getString(R.string.play_services_error_title), getString(R.string.play_services_error));
				} else if (!Notification.registerDeviceIfNotAlreadyRegistered(this)) {
					// Reached only when registerDeviceIfNotAlreadyRegistered returns false; when
					// it returns true this method starts nothing.
					startActivity(new Intent(this, SignIn.class));
					finish();
				}
			} else {
				// The dialog's button opens the wireless settings screen. Coming back resumes this
				// activity, and onResume runs the check again.
				NeutralMessageBox box = new NeutralMessageBox(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);
							}
						});
				box.show(this, getString(R.string.wifi_disabled_title),
						getString(R.string.wifi_disabled));
			}
		}
	}

	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any DISPLAY_MESSAGE broadcast sets the display to the fixed gcm_error text.
			String newMessage = intent.getExtras().getString("message");

			mDisplay.setText(getText(R.string.gcm_error));
		}
	};

	@Override
	public void onResume() {
		// Retries the connectivity check each time the screen returns to the front, for example
		// after the driver enables Wi-Fi.
		checkInternet();
		super.onResume();
	}
}
