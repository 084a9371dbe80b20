// Stand-in for Google Maps' LatLng: the maps library is served only for androidx, not for the support
// Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
