// Stand-in for Google Play services' LocationRequest: Play services is a device service that can't be
// had here; the request is handed to the platform's GPS provider (see FusedLocationProviderApi).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;
    float mSmallestDisplacement;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    /**
     * Every request is served by the GPS provider, the high-accuracy source, so the priority
     * chooses nothing here.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
