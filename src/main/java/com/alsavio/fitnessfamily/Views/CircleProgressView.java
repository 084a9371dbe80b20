package com.alsavio.fitnessfamily.Views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;

/**
 * A ring that fills clockwise from the top. Normal: the elapsed part of the current interval, in
 * the interval's colour. UnlockButton: a hold-to-unlock button; holding it fills the ring, letting
 * go early cancels the fill (the listener gets onAnimationCancel, then onAnimationEnd), and a full
 * ring ends with onAnimationEnd only.
 */
public class CircleProgressView extends View {

    public enum PresentationMode {
        Normal,
        UnlockButton
    }

    private static final int kUnlockDuration = 1200;
    private static final int kValueAnimationDuration = 200;

    private PresentationMode mPresentationMode = PresentationMode.Normal;
    private ActivityData mActivity;
    private int mColor = Color.WHITE;
    private float mProgress;
    private ValueAnimator mValueAnimator;
    private ValueAnimator mUnlockAnimator;
    private Animator.AnimatorListener mAnimationListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mProgress = (Float) animation.getAnimatedValue();
            invalidate();
        }
    };

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(FitnessUtils.dpToPix(6));
    }

    /**
     * workoutInfo may be null (the unlock button has none); when given, the ring starts empty in
     * the colour of the workout's first activity.
     */
    public void setup(WorkoutInfo workoutInfo, PresentationMode presentationMode) {
        mPresentationMode = presentationMode;
        mActivity = null;
        mColor = Color.WHITE;
        showValue(0, 1, false);
        if (workoutInfo != null && !workoutInfo.activitiesArray.isEmpty()) {
            update(workoutInfo.activitiesArray.get(0), 0, true);
        }
    }

    /**
     * timePassed is in seconds, or null for an activity counted in reps, whose ring is shown full.
     * A new interval sweeps back to its start, except the first one.
     */
    public void update(ActivityData activity, Number timePassed, boolean isFirst) {
        boolean isNewActivity = activity != mActivity;
        mActivity = activity;
        mColor = AppearanceManager.sharedInstance().getColorForActivity(activity);
        float max = activity.value.floatValue();
        float value = (timePassed == null) ? max : timePassed.floatValue();
        showValue(value, max, isNewActivity && !isFirst);
    }

    public void showValue(float value, float max, boolean animated) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        float progress = (max > 0) ? Math.max(0, Math.min(1, value / max)) : 0;
        if (!animated) {
            mProgress = progress;
            invalidate();
            return;
        }
        mValueAnimator = ValueAnimator.ofFloat(mProgress, progress);
        mValueAnimator.setDuration(kValueAnimationDuration);
        mValueAnimator.addUpdateListener(mUpdateListener);
        mValueAnimator.start();
    }

    /**
     * Listens to the unlock button's fill animation.
     */
    public void setAnimationListener(Animator.AnimatorListener listener) {
        mAnimationListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPresentationMode != PresentationMode.UnlockButton) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startUnlockAnimation();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Let go before the ring is full: cancel() calls onAnimationCancel then
            // onAnimationEnd, and the ring empties.
            if (mUnlockAnimator != null && mUnlockAnimator.isStarted()) {
                mUnlockAnimator.cancel();
                showValue(0, 1, false);
            }
        }
        return true;
    }

    private void startUnlockAnimation() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
        mUnlockAnimator = ValueAnimator.ofFloat(0, 1);
        mUnlockAnimator.setDuration(kUnlockDuration);
        mUnlockAnimator.addUpdateListener(mUpdateListener);
        if (mAnimationListener != null) {
            mUnlockAnimator.addListener(mAnimationListener);
        }
        mUnlockAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mPaint.getStrokeWidth();
        float radius = (Math.min(getWidth(), getHeight()) - stroke) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (mPresentationMode == PresentationMode.UnlockButton) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x26FFFFFF);
            canvas.drawOval(mRect, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x40FFFFFF);
        canvas.drawOval(mRect, mPaint);
        mPaint.setColor(mColor);
        canvas.drawArc(mRect, -90, 360 * mProgress, false, mPaint);
    }
}
