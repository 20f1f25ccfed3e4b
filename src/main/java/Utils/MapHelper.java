/*
 * Static helpers for location and Google Maps. One picks the device's most accurate last known
 * fix, and one turns a coordinate into a street address. One computes the zoom level that fits a
 * given width in km across the screen. setAndReturnMap combines the fix and the zoom to centre a
 * map fragment's camera, retrying once after MapsInitializer. It then applies fixed UI settings.
 */
package Utils;

import Abstractions.NeutralMessageBox;

import Entity.Coordinate;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.Display;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapHelper
{
	public static Coordinate getLocation(Context context)
	{

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// All providers are queried, and any without a stored fix returns null and is skipped.
		List<String> providers = locationManager.getAllProviders();
		Location bestLocation = null;

		for (String provider : providers)
		{
			Location l = locationManager.getLastKnownLocation(provider);
			if (l == null)
			{
				continue;
			}
			// A smaller getAccuracy value is a tighter radius in metres, so the most precise fix
			// wins.
			if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
			{
				bestLocation = l;
			}
		}
		// With no fix from any provider, the result is (0, 0) rather than null.
		return bestLocation != null ? new Coordinate(bestLocation.getLatitude(), bestLocation.getLongitude()) : new Coordinate(0.00, 0.00);
	}

	public static String getAddressForLocation(double latitude, double longitude, String addressNotAvailableString,Context context)
	{
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = new ArrayList<>();
		try
		{
			// Without a geocoder backend the list stays empty and the fallback string is returned.
			if (Geocoder.isPresent()) addresses = geocoder.getFromLocation( latitude,  longitude,1);
			// A result counts only if its first address has a non-empty street name.
			if (addresses == null || addresses.size() == 0 || addresses.get(0).getThoroughfare() == null ||addresses.get(0).getThoroughfare().isEmpty())
			{
				return addressNotAvailableString;
			}
			else
			{
				String address=new String ();
				Address addres = addresses.get(0);
				for (int i = 0; i <= addres.getMaxAddressLineIndex(); i++)
				{
					// Every line, the last included, is followed by ", ". For example, lines "A"
					// and "B" give "A, B, ".
					address += addres.getAddressLine(i) + ", ";
				}
				return address;
			}
		}
		catch (Exception exception)
		{
		}
		// Any exception from the geocoder, such as an I/O failure, also ends here with the
		// fallback string.
		return addressNotAvailableString;
	}
	
	/**
	 * Each step doubles worldWidthInPixels, which halves the span
	 * screenWidth*(earthCircumferenceInMetres/worldWidthInPixels) across the screen. The first zoom
	 * where the span fits the request is returned. For example, 1080 px and 10 km give zoom 16.
	 */
	public static int getZoomLevelFor(int requiredMapWidthInKm,Activity context)
	{
		 Display display = context.getWindowManager().getDefaultDisplay();
		    int screenWidth = display.getWidth();
		// At zoom 1 the whole world is 256 pixels wide, and each further level doubles that.
		double worldWidthInPixels = 256;   
		double earthCircumferenceInMetres = 40075004;  
		int zoom = 1; 
		while ( (screenWidth * (earthCircumferenceInMetres / worldWidthInPixels)) > (requiredMapWidthInKm*1000) ) 
		{ 
			zoom++; 
			worldWidthInPixels=worldWidthInPixels*2;
		} 
		return zoom;
	}

	public static GoogleMap setAndReturnMap( FragmentActivity context, int mapId,int requiredMapWidthInKm)
	{

		GoogleMap mMap; // Might be null if Google Play services APK is not available.
		Coordinate coordinate = getLocation(context);
		// The view with mapId must be a SupportMapFragment, or the cast throws.
		SupportMapFragment mapFragment = ((SupportMapFragment) context.getSupportFragmentManager().findFragmentById(mapId));
		// getMap may return null, which makes the first animateCamera throw and sends control into
		// the retry.
		mMap = mapFragment.getMap();
		try
		{
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.latitude, coordinate.longitude), getZoomLevelFor(requiredMapWidthInKm, context)));
		}
		catch (Exception e)
		{
			try
			{
				// The maps system is initialised once, then the same camera move is tried again.
				MapsInitializer.initialize(context);
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.latitude, coordinate.longitude), getZoomLevelFor(requiredMapWidthInKm, context)));
			}
			catch (Exception e2)
			{
				// The error text is looked up by resource name at runtime, so the app must define
				// map_initialization_error.
				new NeutralMessageBox().show(context, "Error", context.getResources().getString(
						context.getResources().getIdentifier("map_initialization_error", "string", context.getPackageName())));
			}
		}
		// These UI settings are applied even when both animation attempts failed, if there is a map.
		if (mMap != null)
		{
		// The my-location layer is drawn, but its button, the compass, zoom controls and rotation
		// are turned off.
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		}
		return mMap;
	}

}
