package com.alsavio.fitnessfamily.Managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Views.BadgeView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton for the app's look: screen sizes, fonts, colours per activity type, badge images,
 * drawer backgrounds and images looked up by name. It works from the application context, so it
 * can be used before any activity exists.
 */
public class AppearanceManager {

    /**
     * Fonts are read from the assets root.
     */
    public enum FontsType {
        FontTypeLight("titillium-light.otf"),
        FontTypeRegular("titillium-regular.otf"),
        FontTypeSemiBold("titillium-semibold.otf"),
        FontTypeBold("titillium-bold.otf");

        private final String assetName;

        FontsType(String assetName) {
            this.assetName = assetName;
        }
    }

    /**
     * Side of the square badge image, in dp.
     */
    public enum BadgeSize {
        BadgeSizeMedium(70),
        BadgeSizeLarge(160);

        private final int sideDp;

        BadgeSize(int sideDp) {
            this.sideDp = sideDp;
        }
    }

    /**
     * CROP fills the whole target and cuts off what sticks out, keeping the centre.
     */
    public enum ScalingLogic {
        CROP
    }

    private static final int kColorWarmup = 0xFFF5A623;
    private static final int kColorCooldown = 0xFF4A90E2;
    private static final int kColorRun = 0xFF7ED321;
    private static final int kColorFastRun = 0xFFE8375A;
    private static final int kColorWalk = 0xFFF8E71C;
    private static final int kColorRest = 0xFF9B9B9B;
    private static final int kColorStretching = 0xFFB07CE8;

    private static AppearanceManager instance = null;

    private final Map<FontsType, Typeface> typefaces = new EnumMap<>(FontsType.class);
    private Drawable appSwitchBGImage;
    private Drawable sideMenuBGImage;

    public static synchronized AppearanceManager sharedInstance() {
        if (instance == null) {
            instance = new AppearanceManager();
        }
        return instance;
    }

    //
    //region: Screen
    //

    /**
     * Width in pixels of the area the app can draw in (without system bars).
     */
    public static int getScreenWidth() {
        Point size = new Point();
        getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * [0] = width, [1] = height in pixels of the whole screen, system bars included. Read on every
     * call, so it follows rotation.
     */
    public int[] getRealScreenSize() {
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDefaultDisplay().getRealSize(size);
        } else {
            getDefaultDisplay().getSize(size);
        }
        return new int[]{size.x, size.y};
    }

    private static Display getDefaultDisplay() {
        WindowManager wm = (WindowManager) FitnessApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    //
    //region: Fonts
    //

    public synchronized Typeface getTypefaceForFontType(FontsType fontType) {
        Typeface typeface = typefaces.get(fontType);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(FitnessApplication.getContext().getAssets(), fontType.assetName);
            typefaces.put(fontType, typeface);
        }
        return typeface;
    }

    //
    //region: Colors
    //

    public int getMainScrollerColor() {
        return 0x33000000;
    }

    /**
     * Tint laid over the live blur behind the menu screens; the main screens get the darker one.
     */
    public int getColorForBlurMenuBGsIsMain(boolean isMain) {
        return isMain ? 0x80000000 : 0x4D000000;
    }

    public int getColorForBlurSettings() {
        return 0x99000000;
    }

    public int getColorForWarmup() {
        return kColorWarmup;
    }

    public int getColorForCooldown() {
        return kColorCooldown;
    }

    /**
     * One colour per activity type; strength exercises and any other type share the Run colour.
     */
    public int getColorForActivity(ActivityData activity) {
        switch (activity.activityType) {
            case "Warmup":
                return kColorWarmup;
            case "Cooldown":
                return kColorCooldown;
            case "FastRun":
                return kColorFastRun;
            case "Walk":
                return kColorWalk;
            case "Rest":
                return kColorRest;
            case "Stretching":
                return kColorStretching;
            default:
                return kColorRun;
        }
    }

