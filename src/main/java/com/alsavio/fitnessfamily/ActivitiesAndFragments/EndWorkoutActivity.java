/*
 * Shows the summary screen for a finished workout, built from the stored history entry whose ID
 * arrives in the intent extras. onCreate binds the views and calls setVisualContent, which chooses
 * between a route map (recorded points covering at least 0.01 km after rounding) and a workout
 * details view, fills the titles, badge and the distance, calories and minutes cells, then
 * sequences the rate-us dialog, the badge dialog and the enabling of the done button. setUpMap and
 * addMapRoute fill the shared map fields (bounds, marker height, paddings) that openCloseMap and
 * onMapShareClick reuse each time they refit the camera. isMapOpen decides whether back closes the
 * map or leaves the screen.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimationListener;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HealthData;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.RateUs.RateUsManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.BadgeView;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;
import com.alsavio.fitnessfamily.Views.EndWorkoutDataCollection;
import com.alsavio.fitnessfamily.Views.EndWorkoutProfileDialog;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.alsavio.fitnessfamily.Views.MapShareDialog;
import com.alsavio.fitnessfamily.Views.WorkoutDetailsView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Random;

/**
 * Activity is shown after finishing a workout
 * (shows workout details, badge, route map, and fb, tw, mail, done buttons)
 */
