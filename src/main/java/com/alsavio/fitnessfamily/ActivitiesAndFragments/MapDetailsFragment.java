/*
 * Shows one recorded workout's route on a Google map together with its distance, calories and
 * duration, and lets the user share a snapshot of the map. newInstance stores only the history and
 * owner IDs, and onCreateView resolves them through DataManager before building the map and the
 * text. addLines draws the route polylines and the start and finish markers and fills mapBounds,
 * which the share flow reuses to refit the camera. The share button is disabled until the map
 * reports it has loaded, and again from each tap until the snapshot is ready, so a snapshot is
 * only requested from a loaded map.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.MapShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class MapDetailsFragment extends Fragment {

    private FrameLayout mapContainer;
    private GoogleMap mGoogleMap;
    private ImageView back;
    private ImageView btnShare;

    private TextView kmCount;
    private TextView calCount;
    private TextView timeCount;

    private HistoryData mHistoryData;
    /**
     * Camera zoom after the opening fit animation completes; set in the onFinish callback in
     * addLines.
     */
    private float mapStartingZoom;
    
    /**
     * Built in addLines from every route point; the share flow and the dialog dismiss reuse it to
     * refit the camera.
     */
    private LatLngBounds.Builder mapBounds;
    /**
     * Intrinsic height of the finish marker icon, used as the base for camera padding so markers
     * at the route's edge stay inside the view.
     */
    private int markerHeight;
    /**
     * Size of the box for the bounds fit: 70% of the screen width and half the screen height, both
     * set in addLines.
     */
    private int mapWidth;
    private int mapHeight;

    private static final String KEY_HISTORY_DATA_ID = "history.data.id";
    private static final String KEY_HISTORY_OWNER_ID = "history.owner.id";
    /**
     * Screens narrower than 650 pixels count as small; a real width of 600 gives true. This is
     * evaluated once, when the fragment object is constructed.
     */
    private final boolean isSmallScreen = AppearanceManager.sharedInstance().getRealScreenSize()[0] < 650;

    /**
     * Passes only the two ID strings as arguments; getHistoryData looks the record up again from
     * them, so a fragment the system recreates rebuilds its data the same way.
     */
    public static MapDetailsFragment newInstance(HistoryData historyData) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HISTORY_DATA_ID, historyData.historyID);
        bundle.putString(KEY_HISTORY_OWNER_ID, historyData.workOutInfo.ownerAppId);
        MapDetailsFragment fragment = new MapDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_details, container, false);
        // Resolved first because setUpMap and setUpDescription both read mHistoryData.
        mHistoryData = getHistoryData();
        back = FitnessUtils.findView(v, R.id.map_fragment_back);
        kmCount = FitnessUtils.findView(v, R.id.map_details_distance_count);
        calCount = FitnessUtils.findView(v, R.id.map_details_calories_count);
        timeCount = FitnessUtils.findView(v, R.id.map_details_time_count);
        btnShare = FitnessUtils.findView(v, R.id.map_details_btn_share);
        mapContainer = FitnessUtils.findView(v, R.id.map_fragment_map_container);

        // Stays disabled until the map-loaded callback set in setUpMap enables it; if getMap
        // returns null, the button is never enabled.
        btnShare.setEnabled(false);
        setUpMap();
        setUpDescription();

        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onFragmentExit();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Blocks repeat taps until onSnapshotReady enables the button again.
                btnShare.setEnabled(false);

                // For a screen height of 1920, (1920 - 504) / 2 = 708; a screen that is not small
                // subtracts 100 more, giving 608 pixels of padding at top and bottom.
                int heightPadding = (AppearanceManager.sharedInstance().getRealScreenSize()[1] - 504)/2;
                heightPadding = heightPadding - (isSmallScreen? 0 : 100);
                mGoogleMap.setPadding(0, heightPadding, 0, heightPadding);

                // Refits the whole route inside the padded area, with 1.1 times the marker height
                // as extra margin.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.1f)));

                // Waits until the tiles for the new camera position have loaded; the callback
                // clears itself first, so later loads do not trigger another snapshot.
                mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override public void onMapLoaded() {
                        Log.i("on map loaded");
                        mGoogleMap.setOnMapLoadedCallback(null);
                            mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override public void onSnapshotReady(Bitmap bitmap) {
                                Log.i("snapshot taken");
                                btnShare.setEnabled(true);
                                // The owning app's info is looked up by the workout's ownerAppId
                                // and passed to the dialog along with the snapshot bitmap.
                                FitnessClubAppInfo appInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(mHistoryData.workOutInfo.ownerAppId);
                                MapShareDialog shareDialog = new MapShareDialog(getActivity(), mHistoryData, appInfo, bitmap);
                                shareDialog.setCanceledOnTouchOutside(true);
                                shareDialog.show();
                                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override public void onDismiss(DialogInterface dialog) {
                                        // Dismissing the dialog removes the share padding and
                                        // refits the route in the same box and margin that
                                        // addLines uses.
                                        mGoogleMap.setPadding(0, 0, 0, 0);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), mapWidth, mapHeight, (int)(markerHeight * 1.2f)));
                                        Log.i("zoom out");
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        return v;
    }

    private void setUpDescription() {
        // Distances under 0.01 km show as "--"; a distance of 2.0 shows as "2.0".
        double distance = GPSManager.sharedInstance().roundTotalKilometers(mHistoryData.healthData.distanceRunInKilometers);
        String kmText = distance >= 0.01? String.valueOf(distance): "--";
        // Math.round returns a long that is cast to int; 12.6 kcal shows 13, while any value that
        // rounds to 0 or below shows "--".
        int calText = (int) (Math.round(mHistoryData.healthData.kilocaloriesBurnedDuringWorkout));

        kmCount.setText(kmText);
        calCount.setText(calText > 0? String.valueOf(calText): "--");
        timeCount.setText(FitnessUtils.formattedTimeLeftForTime(FitnessUtils.calculateDurationForWorkoutInfo(mHistoryData.workOutInfo)));
    }

    private void setUpMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_google_map);
        // getMap returns null when the map is not available; then no route is drawn, mapBounds
        // stays null and the share button is never enabled.
        mGoogleMap = mapFragment.getMap();
        if (mGoogleMap != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
            // The map container's layout params are set to the full real screen size.
            params.height = AppearanceManager.sharedInstance().getRealScreenSize()[1];
            params.width = AppearanceManager.sharedInstance().getRealScreenSize()[0];
            addLines();
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override public void onMapLoaded() {
                    btnShare.setEnabled(true);
                }
            });
        }
    }

    private void addLines() {
        mapBounds = new LatLngBounds.Builder();
        // GPSManager turns the recorded points into polylines; every point of every line goes into
        // the bounds, so the fit covers the whole route.
        ArrayList<PolylineOptions> listOfPoints = GPSManager.sharedInstance().drawOnMap(mHistoryData.runLocationPointsArray);
        for (PolylineOptions polylineOptions : listOfPoints) {
            mGoogleMap.addPolyline(polylineOptions);
            for (LatLng point : polylineOptions.getPoints()) {
                mapBounds.include(point);
            }
        }

        // Needs at least one recorded point, since an empty list makes get(0) throw
        // IndexOutOfBoundsException. The start icon is anchored at its center on the first point.
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mHistoryData.runLocationPointsArray.get(0).getLocation().getLatitude(), mHistoryData.runLocationPointsArray.get(0).getLocation().getLongitude()))
                .title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_startpoint)).anchor(0.5f, 0.5f));

        // The finish icon is anchored at its bottom-right corner on the last point; with a single
        // point, both markers share one position.
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size()-1).getLocation().getLatitude(),
                mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size()-1).getLocation().getLongitude()))
                .title("Finish").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_finishline)).anchor(1, 1));

        Drawable drawable = getResources().getDrawable(R.drawable.map_finishline);
        markerHeight = drawable.getIntrinsicHeight();
        // A 1080 x 1920 screen gives a 756 x 960 box.
        mapWidth = (int)(AppearanceManager.sharedInstance().getRealScreenSize()[0] * 0.7f);
        mapHeight = AppearanceManager.sharedInstance().getRealScreenSize()[1] / 2;
        // Jumps straight to the finish point at zoom 10, then animates over 1500 ms to the route
        // bounds. The bounds fit passes an explicit width and height, which lets it run before the
        // map view has been laid out.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size()-1).getLocation().getLatitude(),
                mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size()-1).getLocation().getLongitude()), 10.0f));
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), mapWidth, mapHeight, (int)(markerHeight * 1.2f)), 1500,
                new GoogleMap.CancelableCallback() {
                    @Override public void onFinish() {
                        // Only a completed animation records the zoom; a cancelled one leaves
                        // mapStartingZoom at its previous value, 0 at first.
                        mapStartingZoom = mGoogleMap.getCameraPosition().zoom;
                    }
                    @Override public void onCancel() {}
        });
    }

    private void onFragmentExit() {
        // Leaves by popping the top entry of the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).getActionBarToolbar().setVisibility(View.VISIBLE);
    }

    public HistoryData getHistoryData() {
        // Works only for instances built by newInstance; without arguments, getArguments returns
        // null and the next line throws NullPointerException.
        Bundle arguments = getArguments();
        String historyID = arguments.getString(KEY_HISTORY_DATA_ID);
        String historyOwnerBundle = arguments.getString(KEY_HISTORY_OWNER_ID);
        return DataManager.sharedInstance().getHistoryDataForHistoryID(historyID, historyOwnerBundle);
    }

    /**
     * Hides the toolbar once its animation has ended.
     */
    static class HideToolbarListener implements Animation.AnimationListener {

        final MapDetailsFragment fragment;
        /**
         * Toolbar made invisible when the animation ends; the animation start and repeat callbacks
         * do nothing.
         */
        final Toolbar toolbar;

        HideToolbarListener(MapDetailsFragment fragment, Toolbar toolbar) {
            this.fragment = fragment;
            this.toolbar = toolbar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE, so the toolbar keeps its layout space while hidden.
            this.toolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
