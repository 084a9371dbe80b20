package com.alsavio.fitnessfamily.Animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Grows a view's height from 0 to a target, then lets it wrap its content (expand), or shrinks it
 * to 0 (collapse). The setters chain; expand or collapse starts the animation.
 */
public class ExpandCollapseAnimation {

    private int mDuration;
    private int mStartDelay;
    private Animation.AnimationListener mListener;

    public ExpandCollapseAnimation setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public ExpandCollapseAnimation setStartDelay(int startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    public ExpandCollapseAnimation setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
        return this;
    }

    public void expand(View view, int targetHeight) {
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        start(view, 0, targetHeight);
    }

    public void collapse(View view, int height) {
        start(view, height, 0);
    }

    private void start(final View view, final int fromHeight, final int toHeight) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1 && toHeight > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
                if (interpolatedTime == 1 && toHeight == 0) {
                    view.setVisibility(View.GONE);
                }
                view.requestLayout();
            }
        };
        animation.setDuration(mDuration);
        animation.setStartOffset(mStartDelay);
        animation.setAnimationListener(mListener);
        view.startAnimation(animation);
    }

    /**
     * Sets a list's height to the sum of its rows' heights, so it can sit inside a scrolling parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
