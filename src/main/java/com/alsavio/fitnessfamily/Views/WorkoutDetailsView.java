/*
 * Draws a compact workout summary as a FrameLayout: a warmup block on the left, a cooldown block
 * on the right, thin separator lines, and a center area with the total minutes, time-breakdown
 * captions and one bitmap of horizontal bars sized by each active activity's value. loadNewWorkout
 * keeps only the activities DataManager reports as active and sums their values into
 * totalDuration, then rebuilds every child from scratch. Children are placed absolutely through
 * leftMargin/topMargin, and each builder reads the layout params of views added before it, so the
 * build order matters. Bar bitmaps are tracked so they can be recycled on rebuild or detach, and
 * the view rebuilds itself when attached again.
 */
package com.alsavio.fitnessfamily.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.CSColor;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;

public class WorkoutDetailsView extends FrameLayout {
    /**
     * Set only by setAWorkout; stays at its previous value when a null workout is loaded.
     */
    public WorkoutInfo workout;
    /**
     * Subset of workout.activitiesArray that DataManager reports as active, in the original order;
     * the bars and the vertical-bar heights are indexed by this order.
     */
    public ArrayList<ActivityData> activeActivities;
    /**
     * Filled by addVBars with one bar per active activity, in the same order as activeActivities.
     */
    public ArrayList<FrameLayout> vBarsArr;
    /**
     * Sum of the active activities' values; labels divide it by 60 to show minutes, and addHBars
     * divides the center width by it.
     */
    private float totalDuration;
    private boolean isCompleted;
    /**
     * When true, labels are skipped, separators are hidden and the sizes from
     * setSizesToEndWorkoutView apply.
     */
    private boolean isEndWorkoutView = false;
    private double totalRun;
    private double totalWalk;
    private double totalFaster;
    private double longestRun;
    private int drawableHeight;
    private float maxAddedHeightForValue;
    private float kBigMaxHeight;
    /**
     * Smallest height handed to the vertical-bar height calculation: room for a label, a
     * checkmark, two vertical gaps and 4dp.
     */
    private int kBigMinHeight;
    private FrameLayout warmupView;
    private FrameLayout cooldownView;
    private FrameLayout centerView;

    private FrameLayout leftSeparatorView;
    private BoldTextView warmupLabel;
    private RegularTextView warmupSubLabel;

    private FrameLayout rightSeparatorView;
    private BoldTextView cooldownLabel;
    private RegularTextView cooldownSubLabel;
    private int kSeparatorWidth;
    private int kSeparatorXGap;
    private int kLabelLeading;
    private int kLabelMinimumH;
    private int kLabelVGaps;
    private int kBarsMaxWidth;
    private final int kWarmupWidthPercents = 19;
    /**
     * Not final because setSizesToEndWorkoutView raises it to 60; nothing sets it back, so the
     * larger blocks persist for later loads on the same instance.
     */
    private int kWarmupHeightPercents = 20;
    private int kWarmupHeightMinimum;
    private final String kFitnessWarmupText = "Stretch";
    private final String kRunningWarmupText = "Warm\nUp";
    private final String kWarmupText = "Warm\nUp";
    private final int kCooldownWidthPercents = 19;
    private int kCooldownHeightPercents = 20;
    private int kCooldownHeightMinimum;
    private final String kFitnessCooldownText = "Stretch";
    private final String kRunningCooldownText = "Cool\nDown";
    private final String kCooldownText = "Cool\nDown";
    private int kCheckmarkMinimumH;
    private int kTopGap;
    private int kRunningTopGap;
    private int kFitnessTopGap;
    private int kBottomGap;
    private int kRunningBottomGap = 0;
    private int kFitnessBottomGap;
    private final int kGapWidthPercentsFromBarWidth = 10;
    private final float kAnimationDuration = 0.2f;
    private boolean kAnimateUp = true;
    private boolean kAnimateDown = false;
    /**
     * Evaluated once at construction; with kAnimateDown false this is 0.2.
     */
    private float kFinalAnimationDuration = kAnimateDown ? 0.1f : 0.2f;
    private double kLabelFontSize;
    private double kSubLabelFontSize;
    private final int kBarsLabelFontSize = 16;
    /**
     * Every bitmap created for the bars is kept here so it can be recycled on the next rebuild or
     * on detach.
     */
    private ArrayList<Bitmap> mBitmapsArray;
    /**
     * True when a detach recycled at least one bitmap, which means the bars must be redrawn on
     * reattach.
     */
    private boolean mBarsRecycled;

