/*
 * Runs the screen a driver sees during a trip. On create it checks that a driver is cached,
 * sending the user to SignIn otherwise, marks the cached journey as started on the server, shows a
 * map that follows the device location and starts the background location service. The destination
 * button stops that service and branches on the car type: a "Taxi amarillo" car goes to
 * TaxiMeterFare with the current coordinates, while any other car creates a receipt, then sets the
 * journey to COMPLETED, then opens Receipt. Each server reply replaces the journey in GlobalCache.
 * A dim wake lock and a connectivity receiver are held between onResume and onPause.
 */
package com.dorrania.driver.activity;

import Abstractions.BroadcastHandler;
import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Coordinate;
import Entity.Journey;
import Entity.PaymentError;

import Utils.EntityDeserializer;
import Utils.MapHelper;
import Utils.ParamsBuilder;
import Utils.RESTClient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.LocationBackgroundService;
import com.dorrania.driver.impl.NetworkStateIntentReceiver;
import com.dorrania.driver.notifications.NotificationMessages;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

public class ActiveJourney extends FragmentActivity {
    private GoogleMap mMap;  
    Intent locationBackgroundService;
    AlertDialog googlePlayClientFailureDialogBox;
    BroadcastReceiver networkStateIntentReceiver;
    private SharedPreferences sharedPreferencesOrientation;
    /**
     * Created only in setUpScreenDisplay, which the SignIn path never reaches, so the lifecycle
     * methods check it for null.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * True when the linked car's type matches "Taxi amarillo", ignoring case; it selects the
     * fare-meter flow over the receipt flow.
     */
    private boolean isYellowTaxiFlow = false;
    /**
     * Keeps bindReciever from registering a second connectivity receiver when onResume runs again.
     */
    private boolean isReceiverBound = false;
    /**
     * Counts failed attempts to mark the journey started. Retries stop at 3, so at most 4 requests
     * are sent.
     */
    private int journeyStartedRetryCounter =0;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        
        sharedPreferencesOrientation = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        setContentView(R.layout.active_journey);
          Crittercism.leaveBreadcrumb("Active Journey");
        ((TextView)findViewById(R.id.tv_header_title)).setText(R.string.trip_information);
        
		// Listens for the location client connection-failed message; onDestroy unregisters this
		// receiver from LocalBroadcastManager.
		new BroadcastHandler(this).handle(googlePlayClientFailureReceiver, NotificationMessages.GOOGLE_PLAY_CLIENT_CONNECTION_FAILED);
		
