/*
 * An unbound service that collects high-accuracy location fixes from the Play services client and
 * uploads them in batches as a journey path. onCreate builds the client and resolves the journey
 * id, onStart connects, and onConnected requests updates. Each fix is queued, and once ten or more
 * are waiting and a journey id is known, the queue is drained into one POST. A failed upload
 * returns its batch to the queue, and onDestroy flushes what remains and clears the stored journey
 * id.
 */
package com.dorrania.driver.impl;

import Abstractions.BroadcastManager;
import Abstractions.GlobalCache;

import Entity.Coordinate;

import Utils.ParamsBuilder;
import Utils.RESTClient;
import Utils.SecurePreferences;
import Utils.SecureVault;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.dorrania.driver.notifications.NotificationMessages;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationBackgroundService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Both the interval and the fastest interval are 1000 ms, so fixes arrive about once a second
	 * and a ten-fix batch fills in roughly ten seconds.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(1000) // 1 second
			.setFastestInterval(1000) // 1 second
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private Queue<Coordinate> coordinates = new ConcurrentLinkedQueue<Coordinate>();
	/**
	 * Each coordinate becomes six semicolon-separated fields ending in a pipe
	 * (lat;lon;alt;time;accuracy;provider|), and these are concatenated into one trail string.
	 */
	private String COORDINATE_STRING_FORMAT  = "%s;%s;%s;%s;%s;%s|";
	
	private LocationClient mLocationClient;
	private SecurePreferences driverPreference;
	private String journeyId  = "";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		mLocationClient = new LocationClient(getApplicationContext(), this, this);
		journeyId = getJourneyId();
		super.onCreate();
	}

	/**
	 * Prefers the cached journey and persists its id under JOURNEY_ID, so a service restarted with
	 * an empty cache can still recover the id. With neither source it returns the empty string,
	 * which blocks every upload. It also sets driverPreference, which onDestroy uses.
	 */
	public String getJourneyId() {
		this.driverPreference = new SecureVault(this).getDriverPreference();
		String journeyId;
		if (GlobalCache.getJourney() != null) {
			journeyId = Integer.toString(GlobalCache.getJourney().id);
			driverPreference.put("JOURNEY_ID", journeyId);
		} else if(driverPreference.containsKey("JOURNEY_ID"))
		{
			journeyId = driverPreference.getString("JOURNEY_ID");
		} else {
			journeyId = "";
		}
		return journeyId;
	}

	@Override
	public void onDestroy() {
		mLocationClient.disconnect();
		// The final flush must run before journeyId is cleared, because an empty id skips the
		// upload.
		sendCoordinatesBeforeDestruction();
		driverPreference.removeValue("JOURNEY_ID");
		journeyId = "";
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mLocationClient.connect();
	}

	public void sendCoordinatesBeforeDestruction()
	{
		// Unlike the periodic path, this has no ten-fix minimum and ignores the in-progress flag.
		// The outcome of this last upload is discarded.
		if (!coordinates.isEmpty()
				&& !journeyId.equals("")) {

			final ArrayList<Coordinate> coordinatesToSend = new ArrayList<Coordinate>();
			while (!coordinates.isEmpty()) {
				coordinatesToSend.add(coordinates.poll());
			}

			new RESTClient().forJourney().forJourneyPaths()
			.post(getParams(coordinatesToSend), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {

				}

				@Override
				public void onFailure(Throwable e, String response) {

					}
			});
		}
	}
	boolean isNetworkCallInProgress;
	@Override
	public void onLocationChanged(Location location) {
		coordinates.offer(new Coordinate(location.getLatitude(), location
				.getLongitude(), location.getAltitude(), new Date().getTime(),
				location.getAccuracy(), location.getProvider()));
		if (!isNetworkCallInProgress)
			saveCoordinatesIfPossible();
	}

	private synchronized void saveCoordinatesIfPossible() {
		// Rechecked inside the synchronized method so that only one batch is in flight. Both
		// callbacks reset the flag.
		if (!isNetworkCallInProgress
				&& coordinates.size() >= 10
				&& !journeyId.equals("")) {
			isNetworkCallInProgress = true;
			final ArrayList<Coordinate> coordinatesToSend = new ArrayList<Coordinate>();
			while (!coordinates.isEmpty()) {
				coordinatesToSend.add(coordinates.poll());
			}

			new RESTClient().forJourney().forJourneyPaths()
					.post(getParams(coordinatesToSend), new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String response) {
							coordinatesToSend.clear();
							isNetworkCallInProgress = false;
						}

						@Override
						public void onFailure(Throwable e, String response) {
							// The failed batch goes back behind any fixes queued meanwhile. The
							// queue then holds at least ten, so the next fix retries it.
							coordinates.addAll(coordinatesToSend);
							coordinatesToSend.clear();
							isNetworkCallInProgress = false;

						}
					});
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (!connectionResult.isSuccess()) {
			new BroadcastManager(
					NotificationMessages.GOOGLE_PLAY_CLIENT_CONNECTION_FAILED)
					.sendBroadcast(getApplicationContext());
		}

	}

	@Override
	public void onConnected(Bundle arg0) {
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	private RequestParams getParams(ArrayList<Coordinate> coordinates) {
		StringBuilder gpsTrailBuilder = new StringBuilder();
		for (Coordinate coordinate : coordinates) {
			gpsTrailBuilder.append(String.format(COORDINATE_STRING_FORMAT, coordinate.latitude,
					coordinate.longitude, coordinate.altitude,
					coordinate.timeStamp, coordinate.accuracy,
					coordinate.provider));
		}

		// This timestamp is the send time, separate from each coordinate's capture time in the
		// trail.
		return new ParamsBuilder().add("id", journeyId)
				.add("gpsTrail", gpsTrailBuilder.toString())
				.add("timestamp", Long.toString(new Date().getTime()))
				.getParams();
	}
}
