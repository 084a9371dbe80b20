package com.alsavio.fitnessfamily.Helpers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for views without a ripple: the target dims while its touch area is pressed.
 * Touches pass on, so click listeners still fire.
 */
public class Highlighter implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;
    private final View mTarget;

    public Highlighter(View target) {
        this(target, target);
    }

    public Highlighter(View target, View touchArea) {
        mTarget = target;
        touchArea.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTarget.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTarget.setAlpha(1f);
                break;
        }
        return false;
    }
}
