/*
 * Shows a full-screen motivation picture for a workout. The view tree is built in code as a frame
 * holding one image. The image resource is picked by name from the current plan's motivation file
 * ID and the workout's ID. The dialog is only shown when a resource ID was found, and any touch
 * closes it.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;

public class DialogMotivate extends BaseDialog {

    private WorkoutInfo workoutInfo;
    private int imageResID;

    private ImageView image;

    public DialogMotivate(Context context, WorkoutInfo workoutInfo) {
        super(context, R.style.Theme_Dialog_WithAnimation);

        this.workoutInfo = workoutInfo;

        initVisualContent();
    }


    private void initVisualContent() {
        FrameLayout frame = new FrameLayout(getContext());
        image = new ImageView(getContext());

        // setContentView must run before the frame's layout params are read below, because a view
        // only gets layout params once it is attached to a parent.
        setContentView(frame);

        frame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        frame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        frame.addView(image);

        setMotivationImage();
    }

    private void setMotivationImage() {

        String workoutPlanID = AppearanceManager.sharedInstance().getMotivationFileIdFromPlanID(
                DataManager.sharedInstance().currentWorkoutPlan.workoutPlanID);


        int imageNumber = workoutInfo.workoutID.intValue();

        // in some work out plans the image should repeat
        if(repeatMotivationImagesForAWeekInWorkoutPlan(workoutPlanID)) {
            // Group size is 7 when the app bundle suffix is Run21K and 3 otherwise.
            int totalImagesBundleSize = ((FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("Run21K")) ? 7:3);
            // Rounds the number down to a multiple of the group size so neighbouring workouts
            // share one image: with size 7, workout 10 gives 10 - 3 = 7; with size 3 it gives 10 -
            // 1 = 9.
            imageNumber = imageNumber - (imageNumber % totalImagesBundleSize);
        }


        // Produces a name such as motivation_<fileId>_7, looked up as a resource below.
        String imageName = String.format("motivation_%s_%s", workoutPlanID,
                imageNumber);
        imageResID = AppearanceManager.sharedInstance()
                .getResourceIdFromName(imageName);
        image.setImageResource(imageResID);

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Compares the file ID returned by AppearanceManager, not the raw plan ID, ignoring case.
     */
    private boolean repeatMotivationImagesForAWeekInWorkoutPlan(String workoutPlanID) {

        return workoutPlanID.equalsIgnoreCase("Run21K") || workoutPlanID.equalsIgnoreCase("PushupsLite")
                ||workoutPlanID.equalsIgnoreCase("PushupsPro")  ||workoutPlanID.equalsIgnoreCase("PullupsPro") ;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismiss();
        return false;
    }

    /**
     * A resource ID of 0 never names a real resource, so when no image matched the dialog is
     * simply not shown.
     */
    @Override
    public void show() {
        if (imageResID != 0)
            super.show();
    }
}
