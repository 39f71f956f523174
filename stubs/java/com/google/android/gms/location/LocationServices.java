// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
// provider hands on to the platform android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final Map<LocationListener, android.location.LocationListener> forwarders =
                new HashMap<LocationListener, android.location.LocationListener>();

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // The newest fix of the two providers, or null when neither has one.
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // As Play services: no reading on a client that is not connected.
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Location best = null;
            for (String provider : providers) {
                try {
                    Location l = manager(client).getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (RuntimeException e) {
                    // provider missing or not permitted
                }
            }
            return best;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            forwarders.put(listener, forwarder);
            for (String provider : providers) {
                try {
                    // Only the fastest interval is used, as the platform's minimum time, with no
                    // minimum distance. The request's interval and priority are ignored, unlike
                    // Play services, which schedules updates and picks sources by them.
                    manager(client).requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                            forwarder, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // provider missing or not permitted
                }
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
        }
    };
}
