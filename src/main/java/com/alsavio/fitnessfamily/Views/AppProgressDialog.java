/*
 * Shows and hides a single app-wide, non-cancellable spinner dialog held in a static field.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The app's one modal spinner.
 */
public class AppProgressDialog {

    private static Dialog sDialog;

    public static void show(Context context) {
        // Dismisses any earlier dialog first so a second show() never leaves the old one on screen
        // with no reference to it.
        dismiss();
        sDialog = new Dialog(context);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sDialog.setContentView(new ProgressBar(context));
        sDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key can't close it; only dismiss() can.
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void dismiss() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        // Cleared even when the dialog wasn't showing, so the old context isn't kept.
        sDialog = null;
    }
}
