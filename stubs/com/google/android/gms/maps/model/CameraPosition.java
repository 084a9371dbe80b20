// Stand-in for Google Maps' CameraPosition: the maps library is served only for androidx, not for the
// support Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
