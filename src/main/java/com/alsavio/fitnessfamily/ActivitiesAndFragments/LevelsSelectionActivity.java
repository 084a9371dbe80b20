/*
 * Lets the user choose one of three levels for the current workout plan. onCreate labels three
 * rows from the plan's first three levels, with wording that depends on the bundle suffix. Each Go
 * button stores the plan, the level's last workout and the level index in the app settings,
 * archives them and closes the screen. The back key can be blocked through an intent extra, and
 * each focus change repaints the background as a gradient sampled from a bitmap.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.WorkoutPlan;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;

public class LevelsSelectionActivity extends BaseActivity {

    /**
     * Intent extra key; when the extra is absent, back navigation stays enabled.
     */
    public final static String LEVEL_SELECTION_BACK_ENABLED = "levelSelectionBackEnabled";

    private boolean backEnabled;
    private TextView mainTitle;
    private TextView topTitle;
    private TextView topDescription;
    private TextView middleTitle;
    private TextView middleDescription;
    private TextView bottomTitle;
    private TextView bottomDescription;
    private TextView topGoButton;
    private TextView middleGoButton;
    private TextView bottomGoButton;
    private ImageView topIcon;
    private ImageView middleIcon;
    private ImageView bottomIcon;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs after layout, so the view's height is known. It runs again on every focus change
        // and rebuilds the gradient each time.
        final View layout = FitnessUtils.findView(this,R.id.activityBG);
        float height = layout.getHeight();
        float width = layout.getWidth();
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inSampleSize *= 15;
        Bitmap bitmap = BitmapFactory.decodeResource(FitnessApplication.getContext().getResources(),R.drawable.background, options);
        // Four colour stops, each taken from the bitmap's middle column at the matching fraction
        // of its height, from near the top to near the bottom.
        float[] positions = new float[]{
                0.01f, 0.33f, 0.66f, 0.99f
        };
        int[] colorsArr = new int[positions.length];
        for(int i =0;i<positions.length;i++){
            colorsArr[i] = bitmap.getPixel(bitmap.getWidth()/2, (int) (positions[i] *bitmap.getHeight()));
        }
        // The gradient runs top to bottom over the layout's full height, and the stops line up
        // with the sampled colours. The bitmap is recycled once its pixels have been copied into
        // colorsArr.
        shapeDrawable.getPaint().setShader(new LinearGradient(0f, 0f, 0f, height, colorsArr, positions, Shader.TileMode.REPEAT));
        layout.setBackground(shapeDrawable);
        bitmap.recycle();

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels_view_controller);

        // Defaults to true, so the back key works unless a caller passes false.
        backEnabled = getIntent().getBooleanExtra(LEVEL_SELECTION_BACK_ENABLED,true);

        mainTitle = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_mainTitle);
        topTitle = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_topTitle);
        topDescription = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_topDescription);
        middleTitle = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_middleTitle);
        middleDescription = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_middleDescription);
        bottomTitle = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_bottomTitle);
        bottomDescription = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_bottomDescription);
        topGoButton = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_topGoButton);
        middleGoButton = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_middleGoButton);
        bottomGoButton = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.tv_levelSelectVC_bottomGoButton);
        topIcon = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.iv_levelSelectVC_topIcon);
        middleIcon = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.iv_levelSelectVC_middleIcon);
        bottomIcon = FitnessUtils.findView(LevelsSelectionActivity.this, R.id.iv_levelSelectVC_bottomIcon);

        // Pushups builds show the level name as the title and the difficulty as the description,
        // and the pull-ups branch swaps them. Both read indices 0 to 2, so the plan needs at least
        // three levels. Other suffixes keep the layout's own text.
        if (FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("PushupsPro") || FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("PushupsLite")) {

            WorkoutPlan currentWorkoutPlan = DataManager.sharedInstance().currentWorkoutPlan;

            mainTitle.setText("SELECT YOUR PUSHUPS STYLE");
            topTitle.setText(currentWorkoutPlan.levelsArray.get(0).levelName);
            middleTitle.setText(currentWorkoutPlan.levelsArray.get(1).levelName);
            bottomTitle.setText(currentWorkoutPlan.levelsArray.get(2).levelName);

            topDescription.setText(currentWorkoutPlan.levelsArray.get(0).levelDifficultyName);
            middleDescription.setText(currentWorkoutPlan.levelsArray.get(1).levelDifficultyName);
            bottomDescription.setText(currentWorkoutPlan.levelsArray.get(2).levelDifficultyName);

            topIcon.setImageResource(R.drawable.pushups_beginners);
            middleIcon.setImageResource(R.drawable.pushups_intermediate);
            bottomIcon.setImageResource(R.drawable.pushups_advanced);
        }

        if (FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("PullupsPro")) {

            WorkoutPlan currentWorkoutPlan = DataManager.sharedInstance().currentWorkoutPlan;

            mainTitle.setText("SELECT YOUR PULLUPS LEVEL");
            topTitle.setText(currentWorkoutPlan.levelsArray.get(0).levelDifficultyName);
            middleTitle.setText(currentWorkoutPlan.levelsArray.get(1).levelDifficultyName);
            bottomTitle.setText(currentWorkoutPlan.levelsArray.get(2).levelDifficultyName);

            topDescription.setText(currentWorkoutPlan.levelsArray.get(0).levelName);
            middleDescription.setText(currentWorkoutPlan.levelsArray.get(1).levelName);
            bottomDescription.setText(currentWorkoutPlan.levelsArray.get(2).levelName);

            topIcon.setImageResource(R.drawable.pullups);
            middleIcon.setImageResource(R.drawable.pullups);
            bottomIcon.setImageResource(R.drawable.pullups);
        }

        // The top, middle and bottom buttons map to level types 1, 2 and 3, whose ordinals 0, 1
        // and 2 become the stored level IDs.
        topGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDidSelectLevel(FitnessConsts.LevelType.LevelType1);
            }
        });
        middleGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDidSelectLevel(FitnessConsts.LevelType.LevelType2);
            }
        });
        bottomGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDidSelectLevel(FitnessConsts.LevelType.LevelType3);
            }
        });
    }

    /**
     * Sets the "last" and "current" fields to the same bundle, workout and level values. The
     * workout ID is the last one recorded for the chosen level. Settings are archived before
     * finish() so the data is saved before the screen closes.
     */
    private void userDidSelectLevel(FitnessConsts.LevelType level) {

        WorkoutPlan workoutPlan;
        workoutPlan = DataManager.sharedInstance().currentWorkoutPlan;

        AppSettings appSettings = DataManager.sharedInstance().appSettings;

        String bundleID = workoutPlan.workoutPlanID;

        appSettings.lastBundleID = bundleID;
        appSettings.currentBundleID = bundleID;

        Number workoutID = DataManager.sharedInstance().getLastWorkoutIDForLevel(level.ordinal());

        appSettings.lastWorkoutID = workoutID.intValue();
        appSettings.currentWorkoutID = workoutID.intValue();

        appSettings.lastLevelID = level.ordinal();
        appSettings.currentLevelID = level.ordinal();

        DataManager.sharedInstance().saveSettingsToArchive();

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When back is disabled, returning true consumes the key and shows a prompt instead of
        // closing. All other keys, and back when enabled, go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!backEnabled) {
                    Toast.makeText(LevelsSelectionActivity.this, "Please select a level", Toast.LENGTH_SHORT).show();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }
}