public class EndWorkoutActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Preference key that is set to true in onCreate and back to false in onDestroy, so code
     * outside this class can read whether this screen is currently alive.
     */
    public static final String IS_END_WORKOUT_ACTIVITY_RUNNING = "end.workout.activity.is.running";
    /**
     * Evaluated once when the activity object is constructed; index 0 of the real screen size is
     * the width (setUpMap uses it as the width), so a 600-pixel-wide screen counts as small.
     */
    private final boolean isSmallScreen = AppearanceManager.sharedInstance().getRealScreenSize()[0] < 650;

    /**
     * The workout result being shown; the weight dialog replaces its healthData and saves it back
     * through DataManager.
     */
    private HistoryData mHistoryData;
    /**
     * Last share image Uri created for mail or Twitter; it is kept until onDestroy so the file can
     * be deleted there.
     */
    private Uri mSharedImageUri;
    private GoogleMap mGoogleMap;
    /**
     * Collects every polyline point of the route so each camera fit (normal, open, share) frames
     * the whole run.
     */
    private LatLngBounds.Builder mapBounds;
    /**
     * Intrinsic height of the finish marker icon, used as the base of the camera padding so the
     * markers are not clipped at the edges.
     */
    private int markerHeight;
    private double dataDistance;
    private int dataCalories;
    /**
     * Bottom map padding for the closed state, computed in onMapLoaded once the runner container
     * has its real height.
     */
    private int paddingBottom;
    /**
     * One fifth-and-a-half of the screen height; the map container is shifted up by this much and
     * it is the top padding in every camera state.
     */
    private int paddingTop;

    private WorkoutDetailsView workoutDetailsView;
    private EndWorkoutDataCollection endWorkoutDataCollection;
    private TextView tvBigTitle;
    private TextView tvSmallTitle;
    private TextView tvDone;
    private FrameLayout runnerContainer;
    private FrameLayout mapContainer;
    private BadgeView badgeView;
    private ImageView ivCloseMap;
    private View ivOpenMap;
    /**
     * Flipped at the start of each open/close animation, not at its end, so a second back press
     * during the animation reverses it again.
     */
    private boolean isMapOpen = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the history lookup so that even the early finish below is paired with the
        // false written in onDestroy.
        FitnessUtils.writeToPreference(IS_END_WORKOUT_ACTIVITY_RUNNING, true);

        // The intent must carry extras, since getExtras() is dereferenced directly.
        String historyID = getIntent().getExtras().getString("extraKeyWorkoutActivity");
        mHistoryData = DataManager.sharedInstance().getHistoryDataForHistoryID(historyID);
        // Without a stored entry for the ID there is nothing to show, so the screen closes.
        if (mHistoryData == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_end_workout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageButton ibTwitter = (ImageButton) findViewById(R.id.ib_end_workout_activity_share_to_twitter);
        ibTwitter.setOnClickListener(this);

        ImageButton ibFacebook = FitnessUtils.findView(this, R.id.ib_end_workout_activity_share_to_facebook);
        // The Facebook button is hidden, not disabled, unless checkIfFacebookApp reports true.
        ibFacebook.setVisibility(FitnessUtils.checkIfFacebookApp(this) ? View.VISIBLE : View.GONE);
        ibFacebook.setOnClickListener(this);

        ImageButton ibMail = (ImageButton) findViewById(R.id.ib_end_workout_activity_share_to_email);
        ibMail.setOnClickListener(this);

        workoutDetailsView = FitnessUtils.findView(this, R.id.end_activity_workout_detailsview);

        // The data collection view is created in code and placed in the runner container; its
        // gravity and 10dp bottom margin are applied to the same params object after addView,
        // which still takes effect because no layout pass has run yet in onCreate.
        endWorkoutDataCollection = new EndWorkoutDataCollection(this);
        endWorkoutDataCollection.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        runnerContainer = FitnessUtils.findView(this, R.id.data_collection_container_runner);
        runnerContainer.addView(endWorkoutDataCollection);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) endWorkoutDataCollection.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = FitnessUtils.dpToPix(10);

        badgeView = (BadgeView) findViewById(R.id.end_activity_workout_badgeView);
        mapContainer = FitnessUtils.findView(this, R.id.end_workout_map_container);
        ivOpenMap = FitnessUtils.findView(this, R.id.view_end_workout_open_map);
        ivCloseMap = FitnessUtils.findView(this, R.id.iv_end_workout_close_map);

        tvBigTitle = FitnessUtils.findView(this, R.id.tv_end_workout_activity_title);
        tvSmallTitle = FitnessUtils.findView(this, R.id.tv_end_workout_activity_sub_title);
        tvDone = FitnessUtils.findView(this, R.id.tv_end_workout_activity_done);

        // Must run after all the view lookups above, because it reads every one of these fields.
        setVisualContent();

        // apply the ripple color to the done and share buttons
        LollipopAndAboveRippleView.on(tvDone)
                .setColor(getResources().getColor(R.color.white_ripple))
                .create();
        LollipopAndAboveRippleView.on(ibFacebook)
                .setColor(getResources().getColor(R.color.white_ripple))
                .create();
        LollipopAndAboveRippleView.on(ibTwitter)
                .setColor(getResources().getColor(R.color.white_ripple))
                .create();
        LollipopAndAboveRippleView.on(ibMail)
                .setColor(getResources().getColor(R.color.white_ripple))
                .create();
    }

    /**
     * Method shows the correct values on the views
     */
    private void setVisualContent() {

        // The map is used only when there are at least two location points and their rounded
        // distance reaches 0.01 km; fewer points or a shorter route fall back to the workout
        // details view.
        if (mHistoryData != null) {
            if (mHistoryData.runLocationPointsArray != null && mHistoryData.runLocationPointsArray.size() > 1) {
                double kmRanThroughLocations = GPSManager.sharedInstance().kilometersRunWithLocationPoints(mHistoryData.runLocationPointsArray);
                kmRanThroughLocations = GPSManager.sharedInstance().roundTotalKilometers(kmRanThroughLocations);

                if (kmRanThroughLocations >= 0.01) {
                    setUpMap();
                    endWorkoutDataCollection.setVisualForMap();
                } else {
                    addWorkoutDetailsView();
                }
            } else {
                addWorkoutDetailsView();
            }
        }

        String bigText = "";
        String smallText = "";

        // The workout's level list is fetched to find whether this workout is the level's last
        // one.
        ArrayList<WorkoutInfo> lastLevelWorkouts = DataManager.sharedInstance().getLevelByWorkout(mHistoryData.workOutInfo).workoutsArray;

        // Special completion lines are used only for the last workout of a level in a plan that is
        // not free; every other case picks a random title and line.
        if (mHistoryData.workOutInfo.workoutID.intValue() == lastLevelWorkouts.get(lastLevelWorkouts.size() - 1).workoutID.intValue() && !DataManager.sharedInstance().currentWorkoutPlan.isFree) {
            String[] lines = AppearanceManager.sharedInstance().getLastCompletionLinesForWorkout(mHistoryData.workOutInfo);
            // If no lines exist for the workout, both titles stay empty strings.
            if (lines != null) {
                bigText = lines[0].toUpperCase();
                smallText = lines[1];
            }
        } else {

            String[] titles = new String[]{"GREAT JOB!",
                    "AWESOME!",
                    "BRAVO!",
                    "YOU DID IT!",
                    "GREAT WORK!"};

            // One Random instance supplies both the title index (0 to 4) and the completion line
            // index.
            Random random = new Random();
            int index = random.nextInt(titles.length);
            bigText = titles[index];


            ArrayList randomLines = DataManager.sharedInstance().getFitnessClubAppInfoForThisApp().completionLines;
            // completionLines must be non-empty, since nextInt requires a positive bound.
            index = random.nextInt(randomLines.size());
            smallText = String.valueOf(randomLines.get(index));
        }

        tvBigTitle.setText(bigText);
        tvSmallTitle.setText(smallText);


        // Workouts without a badge ID leave the badge view unset and get no badge dialog later.
        if (mHistoryData.workOutInfo.badgeID != null) {
            badgeView.setVisualContentForWorkout(mHistoryData.workOutInfo, true, AppearanceManager.BadgeSize.BadgeSizeMedium, true);

            // Index 1 is the screen height; screens taller than 2000 pixels show the badge 10%
            // larger.
            if (AppearanceManager.sharedInstance().getRealScreenSize()[1] > 2000) {
                badgeView.setScaleX(1.1f);
                badgeView.setScaleY(1.1f);
            }

            // The same listener is triggered programmatically by showBadgeDialogWithDelay, so the
            // badge dialog appears both on a tap and automatically.
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FitnessClubAppInfo clubApp = DataManager.sharedInstance().getFitnessClubAppInfoForThisApp();
                    BadgeViewDialog badgeViewDialog = new BadgeViewDialog(EndWorkoutActivity.this, mHistoryData, clubApp);
                    badgeViewDialog.show();
                }
            });
        }

        // Runs after the map/details choice above, because it adjusts the gravity of the badge and
        // data collection views for the map layout.
        buildDataCollection();

        // Done stays disabled until the rate-us and badge flow below has run, so the screen cannot
        // be closed in the middle of it.
        tvDone.setEnabled(false);

        // After 500 ms the rate-us check runs; a returned dialog means it is on screen, null means
        // none was shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Dialog rateUsDialog = RateUsManager.sharedInstance().alertRateUs(EndWorkoutActivity.this);

                //show badge if exists
                if (mHistoryData.workOutInfo.badgeID != null) {

                    // With no rate-us dialog the badge opens at once; otherwise it waits for that
                    // dialog to be dismissed and then opens 200 ms later, so the two dialogs never
                    // overlap.
                    if (rateUsDialog == null) {
                        showBadgeDialogWithDelay(false);
                    } else {
                        rateUsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                showBadgeDialogWithDelay(true);
                            }
                        });
                    }
                } else {
                    // Without a badge nothing else is pending, so done is enabled right away.
                    tvDone.setEnabled(true);
                }
            }
        }, 500L);
    }

    /**
     * Displayes the Badge when rate us is not showing
     *
     * @param delay whether to wait a short time before showing the badge
     */
    private void showBadgeDialogWithDelay(boolean delay) {
        // Even with a 0 ms delay the work is posted, so it runs after the current message
        // finishes; done is enabled here because this is the last step of the end-of-workout
        // dialog flow.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvDone.setEnabled(true);
                badgeView.callOnClick();
            }
        }, delay ? 200L : 0);
    }

    /**
     * Loads the workout into workoutDetailsView via {@link WorkoutDetailsView #loadNewWorkout(WorkoutInfo, boolean ,boolean)}.
     * If the view has no width yet, waits for its first global layout before loading.
     */
    private void addWorkoutDetailsView() {
        // A width of 0 means the view has not been laid out yet; loading is deferred to the first
        // global layout, and the listener removes itself so the workout loads only once.
        if (workoutDetailsView.getWidth() == 0) {
            ViewTreeObserver vto = workoutDetailsView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = workoutDetailsView.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only
                    // have the removeGlobalOnLayoutListener spelling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                    workoutDetailsView.loadNewWorkout(mHistoryData.workOutInfo, true, true);
                }
            });
        } else {
            workoutDetailsView.loadNewWorkout(mHistoryData.workOutInfo, true, true);
        }
    }

    /**
     * Initializes the EndWorkoutDataCollection view with:
     * the distance
     * the calories
     * the workout duration
     * {@link EndWorkoutProfileDialog} when asking for weight
     */
    private void buildDataCollection() {
        // Builds three cells in a fixed order (distance, calories, minutes); the weight dialog
        // relies on calories being at index 1.
        ArrayList<EndWorkoutDataCollection.EndWorkoutDataCell> dataCells = new ArrayList<>();

        // Both values reset to zero so a workout without location points or health data shows
        // placeholders.
        dataDistance = 0.0;
        dataCalories = 0;

        if (mHistoryData.runLocationPointsArray != null && mHistoryData.runLocationPointsArray.size() > 1) {
            double kmRanThroughLocations = GPSManager.sharedInstance().kilometersRunWithLocationPoints(mHistoryData.runLocationPointsArray);
            kmRanThroughLocations = GPSManager.sharedInstance().roundTotalKilometers(kmRanThroughLocations);

            // Same distance threshold as setVisualContent, so these gravities change exactly when
            // the map was chosen.
            if (kmRanThroughLocations >= 0.01) {
                ((FrameLayout.LayoutParams) endWorkoutDataCollection.getLayoutParams()).gravity = Gravity.BOTTOM;
                ((FrameLayout.LayoutParams) badgeView.getLayoutParams()).gravity = Gravity.CENTER;
            }

            // Distance and calories come from stored health data, and only when there were at
            // least two location points.
            if (mHistoryData.healthData != null) {
                dataDistance = GPSManager.sharedInstance().roundTotalKilometers(mHistoryData.healthData.distanceRunInKilometers);
                dataCalories = (int) Math.round(mHistoryData.healthData.kilocaloriesBurnedDuringWorkout);
            }
        }

        EndWorkoutDataCollection.EndWorkoutDataCell cellDistance = new EndWorkoutDataCollection.EndWorkoutDataCell();
        cellDistance.iconResId = R.drawable.history_distance_icon;
        cellDistance.title = "KM";
        // A rounded distance of 2.35 shows "2.35"; anything below 0.01, including 0.0, shows "--".
        cellDistance.value = dataDistance >= 0.01 ? String.valueOf(dataDistance) : "--";

        // The error popup is attached when GPS is unavailable or no distance was stored, even if
        // location points exist.
        if (!GPSManager.sharedInstance().isGPSAvailable() || dataDistance == 0.0) {
            cellDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FitnessUtils.showPopup(EndWorkoutActivity.this, "TRACK DISTANCE",
                            "There was an error and we couldn't track your distance, sorry about that.", "OK", null);
                }
            });
        }

        EndWorkoutDataCollection.EndWorkoutDataCell cellCalories = new EndWorkoutDataCollection.EndWorkoutDataCell();
        cellCalories.iconResId = R.drawable.history_calories_icon;
        cellCalories.title = "CAL";
        // A tracked distance with zero calories shows "0" (calories computed as none), while no
        // distance and no calories shows "--"; for example 1.2 km with 0 kcal gives "0", 0 km with
        // 0 kcal gives "--".
        if (dataDistance > 0.0 && dataCalories == 0) {
            cellCalories.value = "0";
        } else {
            cellCalories.value = dataCalories > 0 ? String.valueOf(dataCalories) : "--";
        }

        // Without distance calories cannot be computed, so a tap only explains why; with distance
        // but a stored weight of 0 a tap asks for the weight instead.
        if (dataDistance < 0.01) {
            cellCalories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FitnessUtils.showPopup(EndWorkoutActivity.this, "CALORIES",
                            "Calorie calculation is not available because we could not track your distance.", "OK", null);
                }
            });
        } else if (dataDistance >= 0.01 && UserManager.sharedInstance().getCurrentUser().healthData().getWeight() == 0) {
            cellCalories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EndWorkoutProfileDialog endWorkoutProfileDialog = new EndWorkoutProfileDialog(EndWorkoutActivity.this);
                    endWorkoutProfileDialog.setOnWeightChangedListener(new EndWorkoutProfileDialog.OnWeightChangedListener() {
                        @Override
                        public void valueChanged(double value) {
                            // Calories are recomputed from the location points and the entered
                            // weight, rounded, and written into cell index 1 (calories); negative
                            // results show as 0.
                            int calories = (int) Math.round(GPSManager.sharedInstance().caloriesBurnedRunningThroughLocations(mHistoryData.runLocationPointsArray, value));
                            endWorkoutDataCollection.updateCell(1, calories > 0 ? calories : 0);
                            // Clicks on the whole collection are turned off once a weight has been
                            // entered, so the dialog is not offered again.
                            endWorkoutDataCollection.setClickable(false);

                            // The recomputed calories and distance replace the entry's health data
                            // and are saved, so the history reflects the new weight.
                            mHistoryData.healthData = new HealthData(
                                    GPSManager.sharedInstance().caloriesBurnedRunningThroughLocations(mHistoryData.runLocationPointsArray, value),
                                    GPSManager.sharedInstance().kilometersRunWithLocationPoints(mHistoryData.runLocationPointsArray));
                            DataManager.sharedInstance().updateHistoryData(mHistoryData);
                        }
                    });
                    endWorkoutProfileDialog.show();
                }
            });
        }

        EndWorkoutDataCollection.EndWorkoutDataCell cellDuration = new EndWorkoutDataCollection.EndWorkoutDataCell();
        cellDuration.iconResId = R.drawable.history_duration_icon;
        cellDuration.title = "MIN";
        // Minutes come from the workout definition's calculated duration, not from the recorded
        // run.
        cellDuration.value = FitnessUtils.formattedTimeLeftForTime(FitnessUtils.calculateDurationForWorkoutInfo(mHistoryData.workOutInfo));

        dataCells.add(cellDistance);
        dataCells.add(cellCalories);
        dataCells.add(cellDuration);

        // Cells are handed over once; later changes go through updateCell, addShareCell and
        // removeShareCell.
        endWorkoutDataCollection.setUpData(dataCells);
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open map; only with the map closed does it act like the done
        // button.
        if (isMapOpen) {
            changeMapVisibleState();
        } else {
            doneTap(null);
        }
    }

    /**
     * Fired when we tap on done button
     * (clears the run locations, hides the blur and finishes the activity)
     *
     * @param view the tapped view, may be null
     */
    public void doneTap(View view) {
        // The GPS manager's run location list is cleared here, at the point of leaving the screen.
        GPSManager.sharedInstance().clearRunningActivityLocationArray();
        // Requires the main activity to be registered in DataManager, since its blur handler is
        // dereferenced directly.
        DataManager.sharedInstance().mainActivity.getBlurHandler().hideBlur();
        finish();
        overridePendingTransition(0, R.anim.exit_anim_slide_to_top);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the three share buttons registered in onCreate; the done button is not routed
        // through here.
        switch (view.getId()) {
            case R.id.ib_end_workout_activity_share_to_facebook:
                tappedFacebook(view);
                break;
            case R.id.ib_end_workout_activity_share_to_twitter:
                tappedTwitter(view);
                break;
            case R.id.ib_end_workout_activity_share_to_email:
                tappedEmail(view);
                break;
        }
    }

    private void tappedEmail(View view) {
        // The previous Uri is passed in and the returned one replaces it, so onDestroy deletes the
        // most recent share image file.
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(EndWorkoutActivity.this, mHistoryData.workOutInfo, mSharedImageUri);
        FitnessUtils.showMailShareWithAppInfo(EndWorkoutActivity.this, DataManager.sharedInstance().getFitnessClubAppInfoForThisApp(),
                mHistoryData.workOutInfo, mSharedImageUri);
    }

    private void tappedTwitter(View view) {
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(EndWorkoutActivity.this, mHistoryData.workOutInfo, mSharedImageUri);
        FitnessUtils.showTwitterShareWithAppInfo(EndWorkoutActivity.this, DataManager.sharedInstance().getFitnessClubAppInfoForThisApp(),
                mHistoryData.workOutInfo, mSharedImageUri);
    }

    private void tappedFacebook(View view) {
        // Facebook receives a bitmap directly, so it never touches mSharedImageUri.
        FitnessUtils.shareToFacebook(EndWorkoutActivity.this, DataManager.sharedInstance().getFitnessClubAppInfoForThisApp(), mHistoryData.workOutInfo,
                FitnessUtils.getBitmapForShareBadgeImage(EndWorkoutActivity.this, mHistoryData.workOutInfo, true));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * set up the {@link GoogleMap}
     */
    private void setUpMap() {
        // The container is made visible before the map is requested, so it shows even if getMap
        // returns null; in that case no route, padding or open button is set up.
        mapContainer.setVisibility(View.VISIBLE);

        mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.end_activity_workout_map)).getMap();
        if (mGoogleMap != null) {
            //set height pixel that it jumps up first so that we will have room for holding it down when opening full screen
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapContainer.getLayoutParams();
            // For a 1920-pixel-high screen, paddingTop is (int)(1920 / 5.5) = 349, and the
            // container sized to the full screen is moved up by those 349 pixels.
            paddingTop = (int) (AppearanceManager.sharedInstance().getRealScreenSize()[1] / 5.5f);
            params.height = AppearanceManager.sharedInstance().getRealScreenSize()[1];
            params.width = AppearanceManager.sharedInstance().getRealScreenSize()[0];
            mapContainer.setY(mapContainer.getY() - paddingTop);

            addMapRoute();

            ivOpenMap.setVisibility(View.VISIBLE);
            ivOpenMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeMapVisibleState();
                }
            });
        }
    }

    /**
     * method adds route to {@link GoogleMap}
     */
    private void addMapRoute() {
        // A fresh builder per call; every polyline point is added below, so later fits cover the
        // whole route.
        mapBounds = new LatLngBounds.Builder();

        ArrayList<PolylineOptions> options = GPSManager.sharedInstance().drawOnMap(mHistoryData.runLocationPointsArray);

        for (PolylineOptions polylineOptions : options) {
            mGoogleMap.addPolyline(polylineOptions);

            for (LatLng latLng : polylineOptions.getPoints()) {
                mapBounds.include(latLng);
            }
        }

        // Start marker is centred on the first location point (anchor 0.5, 0.5).
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mHistoryData.runLocationPointsArray.get(0).getLocation().getLatitude(), mHistoryData.runLocationPointsArray.get(0).getLocation().getLongitude())).
                title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_startpoint)).anchor(0.5f, 0.5f));

        // Finish marker uses anchor (1, 1), so the icon's bottom-right corner sits on the last
        // location point.
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size() - 1).getLocation().getLatitude(), mHistoryData.runLocationPointsArray.get(mHistoryData.runLocationPointsArray.size() - 1).getLocation().getLongitude())).
                title("Finish").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_finishline)).anchor(1f, 1f));

        // The finish icon's height is read once and reused as the base of every camera padding.
        Drawable d = getResources().getDrawable(R.drawable.map_finishline);
        markerHeight = d.getIntrinsicHeight();


        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // The camera fit waits for the map to load so the runner container has its
                // measured height; with a 1920 screen, a 700-pixel container and paddingTop 349,
                // the bottom padding is 1920 - (700 + 349) = 871.
                paddingBottom = AppearanceManager.sharedInstance().getRealScreenSize()[1] - (runnerContainer.getHeight() + paddingTop);
                mGoogleMap.setPadding(0, paddingTop, 0, paddingBottom);

                // Fits the route into the padded band with a margin of 1.2 marker heights,
                // animated over 1500 ms.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.2f)), 1500, null);
            }
        });
    }

    /**
     * closing or opening map
     */
    private void changeMapVisibleState() {
        openCloseMap();
    }

    /**
     * animate the map fragment to open and close it using linear layout weigts
     */
    private void openCloseMap() {
        // Relies on the layout shape: the map container's parent is a FrameLayout inside a
        // LinearLayout whose first child is the spacer whose weight is animated.
        final FrameLayout parent = (FrameLayout) mapContainer.getParent();
        LinearLayout overalContainer = (LinearLayout) parent.getParent();
        final View emptyView = overalContainer.getChildAt(0);
        // The state before the toggle is captured because isMapOpen is flipped right after the
        // animation starts.
        final boolean wasMapOpen = isMapOpen;

        final LinearLayout.LayoutParams parentParams = (LinearLayout.LayoutParams) parent.getLayoutParams();
        final LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams) emptyView.getLayoutParams();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Opening grows the parent weight from 1.2 to 5.5 and shrinks the spacer from 1 to
                // 0; closing runs the reverse. Halfway through an opening, the weights are 3.35
                // and 0.5.
                parentParams.weight = wasMapOpen ? 5.5f - (4.3f) * interpolatedTime : 1.2f + (4.3f * interpolatedTime);
                emptyParams.weight = wasMapOpen ? (1 * interpolatedTime) : 1 - (1 * interpolatedTime);

                parent.setLayoutParams(parentParams);

                // The container's Y follows the spacer weight: with a 1920 screen it moves from
                // -349 (closed) to 0 (open), and is -174.5 halfway.
                float parentParamsSize = (AppearanceManager.sharedInstance().getRealScreenSize()[1] / 5.5f) * emptyParams.weight;
                mapContainer.setY(-parentParamsSize);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Each toggle lasts one second.
        anim.setDuration(1000);
        anim.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The camera is refitted at the start so it moves together with the resize;
                // closing restores the closed-state paddings from onMapLoaded.
                if (wasMapOpen) {
                    ivCloseMap.setVisibility(View.GONE);

                    mGoogleMap.setPadding(0, paddingTop, 0, paddingBottom);
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.2f)));
                } else {
                    // When open, a small screen uses paddingTop as bottom padding and a larger one
                    // 80% of it, for example 349 versus 279.
                    int openPaddingBottom = isSmallScreen ? paddingTop : (int) (paddingTop * 0.8f);
                    mGoogleMap.setPadding(0, paddingTop, 0, openPaddingBottom);
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.2f)));
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After opening, a share cell is added and the open control is swapped for the
                // close control; after closing, the share cell is removed and the open control
                // returns.
                if (!wasMapOpen) {
                    endWorkoutDataCollection.addShareCell(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onMapShareClick(view);
                        }
                    });

                    ivCloseMap.setVisibility(View.VISIBLE);
                    ivOpenMap.setVisibility(View.GONE);
                    ivCloseMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeMapVisibleState();
                        }
                    });
                } else {
                    endWorkoutDataCollection.removeShareCell();
                    ivOpenMap.setVisibility(View.VISIBLE);
                }
            }
        });

        parent.startAnimation(anim);

        isMapOpen = !isMapOpen;
    }

    /**
     * The tapped view is disabled until the snapshot is ready, so repeated taps cannot start
     * overlapping snapshots.
     */
    public void onMapShareClick(final View view) {
        view.setEnabled(false);

        int layoutH = 504;
        // The route is centred in a 504-pixel band, moved up 100 pixels on screens that are not
        // small; with a 1920 screen that gives (1920 - 504) / 2 - 100 = 608 at top and bottom.
        int sharePaddingTop = (AppearanceManager.sharedInstance().getRealScreenSize()[1] - layoutH) / 2 - (isSmallScreen ? 0 : 100);
        int sharePaddingBottom = sharePaddingTop;
        mGoogleMap.setPadding(0, sharePaddingTop, 0, sharePaddingBottom);
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.1f)));

        // This replaces the callback set in addMapRoute, so the snapshot is taken only after the
        // refit has finished loading.
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.i("on map loaded");
                // Cleared at once so a later load does not trigger another snapshot and dialog.
                mGoogleMap.setOnMapLoadedCallback(null);
                mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        Log.i("snapshot taken");
                        view.setEnabled(true);

                        // The club info comes from the workout's owner app ID here, not from this
                        // app as in the other shares.
                        FitnessClubAppInfo clubAppInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(mHistoryData.workOutInfo.ownerAppId);

                        MapShareDialog mapDialog = new MapShareDialog(EndWorkoutActivity.this, mHistoryData, clubAppInfo, bitmap);
                        mapDialog.setCanceledOnTouchOutside(true);
                        mapDialog.show();
                        mapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // After sharing, the padding and fit return to the open-map state.
                                mGoogleMap.setPadding(0, paddingTop, 0, isSmallScreen ? paddingTop : (int) (paddingTop * 0.8f));
                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), (int) (markerHeight * 1.2f)));
                                Log.i("zoom out");
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Paired with the true written in onCreate, including when onCreate finished early.
        FitnessUtils.writeToPreference(IS_END_WORKOUT_ACTIVITY_RUNNING, false);
        // The temporary share image goes with the screen, not on stop: the mail or Twitter screen
        // a share opens stops this one while it still reads the image.
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.onDestroy();
    }
}
