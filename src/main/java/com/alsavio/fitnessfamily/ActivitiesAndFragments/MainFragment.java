/*
 * Shows the current level's workouts in a horizontal scroller, with a details area below for
 * whichever cell the scroller has locked. On resume, showLevel builds a list of an optional
 * PREV_LEVEL marker, the level's workouts and an optional NEXT_LEVEL marker, then selects the
 * saved workout. The scroller reports the locked cell to onItemLocked, which either loads that
 * workout's title, badge and details or shows a change-level panel. "Let's go" slides the toolbar
 * and content off screen and starts WorkoutActivity; "did it" asks for a date and saves a history
 * record. The level and workout selection is shared with the rest of the app through the
 * last/current level and workout IDs in DataManager's appSettings.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.animation.Animator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.BadgeView;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;
import com.alsavio.fitnessfamily.Views.DialogMotivate;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.alsavio.fitnessfamily.Views.MainScrollerList;
import com.alsavio.fitnessfamily.Views.MyDatePickerDialog;
import com.alsavio.fitnessfamily.Views.NumberSwitcher;
import com.alsavio.fitnessfamily.Views.WorkoutDetailsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainFragment extends BaseFragment implements MainScrollerList.OnItemLockedListener, MainScrollerList.OnItemClickListener, View.OnClickListener {

    /**
     * Decides whether the next workout lock reloads the details screen. loadScreenFromOnResume
     * leaves it false only after it has already loaded the saved workout, so the first lock that
     * follows skips a second load and then sets it to true.
     */
    private boolean screenLoadingNeeded;
    private MainScrollerAdapter mAdapter;
    private BadgeView mBadgeView;
    private TextView tvInspiration;
    private TextView tvLetsGo;
    private TextView tvDidIt;
    private LinearLayout mLabelTextContainer;
    private LinearLayout llRepsButton;
    private MainScrollerList mScroller;
    private DialogMotivate mDialogMotivate;
    private BadgeViewDialog mBadgeViewDialog;
    private NumberSwitcher llRepsCount;
    private WorkoutDetailsView mDetailsView;
    private ViewGroup mSpecialScreensContainer;
    private TextView tvReps;
    /**
     * Holds -1 until showLevel stores a valid level; workoutForScrollPosition treats a negative
     * value as level 0.
     */
    private int mCurrentLevel = -1;
    /**
     * Adapter position of the locked cell, so it counts the PREV_LEVEL marker when one is present;
     * it is -1 until the scroller reports a lock.
     */
    private int mCurrentCellPosition;
    /**
     * Attached to the badge only when the workout is completed (see setBadgeClickable). It opens a
     * dialog with that workout's history record and the app info, and does nothing when the locked
     * cell is a level marker.
     */
    private View.OnClickListener badgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object cell = mAdapter.getItem(mCurrentCellPosition);
            if (cell instanceof WorkoutInfo) {
                FitnessClubAppInfo appInfo = DataManager.sharedInstance().getFitnessClubAppInfoForThisApp();
                HistoryData historyData = DataManager.sharedInstance().getHistoryDataForWorkoutID(((WorkoutInfo) cell).workoutID.intValue());
                mAdapter.getItem(mCurrentCellPosition);
                // Kept in a field so letsGo can hide the dialog when a workout starts.
                mBadgeViewDialog = new BadgeViewDialog(getActivity(), historyData, appInfo);
                mBadgeViewDialog.show();
            }
        }
    };

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        mSpecialScreensContainer = FitnessUtils.findView(v, R.id.fl_fragment_main_container);

        mScroller = (MainScrollerList) findView(v, R.id.scroller1);
        tvInspiration = (TextView) findView(v, R.id.tv_main_fragment_inspiration);
        mLabelTextContainer = (LinearLayout) findView(v, R.id.ll_main_fragment_workout_label_container);
        mBadgeView = (BadgeView) findView(v, R.id.badge_view_main_fragment);
        tvReps = (TextView) findView(v, R.id.tv_main_fragment_reps);

        llRepsCount = (NumberSwitcher) findView(v, R.id.ll_main_fragment_reps_count);

        llRepsButton = (LinearLayout) findView(v, R.id.ll_main_fragment_reps);

        tvDidIt = (TextView) findView(v, R.id.tv_main_fragment_did_it);
        tvLetsGo = (TextView) findView(v, R.id.tv_main_fragment_lets_go);

        // Nothing counts as locked until the scroller calls onItemLocked.
        mCurrentCellPosition = -1;

        // Init button and ripples
        LollipopAndAboveRippleView.on(tvLetsGo).setColor(getResources().getColor(R.color.white_ripple)).create();
        LollipopAndAboveRippleView.on(tvDidIt).create();
        LollipopAndAboveRippleView.on(tvInspiration).create();
        LollipopAndAboveRippleView.on(llRepsButton).create();

        tvLetsGo.setOnClickListener(this);
        tvDidIt.setOnClickListener(this);
        tvInspiration.setOnClickListener(this);
        llRepsButton.setOnClickListener(this);

        mScroller.setOnItemLockedListener(this);
        mScroller.setOrientation(LinearLayoutManager.HORIZONTAL);
        mScroller.setOnItemClickListener(this);
        // When the fragment is hosted by MainActivity, that activity's horizontal scroll view is
        // handed to the scroller.
        if (getActivity() instanceof MainActivity) {
            HorizontalScrollView scrollView = ((MainActivity) getActivity()).getScrollView();
            mScroller.setScrollableView(scrollView);
        }

        // On every scroll step, MainActivity's live blur is flagged as not updated. The cast
        // assumes the fragment is hosted by MainActivity.
        mScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((MainActivity) getActivity()).mLiveBlur.isUpdated = false;
            }
        });

        findView(v, R.id.tv_main_fragment_lets_go).setOnClickListener(this);
        findView(v, R.id.tv_main_fragment_did_it).setOnClickListener(this);

        mDetailsView = (WorkoutDetailsView) findView(v, R.id.detailsView);
        // If the plan has more than one level and no level has been saved (the ID is null or
        // negative), the user is sent to level selection with back navigation turned off, so a
        // level must be picked first.
        boolean hasLevels = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.size() > 1;
        boolean hasLastLevel = DataManager.sharedInstance().appSettings.lastLevelID != null &&
                DataManager.sharedInstance().appSettings.lastLevelID > -1;
        if (hasLevels && !hasLastLevel) {
            Intent levelsIntent = new Intent(getActivity(), LevelsSelectionActivity.class);
            levelsIntent.putExtra("levelSelectionBackEnabled", false);
            getActivity().startActivity(levelsIntent);
        }

        // Enlarges the "did it" tap area by 20dp at the top, right and bottom, but not on the
        // left.
        increaseTouchArea((View) tvDidIt.getParent(), tvDidIt, FitnessUtils.dpToPix(20), 0,
                FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(20));
        return v;
    }

    /**
     * Posted to the parent so it runs after layout, when getHitRect returns laid-out bounds. The
     * padded rectangle becomes the parent's single TouchDelegate, so a later call on the same
     * parent replaces this one. Example: a hit rect of (100,50,300,90) with 20px top, right and
     * bottom padding and 0 left becomes (100,30,320,110).
     */
    private static void increaseTouchArea(final View parentView, final View childView, final int paddingTop,
                                          final int paddingLeft, final int paddingRight, final int paddingBottom) {
        parentView.post(new Runnable() {
            public void run() {
                Rect rect = new Rect();
                childView.getHitRect(rect);
                rect.top -= paddingTop;    // increase top hit area
                rect.left -= paddingLeft;   // increase left hit area
                rect.right += paddingRight;   // increase right hit area
                rect.bottom += paddingBottom; // increase bottom hit area
                parentView.setTouchDelegate(new TouchDelegate(rect, childView));
            }
        });
    }

    /**
     * @param scrollPosition - the scroll list position.
     * @return The corresponding workout for this position in the current level, or null if there is none.
     */
    private WorkoutInfo workoutForScrollPosition(int scrollPosition) {
        if (mCurrentLevel < 0) {
            mCurrentLevel = 0;
        }
        ArrayList<LevelData> levelsArray = DataManager.sharedInstance().currentWorkoutPlan.levelsArray;
        ArrayList<WorkoutInfo> workouts = levelsArray.get(mCurrentLevel).workoutsArray;
        // Subtracts one when a PREV_LEVEL marker occupies position 0. Example: on level index 1,
        // position 3 maps to workout 2. The marker positions map to -1 or to workouts.size(), and
        // both return null.
        int workoutIndex = scrollPosition - (hasPrevLevel() ? 1 : 0);
        return workoutIndex >= 0 && workoutIndex < workouts.size() ? workouts.get(workoutIndex) : null;
    }

    /**
     * Assumes the label container's first two children are TextViews. Week 2, day 3 and time 25
     * produce "Week 2 - Day 3 / " in the first and "25 min" in the second, using the localized
     * strings.
     */
    private void setPageTitle(WorkoutInfo wi, int time) {
        int week = wi.weekNumber.intValue();
        int day = wi.dayNumber.intValue();
        String value = time + " " + getString(R.string.min);
        TextView first = (TextView) mLabelTextContainer.getChildAt(0);
        TextView second = (TextView) mLabelTextContainer.getChildAt(1);
        first.setText(getString(R.string.week) + " " + week + " - " + getString(R.string.day) + " " + day + " / ");
        second.setText(value);
    }

    /**
     * Acts only when the locked cell is a workout. The window is made untouchable while the
     * transition runs, and onResume clears that flag. The start time is recorded before the
     * workout screen is launched, and any open motivation or badge dialog is hidden.
     */
    private void letsGo() {
        if (workoutForScrollPosition(mCurrentCellPosition) != null) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            DataManager.sharedInstance().setWorkoutStartDate(System.currentTimeMillis());

            goToWorkoutScreen(true);
            if (mDialogMotivate != null && mDialogMotivate.isShowing()) {
                mDialogMotivate.hide();
            }
            if (mBadgeViewDialog != null && mBadgeViewDialog.isShowing()) {
                mBadgeViewDialog.hide();
            }
        }
    }

    /**
     * Slides the toolbar up by its height and the content container down by its height, over 500
     * ms or instantly. Each view is then set to alpha 0, which is the marker
     * animateScreenBackInIfNeeded uses to reverse these relative translations.
     */
    private void goToWorkoutScreen(boolean animated) {
        final Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        toolbar.animate().translationYBy(-toolbar.getHeight()).setDuration(animated ? 500 : 0)
                .setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toolbar.setAlpha(0);
                    }
                });
        final FrameLayout content = (FrameLayout) getActivity().findViewById(R.id.container);
        content.animate().translationYBy(content.getHeight()).setDuration(animated ? 500 : 0)
                .setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        content.setAlpha(0);
                    }
                });
        // The workout activity is started right away rather than after the slide animations
        // finish.
        startWorkoutActivity(animated);
    }

    /**
     * Reverses only the views that goToWorkoutScreen left at alpha 0, so a resume with nothing
     * slid away moves nothing. Alpha is restored when the animation starts, so each view is
     * visible while it slides back.
     */
    private void animateScreenBackInIfNeeded() {
        final Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        if (toolbar.getAlpha() == 0) {
            toolbar.animate().translationYBy(toolbar.getHeight()).setDuration(500)
                    .setListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            toolbar.setAlpha(1);
                        }
                    });
        }
        final FrameLayout content = (FrameLayout) getActivity().findViewById(R.id.container);
        if (content.getAlpha() == 0) {
            content.animate().translationYBy(-content.getHeight()).setDuration(500)
                    .setListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            content.setAlpha(1);
                        }
                    });
        }
    }

    /**
     * Sends the locked workout's ID under "extraKeyWorkoutActivity" with CLEAR_TOP, and uses the
     * slide-from-top enter animation only when animated. It then shows the main activity's blur
     * and saves the ID as currentWorkoutID, so onResume reselects this workout.
     */
    private void startWorkoutActivity(boolean animated) {
        if (workoutForScrollPosition(mCurrentCellPosition) != null) {
            int workoutId = workoutForScrollPosition(mCurrentCellPosition).workoutID.intValue();
            Intent intent = new Intent(getActivity(), WorkoutActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extraKeyWorkoutActivity", workoutId);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(animated ? R.anim.enter_anim_slide_from_top : 0, 0);
            DataManager.sharedInstance().mainActivity.getBlurHandler().showBlur();
            DataManager.sharedInstance().appSettings.currentWorkoutID = workoutId;
        }
    }

    /**
     * The picker opens on today, and setMaxDate stops later dates from being chosen. The chosen
     * year, month and day are written into a fresh Calendar, so the current time of day is kept.
     * The cast to WorkoutInfo relies on the "did it" button being visible only for workout cells.
     */
    private void didIt() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                onWorkoutFinished((WorkoutInfo) mAdapter.getItem(mCurrentCellPosition), calendar.getTime());
                // Rebinds the scroller so the cell shows its completed indicator.
                mAdapter.notifyDataSetChanged();
            }
        }, year, month, day);
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.setMaxDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Reacts only to a click on the cell that is already locked. A workout cell starts it, and a
     * level marker switches level; the markers are matched with equalsIgnoreCase against the
     * adapter's constants.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (mAdapter != null && position == mAdapter.getCurrentPosition()) {
            if (mAdapter.getItem(position) instanceof WorkoutInfo) {
                letsGo();
            } else {
                String s = String.valueOf(mAdapter.getItem(position));
                if (s.equalsIgnoreCase(MainScrollerAdapter.NEXT_LEVEL)) {
                    showOtherLevel(true);
                } else if (s.equalsIgnoreCase(MainScrollerAdapter.PREV_LEVEL)) {
                    showOtherLevel(false);
                }
            }
        }
    }

    /**
     * The target is lastLevelID ± 1, and showLevel keeps lastLevelID equal to the displayed level.
     * The target is saved as currentLevelID so onResume reopens it. This requires the target
     * level's first workout to have at least one active activity, whose how-to dialog is shown.
     * The scroller is rebuilt with workout ID 0, which falls back to the first workout unless a
     * workout has that ID.
     */
    private void showOtherLevel(boolean showNext) {
        int nextLevelId = DataManager.sharedInstance().appSettings.lastLevelID + (showNext ? 1 : -1);
        DataManager.sharedInstance().appSettings.currentLevelID = nextLevelId;
        WorkoutInfo firstWorkoutForLevel = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(nextLevelId).workoutsArray.get(0);
        ActivityData activity = (ActivityData) DataManager.sharedInstance().activeActivitiesFromActivityArray(firstWorkoutForLevel.activitiesArray).get(0);
        FitnessUtils.showHowToDialog(getActivity(), firstWorkoutForLevel, activity);
        showLevel(nextLevelId, 0, true);
    }

    /**
     * Clears any change-level panel, records the position and moves the adapter's indicator. A
     * workout cell saves its ID as both the last and current workout and loads the details unless
     * a load is being skipped once. A marker hides the details and routes to the panel for that
     * marker.
     */
    @Override
    public void onItemLocked(View currentView, int position, boolean animated) {
        mSpecialScreensContainer.removeAllViews();
        mCurrentCellPosition = position;
        mAdapter.setCurrentLockedPosition(position, animated);

        Object o = mAdapter.getItem(position);
        if (o instanceof WorkoutInfo) {
            showWorkoutDetailsScreen();
            DataManager.sharedInstance().appSettings.lastWorkoutID = ((WorkoutInfo) o).workoutID.intValue();
            DataManager.sharedInstance().appSettings.currentWorkoutID = ((WorkoutInfo) o).workoutID.intValue();
            if (screenLoadingNeeded) {
                loadWorkoutScreen((WorkoutInfo) o);
            } else {
                screenLoadingNeeded = true;
            }
        } else {
            hideWorkoutDetailsScreen();
            String s = String.valueOf(o);
            if (s.equalsIgnoreCase(MainScrollerAdapter.PREV_LEVEL)) {
                showChangeLevelScreen(false);
            } else if (s.equalsIgnoreCase(MainScrollerAdapter.NEXT_LEVEL)) {
                showChangeLevelScreen(true);
            } else if (s.equalsIgnoreCase(MainScrollerAdapter.GO_PRO)) {
                showUpdateScreen();
            } else if (s.equalsIgnoreCase(MainScrollerAdapter.FINISH_LINE)) {
                showFinishLineScreen();
            } else if (s.equalsIgnoreCase(MainScrollerAdapter.STAY_FIT)) {
                showStayFitScreen();
            }
        }
    }

    /**
     * Looks up the neighbouring level (mCurrentLevel ± 1) and loads the icon named "next_level_"
     * plus that level's difficulty name, which is the same prefix in both directions. The panel is
     * inflated without a parent and replaces the container's contents. Its go button runs
     * showOtherLevel in the same direction.
     */
    private void showChangeLevelScreen(boolean next) {
        View container = LayoutInflater.from(getActivity()).inflate(R.layout.view_change_level, null);
        TextView topLabel = FitnessUtils.findView(container, R.id.tv_change_level_top_label);
        TextView bottomLabel = FitnessUtils.findView(container, R.id.tv_change_level_bottom_label);
        TextView go = FitnessUtils.findView(container, R.id.tv_change_level_go);
        ImageView icon = FitnessUtils.findView(container, R.id.iv_change_level_icon);
        LevelData level = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get((next ? 1 : -1) + mCurrentLevel);
        String iconName = "next_level_" + level.levelDifficultyName;
        int imageResource = AppearanceManager.sharedInstance().getResourceIdFromName(iconName);
        icon.setBackgroundResource(imageResource);
        topLabel.setText(level.levelDifficultyName);
        bottomLabel.setText(level.levelName);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherLevel(next);
            }
        });
        mSpecialScreensContainer.removeAllViews();
        mSpecialScreensContainer.addView(container);
        ((MainActivity) getActivity()).refreshSideMenu(DataManager.sharedInstance().appSettings.lastLevelID);
    }

    private void showStayFitScreen() {
    }

    private void showFinishLineScreen() {
    }

    private void showUpdateScreen() {
    }

    /**
     * The inspiration button is not shown directly; handleInspirationButtonVisibility shows it
     * only for workout cells.
     */
    private void showWorkoutDetailsScreen() {
        mSpecialScreensContainer.removeAllViews();
        tvDidIt.setVisibility(View.VISIBLE);
        handleInspirationButtonVisibility();
        tvLetsGo.setVisibility(View.VISIBLE);
        mDetailsView.setVisibility(View.VISIBLE);
        mBadgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Also blanks both title labels, so a marker cell shows no week/day/time line.
     */
    private void hideWorkoutDetailsScreen() {
        tvInspiration.setVisibility(View.GONE);
        tvDidIt.setVisibility(View.GONE);
        tvLetsGo.setVisibility(View.GONE);
        mDetailsView.setVisibility(View.GONE);
        mBadgeView.setVisibility(View.GONE);
        TextView first = (TextView) mLabelTextContainer.getChildAt(0);
        TextView second = (TextView) mLabelTextContainer.getChildAt(1);
        first.setText("");
        second.setText("");
    }

    /**
     * Reads mCurrentCellPosition, so onItemLocked must record the position before showing the
     * details screen, which it does. This also enlarges the button's tap area by 20dp on all
     * sides.
     */
    private void handleInspirationButtonVisibility() {
        Object o = mAdapter.getItem(mCurrentCellPosition);
        if (o instanceof WorkoutInfo) {
            tvInspiration.setVisibility(View.VISIBLE);
            increaseTouchArea((View) tvInspiration.getParent(), tvInspiration, FitnessUtils.dpToPix(20),
                    FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(20));
        }
    }

    /**
     * The badge is drawn in its completed or uncompleted state. The click listener is attached
     * only when the workout is completed and removed otherwise. The badge is scaled to 1.1 when
     * the second value of getRealScreenSize exceeds 2000.
     */
    private void setBadgeClickable(WorkoutInfo wi) {
        boolean isComplete = DataManager.sharedInstance().isCompletedByWorkoutID(wi.workoutID.intValue());
        mBadgeView.setVisualContentForWorkout(wi, isComplete, AppearanceManager.BadgeSize.BadgeSizeMedium, true);
        mBadgeView.setOnClickListener(isComplete ? badgeClickListener : null);

        if (AppearanceManager.sharedInstance().getRealScreenSize()[1] > 2000) {
            mBadgeView.setScaleX(1.1f);
            mBadgeView.setScaleY(1.1f);
        }
    }

    private void loadWorkoutScreen(WorkoutInfo wi) {
        // Integer division truncates, so a total of 1530 gives 25.
        int minutes = wi.totalWorkoutTime() / 60;
        setPageTitle(wi, minutes);
        setBadgeClickable(wi);
        mDetailsView.loadNewWorkout(wi, false);
    }

    /**
     * Clears the untouchable flag set by letsGo and loads the saved workout's details first. That
     * first step resets screenLoadingNeeded so the lock caused by rebuilding the scroller does not
     * load the same workout again. It then slides hidden views back, rebuilds the scroller for the
     * saved level and workout without animation, and refreshes the reps button without animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadScreenFromOnResume();
        animateScreenBackInIfNeeded();
        showLevel(DataManager.sharedInstance().appSettings.currentLevelID,
                DataManager.sharedInstance().appSettings.currentWorkoutID, false);
        setRepsButtonContentAnimated(false, false);
    }

    /**
     * If the details view already has a width, the saved workout is loaded at once. Otherwise the
     * load waits for the first global layout, and the listener removes itself so it runs only
     * once. If the saved level and workout IDs find a workout, it is loaded and the flag stays
     * false; in every other case the flag becomes true, so the next lock loads.
     */
    private void loadScreenFromOnResume() {
        screenLoadingNeeded = false;
        if (mDetailsView.getWidth() > 0) {
            int lastLevelID = DataManager.sharedInstance().appSettings.lastLevelID;
            int lastWorkoutID = DataManager.sharedInstance().appSettings.lastWorkoutID;
            if (lastLevelID > -1 && lastWorkoutID > -1) {
                for (WorkoutInfo wi : DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(lastLevelID).workoutsArray) {
                    if (wi.workoutID.intValue() == lastWorkoutID) {
                        loadWorkoutScreen(wi);
                        return;
                    }
                }
            }
            screenLoadingNeeded = true;
        } else {
            mDetailsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mDetailsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int lastLevelID = DataManager.sharedInstance().appSettings.lastLevelID;
                    int lastWorkoutID = DataManager.sharedInstance().appSettings.lastWorkoutID;
                    if (lastLevelID > -1 && lastWorkoutID > -1) {
                        for (WorkoutInfo wi : DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(lastLevelID).workoutsArray) {
                            if (wi.workoutID.intValue() == lastWorkoutID) {
                                loadWorkoutScreen(wi);
                                return;
                            }
                        }
                        screenLoadingNeeded = true;
                    } else {
                        screenLoadingNeeded = true;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_fragment_lets_go:
                letsGo();
                break;
            case R.id.tv_main_fragment_did_it:
                didIt();
                break;
            case R.id.tv_main_fragment_inspiration:
                onInspirationClick(v);
                break;
            // The reps button opens the history screen through MainActivity's drawer navigation.
            case R.id.ll_main_fragment_reps:
                ((MainActivity) getActivity()).navigateToFragmentWithDrawerAnimation(getString(R.string.title_history));
                break;
        }
    }

    /**
     * The dialog is stored so letsGo can hide it. Nothing happens when the locked cell is a
     * marker.
     */
    public void onInspirationClick(View v) {
        if (mAdapter.getItem(mCurrentCellPosition) instanceof WorkoutInfo) {
            mDialogMotivate = FitnessUtils.showMotivationPopup(getActivity(),
                    (WorkoutInfo) mAdapter.getItem(mCurrentCellPosition));
        }
    }

    /**
     * Out-of-range levels are ignored. Example: with 3 levels and level 1 holding 4 workouts, the
     * list is PREV, four workouts, NEXT (6 items), and the default selection is index 1, the first
     * workout. If a workout matches workoutId, its position is selected instead. Each call creates
     * a new adapter, so its locked positions start at 0. The shown level is saved as lastLevelID.
     */
    private void showLevel(int level, int workoutId, boolean animated) {
        if (level < DataManager.sharedInstance().currentWorkoutPlan.levelsArray.size() && level >= 0) {
            mCurrentLevel = level;
            ArrayList<Object> list = new ArrayList<>();
            // hasPrevLevel and hasNextLevel read mCurrentLevel, so it must be assigned before
            // these checks.
            if (hasPrevLevel()) {
                list.add(MainScrollerAdapter.PREV_LEVEL);
            }
            for (WorkoutInfo w : DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(level).workoutsArray) {
                list.add(w);
            }
            if (hasNextLevel()) {
                list.add(MainScrollerAdapter.NEXT_LEVEL);
            }
            setTitleForLevel(level);
            mAdapter = new MainScrollerAdapter(getActivity(), list);
            int index = hasPrevLevel() ? 1 : 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof WorkoutInfo && ((WorkoutInfo) list.get(i)).workoutID.intValue() == workoutId) {
                    index = i;
                    Log.i("Index = " + index);
                    break;
                }
            }
            mScroller.setAdapter(mAdapter);
            mScroller.setSelection(index);
            DataManager.sharedInstance().appSettings.lastLevelID = mCurrentLevel;
            ((MainActivity) getActivity()).refreshSideMenu(level);
        }
    }

    private boolean hasNextLevel() {
        return mCurrentLevel + 1 < DataManager.sharedInstance().currentWorkoutPlan.levelsArray.size();
    }

    private boolean hasPrevLevel() {
        return mCurrentLevel - 1 >= 0;
    }

    private boolean hasUpgradeScreen() {
        return DataManager.sharedInstance().currentWorkoutPlan.isFree;
    }

    private boolean hasFinishLine() {
        return !DataManager.sharedInstance().currentWorkoutPlan.isFree;
    }

    /**
     * True only on the last level when the bundle suffix is not "Run21K" and the app is not the
     * free build.
     */
    private boolean hasStayFit() {
        return !hasNextLevel() && (!FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("Run21K")
                & !FitnessConsts.kIsFree);
    }

    /**
     * Uses the upper-cased plan name, replaced by the level's name whenever the plan has more than
     * one level.
     */
    private void setTitleForLevel(int level) {
        String titleText = DataManager.sharedInstance().currentWorkoutPlan.workoutPlanName.toUpperCase();
        if (DataManager.sharedInstance().currentWorkoutPlan.levelsArray.size() > 1) {
            LevelData levelData = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(level);
            titleText = levelData.levelName.toUpperCase();
        }
        getActivity().setTitle(titleText);
    }

    /**
     * When wi is null, only the reps button is refreshed. Otherwise a history record is saved for
     * the chosen date, and the last level and workout are set from the workout and the record
     * before the settings are persisted. The details and badge are then redrawn as completed, the
     * scroller is rebound and the side menu is refreshed for the workout's level.
     */
    private void onWorkoutFinished(WorkoutInfo wi, Date date) {
        if (wi != null) {
            HistoryData curHistory = new HistoryData(wi, null, date);
            DataManager.sharedInstance().saveHistoryData(curHistory);

            DataManager.sharedInstance().appSettings.lastLevelID = wi.workoutLevelID.intValue();
            DataManager.sharedInstance().appSettings.lastWorkoutID = curHistory.workoutID;

            DataManager.sharedInstance().saveSettingsToArchive();

            mDetailsView.loadNewWorkout(wi, false);
            mBadgeView.setVisualContentForWorkout(wi, true, AppearanceManager.BadgeSize.BadgeSizeMedium);
            if (AppearanceManager.sharedInstance().getRealScreenSize()[1] > 2000) {
                mBadgeView.setScaleX(1.1f);
                mBadgeView.setScaleY(1.1f);
            }
            // Re-queries completion, so the badge becomes clickable now that a history record
            // exists.
            setBadgeClickable(wi);
            mAdapter.notifyDataSetChanged();
            ((MainActivity) getActivity()).refreshSideMenu(DataManager.sharedInstance().getLevelByWorkout(wi).levelID);
        }
        setRepsButtonContentAnimated(true, true);
    }

    /**
     * Hidden when this bundle's history holds zero reps; otherwise it is shown with a tap area
     * 20dp larger on every side. The label and counter are updated in both cases, and the counter
     * animates only when isAnimated is true.
     */
    private void setRepsButtonContentAnimated(boolean isAnimated, boolean withSound) {
        if (DataManager.sharedInstance().getRepsInHistoryArray(
                DataManager.sharedInstance().getHistoryArrayThisBundle(true)) == 0) {
            llRepsButton.setVisibility(View.GONE);
        } else {
            llRepsButton.setVisibility(View.VISIBLE);
            increaseTouchArea((View) llRepsButton.getParent(), llRepsButton, FitnessUtils.dpToPix(20),
                    FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(20), FitnessUtils.dpToPix(20));
            if (isAnimated) {
                llRepsButton.getBackground();
            }
        }
        tvReps.setText(getTextForRepsButton());
        llRepsCount.switchNumber(numberForRepsButtonCounter(), isAnimated);
    }

    /**
     * A negative count is treated as 0, and only exactly 1 is singular. For an activity type
     * "squat", 1 gives "SQUAT" while 0 or 3 give "SQUATS".
     */
    private String getTextForRepsButton() {
        int repNumber = DataManager.sharedInstance().getRepsInHistoryArray(
                DataManager.sharedInstance().getHistoryArrayThisBundle(true));
        if (repNumber < 0) {
            repNumber = 0;
        }
        return getTextForCurrentWorkoutPlanActivityTypePlural(repNumber == 1 ? false : true);
    }

    /**
     * Returns the raw count, without the clamping applied to the label.
     */
    private String numberForRepsButtonCounter() {
        int repNumber = DataManager.sharedInstance().getRepsInHistoryArray(
                DataManager.sharedInstance().getHistoryArrayThisBundle(true));
        return String.valueOf(repNumber);
    }

    private String getTextForCurrentWorkoutPlanActivityTypePlural(boolean plural) {
        String activityType = DataManager.sharedInstance().currentWorkoutPlan.workoutActivityType.toUpperCase();
        if (plural) {
            activityType += "S";
        }
        return activityType;
    }

    /**
     * Backs the scroller with a mixed list of WorkoutInfo items and marker strings. It remembers
     * the current and previous locked positions so that rebinding lifts the text of the new cell
     * and drops the text of the old one. The marker constants contain a line break so they render
     * as two-line labels.
     */
    public class MainScrollerAdapter extends RecyclerView.Adapter<MainScrollerAdapter.ViewHolder> {

        public static final String STAY_FIT = "STAY\nFIT";
        public static final String FINISH_LINE = "FINISH\nLINE";
        public static final String NEXT_LEVEL = "NEXT\nLEVEL";
        public static final String PREV_LEVEL = "PREV\nLEVEL";
        public static final String GO_PRO = "GO\nPRO";
        private final int ANIMATION_DURATION = 300;
        /**
         * Distance in pixels (5dp) that the locked cell's text is raised.
         */
        private final int Y_PIXELS_COUNT = FitnessUtils.dpToPix(5);
        /**
         * Set for each new lock and cleared when an indicator fade ends, so later rebinds place
         * views without animating.
         */
        boolean isShouldAnimate;
        private Context mContext;
        private ArrayList mList;
        private int currentLockedPosition;
        private int prevLockedPosition;

        public MainScrollerAdapter(Context ctx, ArrayList list) {
            mContext = ctx;
            mList = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.row_main_scroller, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Holders are recycled, so restore first resets workout-cell defaults. A workout cell
         * shows "W{week}/D{day}" and its completion circle. A marker hides the status frame and
         * shows its label centred at 16dp.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.restore();
            if (getItem(position) instanceof WorkoutInfo) {
                WorkoutInfo item = (WorkoutInfo) getItem(position);
                String cellTitle = getCellWDTitle(item.weekNumber.intValue(), item.dayNumber.intValue());
                holder.text.setText(cellTitle);
                boolean completed = DataManager.sharedInstance().isCompletedByWorkoutID(item.workoutID.intValue());
                setWorkoutStatusIndicator(holder.image, completed);
            } else {
                ((ViewGroup) holder.image.getParent()).setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.text.setText(String.valueOf(getItem(position)));
                holder.text.setGravity(Gravity.CENTER);
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            // The right divider is shown only on the last cell.
            holder.rightDivider.setVisibility((position == getItemCount() - 1) ? View.VISIBLE : View.GONE);

            // The locked cell's text rises by Y_PIXELS_COUNT and its indicator fades in. The
            // previously locked cell starts raised with the indicator fully visible, then returns
            // to 0 and fades out.
            if (position == currentLockedPosition) {
                animateIndicator(holder.text, -Y_PIXELS_COUNT, holder.indicator, 1);
            } else if (position == prevLockedPosition) {
                holder.text.setY(holder.text.getY() - Y_PIXELS_COUNT);
                holder.indicator.setAlpha(1);
                animateIndicator(holder.text, 0, holder.indicator, 0);
            }
        }

        /**
         * The frame's background shows a filled or empty circle, and the image inside is visible
         * only for completed workouts.
         */
        public void setWorkoutStatusIndicator(ImageView vIndicator, boolean isComplete) {
            FrameLayout indicatorFrame = ((FrameLayout) vIndicator.getParent());
            indicatorFrame.setBackgroundResource(isComplete ? R.drawable.circle_filled : R.drawable.circle_not_filled);
            vIndicator.setVisibility(isComplete ? View.VISIBLE : View.GONE);
        }

        /**
         * Moves the current position into prev before storing the new one. The full rebind lets
         * both the old and the new cell run their indicator transitions.
         */
        public void setCurrentLockedPosition(int position, boolean animate) {
            prevLockedPosition = currentLockedPosition;
            currentLockedPosition = position;
            isShouldAnimate = animate;
            notifyDataSetChanged();
        }

        /**
         * Animated moves use translationY, while the direct path sets Y as an absolute position.
         * The fade's end listener clears isShouldAnimate.
         */
        private void animateIndicator(TextView text, int height, View indicator, int alpha) {
            if (isShouldAnimate) {
                text.animate().translationY(height).setDuration(ANIMATION_DURATION);
                indicator.animate().alpha(alpha).setDuration(ANIMATION_DURATION).setListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isShouldAnimate = false;
                    }
                }).start();
            } else {
                text.setY(height);
                indicator.setAlpha(alpha);
            }
        }

        public int getCurrentPosition() {
            return currentLockedPosition;
        }

        /**
         * Week 2, day 5 gives "W2/D5".
         */
        private String getCellWDTitle(int week, int day) {
            String title = "W" + week + "/D" + day;
            return title;
        }

        /**
         * Returns the position of the first workout, or 0 when the list has no workout.
         */
        public int getFirstWorkoutIndex() {
            for (int i = 0; i < getItemCount(); i++) {
                if (mList.get(i) instanceof WorkoutInfo) {
                    return i;
                }
            }
            return 0;
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView text;
            View indicator;
            View rightDivider;

            private float originalY;

            public ViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.v_row_main_scroller_activity_status);
                rightDivider = v.findViewById(R.id.v_row_main_scroller_last_divider);
                indicator = v.findViewById(R.id.v_row_main_scroller_indicator);
                text = (TextView) v.findViewById(R.id.tv_row_main_scroller_text);
                text.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeRegular));
                // Captured once when the holder is created, before the row has been laid out;
                // restore moves the text back to this value.
                originalY = text.getY() - text.getHeight();
            }

            /**
             * Resets the workout-cell defaults: indicator hidden, status frame visible, check
             * image hidden until setWorkoutStatusIndicator decides, and text bottom-centred at
             * 20dp.
             */
            public void restore() {
                indicator.setAlpha(0);
                ((View) image.getParent()).setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                text.setY(originalY);
            }
        }
    }
}