    /**
     * Black or white, whichever reads better on getColorForActivity.
     */
    public int getTextColorForActivity(ActivityData activity) {
        int color = getColorForActivity(activity);
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The activity's own colour, for its title on the dark workout screen.
     */
    public int getActiveTitleColorForActivity(ActivityData activity) {
        return getColorForActivity(activity);
    }

    //
    //region: Images
    //

    /**
     * Drawable id for a name, or 0 when there is none. The name is lower-cased and every character
     * a resource name can't hold (anything but a-z, 0-9 and '_') becomes '_', so
     * "show_me_Walk+_Streatch" looks up "show_me_walk__streatch".
     */
    public int getResourceIdFromName(String name) {
        return getIdentifier(FitnessApplication.getContext(), name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        String resourceName = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

    /**
     * Icon of a family app: "appswitch_<bundle>_icon" in the app switcher, "app_<bundle>_icon"
     * elsewhere, with "_small" added for the small variant (list rows). An app without its own icon
     * gets this app's icon.
     */
    public int getAppIcon(Context context, String bundleID, boolean small, boolean forAppSwitch) {
        String name = (forAppSwitch ? "appswitch_" : "app_") + bundleID + "_icon" + (small ? "_small" : "");
        int id = getIdentifier(context, name, "drawable");
        return id != 0 ? id : getIdentifier(context, "icon", "drawable");
    }

    /**
     * Cached, so DataManager can load it once on its loader thread; null when the drawable is
     * missing.
     */
    public synchronized Drawable getAppSwitchBGImage() {
        if (appSwitchBGImage == null) {
            appSwitchBGImage = getDrawableForName("app_switch_background");
        }
        return appSwitchBGImage;
    }

    public synchronized Drawable getSideMenuBGImage() {
        if (sideMenuBGImage == null) {
            sideMenuBGImage = getDrawableForName("side_menu_background");
        }
        return sideMenuBGImage;
    }

    private Drawable getDrawableForName(String name) {
        int id = getResourceIdFromName(name);
        return id == 0 ? null : FitnessApplication.getContext().getResources().getDrawable(id);
    }

    /**
     * A new, parentless view of the "background" drawable, as tall as the screen and at least twice
     * as wide, so the main screen's scroller has room to pan it.
     */
    public ImageView getBaseBGImageView() {
        ImageView imageView = new ImageView(FitnessApplication.getContext());
        imageView.setImageResource(getResourceIdFromName("background"));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int[] screenSize = getRealScreenSize();
        int width = 2 * screenSize[0];
        Drawable image = imageView.getDrawable();
        if (image != null && image.getIntrinsicHeight() > 0) {
            width = Math.max(width, screenSize[1] * image.getIntrinsicWidth() / image.getIntrinsicHeight());
        }
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Returns a new bitmap of exactly width x height that can be drawn on.
     */
    public Bitmap createScaledBitmap(Bitmap src, int width, int height, ScalingLogic scalingLogic) {
        // CROP: take the largest centred part of src that has the target's aspect ratio.
        Rect srcRect;
        float targetAspect = (float) width / height;
        if ((float) src.getWidth() / src.getHeight() > targetAspect) {
            int srcWidth = (int) (src.getHeight() * targetAspect);
            int left = (src.getWidth() - srcWidth) / 2;
            srcRect = new Rect(left, 0, left + srcWidth, src.getHeight());
        } else {
            int srcHeight = (int) (src.getWidth() / targetAspect);
            int top = (src.getHeight() - srcHeight) / 2;
            srcRect = new Rect(0, top, src.getWidth(), top + srcHeight);
        }

        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    //
    //region: Badges
    //

    /**
     * A frame whose only child is the badge image "badge_<ownerAppId>_<badgeID>", or, where this
     * app holds no such picture (a family app's badges), its owner app's "badge_<ownerAppId>". The
     * not-completed look is the same image in grey, half transparent.
     */
    public FrameLayout combinedBadgeImgForWorkoutID(Context context, WorkoutInfo workout, boolean notCompletedLook, BadgeSize size) {
        ImageView badgeImage = new ImageView(context);
        int badgeImageID = getResourceIdFromName("badge_" + workout.ownerAppId + "_" + workout.badgeID);
        badgeImage.setImageResource(badgeImageID != 0 ? badgeImageID : getResourceIdFromName("badge_" + workout.ownerAppId));
        if (notCompletedLook) {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            badgeImage.setColorFilter(new ColorMatrixColorFilter(grey));
            badgeImage.setAlpha(0.5f);
        }

        FrameLayout badgeLayout = new FrameLayout(context);
        int side = FitnessUtils.dpToPix(size.sideDp);
        badgeLayout.addView(badgeImage, new FrameLayout.LayoutParams(side, side));
        return badgeLayout;
    }

    /**
     * Gives a badge view built with a smaller size the image side and caption size of a large
     * badge. A view without a badge is left alone.
     */
    public void changeBadgeSizeToMatchLargeBadge(BadgeView badgeView) {
        if (badgeView.getChildCount() == 0) {
            return;
        }
        FrameLayout badgeLayout = (FrameLayout) badgeView.getChildAt(0);
        ViewGroup.LayoutParams params = badgeLayout.getChildAt(0).getLayoutParams();
        params.width = FitnessUtils.dpToPix(BadgeSize.BadgeSizeLarge.sideDp);
        params.height = params.width;
        badgeLayout.getChildAt(0).setLayoutParams(params);
        badgeView.setTextSize(30);
    }

    //
    //region: Texts
    //

    /**
     * The string "how_to_<activity type>" (named like the drawables, see getResourceIdFromName),
     * or an empty text when there is none.
     */
    public String getShowHowToTextForActivity(ActivityData activity) {
        Context context = FitnessApplication.getContext();
        int id = getIdentifier(context, "how_to_" + activity.activityType, "string");
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The motivation pictures of a plan are named after its ID up to any '-', so "RunC25K-Free"
     * uses the "RunC25K" pictures.
     */
    public String getMotivationFileIdFromPlanID(String planID) {
        return planID.split("-")[0];
    }

    /**
     * {title, line} for finishing a level: the owner app's "FinishLines" entry at the workout's
     * level index, a dict with the keys "Title" and "Subtitle". Null when there is none.
     */
    public String[] getLastCompletionLinesForWorkout(WorkoutInfo workout) {
        FitnessClubAppInfo appInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(workout.ownerAppId);
        int level = workout.workoutLevelID.intValue();
        if (appInfo == null || appInfo.finishLines == null || level >= appInfo.finishLines.size()) {
            return null;
        }
        Map lines = appInfo.finishLines.get(level);
        return new String[]{(String) lines.get("Title"), (String) lines.get("Subtitle")};
    }

    //
    //region: Bars
    //

    /**
     * Bar height per activity, growing linearly with its value from minHeight to maxHeight. With
     * scaleToLevel the range is the values of the workout's whole level, so bars compare across
     * workouts; otherwise it is the values of the given activities alone.
     */
    public ArrayList<Float> calculateVBarHeightsArrayForActivities(ArrayList<ActivityData> activities, WorkoutInfo workout, int minHeight, int maxHeight, boolean scaleToLevel) {
        float minValue;
        float maxValue;
        if (scaleToLevel) {
            LevelData level = DataManager.sharedInstance().getLevelByWorkout(workout);
            minValue = level.minActivityVal;
            maxValue = level.maxActivityVal;
        } else {
            minValue = Float.MAX_VALUE;
            maxValue = 0;
            for (ActivityData activity : activities) {
                minValue = Math.min(minValue, activity.value.floatValue());
                maxValue = Math.max(maxValue, activity.value.floatValue());
            }
        }

        ArrayList<Float> heights = new ArrayList<>();
        for (ActivityData activity : activities) {
            float part = (maxValue > minValue) ? (activity.value.floatValue() - minValue) / (maxValue - minValue) : 1;
            heights.add(minHeight + part * (maxHeight - minHeight));
        }
        return heights;
    }
}
