/*
 * Shows a full-screen dialog explaining how to do one activity: an image chosen from the activity
 * type, the name of the level the workout belongs to, and a centred description text. The
 * constructor inflates the layout, finds the three views and fills them through setVisualContent.
 * It then stretches the window to fill the screen and gives the title's parent a white rounded
 * background. Any touch anywhere closes it.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;

public class DialogHowTo extends BaseDialog {


    private ImageView howToImage;
    private TextView howToTitle;
    private TextView howToDescription;
    ActivityData currentActivity;
    WorkoutInfo workoutInfo;


    public DialogHowTo(Context context, WorkoutInfo workout, ActivityData activity) {
        super(context, R.style.Theme_Dialog_WithAnimation);

        setContentView(R.layout.dialog_how_to);
        currentActivity = activity;
        workoutInfo = workout;

        howToTitle = (TextView) findViewById(R.id.tv_dialog_how_to_title);
        howToDescription = (TextView) findViewById(R.id.tv_dialog_how_to_description);
        howToImage = (ImageView) findViewById(R.id.iv_dialog_how_to_image);

        setVisualContent();

        // Window attributes are changed after setContentView; MATCH_PARENT on both axes makes the
        // dialog window cover the whole screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // Corner radius is in pixels, and the drawable goes on the title's parent view, so that
        // whole container gets the white rounded look.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(10);
        shape.setColor(Color.WHITE);
        ((View)howToTitle.getParent()).setBackground(shape);
    }

    private void setVisualContent() {

        howToImage.setBackgroundResource(getActivityImage());
        howToTitle.setText(getLevelName());
        howToDescription.setText(getActivityDescription());
        howToDescription.setGravity(Gravity.CENTER);
    }

    /**
     * Builds a resource name by splitting the activity type before each upper-case letter and
     * appending each piece with an underscore after the prefix show_me; for example PushUps gives
     * show_me_Push_Ups. Empty pieces are skipped so no double underscore appears, and the pieces
     * keep their case.
     */
    private int getActivityImage() {

        String[] splitName = currentActivity.activityType.split(
                "(?=\\p{Lu})"); //split every upper case
        String imageResName = "show_me";
        for (String s : splitName) {
            if(!s.equalsIgnoreCase(""))
                imageResName += "_" + s;
        }
        return AppearanceManager.sharedInstance().getResourceIdFromName(imageResName);
    }

    private String getLevelName() {
        return DataManager.sharedInstance().getLevelByWorkout(workoutInfo).levelName;
    }

    private String getActivityDescription() {
        return AppearanceManager.sharedInstance().getShowHowToTextForActivity(currentActivity);
    }

    /**
     * Closes the dialog on the first touch of any kind and returns false without calling super, so
     * the touch never reaches the dialog's own views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismiss();
        return false;
    }
}
