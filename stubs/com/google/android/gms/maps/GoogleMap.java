// Stand-in for Google Maps' GoogleMap: the maps library is served only for androidx, not for the
// support Fragment this app uses. This one keeps the markers, polylines, padding and camera it is
// given and draws them on a plain background, projecting latitude and longitude linearly.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int MAP_COLOR = 0xffe8e4dc;
    private static final float MAX_ZOOM = 21;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mView;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom;
    private OnMapLoadedCallback mLoadedCallback;

    private final Runnable mDeliverLoaded = new Runnable() {
        @Override
        public void run() {
            OnMapLoadedCallback callback = mLoadedCallback;
            mLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        }
    };

    GoogleMap() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The view the fragment shows. The loaded callback waits for its layout.
     */
    View createView(Context context) {
        mView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas, getWidth(), getHeight());
            }
        };
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLoadedCallback != null) {
                    mHandler.post(mDeliverLoaded);
                }
            }
        });
        return mView;
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        invalidate();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        invalidate();
    }

    /**
     * Called once, on the main thread, when the map's view is laid out (at once if it already is).
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        if (callback != null && mView != null && ViewCompat.isLaidOut(mView)) {
            mHandler.post(mDeliverLoaded);
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            mTarget = update.target;
            mZoom = update.zoom;
        } else {
            // The bounds are fitted into the given box, or else into the map minus its padding,
            // both less the update's padding on every side.
            int width = update.width;
            int height = update.height;
            if (width == 0) {
                width = mView.getWidth() - mPaddingLeft - mPaddingRight;
                height = mView.getHeight() - mPaddingTop - mPaddingBottom;
            }
            width = Math.max(1, width - 2 * update.padding);
            height = Math.max(1, height - 2 * update.padding);
            LatLngBounds bounds = update.bounds;
            double pixelsPerDegree = Math.min(width / (bounds.northeast.longitude - bounds.southwest.longitude),
                    height / (bounds.northeast.latitude - bounds.southwest.latitude));
            mTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            mZoom = (float) Math.min(MAX_ZOOM, Math.log(pixelsPerDegree * 360 / 256) / Math.log(2));
        }
        invalidate();
    }

    /**
     * Moves at once; the callback, if any, hears that the move has finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mZoom);
    }

    /**
     * Draws the map, the size of its view, into a bitmap handed over on the main thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mView.getWidth()), Math.max(1, mView.getHeight()), Bitmap.Config.ARGB_8888);
                drawMap(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void invalidate() {
        if (mView != null) {
            mView.invalidate();
        }
    }

    /**
     * The camera target sits at the centre of the map minus its padding; 256 pixels span the
     * world's 360 degrees at zoom 0, twice as many at each zoom step.
     */
    private void drawMap(Canvas canvas, int width, int height) {
        canvas.drawColor(MAP_COLOR);
        float centerX = (mPaddingLeft + width - mPaddingRight) / 2f;
        float centerY = (mPaddingTop + height - mPaddingBottom) / 2f;
        double pixelsPerDegree = 256 * Math.pow(2, mZoom) / 360;

        for (PolylineOptions polyline : mPolylines) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) (centerX + (points.get(i).longitude - mTarget.longitude) * pixelsPerDegree);
                float y = (float) (centerY - (points.get(i).latitude - mTarget.latitude) * pixelsPerDegree);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mLinePaint.setColor(polyline.getColor());
            mLinePaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, mLinePaint);
        }

        for (MarkerOptions marker : mMarkers) {
            Bitmap icon = marker.getIcon().getBitmap(mView.getContext());
            float x = (float) (centerX + (marker.getPosition().longitude - mTarget.longitude) * pixelsPerDegree);
            float y = (float) (centerY - (marker.getPosition().latitude - mTarget.latitude) * pixelsPerDegree);
            canvas.drawBitmap(icon, x - marker.getAnchorU() * icon.getWidth(), y - marker.getAnchorV() * icon.getHeight(), null);
        }
    }
}