    /**
     * In the layout editor init is skipped, so none of the pixel sizes or the bitmap list are set
     * up there.
     */
    public WorkoutDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }
        init();
    }

    public WorkoutDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutDetailsView(Context context) {
        this(context, null);
    }

    /**
     * Converts the fixed dp sizes to pixels. getHeight() is still 0 while the constructor runs, so
     * the font sizes come out at their floors of 16 and 15.
     */
    private void init() {
        mBitmapsArray = new ArrayList<>();
        kWarmupHeightMinimum = FitnessUtils.dpToPix(18);
        kCooldownHeightMinimum = FitnessUtils.dpToPix(18);
        kCheckmarkMinimumH = FitnessUtils.dpToPix(11);
        kLabelVGaps = FitnessUtils.dpToPix(5);
        kFitnessTopGap = FitnessUtils.dpToPix(1);
        kRunningTopGap = FitnessUtils.dpToPix(1);
        kTopGap = kRunningTopGap;
        kFitnessBottomGap = FitnessUtils.dpToPix(1);
        kBottomGap = kRunningBottomGap;
        kSeparatorXGap = FitnessUtils.dpToPix(2);
        kSeparatorWidth = FitnessUtils.dpToPix(1);
        kLabelMinimumH = FitnessUtils.dpToPix(18);

        drawableHeight = getHeight() - kTopGap - kBottomGap;
        maxAddedHeightForValue = drawableHeight * 0.45f;
        kBigMaxHeight = (float) (drawableHeight * 0.55);
        kBigMinHeight = kLabelMinimumH + kCheckmarkMinimumH + kLabelVGaps * 2 + FitnessUtils.dpToPix(4);
        kLabelLeading = FitnessUtils.dpToPix(3);
        kLabelFontSize = Math.max(16, getHeight() * 0.157894737);
        kSubLabelFontSize = Math.max(15, getHeight() * 0.147368421);
        kBarsMaxWidth = FitnessUtils.dpToPix(50);

        setBackgroundColor(CSColor.rgba(0, 0, 0, 0.14f));
    }

    /**
     * Loads in the normal, labelled mode.
     */
    public void loadNewWorkout(WorkoutInfo newWorkout, boolean isWorkoutCompleted) {
        loadNewWorkout(newWorkout, isWorkoutCompleted, false);
    }

    /**
     * The end-workout sizes must be applied before the rebuild, because every builder reads
     * kTopGap, kBottomGap and the height percents.
     */
    public void loadNewWorkout(WorkoutInfo newWorkout, boolean isWorkoutCompleted, boolean isEndWorkoutView) {
        if (isEndWorkoutView)
            setSizesToEndWorkoutView();
        this.isEndWorkoutView = isEndWorkoutView;
        isCompleted = isWorkoutCompleted;

        setAWorkout(newWorkout);
        reloadViewAnimated(true);
    }

    /**
     * Switches to a fixed 50dp strip with taller blocks and 10dp top and bottom gaps. The view
     * must already have layout params, since their height is written here.
     */
    private void setSizesToEndWorkoutView() {
        final int thisHeight = FitnessUtils.dpToPix(50);

        kWarmupHeightPercents = 60;
        kCooldownHeightPercents = 60;

        kTopGap = FitnessUtils.dpToPix(10);
        kBottomGap = FitnessUtils.dpToPix(10);

        // Writing the height into the params lets getHeightFromView return 50dp right away, before
        // any new layout pass has run.
        getLayoutParams().height = thisHeight;
        kSeparatorXGap = FitnessUtils.dpToPix(5);

        setBackgroundColor(CSColor.rgba(1, 1, 1, 0.14f));
    }

    /**
     * Resets totalDuration and rebuilds activeActivities on each non-null load so values from an
     * earlier workout don't add up.
     */
    private void setAWorkout(WorkoutInfo newWorkout) {
        if (newWorkout != null) {
            workout = newWorkout;
            totalDuration = 0;
            activeActivities = new ArrayList<ActivityData>();

            for (ActivityData activity : newWorkout.activitiesArray) {
                if (DataManager.sharedInstance().isActiveActivity(activity)) {
                    activeActivities.add(activity);
                    totalDuration += activity.value.doubleValue();
                }
            }
        }
    }

    /**
     * Rebuilds every child. Each step reads params from earlier ones: the separators need the
     * warmup and cooldown blocks, the center view needs both separators, and the labels and bars
     * need the center view.
     */
    private void reloadViewAnimated(boolean animated) {
        removeAllViews();
        // The bars' bitmaps of the views just removed go with them.
        recycleBitmaps();

        addWarmupView();
        addWarmupSeparatorLine();

        if(!isEndWorkoutView)
            addWarmupLabels();

        addCoolDownView();
        addCoolDownSeparatorLine();

        if(!isEndWorkoutView)
            addCoolDownLabels();

        // Added after both separators because its position and width are derived from them.
        addCenterView();

        if(!isEndWorkoutView) {
            addCenterLabels();
        }

        addHBars();

        // Added last so it is drawn on top of the bars and labels, since a FrameLayout draws later
        // children over earlier ones.
        if (isCompleted) {
            addCenterCheckmark();
        }
    }

    /**
     * Places the warmup block at the bottom-left corner, kBottomGap above the bottom edge, with a
     * centered white checkmark when the workout is completed.
     */
    private void addWarmupView() {
        // Integer division runs first, so the width is truncated: at 1080px wide this gives 10 *
        // 19 = 190px, not 205.
        int warmupW = getWidth()/100 * kWarmupWidthPercents;
        // Example: a 190px-tall view gives 20 * 190 / 100 = 38px, but at 3x density the 18dp
        // minimum (54px) wins.
        int warmupH = Math.max(kWarmupHeightPercents * getHeightFromView(this)/100, kWarmupHeightMinimum);
        int warmupX = 0;
        int warmupY = getHeightFromView(this) - warmupH - kBottomGap;

        //Add Warmup View:
        warmupView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(warmupX, warmupY, warmupW, warmupH);
        warmupView.setLayoutParams(params);
        warmupView.setBackgroundColor(AppearanceManager.sharedInstance().getColorForWarmup());
        addView(warmupView);

        if (isCompleted) {
            ImageView checkmarkView = new ImageView(getContext());
            warmupView.addView(checkmarkView);
            checkmarkView.setImageResource(R.drawable.checkmark_white);
            // addView without params gives FrameLayout's default match-parent params, so only the
            // height is narrowed here and gravity centers it.
            checkmarkView.getLayoutParams().height = kCheckmarkMinimumH;
            ((FrameLayout.LayoutParams) checkmarkView.getLayoutParams()).gravity = Gravity.CENTER;
        }
    }

    /**
     * Draws the thin vertical line just right of the warmup block, kSeparatorXGap away from it.
     */
    private void addWarmupSeparatorLine() {
        int separatorX = warmupView.getLayoutParams().width + kSeparatorXGap;
        int separatorY = kTopGap;
        // The line runs from kTopGap down to kTopGap above the warmup block's top: its bottom is H
        // - kTopGap - warmupH - kBottomGap, while the block starts at H - warmupH - kBottomGap.
        int separatorH = getHeightFromView(this) - kTopGap - (kTopGap + getHeightFromView(warmupView)) - kBottomGap;
        int separatorW = kSeparatorWidth;

        //Add Warmup Seperator Line:
        leftSeparatorView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(separatorX, separatorY, separatorW, separatorH);
        leftSeparatorView.setLayoutParams(params);
        leftSeparatorView.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
        addView(leftSeparatorView);

        // Hidden rather than left out, because addCenterView still needs its position.
        if(isEndWorkoutView)
            leftSeparatorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the minutes label and the two-line caption above the warmup block, both in this view's
     * coordinates.
     */
    private void addWarmupLabels() {
        // This looks for a "Warmup" activity, or a "Stretching" activity as its first entry;
        // without one the lookup returns null and the label shows 0 Min.
        ActivityData warmupActivity = getWarmUpActivity();
        FrameLayout.LayoutParams warmupParams = (FrameLayout.LayoutParams) warmupView.getLayoutParams();

        //Add Warmup Labels:
        int warmupLabelX = warmupParams.leftMargin;
        // The gap above the block is split by fractions: with H = 190, block 54 and kTopGap 3, the
        // space is 130, so the label sits at 3 + 130 / 40 = 6, and the caption below it gets a
        // further 130 / 25 = 5.
        int warmupLabelY = kTopGap + (getHeightFromView(this) - warmupParams.height - kTopGap - kTopGap) / 40;
        int warmupLabelW = warmupParams.width - kSeparatorXGap;
        int warmupLabelH = FitnessUtils.dpToPix(20);
        warmupLabel = new BoldTextView(getContext());
        warmupLabel.setLayoutParams(getLayoutParamsForXYPoint(warmupLabelX, warmupLabelY, warmupLabelW, warmupLabelH));
        // Values are divided by 60 and truncated, so 150 gives 2 Min.
        int timeInMinutes = warmupActivity == null ? 0 : (int) (warmupActivity.value.doubleValue() / 60);
        warmupLabel.setText(timeInMinutes + " Min");
        warmupLabel.setTextColor(Color.WHITE);
        warmupLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) kLabelFontSize);
        warmupLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(warmupLabel);

        int warmupSubLabelX = warmupParams.leftMargin + kSeparatorXGap;
        int warmupSubLabelY = warmupLabelY + warmupLabelH + (getHeightFromView(this) - warmupParams.height - kTopGap - kTopGap) / 25;
        int warmupSubLabelW = warmupView.getLayoutParams().width - kSeparatorXGap;
        int warmupSubLabelH = FitnessUtils.dpToPix(40);
        warmupSubLabel = new RegularTextView(getContext());
        warmupSubLabel.setLayoutParams(getLayoutParamsForXYPoint(warmupSubLabelX, warmupSubLabelY, warmupSubLabelW, warmupSubLabelH));
        warmupSubLabel.setText("Warm\nUp");
        warmupSubLabel.setTextColor(Color.WHITE);
        warmupSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) kSubLabelFontSize);
        warmupSubLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(warmupSubLabel);
    }

    /**
     * Mirrors the left separator: it ends kSeparatorXGap before the cooldown block's left edge.
     */
    private void addCoolDownSeparatorLine() {
        FrameLayout.LayoutParams coolDownParams = (FrameLayout.LayoutParams) cooldownView.getLayoutParams();

        // Subtracting the line's own width keeps the gap between the line and the block equal to
        // the gap on the warmup side.
        int separatorX = coolDownParams.leftMargin - kSeparatorXGap - kSeparatorWidth;
        int separatorY = kTopGap;
        // Uses the warmup block's height; both blocks use the same percent and minimum, so the
        // lines match.
        int separatorH = getHeightFromView(this) - kTopGap - (kTopGap + getHeightFromView(warmupView)) - kBottomGap;
        int separatorW = kSeparatorWidth;
        rightSeparatorView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(separatorX, separatorY, separatorW, separatorH);
        rightSeparatorView.setLayoutParams(params);
        rightSeparatorView.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
        addView(rightSeparatorView);

        if(isEndWorkoutView)
            rightSeparatorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds the minutes label and caption above the cooldown block, in this view's coordinates.
     */
    private void addCoolDownLabels() {
        FrameLayout.LayoutParams coolDownParams = (FrameLayout.LayoutParams) cooldownView.getLayoutParams();
        // This looks for a "Cooldown" activity, or a "Stretching" activity as the last entry;
        // without one the label shows 0 Min.
        ActivityData cooldownActivity = getCoolDownActivity();

        int cooldownLabelX = coolDownParams.leftMargin;
        int cooldownLabelY = kTopGap + (getHeightFromView(this) - coolDownParams.height - kTopGap - kTopGap) / 40;
        int cooldownLabelW = coolDownParams.width - kSeparatorXGap;
        int cooldownLabelH = FitnessUtils.dpToPix(20);
        cooldownLabel = new BoldTextView(getContext());
        cooldownLabel.setLayoutParams(getLayoutParamsForXYPoint(cooldownLabelX, cooldownLabelY, cooldownLabelW, cooldownLabelH));
        int timeInMinutes = cooldownActivity == null ? 0 : (int) (cooldownActivity.value.doubleValue() / 60);
        cooldownLabel.setText(timeInMinutes + " Min");
        cooldownLabel.setTextColor(Color.WHITE);
        cooldownLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        cooldownLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) kLabelFontSize);
        addView(cooldownLabel);

        int cooldownSubLabelX = coolDownParams.leftMargin;
        // Spacing is derived from the warmup block's height, which matches the cooldown block's as
        // long as their percents and minimums stay equal.
        int cooldownSubLabelY = cooldownLabelY + cooldownLabelH + (getHeightFromView(this) - getHeightFromView(warmupView) - kTopGap - kTopGap) / 25;
        int cooldownSubLabelW = cooldownView.getLayoutParams().width - kSeparatorXGap;
        int cooldownSubLabelH = FitnessUtils.dpToPix(40);
        cooldownSubLabel = new RegularTextView(getContext());
        cooldownSubLabel.setLayoutParams(getLayoutParamsForXYPoint(cooldownSubLabelX, cooldownSubLabelY, cooldownSubLabelW, cooldownSubLabelH));
        cooldownSubLabel.setText("Cool\nDown");
        cooldownSubLabel.setTextColor(Color.WHITE);
        cooldownSubLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        cooldownSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) kSubLabelFontSize);
        addView(cooldownSubLabel);
    }

    /**
     * Places the cooldown block flush with the right edge, at the same height and bottom gap as
     * the warmup block.
     */
    private void addCoolDownView() {
        int cooldownW = getWidth() / 100 * kCooldownWidthPercents;
        int cooldownH = Math.max(kCooldownHeightPercents * getHeightFromView(this) / 100, kCooldownHeightMinimum);
        // The width is truncated the same way as the warmup width, so the block ends exactly at
        // getWidth().
        int cooldownX = getWidth() - cooldownW;
        int cooldownY = getHeightFromView(this) - cooldownH - kBottomGap;

        //Add CoolDown View:
        cooldownView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(cooldownX, cooldownY, cooldownW, cooldownH);
        cooldownView.setLayoutParams(params);
        cooldownView.setBackgroundColor(AppearanceManager.sharedInstance().getColorForCooldown());
        addView(cooldownView);

        if (isCompleted) {
            ImageView checkmarkView = new ImageView(getContext());
            cooldownView.addView(checkmarkView);
            checkmarkView.setImageResource(R.drawable.checkmark_white);
            checkmarkView.getLayoutParams().height = kCheckmarkMinimumH;
            ((FrameLayout.LayoutParams) checkmarkView.getLayoutParams()).gravity = Gravity.CENTER;
        }
    }

    /**
     * Creates the container for the totals, captions, bars and checkmark; children added to it use
     * coordinates relative to it.
     */
    private void addCenterView() {
        FrameLayout.LayoutParams leftSepParams = (FrameLayout.LayoutParams) leftSeparatorView.getLayoutParams();
        FrameLayout.LayoutParams rightSepParams = (FrameLayout.LayoutParams) rightSeparatorView.getLayoutParams();

        //Add Center View:
        int centerViewX = leftSepParams.leftMargin + leftSepParams.width + kSeparatorXGap;
        int centerViewY = kTopGap;
        int centerViewH = getHeightFromView(this) - kTopGap - kBottomGap;
        // The center fills exactly the space between the two separators, with kSeparatorXGap on
        // each side.
        int centerViewW = rightSepParams.leftMargin - kSeparatorXGap - centerViewX;
        centerView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(centerViewX, centerViewY, centerViewW, centerViewH);
        centerView.setLayoutParams(params);
        addView(centerView);
    }

    /**
     * Adds the total-minutes label and one caption per time-breakdown string, with thin dividers
     * between captions, all inside the center view.
     */
    private void addCenterLabels() {
        int centerLabelX = 0;
        // No kTopGap offset here, because the center view itself already starts at kTopGap.
        int centerLabelY = (getHeightFromView(this) - getHeightFromView(warmupView) - kTopGap - kTopGap) / 40;
        int centerLabelW = centerView.getLayoutParams().width;
        int centerLabelH = FitnessUtils.dpToPix(20);
        BoldTextView centerLabel = new BoldTextView(getContext());
        centerLabel.setLayoutParams(getLayoutParamsForXYPoint(centerLabelX, centerLabelY, centerLabelW, centerLabelH));
        // Truncated to whole minutes, so 1,259 seconds shows 20 Min.
        int totalInMins = (int) (totalDuration / 60.0);
        centerLabel.setText(totalInMins + " Min");
        centerLabel.setTextColor(Color.WHITE);
        centerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        centerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) kLabelFontSize);
        centerView.addView(centerLabel);

        int LABEL_GAP = FitnessUtils.dpToPix(4);
        int centerStringIndex = 0;
        int centerSubLabelW, centerSubLabelH;
        int centerSubLabelX, centerSubLabelY;
        ArrayList<FrameLayout> arrOfVerticalDividersInCenter = new ArrayList<>();
        float maxDividerHeight = 0;

        // Each string gets an equal slot across the center width; "<br>" becomes a line break and
        // the caption is fixed at two lines. An empty list adds no captions and no dividers.
        for (String theWorkoutString : workout.timeBreakdownsArray) {
            String workoutString = theWorkoutString.replaceAll("<br>", "\n");
            // Example: 670px and three strings gives 223px slots starting at 0, 223 and 446.
            centerSubLabelW = (int)((float) centerView.getLayoutParams().width / workout.timeBreakdownsArray.size());
            centerSubLabelH = FitnessUtils.dpToPix(40);
            centerSubLabelX = centerSubLabelW * centerStringIndex;
            centerSubLabelY = centerLabelY + centerLabelH + (getHeightFromView(this) - getHeightFromView(warmupView) - kTopGap - kTopGap) / 25;

            int separatorX = centerSubLabelX;
            int separatorY;
            int separatorH = FitnessUtils.dpToPix(29);
            int separatorW = kSeparatorWidth;

            //Center String Label:
            centerSubLabelX = centerSubLabelX + LABEL_GAP;
            centerSubLabelW = centerSubLabelW - LABEL_GAP * 2;
            RegularTextView centerSubLabel = new RegularTextView(getContext());
            centerSubLabel.setLayoutParams(getLayoutParamsForXYPoint(centerSubLabelX, centerSubLabelY, centerSubLabelW, centerSubLabelH));
            centerSubLabel.setText(workoutString);
            centerSubLabel.setTextColor(Color.WHITE);
            centerSubLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            centerSubLabel.setLines(2);
            centerSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) kSubLabelFontSize);
            centerView.addView(centerSubLabel);

            //Center Seperators Lines:
            FrameLayout.LayoutParams subLabelParams = (FrameLayout.LayoutParams) centerSubLabel.getLayoutParams();
            separatorY = subLabelParams.topMargin;
            // The divider sits on the slot's left edge at the caption's top; the first slot has
            // none, so n strings give n - 1 dividers.
            if (centerStringIndex != 0) {
                FrameLayout verticalDividerInCenter = new FrameLayout(getContext());
                FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(separatorX, separatorY, separatorW, separatorH);
                verticalDividerInCenter.setLayoutParams(params);
                verticalDividerInCenter.setBackgroundColor(AppearanceManager.sharedInstance().getColorForCooldown());
                verticalDividerInCenter.setBackgroundColor(CSColor.rgba(1, 1, 1, 0.24f));
                centerView.addView(verticalDividerInCenter);
                maxDividerHeight = Math.max(maxDividerHeight, separatorH);
                arrOfVerticalDividersInCenter.add(verticalDividerInCenter);
            }

            centerStringIndex++;
        }

        // Sets every divider to the tallest height recorded in the loop.
        for (FrameLayout divider : arrOfVerticalDividersInCenter) {
            divider.getLayoutParams().height = (int) maxDividerHeight;
        }
    }

    /**
     * Draws all active activities into one bitmap as adjacent colored bars whose widths are
     * proportional to their values, and pins it to the bottom of the center view.
     */
    private void addHBars() {
        float totalWidth = centerView.getLayoutParams().width;
        // A zero total draws no bars and avoids dividing by zero.
        if (totalDuration != 0) {
            // Pixels per unit of activity value. Example: 670px and values 300 and 900 (total
            // 1200) give 0.558, so the bars are 167.5px and 502.5px wide.
            float oneUnitWidth = totalWidth / totalDuration;
            if (oneUnitWidth <= 0) {
                Log.i("Can't Draw Bars (No Space)");
            } else {
                int inx = 0;
                float lastXpos = 0;

                //Use warmup view to get Y and Height:
                FrameLayout.LayoutParams warmupParams = (FrameLayout.LayoutParams) warmupView.getLayoutParams();

                View centerViewHBars = new View(getContext());

                // Bitmap.createBitmap needs both sides positive: the branch ensures a positive
                // width, and the warmup height is at least its 18dp minimum. Using the warmup
                // height keeps the bars level with the side blocks.
                Bitmap bitmap = Bitmap.createBitmap((int)totalWidth, warmupParams.height,
                        Bitmap.Config.ARGB_8888);
                // Kept so the next reload or onDetachedFromWindow can recycle it.
                mBitmapsArray.add(bitmap);

                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(0, 0, bitmap.getWidth(), bitmap.getHeight());
                centerViewHBars.setLayoutParams(params);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                centerViewHBars.setBackground(drawable);

                for (ActivityData activity : activeActivities) {
                    float barH = warmupParams.height;
                    float barW = activity.value.floatValue() * oneUnitWidth;
                    float barX = lastXpos;
                    int i = warmupParams.topMargin - kTopGap;

                    paint.setColor(AppearanceManager.sharedInstance().getColorForActivity(activity));
                    // Coordinates are in bitmap space, so each bar fills the full bitmap height
                    // and starts where the previous one ended.
                    canvas.drawRect(barX, 0, (barX + barW), barH, paint);

                    lastXpos = lastXpos + barW;

                    inx++;
                }

                // The params are changed after addView; the BOTTOM gravity applies at the next
                // layout pass and aligns the bars' bottom with the center view's bottom, which is
                // also the side blocks' bottom.
                centerView.addView(centerViewHBars);

                ((FrameLayout.LayoutParams) centerViewHBars.getLayoutParams()).gravity = Gravity.BOTTOM;
            }
        }
    }

    /**
     * Centers the large checkmark over the whole center area; its default match-parent params are
     * narrowed to wrap its width.
     */
    private void addCenterCheckmark() {
        ImageView checkmarkView = new ImageView(getContext());
        centerView.addView(checkmarkView);
        checkmarkView.setImageResource(R.drawable.checkmark);
        checkmarkView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
        ((FrameLayout.LayoutParams) checkmarkView.getLayoutParams()).gravity = Gravity.CENTER;
    }

    /**
     * Lays out one vertical bar per active activity, centered in the center view, each with its
     * value as text and an optional checkmark, then slides them up from below the center view.
     */
    private void addVBars() {
        int numOfActivities = activeActivities.size();
        int numberOfGaps = numOfActivities - 1;
        // Width in bar units, where a gap is 10% of a bar: four activities need 4 + 3 * 0.1 = 4.3
        // units.
        float totalNeededW = numOfActivities + (numberOfGaps * ((float)kGapWidthPercentsFromBarWidth / 100f));
        float vBarsViewW = centerView.getLayoutParams().width;
        float maxWidthOfBar = kBarsMaxWidth;

        //Verify that the bars is not too thick!!
        if ((totalNeededW * maxWidthOfBar) < vBarsViewW) {
            vBarsViewW = totalNeededW * maxWidthOfBar;
        }

        // Example: 4.3 units at 150px max per bar is 645px, below a 670px center, so bars are
        // 150px with 15px gaps.
        int barWidth = (int) (vBarsViewW / (numOfActivities + (float)numberOfGaps * ((double)kGapWidthPercentsFromBarWidth / 100)));
        int gapWidth = (int) ((float) barWidth * ((double)kGapWidthPercentsFromBarWidth / 100));
        int drawWidth = (barWidth * numOfActivities) + (gapWidth * numberOfGaps);
        // Centers the bar group; in the example above (670 - 645) / 2 = 12.
        int xOffset = (centerView.getLayoutParams().width - drawWidth) / 2;
        if (gapWidth <= 0) {
            Log.i("Can't Draw Bars (No Space)");
        }

        int minHeight = kBigMinHeight;
        int placeholderHeight = getHeightFromView(this) - kTopGap - kBottomGap;
        // Heights come back in the same order as activeActivities, and the loop reads them by
        // index.
        ArrayList<Float> heightArr = AppearanceManager.sharedInstance().calculateVBarHeightsArrayForActivities(activeActivities, workout, minHeight, placeholderHeight, !isEndWorkoutView);

        int barW, barH, barX, barY;
        int inx = 0;
        vBarsArr = new ArrayList<>();
        for (ActivityData activity: activeActivities) {
            barH = heightArr.get(inx).intValue();
            barW = barWidth;
            barX = xOffset + (barWidth + gapWidth) * inx;
            // Each bar starts just below the center view's bottom so the animation can slide it
            // into place.
            barY = getHeightFromView(centerView);

            //Add Bar:
            FrameLayout barView = new FrameLayout(getContext());
            FrameLayout.LayoutParams params = getLayoutParamsForXYPoint(barX, barY, barW, barH);
            barView.setLayoutParams(params);
            barView.setBackgroundColor(AppearanceManager.sharedInstance().getColorForActivity(activity));
            centerView.addView(barView);
            vBarsArr.add(barView);

            //Add Text:
            int labelX = FitnessUtils.dpToPix(2);
            // The value label sits in the bar's bottom band, as tall as the warmup block plus
            // 16dp; the true flag lifts it another 10dp.
            int labelY = getHeightFromView(barView) - getHeightFromView(warmupView) - (isEndWorkoutView ? kBottomGap : 0);
            int labelW = barView.getLayoutParams().width - FitnessUtils.dpToPix(4);
            int labelH = getHeightFromView(warmupView) + FitnessUtils.dpToPix(16);
            RegularTextView textLabel = new RegularTextView(getContext());
            textLabel.setLayoutParams(getLayoutParamsForXYPoint(labelX, labelY, labelW, labelH, true));
            textLabel.setText(activity.value.toString());
            textLabel.setTextColor(Color.BLACK);
            textLabel.setGravity(Gravity.CENTER);
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kBarsLabelFontSize);
            barView.addView(textLabel);

            //Add Check Image:
            if (isCompleted) {
                int checkmarkX = 0;
                int checkmarkY = kLabelVGaps;
                int checkmarkW = barView.getLayoutParams().width;
                int checkmarkH = kCheckmarkMinimumH;
                ImageView checkmarkView = new ImageView(getContext());
                checkmarkView.setLayoutParams(getLayoutParamsForXYPoint(checkmarkX, checkmarkY, checkmarkW, checkmarkH));
                checkmarkView.setImageResource(R.drawable.checkmark);
                barView.addView(checkmarkView);
            }

            inx++;
        }

        //Animate View:
        int barNumber = 1;
        // Target y puts each bar's bottom on the center view's bottom.
        for (FrameLayout view : vBarsArr) {
            float yPosition = getHeightFromView(centerView) - getHeightFromView(view);
            if (kAnimateUp) {
                ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", yPosition);
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(animY);
                // Bars start 70ms apart, so the first starts after 70ms and the fourth after
                // 280ms.
                animSetXY.setStartDelay(barNumber * 70);
                animSetXY.start();
                animSetXY.setDuration((long) (kFinalAnimationDuration*900));
            }
            else {
                // Without animation the bar is placed by setting its top margin directly.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.topMargin = (int) yPosition;
            }
            barNumber++;
        }
    }

    /**
     * Plain absolute placement with no vertical shift.
     */
    private FrameLayout.LayoutParams getLayoutParamsForXYPoint(int x, int y, int width, int height) {
        return getLayoutParamsForXYPoint(x, y, width, height, false);
    }

    /**
     * Builds params that place a child at (x, y) through its left and top margins; the isCount
     * flag moves it up by 10dp.
     */
    private FrameLayout.LayoutParams getLayoutParamsForXYPoint(int x, int y, int width, int height, boolean isCount) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        if (isCount)
            params.topMargin = y - FitnessUtils.dpToPix(10);
        else
            params.topMargin = y;
        params.leftMargin = x;
        return params;
    }

    /**
     * Scans in list order, so a "Cooldown" entry anywhere is found before a final "Stretching".
     * The last element is only read for a "Stretching" entry, so an empty list simply returns
     * null.
     */
    private ActivityData getCoolDownActivity() {
        for (ActivityData data : workout.activitiesArray) {
            if (data.activityType.equals("Cooldown") ||
                    (data.activityType.equals("Stretching") &&
                            data == workout.activitiesArray.get(workout.activitiesArray.size() - 1))) {
                return data;
            }
        }
        return null;
    }

    /**
     * Scans in list order, so a leading "Stretching" entry is returned even when a "Warmup" entry
     * comes later. It searches all activities, not just the active ones.
     */
    private ActivityData getWarmUpActivity() {
        for (ActivityData data : workout.activitiesArray) {
            if (data.activityType.equals("Warmup") ||
                    (data.activityType.equals("Stretching") &&
                            data == workout.activitiesArray.get(0))) {
                return data;
            }
        }
        return null;
    }

    /**
     * Prefers an explicit positive height from the params, which the builders and
     * setSizesToEndWorkoutView set, so sizes are known before layout; match-parent, wrap-content
     * and 0 fall back to the measured height, which is 0 before the first layout.
     */
    private int getHeightFromView(View v) {
        return (v.getLayoutParams().height > 0) ? v.getLayoutParams().height : v.getHeight();
    }

    /**
     * Called only after the views showing these bitmaps have been removed or detached.
     */
    private void recycleBitmaps() {
        for (Bitmap bitmap : mBitmapsArray) {
            bitmap.recycle();
        }
        // Cleared so the same bitmap is never recycled twice.
        mBitmapsArray.clear();
    }

    /**
     * Reloading only when bitmaps were recycled means a workout had already been loaded and drawn,
     * so the rebuild has data to use.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach recycled the bars' bitmaps: the bars are drawn anew.
        if (mBarsRecycled) {
            mBarsRecycled = false;
            reloadViewAnimated(false);
        }
    }

    /**
     * Frees the bars' bitmap memory while the view is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Must be read before recycleBitmaps clears the list.
        mBarsRecycled = !mBitmapsArray.isEmpty();
        recycleBitmaps();
    }
}
