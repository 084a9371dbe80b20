// Stand-in for Google Maps' BitmapDescriptor: the maps library is served only for androidx, not for
// the support Fragment this app uses, so the few map classes the app calls are written here.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int mResourceId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * The image, decoded from the drawable resource on first use.
     */
    public Bitmap getBitmap(Context context) {
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), mResourceId);
        }
        return mBitmap;
    }
}
