// Stand-in for Google Play services' LocationClient: connects at once and takes its fixes
// from LocationManager's GPS provider on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.GooglePlayServicesClient;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failureListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        // onConnected runs before connect() returns, unlike the real client's later callback;
        // failureListener is never used.
        callbacks.onConnected(null);
    }

    public void disconnect() {
        for (android.location.LocationListener l : listeners.values()) {
            locationManager.removeUpdates(l);
        }
        listeners.clear();
    }

    // A listener that is already registered keeps its registration, which takes the new request.
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        android.location.LocationListener l = listeners.computeIfAbsent(listener, k -> k::onLocationChanged);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, l,
                Looper.getMainLooper());
    }
}