        if(GlobalCache.getDriver() == null) { //first check if a driver is in the GlobalCache
    		startActivity(new Intent(this, SignIn.class));
    		// Finishing keeps this screen out of the back stack, and because the else branch is
    		// skipped, no map, service or listeners are set up.
    		finish();
        }
        else {
        	isYellowTaxiFlow = GlobalCache.getDriver().currentCar.carType.equalsIgnoreCase("Taxi amarillo");
        	
        	// Order matters: setUpMap assigns mMap before setOnClickListeners installs handlers
        	// that read it.
        	setUpScreenDisplay();
        	startJourney();
            setUpMap();
            setDetailsViewVisibility();
            setOnClickListeners();
        }
    }
    
    private void setUpScreenDisplay() {
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // The lock is only created here. onResume acquires it and onPause releases it, so the
	    // screen stays on, dimmed, while the trip screen is in front.
	    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Home");
    }
    
    private void startJourney() {
    	// No request is sent when the cached journey already has status "STARTED".
    	if(!GlobalCache.getJourney().status.equals("STARTED")) {
			RequestParams params = new ParamsBuilder().add("status", "STARTED")
					.getParams();
			new RESTClient().forJourney().forSetJourneyStatus().post(params, new RESTAsyncResponseHandler(ActiveJourney.this) {
				@Override
				public void onSuccess(String content) {
					GlobalCache.setJourney(EntityDeserializer.getObjectFor(content, Journey.class));
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// Trace: failures 1 to 3 raise the counter to 1, 2 and 3 and each calls
					// startJourney again; a fourth failure finds 3 < 3 false and stops without
					// reporting anything, since super.onFailure is not called.
					if(journeyStartedRetryCounter < 3) {
						journeyStartedRetryCounter++;
						startJourney();
					}
				}
			});
		}
    }

    private void setUpMap()  {
        mMap = MapHelper.setAndReturnMap(this, R.id.mapView, 4);
        
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				// Each new fix re-centres the camera on the driver with an animated move.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), MapHelper.getZoomLevelFor(4, ActiveJourney.this)));
			}
		});

        //Start the background location service; it is stopped (in setOnClickListeners()) when the driver gets to the destination.
        locationBackgroundService = new Intent(this, LocationBackgroundService.class);
        startService(locationBackgroundService);
    }
        
    private void setDetailsViewVisibility() {
        findViewById(R.id.ll_yellow_taxi).setVisibility(View.VISIBLE);
    }
    
	private void setOnClickListeners() {
		findViewById(R.id.btn_at_destination).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	stopService(locationBackgroundService);
	        	
	        	findViewById(R.id.btn_at_destination).setOnClickListener(null); //Disable the button so this is not done twice

	        	if(ActiveJourney.this.isYellowTaxiFlow) {	//Yellow Taxi flow.
                	// Prefers the map's own last fix; when the map has none, MapHelper.getLocation
                	// supplies the coordinate, so the 0 defaults are replaced in both branches.
                	Location location = mMap.getMyLocation();
                	double latitude = 0, longitude = 0;
                	
		        	if(location != null) {
		        		latitude = location.getLatitude();
		        		longitude = location.getLongitude();
		        	}
		        	else {
		        		Coordinate coordinate = MapHelper.getLocation(ActiveJourney.this);
		        		latitude = coordinate.latitude;
		        		longitude = coordinate.longitude;
		        	}
		        	
	                Intent intent = new Intent(ActiveJourney.this, TaxiMeterFare.class);
	                Bundle b = new Bundle();

	                b.putDouble("latitude", latitude);
	                b.putDouble("longitude", longitude);
	                intent.putExtras(b);
	                startActivity(intent);
	                // Finishing here means going back from the fare screen does not return to the
	                // trip.
	                finish();
                }
                else { //White taxi flow
                	handleWhiteCabReceiptFlow();
                }
	        }
	    });
		
		// Failure handlers call setOnClickListeners again to re-arm the destination button, so
		// this dialog is rebuilt on each of those calls too.
		googlePlayClientFailureDialogBox = new AlertDialog.Builder(this)
		.setTitle("Error")
		.setMessage(getString(R.string.location_client_failure))
		.setCancelable(false)
		.create();
	}
	
	/**
	 * Chains two requests. The first creates a receipt at the current location, and only on its
	 * success is the COMPLETED status posted. A failure at either step calls setOnClickListeners
	 * so the button, cleared on tap, works again.
	 */
	private void handleWhiteCabReceiptFlow() {
		final Location location = mMap.getMyLocation();
    	double latitude = 0, longitude = 0;
    	
    	if(location != null) {
    		latitude = location.getLatitude();
    		longitude = location.getLongitude();
    	}
    	else {
    		Coordinate coordinate = MapHelper.getLocation(this);
    		latitude = coordinate.latitude;
    		longitude = coordinate.longitude;
    	}
    	
    	//First create the receipt with the current location
    	RequestParams params = new ParamsBuilder()
							.add("latitude", Double.toString(latitude))
							.add("longitude", Double.toString(longitude))
							.add("description", MapHelper.getAddressForLocation(latitude, longitude, getString(R.string.address_not_available), this))
							.getParams();
		new RESTClient().forJourney().forWhiteCabCreateReceipt().post(params, new RESTAsyncResponseHandler(ActiveJourney.this)
		{
			@Override
			public void onSuccess(String content)
			{
				GlobalCache.setJourney(EntityDeserializer.getObjectFor(content, Journey.class));
				
				//Only after the receipt is created, we send the completed status.
				final ProgressDialog progressDialog = ProgressDialog.show(ActiveJourney.this, "", getString(R.string.loading_please), false, false);
				RequestParams params = new ParamsBuilder()
						.add("status", "COMPLETED")
						.getParams();
			
				new RESTClient().forJourney().forSetJourneyStatus().post(params, new RESTAsyncResponseHandler(ActiveJourney.this, progressDialog) {
					@Override
					public void onSuccess(String content) {
						progressDialog.cancel();
						GlobalCache.setJourney(EntityDeserializer.getObjectFor(content, Journey.class));
						startActivity(new Intent(ActiveJourney.this, Receipt.class));
						finish();
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						// Re-arms the destination button before the default failure handling runs.
						setOnClickListeners();
						
						super.onFailure(error, content);
					}
				});
			}					

			@Override
			public void onFailure(Throwable error, String content)
			{
				setOnClickListeners();
				
				// A body that parses as PaymentError is shown in a formatted payment message;
				// anything else goes to the default handler.
				PaymentError paymentError = EntityDeserializer.getObjectFor(content, PaymentError.class);
				
				if(paymentError != null) {
					String errorMessage = String.format(getString(R.string.payment_error_message), paymentError.message);
					new NeutralMessageBox().show(ActiveJourney.this, getString(R.string.payment_error_title), errorMessage);
				}
				else
					super.onFailure(error, content);
			}
		});
	}

	private final BroadcastReceiver googlePlayClientFailureReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	googlePlayClientFailureDialogBox.show();
        }
    };

	@Override 
	public void onBackPressed() { 
		// Back is swallowed, so the trip screen can only be left through the destination button.
		return;
	} 
	
	public void bindReciever() {
		if (!isReceiverBound)
		{
			isReceiverBound = true;
			// Each bind creates a fresh receiver instance, which unbindReciever later unregisters.
			networkStateIntentReceiver = new NetworkStateIntentReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkStateIntentReceiver, filter);
		}
	}
	
	public void unbindReciever() {
		isReceiverBound = true;
		unregisterReceiver(networkStateIntentReceiver);
		isReceiverBound = false;
	}

	@Override
	public void onPause() {
		
		// Releases only when held, because releasing a wake lock that is not held throws.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		
		unbindReciever();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		
		// Reacquires the lock each time the screen returns to the front.
		if (mWakeLock != null && !mWakeLock.isHeld())
			mWakeLock.acquire();
		
		super.onResume();
		bindReciever();
	}
	
	@Override
	public void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(googlePlayClientFailureReceiver);
		super.onDestroy();
	}
}
