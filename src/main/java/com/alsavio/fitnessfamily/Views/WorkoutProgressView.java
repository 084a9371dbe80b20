package com.alsavio.fitnessfamily.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;

import java.util.ArrayList;

/**
 * Horizontal strip of a running workout: one bar per activity, as wide as its share of the
 * workout's time and in the activity's colour. The elapsed part is drawn in full colour and the
 * rest dimmed; the bar at the current index gets a white frame.
 */
public class WorkoutProgressView extends View {

    public enum ProgressViewActivityMode {
        ProgressViewActivityModeWarmUp,
        ProgressViewActivityModeActive,
        ProgressViewActivityModeCoolDown
    }

    public enum ProgressViewPresentationMode {
        ProgressViewPresentationModeRegular,
        ProgressViewPresentationModeLock
    }

    private WorkoutInfo mWorkoutInfo;
    private ProgressViewPresentationMode mPresentationMode = ProgressViewPresentationMode.ProgressViewPresentationModeRegular;
    private ProgressViewActivityMode mActivityMode = ProgressViewActivityMode.ProgressViewActivityModeWarmUp;
    private int mIndex = -1;
    private float mPercent;
    private ValueAnimator mAnimator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mGap;

    public WorkoutProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = FitnessUtils.dpToPix(1);
        mPaint.setStrokeWidth(FitnessUtils.dpToPix(2));
    }

    public void setupView(WorkoutInfo workoutInfo, ProgressViewPresentationMode presentationMode) {
        mWorkoutInfo = workoutInfo;
        mPresentationMode = presentationMode;
        mIndex = -1;
        updateWithPercent(0);
    }

    public void setActivityMode(ProgressViewActivityMode activityMode) {
        mActivityMode = activityMode;
        reDraw();
    }

    /**
     * Frames the bar of the activity at index; -1 frames none.
     */
    public void updateVBarsWithIndex(int index) {
        mIndex = index;
        reDraw();
    }

    public void updateWithPercent(float percent) {
        updateWithPercent(percent, false, 0);
    }

    /**
     * percent is 0..1 of the part the activity mode names: the first activity (warm-up), the
     * activities between the first and the last (active), or the last activity (cool-down).
     * A new update stops a running animation.
     */
    public void updateWithPercent(float percent, boolean animated, int durationMs) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        percent = Math.max(0, Math.min(1, percent));
        if (!animated) {
            mPercent = percent;
            reDraw();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mPercent, percent);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPercent = (Float) animation.getAnimatedValue();
                reDraw();
            }
        });
        mAnimator.start();
    }

    public void reDraw() {
        invalidate();
    }

    /**
     * The bars are drawn straight onto the canvas, so no bitmap is kept: this stops a running
     * animation and lets go of the workout, after which the strip draws nothing.
     */
    public void clearBitmaps() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mWorkoutInfo = null;
        reDraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWorkoutInfo == null || mWorkoutInfo.activitiesArray.isEmpty()) {
            return;
        }
        ArrayList<ActivityData> activities = mWorkoutInfo.activitiesArray;
        int count = activities.size();

        // Activities counted in reps have no duration: each gets the width of an average interval.
        float totalTime = mWorkoutInfo.totalWorkoutTime();
        float repWeight = totalTime > 0 ? totalTime / count : 1;
        float[] weights = new float[count];
        float sum = 0;
        for (int i = 0; i < count; i++) {
            ActivityData activity = activities.get(i);
            weights[i] = DataManager.sharedInstance().isTimeBasedActivity(activity) ? activity.value.floatValue() : repWeight;
            sum += weights[i];
        }
        float unit = (getWidth() - mGap * (count - 1)) / Math.max(sum, 1);

        float[] lefts = new float[count];
        float[] rights = new float[count];
        float x = 0;
        for (int i = 0; i < count; i++) {
            lefts[i] = x;
            rights[i] = x + weights[i] * unit;
            x = rights[i] + mGap;
        }

        float start, end;
        if (mActivityMode == ProgressViewActivityMode.ProgressViewActivityModeWarmUp) {
            start = lefts[0];
            end = rights[0];
        } else if (mActivityMode == ProgressViewActivityMode.ProgressViewActivityModeCoolDown) {
            start = lefts[count - 1];
            end = rights[count - 1];
        } else {
            start = lefts[Math.min(1, count - 1)];
            end = rights[Math.max(count - 2, 0)];
        }
        float fillX = start + (end - start) * mPercent;

        boolean isLock = mPresentationMode == ProgressViewPresentationMode.ProgressViewPresentationModeLock;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            int color = AppearanceManager.sharedInstance().getColorForActivity(activities.get(i));
            // The part still to run: the dimmed colour here, translucent white on the lock screen.
            mPaint.setColor(isLock ? 0x40FFFFFF : (color & 0x00FFFFFF) | 0x4D000000);
            canvas.drawRect(lefts[i], 0, rights[i], getHeight(), mPaint);
            if (fillX > lefts[i]) {
                mPaint.setColor(color);
                canvas.drawRect(lefts[i], 0, Math.min(rights[i], fillX), getHeight(), mPaint);
            }
        }

        if (mIndex >= 0 && mIndex < count) {
            float inset = mPaint.getStrokeWidth() / 2;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(lefts[mIndex] + inset, inset, rights[mIndex] - inset, getHeight() - inset, mPaint);
        }
    }
}
