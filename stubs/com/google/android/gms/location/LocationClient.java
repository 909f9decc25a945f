// Stand-in for Google Play services' LocationClient (removed in Play services 6.5), handing on to
// android.location.LocationManager: connect() reports onConnected from the main thread, updates
// come from the GPS and network providers (whichever exist), throttled to the request's fastest
// interval. A location set through Robolectric's ShadowLocationManager.simulateLocation reaches it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    private final Runnable reportConnected = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            callbacks.onConnected(null);
        }
    };

    /**
     * failedListener is never stored or called, so a connection never fails here; the real client
     * reports failures through onConnectionFailed.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = callbacks;
    }

    @Override
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(reportConnected);
    }

    /** Like the real client: drops this client's location requests; onDisconnected is not called. */
    @Override
    public void disconnect() {
        handler.removeCallbacks(reportConnected);
        connecting = false;
        connected = false;
        for (android.location.LocationListener l : listeners.values()) {
            locationManager().removeUpdates(l);
        }
        listeners.clear();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** A listener already registered gets the new request in place of its old one. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager manager = locationManager();
        List<String> providers = manager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                // Only fastestInterval reaches LocationManager, as the minimum time between
                // updates. Interval and priority are ignored here, whereas in Play services
                // priority picks the accuracy and power use and interval sets the wanted update
                // rate.
                manager.requestLocationUpdates(provider, request.fastestInterval, 0f, forward,
                        Looper.getMainLooper());
            }
        }
        listeners.put(listener, forward);
    }

    public void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager().removeUpdates(forward);
        }
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
