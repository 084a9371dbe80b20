// Stand-in for Google Play services' location LocationListener: Play services is a device service that
// can't be had here; updates come from the platform's GPS provider (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
