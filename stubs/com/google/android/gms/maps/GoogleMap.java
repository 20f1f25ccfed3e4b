// Stand-in for the Maps API's GoogleMap: a map that draws nothing. It keeps markers and the
// camera, takes "my location" from LocationManager's GPS provider, and reports taps
// (see SupportMapFragment) at the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Location myLocation;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private final android.location.LocationListener gpsListener = location -> {
        myLocation = location;
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, unlike the Maps API, which animates the move.
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener,
                    Looper.getMainLooper());
        } else {
            locationManager.removeUpdates(gpsListener);
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    void tap() {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(camera.target);
        }
    }
}
