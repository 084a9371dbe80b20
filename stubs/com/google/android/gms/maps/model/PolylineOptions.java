// Stand-in for Google Maps' PolylineOptions: the maps library is served only for androidx, not for
// the support Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;
    private float mWidth = 10;

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /**
     * The line width in screen pixels.
     */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
