/*
 * A full-screen lock overlay used during a workout. It inflates its layout, pushes labels, colors
 * and progress into its child views through setters, and animates itself in and out with show()
 * and hide(). An animation listener on the unlock button decides dismissal: a finished animation
 * calls the dismiss callback and resets the button, while a canceled one shakes it. show() and
 * hide() flip a private flag that replaces View.isShown(), and percent updates reach the progress
 * view only while that flag is set.
 */
package com.alsavio.fitnessfamily.Views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.R;

public class LockScreenWorkoutView extends FrameLayout
{
    private TextView tvCurrentActivity;
    private TextView tvActivityTimeLeft;
    private TextView tvNextActivity;
    private TextView tvWorkoutTimeLeft;

    private WorkoutProgressView progressView;

    private CircleProgressView unlockButton;

    private WorkoutProgressView.ProgressViewActivityMode currentProgressViewActivityMode;

    private OnDismissCallback dismissCallback;

    private boolean alreadyDrawn;
    /**
     * Set by show() and hide() and returned by the overridden isShown(). It turns true as soon as
     * show() starts, before any animation has run.
     */
    private boolean isShown;

    public interface OnDismissCallback
    {
        void onDismiss();
    }

    public LockScreenWorkoutView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init();
    }

    public LockScreenWorkoutView(Context context)
    {
        super(context);
        this.init();
    }

    public LockScreenWorkoutView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public void setDismissCallback(OnDismissCallback callback)
    {
        this.dismissCallback = callback;
    }

    private void init()
    {
        // The layout is inflated into this FrameLayout itself, so every findView lookup below
        // searches it and must come after this call.
        inflate(getContext(), R.layout.fragment_screen_lock, this);

        this.tvCurrentActivity = FitnessUtils.findView(this, R.id.tv_lock_screen_top_label);
        this.tvActivityTimeLeft = FitnessUtils.findView(this, R.id.tv_lock_screen_activity_time_left);
        this.tvNextActivity = FitnessUtils.findView(this, R.id.tv_lock_screen_next_activity);
        this.tvWorkoutTimeLeft = FitnessUtils.findView(this, R.id.tv_lock_screen_bottom_label);
        this.progressView = FitnessUtils.findView(this, R.id.lock_screen_progress_view);

        this.unlockButton = FitnessUtils.findView(this, R.id.lock_screen_unlock_circle);
        this.unlockButton.setup(null, CircleProgressView.PresentationMode.UnlockButton);
        this.unlockButton.setAnimationListener(new BaseAnimatorListener()
        {
            // Android's Animator calls onAnimationEnd after onAnimationCancel as well. This flag
            // tells an interrupted unlock from a completed one, and it is reset at every start.
            private boolean isCanceled;

            @Override
            public void onAnimationStart(final Animator animation)
            {
                this.isCanceled = false;
            }

            @Override
            public void onAnimationCancel(final Animator animation)
            {
                this.isCanceled = true;
                // An interrupted unlock animation gives a short horizontal shake of the button
                // instead of dismissing.
                shakeUnlockButton();
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                // Dismissal needs both an uncanceled animation and a registered callback. With no
                // callback the button is not reset either.
                if (!this.isCanceled && dismissCallback != null)
                {
                    dismissCallback.onDismiss();
                    // Puts the button back at 0 of 100 after the callback, so the next press
                    // starts empty.
                    unlockButton.showValue(0, 100, false);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.i("onSizeChanged w = " + w);
    }

    public void setupWorkoutProgressView(final WorkoutInfo workoutInfo)
    {
        if (this.progressView != null)
        {
            // The workout is always laid out in the lock-screen presentation mode.
            this.progressView.setupView(workoutInfo, WorkoutProgressView.ProgressViewPresentationMode.ProgressViewPresentationModeLock);
        }
    }

    public void updateProgressViewMode(final WorkoutProgressView.ProgressViewActivityMode progressViewActivityMode)
    {
        this.currentProgressViewActivityMode = progressViewActivityMode;

        if (this.progressView != null)
            this.progressView.setActivityMode(progressViewActivityMode);
    }

    public void updateProgressViewWithPercent(final float progress)
    {
        // isShown() here is the class's own flag, not view visibility. Percent updates are dropped
        // while hidden, but the other setters still apply.
        if (this.progressView != null && this.isShown())
            this.progressView.updateWithPercent(progress);
    }

    public void updateProgressViewIndex(final int index)
    {
        if (this.progressView != null)
            this.progressView.updateVBarsWithIndex(index);
    }

    public void updateTopLabel(final String textForActivityNameWithActivity, final int textColorForActivity)
    {
        if (this.tvCurrentActivity != null)
        {
            this.tvCurrentActivity.setText(textForActivityNameWithActivity);
            this.tvCurrentActivity.setTextColor(textColorForActivity);
        }
    }

    public void updateTopViewColor(final int color)
    {
        // The color goes on the parent container of the time-left label, not on the label. The
        // parent is cast to View.
        if (this.tvActivityTimeLeft != null)
        {
            ((View) this.tvActivityTimeLeft.getParent()).setBackgroundColor(color);
        }
    }

    public void updateActivityTimeLeftTextColor(final int textColor)
    {
        if (this.tvActivityTimeLeft != null)
        {
            this.tvActivityTimeLeft.setTextColor(textColor);
        }
    }

    public void updateNextActivityTextColor(final int textColor)
    {
        if (this.tvNextActivity != null)
        {
            this.tvNextActivity.setTextColor(textColor);
        }
    }

    public void updateWorkoutTimeLeft(final String timeLeft)
    {
        if (this.tvWorkoutTimeLeft != null)
        {
            // A space is prepended, so "12:30" is shown as " 12:30".
            this.tvWorkoutTimeLeft.setText(" " + timeLeft);
        }
    }

    public void updateActivityTimeLeft(final String timeLeft)
    {
        if (this.tvActivityTimeLeft != null)
        {
            this.tvActivityTimeLeft.setText(timeLeft);
        }
    }

    public void updateNextActivityLabel(final String nextActivity)
    {
        if (this.tvNextActivity != null)
        {
            this.tvNextActivity.setText(nextActivity);
        }
    }

    public void show()
    {
        this.isShown = true;
        // The scale and fade take 400 ms. Both slides wait 200 ms and then run 580 ms, so they end
        // at 780 ms.
        int animDuration = 400;
        // slideUp enters from the bottom and drives the bottom label's container. slideDown enters
        // from the top and drives the progress view's container.
        final Animation slideUp = AnimationUtils.loadAnimation(this.getContext(), R.anim.abc_slide_in_bottom);
        final Animation slideDown = AnimationUtils.loadAnimation(this.getContext(), R.anim.abc_slide_in_top);
        slideUp.setStartOffset(200);
        slideDown.setStartOffset(200);
        slideUp.setInterpolator(new BounceInterpolator());
        slideDown.setInterpolator(new BounceInterpolator());
        slideUp.setDuration(animDuration + 180);
        slideDown.setDuration(animDuration + 180);
        slideDown.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(final Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(final Animation animation)
            {

            }

            @Override
            public void onAnimationStart(final Animation animation)
            {
                // Redraws the progress view as its container begins sliding in, once the 200 ms
                // offset has passed.
                progressView.reDraw();
            }
        });

        // Grows from half size to full size around the button's center while it fades from half to
        // full opacity.
        final Animation scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(animDuration);
        final Animation fade = new AlphaAnimation(0.5f, 1.0f);
        fade.setDuration(animDuration);

        // true makes both animations share the set's interpolator.
        final AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(fade);

        // The overlay must be visible before its children's animations start, because hide()
        // leaves it GONE.
        this.setVisibility(View.VISIBLE);
        this.unlockButton.setVisibility(View.VISIBLE);
        this.unlockButton.startAnimation(set);

        ((View) this.progressView.getParent()).startAnimation(slideDown);
        ((View) this.tvWorkoutTimeLeft.getParent()).startAnimation(slideUp);
    }

    public void hide()
    {
        this.isShown = false;
        final Animation slideUp = AnimationUtils.loadAnimation(this.getContext(), R.anim.abc_slide_out_top);
        final Animation slideDown = AnimationUtils.loadAnimation(this.getContext(), R.anim.abc_slide_out_bottom);

        // The button vanishes at once, while the two containers animate out.
        this.unlockButton.setVisibility(View.INVISIBLE);

        slideDown.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(final Animation animation)
            {
                // Only the bottom container's slide-out listener sets the overlay to GONE, when
                // that animation ends.
                LockScreenWorkoutView.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation)
            {

            }

            @Override
            public void onAnimationStart(final Animation animation)
            {

            }
        });

        ((View) this.progressView.getParent()).startAnimation(slideUp);
        ((View) this.tvWorkoutTimeLeft.getParent()).startAnimation(slideDown);
    }

    /**
     * Overrides View.isShown(), so any caller, the framework included, gets the logical show/hide
     * state and not the ancestor visibility chain.
     */
    @Override
    public boolean isShown()
    {
        return this.isShown;
    }

    private void shakeUnlockButton()
    {
        // Moves from -10 to +10 px on x. Each pass is 40 ms, and three reversed repeats give four
        // passes, 160 ms in all. Without fillAfter the button returns to its place afterward.
        final Animation xAxisAnimation = new TranslateAnimation(-10, 10, 0, 0);
        xAxisAnimation.setDuration(40);
        xAxisAnimation.setRepeatCount(3);
        xAxisAnimation.setRepeatMode(Animation.REVERSE);

        this.unlockButton.startAnimation(xAxisAnimation);
    }

    public void clearProgressViewBitmaps()
    {
        // Passes straight to the progress view with no null check.
        this.progressView.clearBitmaps();
    }
}
