/*
 * Drives a GoogleMap for the driver's home screen. Each my-location change recentres the camera
 * and reports the position to the server. Customer pickup markers are added, and the customer's
 * name and rating are fetched and shown in the activity's views. The constructor installs the
 * location listener, so reporting starts as soon as the controller exists.
 */
package com.dorrania.driver.impl;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Customer;

import State.DriverState;

import Utils.EntityDeserializer;
import Utils.MapHelper;
import Utils.ParamsBuilder;
import Utils.RESTClient;

import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorrania.driver.R;
import com.dorrania.driver.activity.Home;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class MapController {

	private FragmentActivity activity;
	private GoogleMap mMap;
	
	public MapController(FragmentActivity activity, GoogleMap mMap) {
		this.activity = activity;
		this.mMap = mMap;
		setUpMap();
	}
	
	public void setUpMap() {
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				// If the current zoom is below MapHelper's level for argument 8, the camera
				// centres and zooms to the level for argument 4. Otherwise it only pans and keeps
				// the driver's zoom.
				if (mMap.getCameraPosition().zoom < (MapHelper.getZoomLevelFor(8, activity))) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), MapHelper.getZoomLevelFor(4, activity)));
				} else {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
				} 			
				pushDriverLocation(location);
			}
		});
		
	}
	
	public void pushDriverLocation(Location location) {
		// Nothing is sent while off duty, and the server's reply is ignored either way.
		if (Home.DRIVER_STATE != DriverState.OffDuty && location != null) {
			new RESTClient().forDriver()
			.forUpdateLocation(GlobalCache.getDriver().id)
			.put(this.getParams(location), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					
				}

				@Override	
				public void onFailure(Throwable e, String response) {
				}

			});
		}
	}
	
	private RequestParams getParams(Location location) {
		// Stays null when no journey is cached, and is passed to the builder as is.
		String customerId = null;
		if (GlobalCache.getJourney() != null) {
			customerId = Integer.toString(GlobalCache.getJourney().customerId);
		}
		
		ParamsBuilder paramsBuilder = new ParamsBuilder().add("carType", GlobalCache.getDriver().currentCar.carType)
				.add("latitude", Double.toString(location.getLatitude()))
				.add("longitude", Double.toString(location.getLongitude()))
				.add("customerId", customerId);
		return paramsBuilder.getParams();
	}
	
	public void addCustomerOnMap(Entity.Location customerLocation, int customerId) {
		mMap.addMarker(new MarkerOptions()
		.position(new LatLng(
				customerLocation.latitude,
				customerLocation.longitude))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.passenger_location_dorrania_icon)));
		// The marker and address show at once, while the name and rating arrive later from an
		// asynchronous customer lookup.
		setCustomerDetails(customerId, customerLocation);
	}
	
	private void setCustomerDetails(int customerId, Entity.Location customerLocation) {
		TextView customerAddress = (TextView) activity.findViewById(R.id.tv_customer_address); 
		customerAddress.setText(customerLocation.description); 
		new RESTClient().forCustomer()
		.forId(customerId)
		.get(new RequestParams(), new RESTAsyncResponseHandler(activity) {
			
			@Override
			public void onSuccess(String response) {
				// The customer is cached globally first, and the rating is then read back from
				// that cache.
				Customer customer = EntityDeserializer.getObjectFor(response, Customer.class);
				GlobalCache.setCustomer(customer);
				TextView customerName = (TextView) activity.findViewById(R.id.tv_customer_name); 
				customerName.setText(customer.getFullName());
				RatingBar ratingBar = (RatingBar) activity.findViewById(R.id.ratingBar);
				ratingBar.setRating((float)GlobalCache.getCustomer().rating);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				// An empty Customer is cached so later readers get an object, and the name and
				// rating views keep their previous text.
				GlobalCache.setCustomer(new Customer());
			}
		});
	}
	
	public void removeCustomerFromMap() {
		// Clears every marker and overlay on the map, not only the customer marker.
		mMap.clear();
	}
	
	public void setZoomGesturesEnabled(boolean isZoomGesturesEnabled) {
		mMap.getUiSettings().setZoomGesturesEnabled(isZoomGesturesEnabled);
	}
	
	
}
