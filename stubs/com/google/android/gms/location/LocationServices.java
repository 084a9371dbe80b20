// Stand-in for Google Play services' LocationServices: Play services is a device service that can't be
// had here; its fused location API forwards to the platform's GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}
}
