/*
 * Runs one workout on screen. onCreate starts and binds FitnessService and loads the workout
 * chosen by an intent extra. It then sets up the shared RunningManager with this activity as its
 * delegate, starts the workout and begins a handler loop that redraws labels and progress views
 * every 200 ms. Manager callbacks drive activity changes and completion. On completion the pending
 * history in DataManager is filled with GPS distance and calories, saved, and EndWorkoutActivity
 * opens. Pause, skip, lock-screen, exit and music-player handlers work on the same manager and
 * views, and each stops the label loop before changing manager state so no tick reads it
 * mid-change.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavio.fitnessfamily.Animations.BaseAnimationListener;
import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.Animations.ExpandCollapseAnimation;
import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.HealthData;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessService;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Highlighter;
import com.alsavio.fitnessfamily.Helpers.WorkoutManagerDelegate;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.MusicManager;
import com.alsavio.fitnessfamily.Managers.RunningManager;
import com.alsavio.fitnessfamily.Managers.SoundManager;
import com.alsavio.fitnessfamily.Managers.WorkoutManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.PointLocation;
import com.alsavio.fitnessfamily.Managers.gpsmanager.RunningActivityLocation;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.CircleProgressView;
import com.alsavio.fitnessfamily.Views.GeneralDialog;
import com.alsavio.fitnessfamily.Views.LockScreenWorkoutView;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.alsavio.fitnessfamily.Views.MusicPlayer;
import com.alsavio.fitnessfamily.Views.WorkoutProgressView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Plays three roles: the workout manager's delegate, the music manager's playlist callback and the
 * connection to FitnessService. All three feed the same views and the same main-thread handler.
 */
