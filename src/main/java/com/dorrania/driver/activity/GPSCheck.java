/*
 * Checks GPS before the app enters Home. If the GPS provider is off, it shows a message box whose
 * button opens the system location settings. Otherwise it starts Home and finishes itself. The
 * check runs in onCreate and again on every onResume, so returning from the settings screen with
 * GPS on moves straight to Home.
 */
package com.dorrania.driver.activity;

import Abstractions.AbstractActivity;
import Abstractions.NeutralMessageBox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;

public class GPSCheck extends AbstractActivity {

	private LocationManager locationManager;
	private SharedPreferences sharedPreferencesOrientation;

	public void onCreate(Bundle savedInstanceState) {
		
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
						"Orientation",
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.gps_check);
		Crittercism.leaveBreadcrumb("GPS check");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		checkProviderEnabled();
	}

	private void checkProviderEnabled() {
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The dialog's only action opens the location settings; this activity stays underneath for
		// the re-check in onResume.
		if (!gpsEnabled) {
			new NeutralMessageBox(
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).show(this, getString(R.string.gps_disabled_title),
					getString(R.string.gps_disabled_message));
		} else {
			startActivity(new Intent(this, Home.class));
			// finish removes this screen, so pressing back from Home does not land here.
			finish();
		}
	}

	@Override
	public void onResume() {
		checkProviderEnabled();
		super.onResume();
	}
	
	/**
	 * Back is swallowed, so this screen cannot be dismissed while it waits for GPS.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

}
