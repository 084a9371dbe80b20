/*
 * Shows a workout's badge as an image layout followed by a caption, rebuilt from scratch on each
 * call to setVisualContentForWorkout. That call clears all children, adds the badge image and
 * caption, and hides the whole view when the workout has no badge name.
 * setVisualContentForWinsDisplay runs the same build in vertical orientation with a ripple, then
 * rewrites the caption into two lines and centres every leaf view. The caption view is created
 * once and reused, so its text, size, lines and margins carry from one call into the next unless
 * overwritten.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;

public class BadgeView extends LinearLayout {

    /**
     * Holds the workout from the last content call and stays null until then, which getBadgeName
     * checks for.
     */
    private WorkoutInfo mWorkoutInfo;
    private RegularTextView mBadgeText;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BadgeView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context,attributeSet,defStyle);

        setGravity(Gravity.CENTER);

        // Built once and re-added on every content call; because addView is called without params,
        // it gets LinearLayout.LayoutParams, which the casts to that type below rely on.
        mBadgeText = new RegularTextView(context);
    }

    public void setVisualContentForWorkout(WorkoutInfo workoutInfo, boolean isCompleted, AppearanceManager.BadgeSize size) {
        setVisualContentForWorkout(workoutInfo, isCompleted, size, false);
    }

    public void setVisualContentForWorkout(WorkoutInfo workoutInfo, boolean isCompleted, AppearanceManager.BadgeSize size, boolean addRipple) {
        // Clearing first lets the reused caption view be added again, since addView throws for a
        // child that still has a parent.
        removeAllViews();
        setVisibility(VISIBLE);

        mWorkoutInfo = workoutInfo;

        // workoutInfo must be non-null here. A null or empty badge name leaves the view INVISIBLE,
        // so it keeps its space but shows nothing.
        if (!TextUtils.isEmpty(mWorkoutInfo.badgeName)) {

            mBadgeText.setText(mWorkoutInfo.badgeName.toUpperCase() + "\nBADGE");
            mBadgeText.setTextColor(Color.WHITE);
            // Uncompleted badges get a 70% opaque caption.
            mBadgeText.setAlpha(isCompleted ? 1 : 0.7f);
            FrameLayout badgeLayout = AppearanceManager.sharedInstance().combinedBadgeImgForWorkoutID(getContext(), mWorkoutInfo, !isCompleted, size);
            // Medium badges get 17dp text and every other size gets 30dp.
            mBadgeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.equals(AppearanceManager.BadgeSize.BadgeSizeMedium) ? 17 : 30);

            addView(badgeLayout);
            addView(mBadgeText);

            // The ripple is added only to completed badges, and it goes on the badge layout's
            // first child.
            if (addRipple && isCompleted) {
                LollipopAndAboveRippleView.on(badgeLayout.getChildAt(0))
                        .setColor(Color.parseColor("#800493D4"))
                        .create();
            }

            // The margins are pixel values chosen by orientation: horizontal gives left 10 and top
            // 0 (text beside the image), and vertical gives left 0 and top 10 (text below).
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBadgeText.getLayoutParams();
            int marginTop = 10;
            int marginLeft = getOrientation() == LinearLayout.HORIZONTAL ? 10 : 0;
            marginTop = getOrientation() == LinearLayout.HORIZONTAL ? 0 : marginTop;
            layoutParams.setMargins(marginLeft, marginTop, 0, 0);

        } else {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Forces vertical layout with a ripple, then replaces the caption with a two-line,
     * horizontally centred form and a top margin of 8 px instead of 10.
     */
    public void setVisualContentForWinsDisplay(WorkoutInfo workoutInfo, boolean isCompleted, AppearanceManager.BadgeSize size)
    {
        setOrientation(VERTICAL);
        setVisualContentForWorkout(workoutInfo, isCompleted, size, true);
        // Without a badge name the view stays invisible and has no caption to set.
        if (TextUtils.isEmpty(mWorkoutInfo.badgeName)) {
            return;
        }


        // set badge Text
        String badgeText = mWorkoutInfo.badgeName.toUpperCase();
        String adjustedBadgeText;
        String[] components = badgeText.split(" ");
        // If the first word is longer than five letters and there is more than one word, only the
        // first two words are kept, one per line: "MARATHON RUNNER CLUB" becomes
        // "MARATHON\nRUNNER". Otherwise the whole name is followed by an empty line: "IRON MAN"
        // becomes "IRON MAN\n".
        if (components[0].length() > 5 && components.length > 1)
        {
            adjustedBadgeText = components[0] + "\n" + components[1];
        }
        else
        {
            adjustedBadgeText = badgeText + "\n";
        }

        mBadgeText.setText(adjustedBadgeText);
        mBadgeText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mBadgeText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fixing the caption at two lines keeps the height the same whichever branch was taken.
        mBadgeText.setLines(2);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBadgeText.getLayoutParams();
        layoutParams.setMargins(0, 8, 0, 0);

        // Called on this view itself, so every non-group descendant is centred within its parent.
        alignAllViewsToCenterOfParent(this);
    }

    public void setTextVisibility(int visibility) {
        mBadgeText.setVisibility(visibility);
    }

    public String getBadgeName() {
        // Returns an empty string before any content has been set.
        return mWorkoutInfo != null ? mWorkoutInfo.badgeName : "";
    }

    public void setTextSize(int sizeDp) {
        mBadgeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,sizeDp);
    }


    /**
     * Walks the tree depth-first and only descends into ViewGroups without changing them. Each
     * leaf gets CENTER gravity in its LinearLayout or FrameLayout params, and leaves under any
     * other parent type are left unchanged.
     */
    private void alignAllViewsToCenterOfParent(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                alignAllViewsToCenterOfParent(((ViewGroup) view).getChildAt(i));
        } else {
            if (view.getParent() instanceof LinearLayout)
                ((LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
            else if (view.getParent() instanceof FrameLayout)
                ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
        }



    }

}
