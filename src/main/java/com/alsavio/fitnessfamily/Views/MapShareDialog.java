/*
 * Shows a bottom-sheet-style dialog that shares a workout's map image to Facebook, Twitter or
 * e-mail. Each share button builds a MapShareView snapshot bitmap from the stored history data and
 * map bitmap, with the stat cells supplied by setUpMapShareCollection. The Twitter and mail paths
 * also write that bitmap to a file whose Uri is kept in mSharedImageUri. cancel and dismiss delete
 * that file on close, so the Uri field is the only state linking sharing to cleanup.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;

public class MapShareDialog extends BaseDialog {

    private FitnessClubAppInfo fitnessClubAppInfo;
    private WorkoutInfo workoutInfo;
    private Uri mSharedImageUri;
    private HistoryData historyData;
    Bitmap mapBitmap;

    /**
     * historyData must be non-null, because its workOutInfo is read in the constructor and its
     * healthData is read on every share; the Activity is kept through setActivity and later passed
     * to every FitnessUtils share helper.
     */
    public MapShareDialog(Activity activity, HistoryData historyData, FitnessClubAppInfo fitnessClubAppInfo, Bitmap mapBitmap) {
        super(activity, R.style.Theme_Dialog_WithAnimation);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setActivity(activity);
        //SET VIEW OF Sharing DIALOG
        final View view = LayoutInflater.from(activity).inflate(R.layout.history_share_dialog, null);
        ImageButton ibFacebook = FitnessUtils.findView(view, R.id.history_dialog_btn_share_with_facebook);
        // The Facebook button is hidden (GONE, so it takes no space) whenever
        // FitnessUtils.checkIfFacebookApp reports false; the other two buttons are always shown.
        ibFacebook.setVisibility(FitnessUtils.checkIfFacebookApp(activity) ? View.VISIBLE : View.GONE);
        ibFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFB();
            }
        });

        ImageButton ibTwitterButton = FitnessUtils.findView(view, R.id.history_dialog_btn_share_with_twitter);
        ibTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter();
            }
        });


        ImageButton ibEmailButton = FitnessUtils.findView(view, R.id.history_dialog_btn_share_with_email);
        ibEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToMail();
            }
        });

        // These fields are only read from the click handlers, so storing them after the listeners
        // are attached still happens before any share can run.
        this.historyData = historyData;
        this.fitnessClubAppInfo = fitnessClubAppInfo;
        this.workoutInfo = historyData.workOutInfo;
        this.mapBitmap = mapBitmap;
        setContentView(view);
        // Widening the window to MATCH_PARENT is done after setContentView, on the window's
        // current attributes, so the dialog spans the screen width instead of wrapping its
        // content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(true);
        // A tap on the background of the inflated layout closes the dialog; the buttons consume
        // their own clicks, so they do not reach this listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Each button gets the same white ripple color through the project's
        // LollipopAndAboveRippleView builder.
        LollipopAndAboveRippleView.on(ibEmailButton).setColor(getContext().getResources().getColor(R.color.white_ripple)).create();
        LollipopAndAboveRippleView.on(ibTwitterButton).setColor(getContext().getResources().getColor(R.color.white_ripple)).create();
        LollipopAndAboveRippleView.on(ibFacebook).setColor(getContext().getResources().getColor(R.color.white_ripple)).create();


    }

    /**
     * Facebook receives the composed bitmap directly, so no file Uri is stored and there is
     * nothing for dismiss to delete on this path.
     */
    private void shareToFB() {

        Bitmap shareBitmap = FitnessUtils.getMapViewForShare(mActivity, setUpMapShareCollection(), historyData, mapBitmap);
        FitnessUtils.shareMapToFacebook(mActivity, shareBitmap);
    }

    private void shareToTwitter() {
        // The previous mSharedImageUri is passed in and the returned Uri replaces it, so the
        // latest file is the one cancel or dismiss will delete.
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri, FitnessUtils.getMapViewForShare(mActivity, setUpMapShareCollection(), historyData, mapBitmap));
        FitnessUtils.showTwitterShareWithAppInfo(mActivity, fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    private void shareToMail() {
        mSharedImageUri = FitnessUtils.getUriForShareBadgeImageFile(mActivity, workoutInfo, mSharedImageUri, FitnessUtils.getMapViewForShare(mActivity, setUpMapShareCollection(), historyData, mapBitmap));
        FitnessUtils.showMailShareWithAppInfo(mActivity, fitnessClubAppInfo, workoutInfo, mSharedImageUri);
    }

    /**
     * Builds the ordered stat cells that MapShareView lays out left to right: distance first, then
     * calories only when they round above zero, then duration, so the list always holds two or
     * three cells.
     */
    private ArrayList<MapShareView.MapShareCell> setUpMapShareCollection() {
        ArrayList<MapShareView.MapShareCell> mapShareCells = new ArrayList<>();

        MapShareView.MapShareCell mapShareCell = new MapShareView.MapShareCell();
        mapShareCell.iconResId = R.drawable.history_distance_icon;
        // Rounds the distance to two decimals, e.g. 5.4567 km becomes 545.67, rounds to 546, and
        // is shown as "5.46".
        mapShareCell.progress = String.valueOf(Math.round(historyData.healthData.distanceRunInKilometers * 100.0) / 100.0);
        mapShareCell.title = "KM";
        mapShareCells.add(mapShareCell);

        // Calories are rounded to a whole number first, so a value of 0.4 becomes 0 and the
        // calories cell is left out.
        int calories = (int) Math.round(historyData.healthData.kilocaloriesBurnedDuringWorkout);
        if (calories > 0) {
            MapShareView.MapShareCell caloriesCell = new MapShareView.MapShareCell();
            caloriesCell.iconResId = R.drawable.history_calories_icon;
            caloriesCell.progress = String.valueOf(calories);
            caloriesCell.title = "CAL";
            mapShareCells.add(caloriesCell);
        }

        MapShareView.MapShareCell durationCell = new MapShareView.MapShareCell();
        durationCell.iconResId = R.drawable.history_duration_icon;
        durationCell.progress = FitnessUtils.formattedTimeLeftForTime(FitnessUtils.calculateDurationForWorkoutInfo(historyData.workOutInfo));
        durationCell.title = "MIN";
        mapShareCells.add(durationCell);

        return mapShareCells;
    }

    /**
     * Both close paths delete the temporary share image before the dialog goes away, so whichever
     * path runs, the file from the last Twitter or mail share is removed.
     */
    @Override
    public void cancel() {
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.cancel();
    }

    @Override
    public void dismiss() {
        FitnessUtils.deleteTempImageFromUriIfPossible(mSharedImageUri);
        super.dismiss();
    }
}
