/*
 * Dialog that shows an earned badge, its completion date and program name, with close, Facebook,
 * Twitter and email share buttons. The constructor inflates the layout, wires the buttons, fills
 * the content, stretches the window to full width, and after the first layout pass enlarges the
 * badge if it is narrower than 160dp. Twitter and email shares go through a badge image file whose
 * Uri is kept in mSharedImageUri, while Facebook receives a bitmap. Closing by either cancel or
 * dismiss deletes that file first.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

public class BadgeViewDialog extends BaseDialog {

    private HistoryData historyData;
    private FitnessClubAppInfo fitnessClubAppInfo;
    private WorkoutInfo workoutInfo;

    private BadgeView badgeView;
    private TextView tvBadgeEarned;
    private TextView tvProgram;
    /**
     * Null until the first Twitter or email share. Each share passes the current value in and
     * stores the Uri that comes back.
     */
    private Uri mSharedImageUri;

    public BadgeViewDialog(Activity ctx, HistoryData hstData, FitnessClubAppInfo appInfo) {
        super(ctx, R.style.Theme_Dialog_WithAnimation);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setActivity(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_badge, null);
        tvBadgeEarned = FitnessUtils.findView(view, R.id.tv_dialog_sharing);
        badgeView = FitnessUtils.findView(view, R.id.bv_share_dialog);
        tvProgram = FitnessUtils.findView(view, R.id.tv_dialog_sharing_program);

        // The caption is hidden because the dialog's own text views describe the badge.
        badgeView.setTextVisibility(View.GONE);

        ImageView btnClose = FitnessUtils.findView(view, R.id.tv_dialog_badge_sharing_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton facebookSharing = FitnessUtils.findView(view,R.id.b_dialog_badge_share_with_facebook);
        // The Facebook button is shown only when checkIfFacebookApp returns true for this
        // activity.
        facebookSharing.setVisibility(!FitnessUtils.checkIfFacebookApp(ctx) ? View.GONE : View.VISIBLE);
        facebookSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFB();
            }
        });

        ImageButton twitterSharing = FitnessUtils.findView(view,R.id.b_dialog_badge_share_with_twitter);

        twitterSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter();
            }
        });

        ImageButton emailSharing = FitnessUtils.findView(view,R.id.b_dialog_badge_share_with_email);
        emailSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToMail();
            }
        });

        LollipopAndAboveRippleView.on(emailSharing).
                setColor(getContext().getResources().getColor(R.color.white_ripple)).create();

        LollipopAndAboveRippleView.on(twitterSharing).
                setColor(getContext().getResources().getColor(R.color.white_ripple)).create();

        LollipopAndAboveRippleView.on(facebookSharing).
                setColor(getContext().getResources().getColor(R.color.white_ripple)).create();

        // The close button's ripple uses the default colour, unlike the share buttons.
        LollipopAndAboveRippleView.on(btnClose).create();

        historyData = hstData;
        fitnessClubAppInfo = appInfo;
        // hstData must be non-null, and its workout supplies the badge shown and shared.
        workoutInfo = hstData.workOutInfo;

        setContentView(view);
        setVisualContent();

        // Window width is set after the content so the dialog spans the screen width.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);

        // The badge's real width is known only after layout, so the check runs in a global layout
        // listener that removes itself on its first call.
        ViewTreeObserver vto = badgeView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ViewTreeObserver vto = badgeView.getViewTreeObserver();
                // Below API 16 only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeGlobalOnLayoutListener(this);
                } else {
                    vto.removeOnGlobalLayoutListener(this);
                }
                // 160dp is converted to pixels for the comparison; at density 2.0 that is 320 px,
                // so a badge 300 px wide would be resized to match the large badge.
                float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getContext().getResources().getDisplayMetrics());
                if (badgeView.getWidth() < minWidth) {
                    AppearanceManager.sharedInstance().changeBadgeSizeToMatchLargeBadge(badgeView);
                }
            }
        });

        // Touching outside the dialog or tapping anywhere on its root view both close it.
        this.setCanceledOnTouchOutside(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    private void setVisualContent ()
    {
        badgeView.setVisualContentForWorkout(workoutInfo, true, AppearanceManager.BadgeSize.BadgeSizeLarge);

        // The date line comes first, then "You Earned the <badge name> Badge" on the next line.
        String text = FitnessUtils.getCompletionDateAsString(historyData.completionDate) + "\n" + "You Earned the " + workoutInfo.badgeName + " Badge";
        tvBadgeEarned.setText(text);
        tvProgram.setText("(" + fitnessClubAppInfo.appName + " Program)");
        // The program line is hidden when the app's bundle ID equals kBundleIDSuffix, ignoring
        // case.
        if (fitnessClubAppInfo.bundleID.equalsIgnoreCase(FitnessConsts.kBundleIDSuffix)) tvProgram.setVisibility(View.GONE);
    }

    private void shareToFB ()
    {
        // A fresh bitmap is built on each tap, so this path never sets mSharedImageUri.
        FitnessUtils.shareToFacebook(mActivity,fitnessClubAppInfo, workoutInfo,
                FitnessUtils.getBitmapForShareBadgeImage(mActivity, workoutInfo, true));
    }

    private void shareToTwitter ()
    {
        // Reassigned before sharing so the stored Uri always names the latest file for deletion on
        // close.
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri);

        FitnessUtils.showTwitterShareWithAppInfo(mActivity,fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    private void shareToMail ()
    {
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri);

        FitnessUtils.showMailShareWithAppInfo(mActivity, fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    @Override
    public void cancel () {
        // Back presses and outside touches arrive here, so the temporary image is deleted on those
        // paths too.
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Covers the close button and root-view taps, deleting the temporary image before the
        // dialog closes.
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.dismiss();
    }
}
