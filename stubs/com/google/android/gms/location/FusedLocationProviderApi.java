// Stand-in for Google Play services' fused location API: Play services is a device service that can't
// be had here, so requests go to the platform LocationManager's GPS provider instead.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<>();

    FusedLocationProviderApi() {}

    /**
     * Updates arrive on the main thread.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        mForwarders.put(listener, forwarder);
        // Only the interval and the smallest displacement reach the platform GPS provider, on the
        // main looper, whereas the Play services fused provider blends several sources and uses
        // the calling thread's looper.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval,
                request.mSmallestDisplacement, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
