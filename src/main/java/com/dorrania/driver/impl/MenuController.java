/*
 * Builds the options menu for a map driver activity and handles its items: profile (only when
 * online), about, orientation toggle and logout. Every selection first stops the booking
 * orchestrator's timer and marks the next launch as user-controlled. The orientation dialog
 * restarts the timer only when cancelled. Confirming a toggle stores the new orientation in the
 * MyPreferences file and returns to sign-in. Logout clears local driver data before calling the
 * server's logout endpoint.
 */
package com.dorrania.driver.impl;

import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import State.DriverState;

import Utils.RESTClient;
import Utils.SecureVault;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuInflater;

import com.dorrania.driver.R;
import com.dorrania.driver.abstractions.MapDriverActivity;
import com.dorrania.driver.activity.About;
import com.dorrania.driver.activity.Home;
import com.dorrania.driver.activity.Profile;
import com.dorrania.driver.activity.SignIn;
import com.loopj.android.http.RequestParams;

public class MenuController {

	/**
	 * Counts confirmed toggles for this controller. Its parity decides whether the stored
	 * orientation is the opposite of currentOrientation or the same.
	 */
	private int toggleCount = 0;
	private MapDriverActivity activity;
	private CabBookingOrchestrator cabBookingOrchestrator;
	/**
	 * Static, so all instances share it, and each new controller overwrites it with its activity's
	 * requested orientation.
	 */
	static int currentOrientation=0;

	SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editPrefs;
	String orientation;

	public MenuController(MapDriverActivity activity, CabBookingOrchestrator cabBookingOrchestrator) {
		this.activity = activity;
		this.cabBookingOrchestrator = cabBookingOrchestrator;
		currentOrientation = activity.getRequestedOrientation();
		sharedPreferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		editPrefs = sharedPreferences.edit();
	}

	public void createMenu(Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
	}

	public void setMenuEventHandlers(int menuItemId) {
		// Runs before the switch, so the timer stops whichever item is chosen.
		cabBookingOrchestrator.stopTimer();
		activity.setStartNewActivityAsUserControlledFlow();
		
		switch (menuItemId) {
		case R.id.menu_item_profile:
			if(NetworkStateIntentReceiver.isOnline(activity))
			{
	            Intent profilePageIntent = new Intent(activity, Profile.class);
	            activity.startActivity(profilePageIntent);
			}
			else
			{
				new NeutralMessageBox().show(activity,
        				activity.getResources().getString(R.string.error_title),
        				activity.getResources().getString(R.string.wifi_disabled_title));
			}
			break;
		case R.id.menu_item_about:
			Intent aboutPageIntent = new Intent(activity, About.class);
			activity.startActivity(aboutPageIntent);
			break;
		case R.id.menu_item_orientation:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(R.string.orientation_change_title);
			alertDialog.setMessage(R.string.orientation_change_message);
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					
					cabBookingOrchestrator.stopTimer();
					setOrientationSharedPrefs();
					
					Intent signInIntent = new Intent(activity, SignIn.class);
					activity.startActivity(signInIntent);
					activity.finish();
				}
			});

			// Setting Negative "Cancel" Button
			alertDialog.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cabBookingOrchestrator.startTimer();
						}
					});

			// Showing Alert Dialog
			alertDialog.show();
			break;
		case R.id.menu_item_logout:
			performLogout();
			break;
		}
	}

	private void performLogout() {
		// Driver state, stored preferences and the global cache are reset before the request. If
		// logout fails, the error dialog appears but the local data is already gone.
		Home.DRIVER_STATE = DriverState.OffDuty;
		new SecureVault(activity).getDriverPreference().clear();
		GlobalCache.cleanDriverCache();
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
				activity.getString(R.string.logging_out_wait), false, false);
		new RESTClient().forDriver()
				.forUserLogout(GlobalCache.getDriver().id)
				.get(new RequestParams(),
						new RESTAsyncResponseHandler(activity) {

							@Override
							public void onSuccess(String response) {
								progressDialog.cancel();

								Intent intent = new Intent(activity,
										SignIn.class);
								// When a SignIn instance already exists in the task, CLEAR_TOP
								// removes the activities above it.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								activity.startActivity(intent);
								activity.finish();
							}

							@Override
							public void onFailure(Throwable e, String response) {
								progressDialog.cancel();

								NeutralMessageBox dialog = new NeutralMessageBox();
								dialog.show(
										activity,
										activity.getString(R.string.logout_error),
										activity.getString(R.string.logout_error_message)
												+ "\n"
												+ activity.getString(R.string.try_again));

							}
						});
	}
	
	/*
	 * Setting Shared Preferences - Orientation 
	 */
	private void setOrientationSharedPrefs() {
		// Example: starting from portrait, the first confirmation (count 1, odd) stores landscape
		// and the second (count 2) stores portrait again. A requested orientation that is neither
		// value leaves both orientation and the stored value unchanged, though commit still runs.
		toggleCount++;

		// Name of the orientation after toggling
		if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			if (toggleCount % 2 != 0) {
				orientation = "Portrait";
			} else {
				orientation = "Landscape";
			}
		} else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if (toggleCount % 2 != 0) {
				orientation = "Landscape";
			} else {
				orientation = "Portrait";
			}
		}

		// Store the orientation after toggling in Shared Preferences.
		if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			if (toggleCount % 2 != 0) {
				editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if (toggleCount % 2 != 0) {
				editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// commit writes synchronously, so the value is saved before the dialog handler starts
		// SignIn.
		editPrefs.commit();
	}
}
