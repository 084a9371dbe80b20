package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.support.v7.widget.Toolbar;
import android.view.animation.Animation;

/**
 * Hides the toolbar once its animation has ended.
 */
class MapDetailsFragment$5 implements Animation.AnimationListener {

    final MapDetailsFragment fragment;
    final Toolbar toolbar;

    MapDetailsFragment$5(MapDetailsFragment fragment, Toolbar toolbar) {
        this.fragment = fragment;
        this.toolbar = toolbar;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The value 4 is View.INVISIBLE, so the toolbar keeps its layout space while hidden.
        this.toolbar.setVisibility(4);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
