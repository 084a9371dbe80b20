/*
 * Offers to share one workout history entry through Facebook, Twitter or email. The constructor
 * inflates the layout, wires each button to its share method and widens the window to the screen
 * width. It also lets taps outside or on the empty background close the dialog. Twitter and email
 * share a temporary badge image file whose Uri is kept in mSharedImageUri, while Facebook is given
 * a bitmap instead. Whenever the dialog is cancelled or dismissed, the file behind that Uri is
 * deleted.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.R;

public class HistoryShareDialog extends BaseDialog {


    private HistoryData historyData;
    private FitnessClubAppInfo fitnessClubAppInfo;
    private WorkoutInfo workoutInfo;
    private Uri mSharedImageUri;



    public HistoryShareDialog(Activity activity, HistoryData historyData,
                              FitnessClubAppInfo fitnessClubAppInfo) {

        super(activity, R.style.Theme_Dialog_WithAnimation);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setActivity(activity);

        View v = LayoutInflater.from(activity).inflate(R.layout.history_share_dialog, null);

        ImageButton facebookSharing = FitnessUtils.findView(v,
                R.id.history_dialog_btn_share_with_facebook);
        // The Facebook button is removed from the layout when checkIfFacebookApp reports false, so
        // its click handler cannot then be reached.
        facebookSharing.setVisibility(FitnessUtils.checkIfFacebookApp(activity) ? View.VISIBLE : View.GONE);
        facebookSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFB();
            }
        });


        ImageButton twitterSharing = FitnessUtils.findView(v, R.id.history_dialog_btn_share_with_twitter);
        twitterSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter();
            }
        });

        ImageButton emailSharing = FitnessUtils.findView(v, R.id.history_dialog_btn_share_with_email);
        emailSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToMail();
            }
        });

        this.historyData = historyData;
        this.fitnessClubAppInfo = fitnessClubAppInfo;
        // historyData must not be null; only its workout info is used by the share methods.
        this.workoutInfo = historyData.workOutInfo;

        setContentView(v);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.setCanceledOnTouchOutside(true);

        // Taps on the root view that no button consumes close the dialog.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryShareDialog.this.dismiss();
            }
        });

        LollipopAndAboveRippleView.on(emailSharing).setColor(this.getContext().getResources().getColor(R.color.white_ripple)).create();
        LollipopAndAboveRippleView.on(twitterSharing).setColor(this.getContext().getResources().getColor(R.color.white_ripple)).create();
        LollipopAndAboveRippleView.on(facebookSharing).setColor(this.getContext().getResources().getColor(R.color.white_ripple)).create();
    }

    private void shareToFB() {
        FitnessUtils.shareToFacebook(mActivity, fitnessClubAppInfo, workoutInfo,
                FitnessUtils.getBitmapForShareBadgeImage(mActivity, workoutInfo, true));

    }

    private void shareToTwitter() {

        // The previous Uri is passed in and the result replaces it, so the field holds the latest
        // file Uri for cleanup on close.
        mSharedImageUri =
                FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri);
        FitnessUtils.showTwitterShareWithAppInfo(mActivity, fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    private void shareToMail() {
        mSharedImageUri =
                FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri);
        FitnessUtils.showMailShareWithAppInfo(mActivity, fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    @Override
    public void cancel() {
        // Deletes the temporary image before closing; dismiss does the same, so the file is
        // cleaned up however the dialog ends.
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.cancel();
    }

    @Override
    public void dismiss() {
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.dismiss();
    }
}
