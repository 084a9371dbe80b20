// Stand-in for Google Maps' CameraUpdate: the maps library is served only for androidx, not for the
// support Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target with a zoom, or bounds to fit with an edge padding, inside the map
 * (width and height 0) or inside a box of the given size.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