public class WorkoutActivity extends BaseActivity implements
        WorkoutManagerDelegate,
        MusicManager.OnFinishLoadingPlaylist,
        ServiceConnection {

    /**
     * Set true in onServiceConnected and false on disconnect or after unbinding. onDestroy checks
     * it so unbindService is called only while a binding is live.
     */
    private boolean mBound;
    /**
     * Service instance taken from the LocalBinder once the asynchronous bind completes; it stays
     * null until then.
     */
    private FitnessService mService;

    /**
     * Milliseconds between label refreshes. The refresh runnable reposts itself with this delay,
     * so it runs about five times a second.
     */
    private static final int UPDATE_INTERVAL = 200;
    /**
     * Milliseconds the progress bar takes to fill before a forward skip is applied, for the
     * activities chosen by isDelayNeeded.
     */
    public static final int SKIP_ACTIVITY_ANIMATION_DURATION = 200;

    /**
     * Content block that slides down by the music player's height when the player opens and
     * returns to its layout top when it closes.
     */
    private View mLinearScrollView;

    /**
     * True from the moment the lock overlay is requested until returnFromLockScreen; while true
     * the back key is ignored.
     */
    private boolean onLockStatus;

    int kProgressViewDefaultBackgroundColor = 0;
    int kProgressViewActiveBackgroundColorRunner = 0;
    int kProgressViewActiveBackgroundColorStrength = 0;
    /**
     * A field initializer copies the Runner value once at construction, so later changes to the
     * Runner field do not reach this field.
     */
    int kProgressViewActiveBackgroundColor = kProgressViewActiveBackgroundColorRunner;

    /**
     * The full form is used in the title and lock screen. The abbreviated form is used only in the
     * next-activity label, where space is short.
     */
    final String kTextFasterRun = "FASTER RUN";
    final String kTextFasterRunAbbreviated = "FASTER";
    final String kTextStretching = "STRETCH";
    /**
     * Used as the next-activity text when the current activity is the last one. The lock screen
     * replaces its newline with a space.
     */
    final String kTextNoNextActivity = "ALMOST\nDONE!";
    final String kTextNext = "NEXT:";

    /**
     * Set by manual forward or back skips. The delayed task in didCompleteCurrentActivity reads it
     * to skip a second redraw, then clears it.
     */
    boolean manualSkip = false;

    /**
     * Created on the first exit press and kept. Later presses show it if hidden and dismiss it if
     * showing.
     */
    private Dialog mExitWorkoutDialog;

    private TextView tvTopTimeLeft;
    private TextView tvSinceStart, tvNext, tvNextInterval, tvTotalTimeLeft, tvStrengthsToGo, tvStrengthsDone;
    private TextView bPause;
    private TextView ibShowHowTo;
    private View mRootView;
    private View ibNext, ibPrev;
    private ImageButton ibLockScreen;
    private ImageView ibMusicPlayer;
    private Toolbar mToolbar;
    private MusicPlayer mMusicPlayer;

    /**
     * Only tested for null to decide whether the since-start label gets text; the elapsed time
     * itself comes from workoutManager.timeSinceStart.
     */
    private Date mStartDate;

    private WorkoutInfo mWorkoutInfo;
    private WorkoutManager workoutManager;
    private LockScreenWorkoutView lockScreenView;
    private Handler mHandler;

    /**
     * Each run redraws and then schedules itself again, so the chain continues until
     * removeCallbacks is called. Posting it again without removing it first would start a second
     * chain running alongside the first.
     */
    private Runnable updateLabelsRunnable = new Runnable() {
        public void run() {
            refreshViews();
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private WorkoutProgressView mWorkoutProgressView;
    private CircleProgressView mCircleProgressView;

    /**
     * Wires the music, exit and rotate toolbar buttons. Each falls back to a Highlighter when
     * setSelectableBackground reports false.
     */
    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setBackgroundResource(R.color.transparent);
        ibMusicPlayer = (ImageView) mToolbar.findViewById(R.id.iv_toolbar_music);
        ibMusicPlayer.setVisibility(View.VISIBLE);
        ibMusicPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the open or close animation ends, or until onPlaylistLoaded
                // reports no music, so repeated taps cannot start overlapping animations.
                ibMusicPlayer.setEnabled(false);
                if (mMusicPlayer.getVisibility() == View.GONE) {
                    // Opening goes through the playlist load; onPlaylistLoaded then shows the
                    // player or a "No music found." toast.
                    MusicManager.getInstance(WorkoutActivity.this).loadInBackgroundIfNeeded(WorkoutActivity.this);
                } else {
                    hideMusicPlayer();
                }
            }
        });
        if (!LollipopAndAboveRippleView.setSelectableBackground(this, ibMusicPlayer)) {
            new Highlighter(ibMusicPlayer);
        }

        ImageView exit = (ImageView) mToolbar.findViewById(R.id.iv_toolbar_exit);
        exit.setVisibility(View.VISIBLE);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitPressed();
            }
        });
        if (!LollipopAndAboveRippleView.setSelectableBackground(this, exit)) {
            new Highlighter(exit);
        }

        ImageView rotateButton = (ImageView) mToolbar.findViewById(R.id.iv_toolbar_rotate);
        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip is offered only when system auto-rotate is on (setting value 1). It
                // toggles between the two portrait orientations: reverse portrait becomes
                // portrait, and any other current value, unspecified included, becomes reverse
                // portrait.
                if (android.provider.Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    setRequestedOrientation(getRequestedOrientation() ==
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    FitnessUtils.showPopup(WorkoutActivity.this, "Oops..",
                            "Screen rotation is disable.\nGo to device settings and set screen rotation to ON if you want to use this feature", "Ok", null);
                }
            }
        });
        if (!LollipopAndAboveRippleView.setSelectableBackground(this, rotateButton)) {
            new Highlighter(rotateButton);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLaunchedFromService = getIntent().getBooleanExtra("fitness.service.workout.is.active", false);

        // When the intent carries the service-active flag, nothing here runs. No views, handler or
        // manager get set up, and onDestroy has none of them to release.
        if (!isLaunchedFromService) {
            // startService keeps the service alive independent of the binding. bindService
            // connects asynchronously, and onServiceConnected fills mService later.
            Intent intent = new Intent(this, FitnessService.class);
            startService(intent);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
            // This handler drives the label loop and the delayed popups. onDestroy also uses it as
            // the sign that setup happened.
            mHandler = new Handler();

            mStartDate = new Date();

            setContentView(getLayoutResIdForThisApp());
            // The intent must carry extras; a missing extras bundle throws here, while a missing
            // key yields 0 from getInt.
            int workoutId = getIntent().getExtras().getInt("extraKeyWorkoutActivity");

            // Later code dereferences mWorkoutInfo with no null check, so the id must match a
            // known workout.
            mWorkoutInfo = DataManager.sharedInstance().getWorkoutInfoByWorkoutID(workoutId, FitnessConsts.kBundleIDSuffix);

            initToolbar();

            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The lock screen view is optional in the layout; every later use checks it for null.
            lockScreenView = FitnessUtils.findView(this, R.id.workout_lock_screen);
            mRootView = FitnessUtils.findView(this, R.id.fl_workout_screen_root_view);
            mLinearScrollView = FitnessUtils.findView(this, R.id.ll_workout_activity_scrollView);
            tvTopTimeLeft = FitnessUtils.findView(this, R.id.tv_workout_title_activity_time_left);
            tvSinceStart = FitnessUtils.findView(this, R.id.tv_workout_activity_since_start);
            tvNext = FitnessUtils.findView(this, R.id.tv_workout_activity_next);
            tvNextInterval = FitnessUtils.findView(this, R.id.tv_workout_activity_next_time_interval);
            tvTotalTimeLeft = FitnessUtils.findView(this, R.id.tv_workout_activity_total_time_left);
            tvStrengthsToGo = FitnessUtils.findView(this, R.id.tv_workout_activity_reps_to_go);
            tvStrengthsDone = FitnessUtils.findView(this, R.id.tv_workout_activity_reps_done);
            ibNext = FitnessUtils.findView(this, R.id.ib_workout_activity_next);
            ibPrev = FitnessUtils.findView(this, R.id.ib_workout_activity_prev);
            bPause = FitnessUtils.findView(this, R.id.tv_workout_activity_pause);
            ibLockScreen = FitnessUtils.findView(this, R.id.ib_activity_workout_lock);
            ibShowHowTo = FitnessUtils.findView(this, R.id.tv_workout_activity_show_me);

            LollipopAndAboveRippleView.on(ibShowHowTo).create();
            LollipopAndAboveRippleView.on(ibLockScreen).create();

            mMusicPlayer = FitnessUtils.findView(this, R.id.workout_activity_music_player);
            mWorkoutProgressView = (WorkoutProgressView)findViewById(R.id.workout_activity_progress_bar);
            mCircleProgressView = (CircleProgressView) findViewById(R.id.circleDisplay);

            // The circle view is optional; every use checks it for null.
            if (mCircleProgressView != null)
                mCircleProgressView.setup(mWorkoutInfo, CircleProgressView.PresentationMode.Normal);

            // The manager is a process-wide singleton, so its state outlives this screen. It is
            // stopped explicitly on exit and in onDestroy.
            workoutManager = RunningManager.sharedInstance();

            if (GPSManager.sharedInstance().isGPSAvailable()) {
                GPSManager.sharedInstance().init();
                GPSManager.sharedInstance().setDataPassListener(new GPSManager.OnPassDataListener() {
                    @Override
                    public void notifyToRunningActivity(Location location) {
                        // A fix is recorded only while a current activity with a type exists. Each
                        // fix is tagged with that type and appended to GPSManager's shared list,
                        // which updateRunningData later reads for distance and calories.
                        if (workoutManager != null && workoutManager.currentActivity() != null && location != null && workoutManager.currentActivity().activityType != null) {

                            RunningActivityLocation runningActivityLocation = new RunningActivityLocation();
                            PointLocation pointLocation = new PointLocation();
                            pointLocation.setLatitude(location.getLatitude());
                            pointLocation.setLongitude(location.getLongitude());
                            pointLocation.setTime(location.getTime());
                            runningActivityLocation.setActivityType(workoutManager.currentActivity().activityType);
                            runningActivityLocation.setLocation(pointLocation);
                            GPSManager.sharedInstance().getRunningActivityLocationArray().add(runningActivityLocation);
                        }
                    }
                });
            }

            // The workout must be loaded into the manager before the views are set up, and they
            // before the first tick. post only queues that tick, so it runs after onCreate
            // returns, once startWorkout below has run.
            workoutManager.setupWorkout(mWorkoutInfo);

            workoutManager.setDelegate(this);

            setVisualContent();

            // Keeps a resumable pending history for this same workout, or creates a fresh one.
            initWithWorkout();

            mHandler.post(updateLabelsRunnable);

            workoutManager.startWorkout();

            // Must follow the handler's creation, since the volume popup is posted through
            // mHandler.
            verifyHasVolume();

            // Keeps the display on for as long as this window is showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Hardware volume keys adjust the music stream, the same stream verifyHasVolume
            // checks.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        }
    }

    /**
     * Shows a popup 800 ms later when the music stream volume is 0. It is suppressed once the user
     * has chosen the bottom "don't show again" button, which stores true under
     * "UserDisableSilentModeAlert" in shared preferences.
     */
    private void verifyHasVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean amIInSilentMode = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);

        if (amIInSilentMode && !FitnessUtils.getSharedPreferences().getBoolean("UserDisableSilentModeAlert", false)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final String title = "AWESOME RUNNER";
                    String message = getString(R.string.no_volume_popup_message);
                    final String secondButtonText = getString(R.string.got_it_dont_show_again);

                    GeneralDialog gd = FitnessUtils.showPopup(WorkoutActivity.this, title, message, "OK", null);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FitnessUtils.getSharedPreferences().edit().putBoolean("UserDisableSilentModeAlert", true).apply();
                        }
                    };
                    gd.setBottomButtonClickListener(listener, secondButtonText);
                }
            }, 800);
        }
    }


    /**
     * A resumable pending history of this workout is kept, so restoring a paused workout does not
     * wipe its recorded state.
     */
    private void initWithWorkout(){
        //creating the pending history if we are running new activity and not coming after a state restoration.
        if(DataManager.sharedInstance().pendingHistoryState() != DataManager.DataManagerPendingHistoryState.DataManagerPendingHistoryStateResumable
                || DataManager.sharedInstance().getPendingHistory().workoutID != mWorkoutInfo.workoutID.intValue())
        {
            // Example: with a resumable pending history for workout 7, starting workout 9 replaces
            // it, while restarting workout 7 keeps it.
            HistoryData pendingHistory = new HistoryData(mWorkoutInfo,null);
            DataManager.sharedInstance().setPendingHistory(pendingHistory);
        }

    }

    @Override
    public void onBackPressed() {
        // While locked, back does nothing; otherwise it toggles the exit dialog just as the
        // toolbar exit button does.
        if (!onLockStatus)
            onExitPressed();
    }

    // WorkoutManagerDelegate methods
    // --------------------------------------------

    @Override
    public void didUpdateAdjustedStartDateToDate(Date adjustedStartDate) {

    }

    @Override
    public void didTerminateActiveWorkout(WorkoutInfo workout) {

    }

    @Override
    public void didCompleteActiveWorkout(WorkoutInfo workout) {
        // The loop is stopped first so no tick touches the views after finish.
        mHandler.removeCallbacks(updateLabelsRunnable);

        // Epoch milliseconds as text. The same string is stored on the history and passed to
        // EndWorkoutActivity so that screen can find the saved record.
        String historyID = String.valueOf(System.currentTimeMillis());
        DataManager.sharedInstance().getPendingHistory().historyID = historyID;
        // Must precede savePendingHistory so the GPS distance and calories are part of what is
        // saved.
        updateRunningData();
        DataManager.sharedInstance().savePendingHistory();

        // Remembers this workout and its level in the app settings, which are archived at once.
        DataManager.sharedInstance().appSettings.lastLevelID = workout.workoutLevelID.intValue();
        DataManager.sharedInstance().appSettings.lastWorkoutID = workout.workoutID.intValue();
        DataManager.sharedInstance().saveSettingsToArchive();

        Intent endWorkoutIntent = new Intent(WorkoutActivity.this, EndWorkoutActivity.class);
        endWorkoutIntent.putExtra("extraKeyWorkoutActivity", historyID);
        startActivity(endWorkoutIntent);
        finish();
        overridePendingTransition(R.anim.enter_anim_slide_from_top, R.anim.exit_anim_slide_to_bottom);
    }

    @Override
    public void didCompleteCurrentActivity(ActivityData activity, WorkoutInfo workout) {
        // Runs 50 ms later on the main handler. After a manual skip the skip handler has already
        // redrawn, so only the flag is reset. Passing false re-enables next, previous and the
        // circle tap, but leaves the lock button and alpha unchanged.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manualSkip) {
                    updateVisualContentForActivityChange();
                }
                manualSkip = false;
                setButtonsEnabled(true, false);
            }
        }, 50);
    }

    /**
     * Runs only when a map is needed. It stops tracking, copies the location list into the
     * history, and derives kilometres and calories using the current user's weight.
     */
    private void updateRunningData() {
        if (GPSManager.sharedInstance().isMapNeeded()) {
            GPSManager.sharedInstance().stopGPSTracking();
            DataManager.sharedInstance().getPendingHistory().runLocationPointsArray = new ArrayList<>(GPSManager.sharedInstance().getRunningActivityLocationArray());
            double totalDistance = GPSManager.sharedInstance().kilometersRunWithLocationPoints(GPSManager.sharedInstance().getRunningActivityLocationArray());
            double userWeight = UserManager.sharedInstance().getCurrentUser().healthData().getWeight();
            double totalCalories = GPSManager.sharedInstance().caloriesBurnedRunningThroughLocations(GPSManager.sharedInstance().getRunningActivityLocationArray(), userWeight);
            HistoryData pendingHistory = DataManager.sharedInstance().getPendingHistory();

            // Distances under 0.01 km, and NaN (which fails the comparison), are stored as 0.
            // Example: 0.004 becomes 0, while 0.01 is kept.
            if (!(totalDistance >= 0.01))
                totalDistance = 0;
            pendingHistory.healthData = new HealthData(totalCalories, totalDistance);
        }
    }


    /**
     * Per-tick redraws apply only to time-based activities; strength activities are redrawn only
     * when the activity changes.
     */
    private void refreshViews() {
        ActivityData currentActivity = workoutManager.currentActivity();
        if (DataManager.sharedInstance().isTimeBasedActivity(currentActivity)) {
            updateVisualContentForTick();
        }
    }

    /**
     * Full redraw after an activity change: lock-screen colors, button colors, progress mode, then
     * the per-tick content. With no current activity, the views are left as they were.
     */
    private void updateVisualContentForActivityChange() {
        ActivityData currentActivity = workoutManager.currentActivity();
        if (currentActivity != null) {
            updateLockViewForActivity(currentActivity);

            updateButtonColorsForActivity(currentActivity);

            updateProgressViewModeForActivity(currentActivity);

            updateVisualContentForTick();
        }
    }

    private void updateLockViewForActivity(ActivityData activity) {
        if (lockScreenView != null) {
            lockScreenView.updateTopLabel(getTextForActivityNameWithActivity(activity), AppearanceManager.sharedInstance().getTextColorForActivity(activity));
            lockScreenView.updateTopViewColor(AppearanceManager.sharedInstance().getColorForActivity(activity));
            lockScreenView.updateActivityTimeLeftTextColor(AppearanceManager.sharedInstance().getTextColorForActivity(activity));
            lockScreenView.updateNextActivityTextColor(AppearanceManager.sharedInstance().getTextColorForActivity(activity));
        }
    }

    private void updateButtonColorsForActivity(ActivityData activity) {
    }

    /**
     * Per-tick content: the title, the progress bars and the time labels, all read from the
     * manager's current state.
     */
    private void updateVisualContentForTick() {
        ActivityData currentActivity = workoutManager.currentActivity();
        if(currentActivity != null)
        {
            updateTitleLabelWithActivity(currentActivity);

            updateProgressViewProgressWithTimeLeft(workoutManager.currentActivityTimeLeft());

            updateTimeLabels();
        }
    }

    // Time Section
    // --------------------------------

    private void updateProgressViewProgressWithTimeLeft(double timeLeft) {
        ActivityData currentActivity = workoutManager.currentActivity();
        if(currentActivity!=null)
        {
            // For strength and Rest activities the bar jumps to the activity's index. For
            // time-based activities the percentage then advances within it.
            if (isProgressViewShouldUpdateIndexForActivity(currentActivity)) {
                int index = getIndexOfActivity(currentActivity);
                updateProgressViewToIndex(index);
            }

            if (DataManager.sharedInstance().isTimeBasedActivity(currentActivity)) {
                float progress = getPercentProgressBarProgressForActivity(currentActivity, (float) timeLeft);
                updateProgressViewsWithPercentProgress(progress);
            }
        }
    }

    /**
     * Keeps the main and lock-screen progress views on the same index.
     */
    private void updateProgressViewToIndex(int index) {

        mWorkoutProgressView.updateVBarsWithIndex(index);
        if (lockScreenView != null) {
            lockScreenView.updateProgressViewIndex(index);
        }
    }

    private void updateProgressViewsWithPercentProgress(float progress) {
        mWorkoutProgressView.updateWithPercent(progress);

        if (lockScreenView != null) {
            lockScreenView.updateProgressViewWithPercent(progress);
        }
    }

    private void updateTimeLabels() {
        updateSinceStartValueLabel();
        updateNextActivityLabels();
        updateTimeLeftLabels();
    }

    /**
     * The lock screen also gets the current activity's own countdown, beside the total time left.
     */
    private void updateTimeLeftLabels() {
        String timeLeftString = getTextForTotalTimeLeftNumericComponent();
        tvTotalTimeLeft.setText(timeLeftString);
        if (lockScreenView != null) {
            lockScreenView.updateWorkoutTimeLeft(timeLeftString);
            lockScreenView.updateActivityTimeLeft(getTextForActivityNumericValueWithActivity(workoutManager.currentActivity()));
        }
    }

    /**
     * The text is null while mStartDate is null, and then the label keeps its previous text.
     */
    private void updateSinceStartValueLabel() {
        String sinceStartValueLabelText = getTextForTimeSinceStartNumericComponent();
        if (!TextUtils.isEmpty(sinceStartValueLabelText)) {
            tvSinceStart.setText(getTextForTimeSinceStartNumericComponent());
        }
    }

    /**
     * The next index is the current index plus one. Example: with 5 activities, current index 4
     * gives 5, which equals the size, so "ALMOST\nDONE!" shows with an empty time. Current index 2
     * shows activity 3's name and nextActivityTimeLeft. A current activity not in the list gives
     * index −1, so activity 0 is shown as next.
     */
    private void updateNextActivityLabels() {
        ActivityData currentActivity = workoutManager.currentActivity();
        String nextActivityLabelsText;
        String nextActivityLabelsNumeral = "";

        int nextActivityIndex = getIndexOfActivity(currentActivity) + 1;
        if (nextActivityIndex == mWorkoutInfo.activitiesArray.size()) {
            nextActivityLabelsText = kTextNoNextActivity;
        } else {
            ActivityData nextActivity = mWorkoutInfo.activitiesArray.get(nextActivityIndex);
            nextActivityLabelsText = getNextActivityLabelsTextComponentForActivity(nextActivity);

            nextActivityLabelsNumeral = FitnessUtils.formattedTimeLeftForTime(workoutManager.nextActivityTimeLeft());
        }

        tvNext.setText(nextActivityLabelsText);
        tvNextInterval.setText(nextActivityLabelsNumeral);

        if (lockScreenView != null) {
            // The lock screen takes one line, "NEXT:\nFASTER" plus a space and the time, with the
            // newline later turned into a space. The space is added whenever the text is
            // non-empty, even when the time part is empty.
            String nextActivityText = nextActivityLabelsText +
                    (TextUtils.isEmpty(nextActivityLabelsText) ? "" : " ")
                    + nextActivityLabelsNumeral;
            lockScreenView.updateNextActivityLabel(nextActivityText.replace("\n", " "));
        }
    }


    /**
     * Fills the done and to-go rep counters from the two sums below.
     */
    private void updateStrengthLabels() {
        tvStrengthsDone.setText(String.valueOf(getRepsDone()));
        tvStrengthsToGo.setText(String.valueOf(getRepsToGo()));
    }

    /**
     * Sums from index max(0, current − 1) down to 0. Example: current at index 3 counts activities
     * 2, 1 and 0. Current at index 0, or not found (−1), counts only index 0.
     */
    private int getRepsDone() {
        ArrayList workoutActivities = workoutManager.currentWorkout().activitiesArray;
        int indexOfLastActivityDone = Math.max(0, workoutActivities.indexOf(workoutManager.currentActivity()) - 1);

        ArrayList activitiesDone = new ArrayList();
        for (int i = indexOfLastActivityDone; i >= 0; i--) {
            activitiesDone.add(workoutActivities.get(i));
        }
        return getTotalRepsInActivities(activitiesDone);
    }

    /**
     * Counts from the current activity, inclusive, to the end. A current activity not in the list
     * starts at 0, so the whole list is counted.
     */
    private int getRepsToGo() {
        ArrayList workoutActivities = workoutManager.currentWorkout().activitiesArray;
        ArrayList activitiesToGo = new ArrayList();
        int startIndex = Math.max(0, workoutActivities.indexOf(workoutManager.currentActivity()));
        for (int i = startIndex; i < workoutActivities.size(); i++) {
            activitiesToGo.add(workoutActivities.get(i));
        }
        return getTotalRepsInActivities(activitiesToGo);
    }

    /**
     * Only active activities add their value; passive entries such as warm-up contribute nothing.
     */
    private int getTotalRepsInActivities(ArrayList<ActivityData> activities) {
        int totalReps = 0;
        for (ActivityData activity : activities) {
            if (DataManager.sharedInstance().isActiveActivity(activity)) {
                totalReps += activity.value.intValue();
            }
        }
        return totalReps;
    }

    /**
     * Example: with current index 3, done covers 0–2 and to-go covers 3 to the end, so the sum
     * spans the whole list.
     */
    private int getTotalReps() {
        return getRepsDone() + getRepsToGo();
    }

    // Circle view
    // ----------------------------------------
    private void updateControlCircleWithActivity(ActivityData activity) {
        // For time-based activities, the value minus time left converted from ms. Example: value
        // 60 with 45000 ms left gives 60 − 45 = 15. Strength activities pass null.
        Number timePassed = null;// null for non time based activities (strength)
        if (DataManager.sharedInstance().isTimeBasedActivity(activity))
            timePassed = activity.value.intValue() - workoutManager.currentActivityTimeLeft() / 1000.0;
        if (mCircleProgressView != null)
            mCircleProgressView.update(activity, timePassed, isFirstActivity(activity));
    }

    // Progress View
    // --------------------------------------------------------

    private void updateProgressViewModeForActivity(ActivityData activity) {

        // The mode follows position: first is warm-up, last is cool-down, anything else is active.
        // Only active mode gets the active background color.
        WorkoutProgressView.ProgressViewActivityMode mode = progressViewActivityModeForActivity(activity);
        mWorkoutProgressView.setActivityMode(mode);

        if (lockScreenView != null) {
            lockScreenView.updateProgressViewMode(mode);
        }
        mWorkoutProgressView.setBackgroundColor(progressViewBackgroundColorForMode(mode));
    }

    // Title,Name,Type Section
    // ----------------------------------
    private void updateTitleLabelWithActivity(ActivityData activity) {
        setTextForAttributedActivityTitleWithActivity(activity, tvTopTimeLeft);
    }

    /**
     * Sets color and text together so the title's color always matches the activity whose text it
     * shows.
     */
    private void setTextForAttributedActivityTitleWithActivity(ActivityData activity, TextView textView) {
        String numericComponent = getTextForActivityNumericValueWithActivity(activity);
        String nameComponent = getTextForActivityNameWithActivity(activity);
        int textColor = getTextColorForActivity(activity);
        textView.setTextColor(textColor);
        textView.setText(textForAttributedActivityTitleWithNameComponent(nameComponent, numericComponent, activity));
    }

    /**
     * Time-based titles put the name before the time; strength titles put the count first.
     * Example: "10" and name X give "10 X".
     */
    private String textForAttributedActivityTitleWithNameComponent(String textComponent, String numericComponent, ActivityData activity){
        return DataManager.sharedInstance().isTimeBasedActivity(activity) ?
                textForAttributedTitleWithFirstComponent(textComponent, numericComponent):
                textForAttributedTitleWithFirstComponent(numericComponent, textComponent);
    }

    /**
     * Joins the two parts with one space only when both are non-empty. Null or empty parts are
     * dropped, so two empty parts give "".
     */
    private String textForAttributedTitleWithFirstComponent(String first, String second) {
        String title = "";
        if (!TextUtils.isEmpty(first)) {
            title = first;
        }

        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second)) {
            title += " ";
        }

        if (!TextUtils.isEmpty(second)) {
            title += second;
        }

        return title;
    }

    /**
     * FastRun and Stretching get fixed labels. Strength types use the workout type in upper case,
     * plus "S" unless the value is 1. Any other type is upper-cased as is; for example "Run" gives
     * "RUN". activityType must not be null.
     */
    private String getTextForActivityNameWithActivity(ActivityData activity) {

        String activityType = activity.activityType;
        String activityName;

        if (activityType.equalsIgnoreCase("FastRun")) {
            activityName = kTextFasterRun;
        } else if (activityType.equalsIgnoreCase("Stretching")) {
            activityName = kTextStretching;
        } else if (DataManager.sharedInstance().isStrengthActivityType(activityType)) {
            activityName = mWorkoutInfo.workoutType.toUpperCase();
            if (activity.value.intValue() != 1) {
                activityName += "S";
            }
        } else {
            activityName = activityType.toUpperCase();
        }
        return activityName;
    }

    /**
     * The first test wins, so in a one-activity workout where first and last coincide, warm-up
     * mode is used.
     */
    private WorkoutProgressView.ProgressViewActivityMode progressViewActivityModeForActivity(ActivityData activity) {
        return isFirstActivity(activity) ? WorkoutProgressView.ProgressViewActivityMode.ProgressViewActivityModeWarmUp
                : isLastActivity(activity) ? WorkoutProgressView.ProgressViewActivityMode.ProgressViewActivityModeCoolDown
                : WorkoutProgressView.ProgressViewActivityMode.ProgressViewActivityModeActive;
    }

    private int progressViewBackgroundColorForMode(WorkoutProgressView.ProgressViewActivityMode mode) {
        return (mode == WorkoutProgressView.ProgressViewActivityMode.ProgressViewActivityModeActive) ? kProgressViewActiveBackgroundColor : kProgressViewDefaultBackgroundColor;
    }

    /**
     * Compares by activityID value, not by object identity, so equal ids in different objects
     * match.
     */
    private boolean isFirstActivity(ActivityData activity) {
        return (activity.activityID.intValue() == workoutManager.firstActivity().activityID.intValue());
    }

    private boolean isLastActivity(ActivityData activity) {
        return (activity.activityID.intValue() == workoutManager.lastActivity().activityID.intValue());
    }

    // Setup Section
    // ---------------------------------------------

    private void setVisualContent() {
        // Uses the light typeface. When the second value from getRealScreenSize exceeds 2000, the
        // title gets 17 dp horizontal and 20 dp vertical padding.
        tvTopTimeLeft.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeLight));

        if (AppearanceManager.sharedInstance().getRealScreenSize()[1] > 2000) {
            tvTopTimeLeft.setPadding(FitnessUtils.dpToPix(17), FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(17), FitnessUtils.dpToPix(20));
        }
        // The bars must be built from the workout's activities before the first tick asks them for
        // an index or percent.
        mWorkoutProgressView.setupView(mWorkoutInfo,
                WorkoutProgressView.ProgressViewPresentationMode.ProgressViewPresentationModeRegular);
        if (lockScreenView != null) {
            lockScreenView.setupWorkoutProgressView(mWorkoutInfo);
        }
    }

    // Actions
    // ----------------------------------------------

    public void setButtonsEnabled(boolean enabled, boolean changeAlpha) {
        if (ibLockScreen !=null && changeAlpha) {
            ibLockScreen.setEnabled(enabled);
        }
        ibNext.setEnabled(enabled);
        ibPrev.setEnabled(enabled);

        if (mCircleProgressView != null) {
            mCircleProgressView.setOnClickListener(enabled ? onCircleProgressViewTapListener : null);
        }
        if(changeAlpha) {
            ibNext.setAlpha(enabled ? 1 : 0.6f);
            ibPrev.setAlpha(enabled ? 1 : 0.6f);
            if (ibLockScreen != null)
            ibLockScreen.setAlpha(!enabled ? 0.6f : 1);
        }
    }

    /**
     * A tap on the circle acts exactly like the next button.
     */
    private View.OnClickListener onCircleProgressViewTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextActivityTap(null);
        }
    };

    /**
     * Chooses the branch from the manager's state. Pausing removes the loop before pauseWorkout so
     * no tick reads a paused manager; resuming reposts the loop. The button text names the action
     * the next tap will take.
     */
    public void onPauseButtonClick(View v) {
        if (workoutManager.isResumed()) {
            SoundManager.sharedInstance().playPauseSound();
            setButtonsEnabled(false, true);
            mHandler.removeCallbacks(updateLabelsRunnable);
            workoutManager.pauseWorkout();
            bPause.setText("GO");
        } else {
            SoundManager.sharedInstance().playResumeSound();
            setButtonsEnabled(true, true);
            mHandler.post(updateLabelsRunnable);
            workoutManager.resumeWorkout();
            bPause.setText("PAUSE");
        }
    }

    /**
     * Opens the how-to dialog for the current activity of this workout.
     */
    public void onShowHowToClicked(View v) {
        FitnessUtils.showHowToDialog(this, mWorkoutInfo, workoutManager.currentActivity());
    }

    private void updateShowMeButtonVisibility() {
        // With shouldHideShowMeButton returning true, this always yields GONE.
        ibShowHowTo.setVisibility(shouldHideShowMeButton() ? View.GONE : View.VISIBLE);
    }

    /**
     * Time-based activities show milliseconds left divided by 1000, plus 1. Example: 4500 ms
     * passes 5.5 to the formatter, and 0 ms passes 1. Strength activities show their rep count.
     */
    private String getTextForActivityNumericValueWithActivity(ActivityData activity) {
        return (DataManager.sharedInstance().isTimeBasedActivity(activity)) ?
                FitnessUtils.formattedTimeLeftForTime((workoutManager.currentActivityTimeLeft()/1000.0) + 1) :
                String.valueOf(activity.value.intValue());
    }

    private boolean shouldHideShowMeButton() {
        return true;
    }

    /**
     * The flag is set before skipping so the pending didCompleteCurrentActivity task does not
     * redraw again. The buttons stay off, alpha unchanged, until a later setButtonsEnabled(true,
     * …) call.
     */
    public void nextActivityTap(View v) {
        manualSkip = true;
        setButtonsEnabled(false, false);
        prepareToSkipForward();
    }

    /**
     * Fades the root to 0 over 300 ms, then hides the toolbar and root. onLockStatus is set at
     * once, not when the fade ends, so back is blocked immediately. The dismiss callback leads to
     * returnFromLockScreen.
     */
    public void onLockButtonPressed(View v) {
        if (lockScreenView != null) {
            lockScreenView.show();

            mRootView.animate().alpha(0).setDuration(300).setListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mToolbar.setVisibility(View.GONE);
                    mRootView.setVisibility(View.GONE);
                }
            }).start();
            onLockStatus = true;

            lockScreenView.setDismissCallback(new LockScreenWorkoutView.OnDismissCallback() {
                @Override
                public void onDismiss() {
                    returnFromLockScreen();
                }
            });
        }
    }

    /**
     * The toolbar reappears at once. The root becomes visible when its 500 ms fade-in starts, so
     * it never fades in while GONE.
     */
    public void returnFromLockScreen() {
        if (lockScreenView != null) {
            mToolbar.setVisibility(View.VISIBLE);
            lockScreenView.hide();

            mRootView.animate().alpha(1).setDuration(500).setListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mRootView.setVisibility(View.VISIBLE);
                }
            }).start();
            onLockStatus = false;
        }
    }

    /**
     * The loop stays stopped during the delay so no tick overwrites the full-bar animation. The
     * delay is 200 ms for the activities picked by isDelayNeeded, otherwise 0. Even at 0 the skip
     * is posted, so it runs on a later turn of the main loop.
     */
    private void prepareToSkipForward() {
        int delay = 0;
        mHandler.removeCallbacks(updateLabelsRunnable);
        if (isDelayNeeded(workoutManager.currentActivity())) {
            delay = SKIP_ACTIVITY_ANIMATION_DURATION;
            mWorkoutProgressView.updateWithPercent(1, true, delay);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.post(updateLabelsRunnable);
                skipForward();
            }
        }, delay);
    }

    /**
     * The manager advances first so the redraw reads the new current activity.
     */
    private void skipForward() {
        workoutManager.skipForward();

        updateVisualContentForActivityChange();
    }

    /**
     * Matches types ignoring case. It also delays when the activity after the current one is the
     * workout's last.
     */
    private boolean isDelayNeeded(ActivityData activityData) {
        return activityData.activityType.equalsIgnoreCase("Warmup") ||
                activityData.activityType.equalsIgnoreCase("Stretching") ||
                activityData.activityType.equalsIgnoreCase("Cooldown") ||
                isLastActivity(workoutManager.nextActivity());
    }

    /**
     * Backward skips apply at once, with no animation and without disabling the buttons.
     */
    public void prevActivityTap(View v) {
        manualSkip = true;
        workoutManager.skipBack();
        updateVisualContentForActivityChange();
    }

    /**
     * Zeroes DataManager's start date, adjusted start date and pause date, and drops its pending
     * history, so no pending workout state remains. It then stops the manager, finishes, and hides
     * the blur on the main activity held by DataManager, which must be non-null here.
     */
    private void stopAndExitWorkout() {
        mHandler.removeCallbacks(updateLabelsRunnable);
        DataManager.sharedInstance().setWorkoutStartDate(0);
        DataManager.sharedInstance().setPendingHistory(null);
        DataManager.sharedInstance().setPendingHistoryAdjustedStartDate(0);
        DataManager.sharedInstance().setPendingHistoryPauseDate(0);
        workoutManager.stopWorkout();
        finish();
        DataManager.sharedInstance().mainActivity.getBlurHandler().hideBlur();
        overridePendingTransition(0, R.anim.exit_anim_slide_to_top);
    }

    /**
     * The first press creates and shows the dialog; later presses toggle the same instance.
     */
    private void onExitPressed() {
        if (mExitWorkoutDialog != null) {
            if (mExitWorkoutDialog.isShowing()) {
                mExitWorkoutDialog.dismiss();
            } else {
                mExitWorkoutDialog.show();
            }
        } else {
            // Only the confirm button ends the workout, through stopAndExitWorkout, without saving
            // progress.
            mExitWorkoutDialog = FitnessUtils.showPopup(this, getString(R.string.end_workout_upper_case)+"?", getString(R.string.your_pogress_will_not_be_saved), getString(R.string.end_workout), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopAndExitWorkout();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Opened with the service-active flag, onCreate set up no workout here.
        if (mHandler != null) {
            mHandler.removeCallbacks(updateLabelsRunnable);
            // Releases the progress bitmaps and the music player, then stops the shared manager so
            // it does not keep running after this screen is gone.
            mWorkoutProgressView.clearBitmaps();
            if (lockScreenView != null) {
                lockScreenView.clearProgressViewBitmaps();
            }
            MusicManager.getInstance(this).stopAndRelease();

            workoutManager.stopWorkout();
        }
        // Unbinds only while bound, since unbinding without a live binding throws.
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
        // Runs on every destroy, including launches that skipped setup.
        stopService(new Intent(this, FitnessService.class));
        super.onDestroy();
    }

    // Settings
    // -----------------------------------------------------------

    private int getTextColorForActivity(ActivityData activity) {
        String activityType = activity.activityType;
        return (activityType.equalsIgnoreCase("Cooldown") ||
                activityType.equalsIgnoreCase("Warmup") ||
                activityType.equalsIgnoreCase("Stretching") )

                ? Color.WHITE : AppearanceManager.sharedInstance().getActiveTitleColorForActivity(activity);
    }

    // text getters
    private String getTextForTimeSinceStartNumericComponent() {
        return (mStartDate == null) ? null : FitnessUtils.formattedTimeLeftForTime(workoutManager.timeSinceStart());
    }

    /**
     * Example: a FastRun activity gives "NEXT:\nFASTER"; other types give "NEXT:\n" followed by
     * their full name.
     */
    private String getNextActivityLabelsTextComponentForActivity(ActivityData activity) {
        String nextActivityLabelsText;

        if (activity.activityType.equalsIgnoreCase("FastRun")) {
            nextActivityLabelsText = kTextFasterRunAbbreviated;
        } else {
            nextActivityLabelsText = this.getTextForActivityNameWithActivity(activity);
        }
        return kTextNext + "\n" + nextActivityLabelsText;
    }

    /**
     * Total time remaining in the workout, formatted by the same helper as the other time labels.
     */
    private String getTextForTotalTimeLeftNumericComponent() {
        return FitnessUtils.formattedTimeLeftForTime(workoutManager.timeRemaining());
    }

    // progress view
    private float getPercentProgressBarProgressForActivity(ActivityData activity, float timeLeft) {
        float percentProgress;
        if (DataManager.sharedInstance().isActiveActivity(activity)) {
            float timeSinceStart = (float) workoutManager.timeSinceStart();
            percentProgress = getPercentProgressBarProgressForActiveActivityWithTimeLeft((int) timeLeft, timeSinceStart);
        } else {
            percentProgress = getPercentProgressBarProgressForPassiveActivityWithTimeLeft(timeLeft);
        }
        return percentProgress;
    }

    /**
     * One minus the fraction of the activity left. Example: a 30 s activity with 12000 ms left
     * gives 1 − 12000/30000 = 0.6.
     */
    private float getPercentProgressBarProgressForPassiveActivityWithTimeLeft(float timeLeft) {
        return 1 - (timeLeft / ((float) workoutManager.currentActivityDuration() * 1000));
    }

    // Progress over the active part of the workout; a passive first activity is excluded from the elapsed time.
    private float getPercentProgressBarProgressForActiveActivityWithTimeLeft(int timeLeft, double timeSinceStart) {

        ActivityData firstActivity = workoutManager.firstActivity();
        // Example: a passive first activity of value 300 with time since start 420 gives 120
        // active; with 1200 total active time, progress is 0.1. An active first activity uses the
        // full time since start.
        double activeTimeSinceStart = (DataManager.sharedInstance().isActiveActivity(firstActivity)) ? timeSinceStart : timeSinceStart - firstActivity.value.floatValue();
        float totalWorkoutActiveTime = (float) workoutManager.totalWorkoutActiveTime();
        return (float) activeTimeSinceStart / totalWorkoutActiveTime;
    }

    /**
     * True for activities that are not time-based (strength) and for Rest.
     */
    private boolean isProgressViewShouldUpdateIndexForActivity(ActivityData activity) {
        return (!DataManager.sharedInstance().isTimeBasedActivity(activity) || activity.activityType.equalsIgnoreCase("Rest"));
    }

    /**
     * Linear search by activityID that returns the first match, or −1 when the id is not in the
     * workout.
     */
    private int getIndexOfActivity(ActivityData activity) {
        int i;
        for (i = 0; i < mWorkoutInfo.activitiesArray.size(); i++) {
            if (activity.activityID.intValue() == mWorkoutInfo.activitiesArray.get(i).activityID.intValue()) {
                return i;
            }
        }
        return -1;
    }

    private int getLayoutResIdForThisApp() {
        return R.layout.activity_workout_run;
    }



    // Music Manager Listener section. Called when music manager is ready.
    // =================================================================
    @Override
    public void onPlaylistLoaded(boolean haveMusic) {
        // With no music, the toolbar button is re-enabled here; otherwise showMusicPlayer
        // re-enables it when its animation ends.
        if (haveMusic) {
            showMusicPlayer();
        } else {
            Toast.makeText(this, "No music found.", Toast.LENGTH_SHORT).show();
            ibMusicPlayer.setEnabled(true);
        }
    }

    /**
     * Installs the outside-touch listener first, then expands the player to the dimension's height
     * over 250 ms. The content slides down by that same height over the same 250 ms.
     */
    private void showMusicPlayer() {
        setMusicPlayerTouchOutsideListenerState(true);
        final int targetHeight = (int) getResources().getDimension(R.dimen.music_player_height);
        mMusicPlayer.show();

        new ExpandCollapseAnimation().setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ibMusicPlayer.setImageResource(R.drawable.player_btn_highlight);
                mLinearScrollView.animate().yBy(targetHeight).setInterpolator(new LinearInterpolator()).setDuration(250).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ibMusicPlayer.setEnabled(true);
            }
        }).setDuration(250).expand(mMusicPlayer, targetHeight);
    }

    /**
     * The collapse waits for the delay hidePlayList returns, so the playlist closes first. The
     * content then slides back to its layout top as the collapse begins.
     */
    private void hideMusicPlayer() {
        setMusicPlayerTouchOutsideListenerState(false);
        final int targetHeight = (int) getResources().getDimension(R.dimen.music_player_height);
        int delay = mMusicPlayer.hidePlayList();

        new ExpandCollapseAnimation().setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLinearScrollView.animate().y(mLinearScrollView.getTop()).setInterpolator(new LinearInterpolator()).setDuration(250).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ibMusicPlayer.setEnabled(true);
                ibMusicPlayer.setImageResource(R.drawable.player_btn);
            }
        }).setStartDelay(delay).setDuration(250).collapse(mMusicPlayer, targetHeight);
    }

    /**
     * While set, a touch on the content root outside the player's hit rect disables the music
     * button, closes the player and consumes the event. Touches inside the player return false and
     * pass on.
     */
    private void setMusicPlayerTouchOutsideListenerState(boolean setListener) {
        View view = findViewById(android.R.id.content);
        if (setListener) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect r = new Rect();
                    mMusicPlayer.getHitRect(r);
                    if (!r.contains(x, y)) {
                        ibMusicPlayer.setEnabled(false);
                        hideMusicPlayer();
                        result = true;
                    }
                    return result;
                }
            });
        } else {
            view.setOnTouchListener(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the service's LocalBinder to reach the service instance directly.
        FitnessService.LocalBinder binder = (FitnessService.LocalBinder) service;
        mService = binder.getService();
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; mService keeps its last value.
        mBound = false;
    }
}
