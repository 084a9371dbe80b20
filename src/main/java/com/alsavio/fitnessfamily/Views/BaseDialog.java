package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;

/**
 * Base of the app's themed dialogs. mActivity is the screen that shares start from.
 */
public class BaseDialog extends Dialog {

    private static final float MINIMUM_WIDTH_OF_SCREEN = 0.8f;

    protected Activity mActivity;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Keeps the content at least 80% of the screen wide; call after setContentView.
     */
    protected void tryToSetMinimumWidth() {
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (content != null) {
            content.setMinimumWidth((int) (AppearanceManager.getScreenWidth() * MINIMUM_WIDTH_OF_SCREEN));
        }
    }
}
