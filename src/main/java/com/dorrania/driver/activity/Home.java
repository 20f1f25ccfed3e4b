/*
 * Runs the driver's main map screen, from loading the driver to handling cab requests. onCreate
 * gets the driver from GlobalCache, or fetches it by the stored DRIVERID and caches it, then calls
 * setUpHome. setUpHome prepares the wake lock, map and bottom bar, then resolves any journey left
 * in progress before setUpHomePage builds the request flow, listeners and broadcast handlers. The
 * static DRIVER_STATE must be set before setUpHomePage, because it decides whether the request
 * timer starts and whether journey screens are restored. onResume and onPause pair up the wake
 * lock, the network receiver and the isActivityOnTop flag.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import Entity.AppVersion;
import Entity.Driver;
import Entity.Journey;

import State.DriverState;

import Utils.EntityDeserializer;
import Utils.MapHelper;
import Utils.RESTClient;
import Utils.SecureVault;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.abstractions.MapDriverActivity;
import com.dorrania.driver.impl.CabBookingOrchestrator;
import com.dorrania.driver.impl.CabRequestAggregator;
import com.dorrania.driver.impl.CabRequestController;
import com.dorrania.driver.impl.JourneyStateHandler;
import com.dorrania.driver.impl.MapController;
import com.dorrania.driver.impl.MenuController;
import com.dorrania.driver.impl.NetworkStateIntentReceiver;
import com.dorrania.driver.notifications.BroadcastRegistrationManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

public class Home extends MapDriverActivity {

	/**
	 * Set to true in onResume and to false in onPause, so it reflects whether this screen is in
	 * the foreground.
	 */
	public static boolean isActivityOnTop = true;

	/**
	 * Shared driver state: set by the state check and the duty buttons, and read by
	 * setUpCabRequestFlow, checkDriverStateAndHandle and onResume.
	 */
	public static DriverState DRIVER_STATE;

	private CabBookingOrchestrator cabBookingOrchestrator;
	private CabRequestAggregator cabRequestAggregator;
	private CabRequestController cabRequestController;
	private JourneyStateHandler journeyStateHandler;
	private MapController mapController;
	private MenuController menuController;

	private SharedPreferences sharedPreferencesOrientation;

	private GoogleMap mMap;
	private PowerManager.WakeLock mWakeLock;
	private BroadcastReceiver networkStateIntentReceiver;
	private BroadcastRegistrationManager broadcastRegistrationManager;
	/**
	 * Guards bindReciever so the connectivity receiver is registered at most once until
	 * unbindReciever runs.
	 */
	private boolean isReceiverBound = false;
	/**
	 * Installed version code, filled by checkAppVersion and compared with the server's version.
	 */
	private Integer versionCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation comes from the "MyPreferences" store and falls back to landscape when no
		// "Orientation" entry exists.
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		setContentView(R.layout.home);
		Crittercism.leaveBreadcrumb("Home");
		// If no driver is cached, setup waits for the REST callback, so every field built by
		// setUpHome stays null until the response arrives; onResume checks for null for this
		// reason.
		if (GlobalCache.getDriver() != null) {
			setUpHome();
		} else {
			new RESTClient().forDriver().forId(new SecureVault(this).getDriverPreference().getString("DRIVERID"))
					.get(new RequestParams(), new RESTAsyncResponseHandler(this) {
						@Override
						public void onSuccess(String response) {
							GlobalCache.setDriver(EntityDeserializer.getObjectFor(response, Driver.class));
							setUpHome();
						}
					});
		}
	}

	/**
	 * Order matters: the map must exist before setUpHomePage builds controllers that take
	 * mapController and mMap, and setUpBottomBar needs the cached driver.
	 */
	private void setUpHome() {
		setUpScreenDisplay();
		setUpMap();
		setUpBottomBar();
		checkForPreviousStateAndHandle();
	}

	/**
	 * Only creates the wake lock; onResume acquires it and onPause releases it.
	 */
	private void setUpScreenDisplay() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Home");
	}

	/**
	 * With a journey-in-progress key, asks the server for this driver's state; with no key, goes
	 * straight to the waiting state and setUpHomePage.
	 */
	private void checkForPreviousStateAndHandle() {
		if (new SecureVault(this).getDriverPreference().containsJourneyInProgressKey()) {
			final ProgressDialog progressDialog = ProgressDialog.show(Home.this, "", getString(R.string.resolving_state), false, false);
			new RESTClient().forDriver().getState(GlobalCache.getDriver().id)
					.get(new RESTAsyncResponseHandler(this, progressDialog) {
						@Override
						public void onSuccess(String response) {
							Journey journey = EntityDeserializer.getObjectFor(response, Journey.class);
							// A null journey and a failed request both reset to WaitingForRequests
							// and remove the key, so the next launch skips this request.
							if (journey != null) {
								GlobalCache.setJourney(journey);
								journeyStateHandler = new JourneyStateHandler(Home.this, progressDialog);
								journeyStateHandler.handle();
							} else {
								Home.DRIVER_STATE = DriverState.WaitingForRequests;
								new SecureVault(Home.this).getDriverPreference().removeJourneyInProgressKey();
							}
							// Runs after JourneyStateHandler.handle, so setUpCabRequestFlow and
							// checkDriverStateAndHandle see whatever DRIVER_STATE holds at that
							// point.
							setUpHomePage();
							progressDialog.cancel();
						}

						@Override
						public void onFailure(Throwable throwable, final String response) {
							Home.DRIVER_STATE = DriverState.WaitingForRequests;
							new SecureVault(Home.this).getDriverPreference().removeJourneyInProgressKey();
							setUpHomePage();
							progressDialog.cancel();
						}
					});
		} else {
			Home.DRIVER_STATE = DriverState.WaitingForRequests;
			setUpHomePage();
		}
	}

	/**
	 * setUpCabRequestFlow must come first: the click listeners and BroadcastRegistrationManager
	 * use cabBookingOrchestrator and cabRequestController.
	 */
	private void setUpHomePage() {
		setUpCabRequestFlow();
		setOnClickListeners();
		setUpCurrentLocation();
		setUpBroadcastReceivers();
		checkDriverStateAndHandle();
	}

	/**
	 * Rebuilds the journey screens only when a journey is cached and the state is RequestAccepted
	 * or Arrived; Arrived replays the created step and then the arrived step.
	 */
	private void checkDriverStateAndHandle() {
		if (GlobalCache.getJourney() != null && (Home.DRIVER_STATE == DriverState.RequestAccepted || Home.DRIVER_STATE == DriverState.Arrived)) {
			cabRequestController.handleCreatedState(cabBookingOrchestrator);
			if (Home.DRIVER_STATE == DriverState.Arrived) {
				cabRequestController.handleArrivedState();
			}
		}
	}

	private void setUpBroadcastReceivers() {
		broadcastRegistrationManager = new BroadcastRegistrationManager(this, cabRequestController, cabBookingOrchestrator);
		broadcastRegistrationManager.registerAllHandlers();
	}

	private void setUpMap() {
		mMap = MapHelper.setAndReturnMap(this, R.id.mapView, 4);
		mapController = new MapController(this, mMap);
	}

	/**
	 * The aggregator and controller are built before the orchestrator that takes both; the timer
	 * starts only in WaitingForRequests, so OffDuty or a restored journey leaves it stopped.
	 */
	private void setUpCabRequestFlow() {
		cabRequestAggregator = new CabRequestAggregator(this);
		cabRequestController = new CabRequestController(this, mapController, mMap);
		cabRequestController.setUpEventHandlers();
		cabBookingOrchestrator = new CabBookingOrchestrator(this, cabRequestController, cabRequestAggregator);
		if (Home.DRIVER_STATE == DriverState.WaitingForRequests) {
			cabBookingOrchestrator.startTimer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// menuController is created here, so onOptionsItemSelected depends on the menu having been
		// created first.
		menuController = new MenuController(this, cabBookingOrchestrator);
		menuController.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		menuController.setMenuEventHandlers(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		isActivityOnTop = true;
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		checkAppVersion();
		setStartNewActivityAsSystemFlow();
		super.onResume();
		bindReciever();
		// cabBookingOrchestrator is null while the driver is still loading, so the timer restarts
		// only after setup has finished and while waiting for requests.
		if (cabBookingOrchestrator != null && Home.DRIVER_STATE == DriverState.WaitingForRequests) {
			cabBookingOrchestrator.startTimer();
		}
		if (broadcastRegistrationManager != null) {
			broadcastRegistrationManager.showCancellationDialogIfPresent();
		}
	}

	/**
	 * The empty body ignores the back button, so the driver cannot leave Home with it.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setOnClickListeners() {
		findViewById(R.id.ll_off_duty).setVisibility(View.VISIBLE);
		// Going off duty sets OffDuty, stops the timer, swaps the duty panels and notifies the
		// server; both callbacks are empty, so the server's answer is not acted on.
		findViewById(R.id.btn_off_duty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Home.DRIVER_STATE = DriverState.OffDuty;
				cabBookingOrchestrator.stopTimer();
				findViewById(R.id.ll_off_duty).setVisibility(View.GONE);
				findViewById(R.id.ll_on_duty).setVisibility(View.VISIBLE);
				new RESTClient().forDriver().forOffDuty().get(new RequestParams(), new RESTAsyncResponseHandler(Home.this) {
					@Override
					public void onSuccess(String response) {
					}

					@Override
					public void onFailure(Throwable throwable, final String response) {
					}
				});
			}
		});
		findViewById(R.id.btn_on_duty).setOnClickListener(new View.OnClickListener() {
			// Going on duty undoes the off-duty steps and sends the map's current location through
			// mapController.
			@Override
			public void onClick(View view) {
				Home.DRIVER_STATE = DriverState.WaitingForRequests;
				cabBookingOrchestrator.startTimer();
				findViewById(R.id.ll_off_duty).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_on_duty).setVisibility(View.GONE);
				mapController.pushDriverLocation(mMap.getMyLocation());
			}
		});
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Home.this.openOptionsMenu();
			}
		});
	}

	private void setUpCurrentLocation() {
		// A single listener serves all three current-location icons and recenters the camera only
		// when the map has a location fix.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Location currentLocation = mMap.getMyLocation();
				if (currentLocation != null) {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(),
							currentLocation.getLongitude())));
				}
			}
		};
		findViewById(R.id.iv_current_location_off_duty).setOnClickListener(onClickListener);
		findViewById(R.id.iv_current_location_on_duty).setOnClickListener(onClickListener);
		findViewById(R.id.iv_current_location_cancel).setOnClickListener(onClickListener);
	}

	private void setUpBottomBar() {
		findViewById(R.id.driver_details).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.driver_name)).setText(GlobalCache.getDriver().firstName + " " + GlobalCache.getDriver().lastName);
		((TextView) findViewById(R.id.vehicle_reg_number)).setText(GlobalCache.getDriver().currentCar.carNumber);
		// A rating of exactly 0.0 hides the bar; any other rating is shown in a disabled,
		// read-only bar.
		if (GlobalCache.getDriver().rating == 0.0) {
			findViewById(R.id.driver_rating_bar).setVisibility(View.INVISIBLE);
		} else {
			((RatingBar) findViewById(R.id.driver_rating_bar)).setRating((float) GlobalCache.getDriver().rating);
			findViewById(R.id.driver_rating_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.driver_rating_bar).setEnabled(false);
		}
		// Car types are matched by substring and each check runs on its own, so the last match
		// wins: a type containing both "Van" and "Sedan" shows white_taxi. If nothing matches, the
		// layout's default image stays.
		String driver_type = GlobalCache.getDriver().currentCar.carType;
		if (driver_type.contains("Taxi amarillo")) {
			((ImageView) findViewById(R.id.driver_vehicle_img)).setImageResource(R.drawable.yellow_taxi);
		}
		if (driver_type.contains("Van")) {
			((ImageView) findViewById(R.id.driver_vehicle_img)).setImageResource(R.drawable.van);
		}
		if (driver_type.contains("Camioneta")) {
			((ImageView) findViewById(R.id.driver_vehicle_img)).setImageResource(R.drawable.suv);
		}
		if (driver_type.contains("Sedan")) {
			((ImageView) findViewById(R.id.driver_vehicle_img)).setImageResource(R.drawable.white_taxi);
		}

	}

	/**
	 * Compares the installed version code with the latest version the server reports for
	 * "ANDROID_DRIVER". For example, installed 12 and server 13 shows the upgrade box, whose
	 * button opens app_link; equal versions or a failed request show nothing.
	 */
	private void checkAppVersion() {
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new RESTClient().getAppVersion().forApplication("ANDROID_DRIVER").get(new RESTAsyncResponseHandler(Home.this) {
			@Override
			public void onSuccess(String string) {
				AppVersion versionObject = EntityDeserializer.getObjectFor(string, AppVersion.class);
				if (versionObject != null && versionCode < versionObject.version) {
					new NeutralMessageBox(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Home.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_link))));
						}
					}).show(Home.this, getString(R.string.warning), getString(R.string.warning_message_for_upgradation));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}

	/**
	 * Registers NetworkStateIntentReceiver for connectivity changes; onResume calls this, and the
	 * flag stops a second registration.
	 */
	public void bindReciever() {
		if (!isReceiverBound) {
			isReceiverBound = true;
			networkStateIntentReceiver = new NetworkStateIntentReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateIntentReceiver, filter);
		}
	}

	/**
	 * Clears the flag after unregistering, so the next onResume registers a new receiver.
	 */
	public void unbindReciever() {
		isReceiverBound = true;
		unregisterReceiver(networkStateIntentReceiver);
		isReceiverBound = false;
	}

	@Override
	public void onPause() {
		// Releases the screen-dim wake lock while Home is paused, so the screen is not held on in
		// the background.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		isActivityOnTop = false;
		unbindReciever();
		super.onPause();
	}
}
