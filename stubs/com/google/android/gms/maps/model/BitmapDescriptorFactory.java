// Stand-in for Google Maps' BitmapDescriptorFactory: the maps library is served only for androidx, not
// for the support Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
