/*
 * Static helpers shared by a family of fitness apps. They format times and dates, read values out
 * of loosely typed maps, look up raw resources, convert units and compare version strings. They
 * also build share content for Facebook, Twitter and email from a workout, and can render a badge
 * or map image into a bitmap or PNG file. Most helpers read shared state from the DataManager
 * singleton (settings, current plan, per-bundle app info) and the application context from
 * FitnessApplication. A URI returned by getUriForShareBadgeImageFile can be passed to the Twitter
 * and mail share methods, and later to deleteTempImageFromUriIfPossible.
 */
package com.alsavio.fitnessfamily.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.DataModel.WorkoutPlan;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.AppProgressDialog;
import com.alsavio.fitnessfamily.Views.BadgeView;
import com.alsavio.fitnessfamily.Views.DialogHowTo;
import com.alsavio.fitnessfamily.Views.DialogMotivate;
import com.alsavio.fitnessfamily.Views.GeneralDialog;
import com.alsavio.fitnessfamily.Views.MapShareView;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseUser;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static helpers except isExternalStorageWritable, which is an instance method and so
 * needs an object to be called.
 */
public class FitnessUtils {

    //
    //region: Formated Text Methods
    //

    public static String formattedTimeLeftForTime(double t) {
        // The cast drops the fraction, so 125.7 becomes 125 seconds; non-negative input is assumed
        // for the padding below to read correctly.
        int _time = (int) t;
        // Integer division already floors non-negative values, and minutes are never wrapped into
        // hours, so 3700 seconds gives 61 minutes and the text "61:40".
        int minutes = (int) Math.floor(_time/60);
        // Taking % 3600 and then % 60 leaves the same remainder as % 60 alone; 125 gives 5.
        int seconds = (int) Math.floor(_time % 3600 % 60);
        String ret = "";
        ret += minutes;
        ret += ":";
        // Pads single-digit seconds so 125 seconds reads "2:05" rather than "2:5".
        if (seconds < 10) {
            ret += "0";
        }
        ret += seconds;
        return ret;
    }

    public static long timeIntervalSinceNow(Date date) {
        Date nowDate = new Date();
        long diff = 0;
        if (date != null) {
            // The result is the target time minus now, in milliseconds, so it is positive for a
            // future date and negative for a past one; a null date yields 0.
            diff = (date.getTime() - nowDate.getTime());
        }
        return diff;
    }

    public static long secondsSinceNow(Date date) {
        // Integer division truncates toward zero, so -1500 ms becomes -1 and 999 ms becomes 0.
        return timeIntervalSinceNow(date) / 1000;
    }

    //
    //region: Bundle Data Utils
    //

    public static boolean isLastInProgramForWorkout(WorkoutInfo workout) {
        boolean isLast = false;
        // Only the current level of the current plan is checked, not the whole program: the
        // workout counts as last when its ID equals that of the final workout in that level.
        AppSettings settings = DataManager.sharedInstance().appSettings;
        int currentLevelID = settings.currentLevelID;
        LevelData currentLevel = null;
        WorkoutPlan plan = DataManager.sharedInstance().currentWorkoutPlan;
        // The loop does not break, so if several levels share the ID the last one wins; a plan
        // with no matching level leaves currentLevel null, and the next line needs a level with at
        // least one workout.
        for (LevelData level : plan.levelsArray) {
            if (level.levelID == currentLevelID) {
                currentLevel = level;
            }
        }
        int idOfLastWorkoutInLevel = (currentLevel.workoutsArray.get(currentLevel.workoutsArray.size() - 1)).workoutID.intValue();
        if(workout.workoutID.intValue() == idOfLastWorkoutInLevel) {
            isLast = true;
        }
        return isLast;
    }

    //
    //region: Resources Utils
    //

    public static int resourceIdForFileName(String fileName) {
        // getIdentifier looks up res/raw by bare name without extension and returns 0 when nothing
        // matches; that is mapped to -1, so callers must test for -1 rather than 0.
        int resId =  FitnessApplication.getContext().getResources().getIdentifier(fileName, "raw", FitnessApplication.getContext().getPackageName());
        if (resId <= 0) {
            Log.i("File", "NOT FOUND ID FOR FILE NAME: : " + fileName);
            return -1;
        }

        return resId;
    }

    public static String rawPathForFileName(String fileName) {
        String  path = null;
        int resId = FitnessApplication.getContext().getResources().getIdentifier(fileName, "raw", FitnessApplication.getContext().getPackageName());
        // Existence is checked through the resource ID, but the returned path is just the raw
        // folder prefix plus the name; a missing resource yields null.
        if (resId > 0) {
            path = FitnessConsts.RAW_FOLDER_PATH + fileName;
            Log.i("File","LOADING FILE : "+ fileName);
        } else {
            Log.i("File","PATH NOT FOUND FOR FILE NAME: : "+ fileName);
            return path;
        }
        return path;
    }

    //
    //region: Data Validation Methods
    //

    public static boolean isEmailValid(String email) {
        // Null and empty input are rejected before the matcher runs, and matches() requires the
        // whole string to fit the platform email pattern.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static Boolean isValidMapAndHasValue(Map map) {
        return map != null && map.size() > 0;
    }

    public static Boolean isValidArrayListAndHasValue(ArrayList arrayList) {
        return arrayList != null && arrayList.size() > 0;
    }

    /**
     * Takes Object so raw map values can be passed directly; a non-String such as Integer 5 is
     * rejected, and so is an empty String.
     */
    public static Boolean isValidStringAndHasValue(Object stringOrNull) {
        Boolean isNil = stringOrNull == null;
        Boolean isString = stringOrNull instanceof String;
        // Starts as true so that any non-String value fails the final check.
        Boolean isEmpty = true;
        if (isString) {
            isEmpty = ((String) stringOrNull).isEmpty();
        }
        return !isNil && isString && !isEmpty;
    }

    public static Boolean isValidNumber(Object numberOrNull) {
        Boolean isNil = numberOrNull == null;
        // Any Number subtype passes (Integer, Long, Double), so a numeric value stored as the
        // String "5" does not.
        Boolean isNumber = numberOrNull instanceof Number;
        return !isNil && isNumber;
    }

    public static Number parseNumberWithKey(String keyToParse, Map fromData, boolean isMandatory) {
        Number val = null;
        // A null map returns null without logging, even when the key is mandatory.
        if(fromData == null) {
            return null;
        }
        Object _obj = fromData.get(keyToParse);
        // The value is returned in its original boxed type; callers convert with intValue() and
        // similar, so a Double 2.7 read as an int becomes 2.
        if( isValidNumber(_obj) ) {
            val = (Number) _obj;
        } else if(isMandatory == true) {
            logMissingValueOfKey(keyToParse);
        }
        return val;
    }

    //
    //region: Data Parsing Methods
    //

    public static String parseStringWithKey(String keyToParse, Map fromData, boolean isMandatory) {
        String val = null;
        if(fromData == null) {
            return null;
        }
        Object _obj = fromData.get(keyToParse);
        // An empty string counts as missing, so it returns null and is logged when the key is
        // mandatory.
        if( isValidStringAndHasValue(_obj) ) {
            val = (String) _obj;
        } else if(isMandatory == true) {
            logMissingValueOfKey(keyToParse);
        }
        return val;
    }

    public static ArrayList parseArrayWithKey(String keyToParse, Map fromData, boolean isMandatory) {
        ArrayList val = null;
        if(fromData == null) {
            return null;
        }
        // The cast is unchecked against the element type; a value that is not an ArrayList throws
        // ClassCastException here, an empty list is returned as is, and only an absent or null
        // value is logged.
        val = (ArrayList) fromData.get(keyToParse);
        if(val == null && isMandatory == true) {
            logMissingValueOfKey(keyToParse);
        }
        return val;
    }

    public static void logMissingValueOfKey(String key) {
        // Mandatory since missing in data
        //#warning java: Remove log for builds
        Log.i("", "\uD83D\uDC1E Missing " + key);
    }

    /**
     * Matching is exact and case-sensitive: "5KForever" becomes "FiveKForever", "10KForever"
     * becomes "TenKForever", and any other ID comes back unchanged; a null ID throws on equals.
     */
    public static String UrlSchemeIDFromBundleId(String bundleId) {
        String ret = bundleId;
        if(ret.equals("5KForever")) {
            ret = "FiveKForever";
        } else if(ret.equals("10KForever")) {
            ret = "TenKForever";
        }
        return ret;
    }

    //
    //region: Intents Utils
    //

    public static boolean isAppInstalled(String bundle) {
        // The bundle suffix is appended to the shared package prefix; getPackageInfo throws
        // NameNotFoundException when no such package is installed, which is turned into false. The
        // returned info itself is discarded.
        String packageName = "com.alsavio.fitnessfamily." + bundle;
        PackageManager pm = FitnessApplication.getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static String getBundleId() {
        // Takes the last dot-separated segment of this app's package name, so
        // "com.alsavio.fitnessfamily.PushupsPro" yields "PushupsPro"; this bundle ID drives the
        // per-app branches elsewhere in this class.
        String[] comp = FitnessApplication.getContext().getPackageName().split("\\.");
        String ret = null;

        if(comp.length > 0) {
            ret = comp[comp.length - 1];
        } else {
            Log.i("BUNDLE", "BUNDLE NOT FOUND");
        }
        return ret;
    }

    //
    //region: Dynamic Views
    //

    public static <T extends View> T findView(View rootView, int id) {
        // The cast to T is unchecked, so asking for the wrong view type fails with
        // ClassCastException at the caller's assignment; an unknown id returns null.
        return (T)rootView.findViewById(id);
    }

    public static <T extends View> T findView(Activity activity, int id) {
        return (T)activity.findViewById(id);
    }

    /**
     * densityDpi / DENSITY_DEFAULT is the density scale; for example, 10 dp at 480 dpi gives
     * 30 px. The cast truncates, so fractional pixels are dropped rather than rounded.
     */
    public static int dpToPix(int dp) {
        Resources r = FitnessApplication.getContext().getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    //
    //region: Date formatting
    //

    public static String getCompletionDateAsString(Date date) {
        // Builds "On <short month> <two-digit day>, <four-digit year>"; DateFormat.format uses the
        // default locale for the month name, and the day keeps its leading zero.
        StringBuilder message = new StringBuilder();
        String stringMonth = (String) DateFormat.format("MMM", date);
        String year = (String) DateFormat.format("yyyy", date);
        String day = (String) DateFormat.format("dd", date);
        message.append("On ").append(stringMonth).append(" ").append(day).append(", ").append(year);
        return message.toString();
    }

    //
    //region: Email sharing
    //

    public static Intent getEmailIntent(String to, String subject, String message) {
        // Overload chain: no cc becomes an empty cc string, then no attachment becomes a null
        // stream.
        return getEmailIntent(to, subject, message, "");
    }
    public static Intent getEmailIntent(String to, String subject, String message, String cc) {
        return getEmailIntent(to, subject, message, cc, null);
    }

    public static String getDeviceInfoForEmail() {
        String thisAppVersion = "";
        try {
            // Uses the integer versionCode, not versionName; if the lookup fails the app version
            // line stays empty.
            thisAppVersion = Integer.toString(FitnessApplication.getContext().getPackageManager().getPackageInfo(FitnessApplication.getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder messageBodyBuilder = new StringBuilder();

        messageBodyBuilder.append("App version: ").append(thisAppVersion).append("\n");
        // SDK_INT is the API level number, unlike getEmailSupportSuffix, which reports the release
        // string.
        messageBodyBuilder.append("OS version: ").append(android.os.Build.VERSION.SDK_INT).append("\n");
        messageBodyBuilder.append("Device type: ").append(android.os.Build.MODEL).append("\n");

        ParseUser user = ParseUser.getCurrentUser();
        // The user ID line appears only when a Parse user is currently logged in.
        if (user != null) {
            String objectId = user.getObjectId();
            messageBodyBuilder.append("User ID: ").append(objectId).append("\n");
        }

        // The separator and blank line end the block so the user's own text follows below it.
        messageBodyBuilder.append("------------------------------------\n\n");

        return messageBodyBuilder.toString();

    }

    public static Intent getEmailIntent(String to, String subject, String message, String cc, Uri extraStream) {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; a null recipient
        // becomes an empty address.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",(to == null ? "" : to), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.putExtra(Intent.EXTRA_CC, cc);

        // An attachment is added only when a stream URI is given.
        if (extraStream != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, extraStream);
        }

        // The chooser wraps the intent, so callers pass the result straight to startActivity.
        return Intent.createChooser(emailIntent, "Send email...");
    }


    //
    // region: Connectivity
    //

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) FitnessApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all; a network that is still connecting
        // also counts as available.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void showNoInternetAlert(Activity activity) {
        // TODO: move this to be localized
        String title = "No Internet Connection";
        String message = "Please check your Internet connection or try again later";
        // Shows one OK button with no listener; the cancel button is hidden on the dialog that
        // showPopup has already shown.
        showPopup(activity, title, message, "OK", null).hideCancelButton();
    }

    public static DialogMotivate showMotivationPopup(Context context, WorkoutInfo workoutInfo) {
        // Shown immediately and returned so the caller can dismiss it or attach listeners.
        DialogMotivate d = new DialogMotivate(context, workoutInfo);
        d.show();
        return d;
    }

    public static void shareMapToFacebook(Activity activity, Bitmap bitmap) {

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // The share dialog is shown before the bitmap is recycled; after this call the caller must
        // not draw or reuse that bitmap.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content);

        //free memory used by this bitmap
        bitmap.recycle();
    }

    public static void shareToFacebook(Activity activity, FitnessClubAppInfo appInfo, WorkoutInfo workoutInfo, Bitmap bitmap) {

        // region: MAKE SHARE CONTENT

        ShareOpenGraphAction action = null;
        // The Open Graph namespace depends on this app's bundle ID; for a bundle that
        // getAppNameSpaceForFacebookApi does not list it is empty, giving types such as
        // ":workout".
        String appName = getAppNameSpaceForFacebookApi();
        // The store link points at the workout's owner app, which can differ from the running app.
        String appID = "com.alsavio.fitnessfamily." + workoutInfo.ownerAppId;
        String appLink = activity.getString(R.string.link_to_google_play) + appID;
        String objectInstanceKey = "";

        boolean isSameBundle = workoutInfo.ownerAppId.equalsIgnoreCase(FitnessUtils.getBundleId()); // TODO - remove?

        //
        // Message Text
        //

        String objectDescription = getShareTextContentForWorkoutInfo(workoutInfo, appInfo);

        String subTitle = workoutInfo.badgeName;

        //
        // Photo
        //

        SharePhoto photo = null;

        // A caller-supplied image is used when present; otherwise the app icon is decoded from
        // resources.
        if (bitmap != null) {

            photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();

        } else {

            // Fall back to the app icon
            Bitmap originalImgFromRes = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.icon);

            photo = new SharePhoto.Builder()
                    .setBitmap(originalImgFromRes)
                    .build();
        }

        // The branch uses the running app's own type, while the description text above was chosen
        // from the appInfo argument.
        FitnessClubAppInfo.AppInfoAppType appType = DataManager.sharedInstance().getFitnessClubAppInfoForThisApp().appType;

        if(appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun) {

            // The same key names the object inside the action and is later set as the preview
            // property, so the two must stay equal.
            objectInstanceKey = "workout";

            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", appName + ":workout") // check if "og:type" should be "workout"
                    .putString("og:title", "I've just finished a run!") // title
                    .putString("og:url", appLink)
                    .putString("og:description", objectDescription)
                    .putPhoto("og:image", photo)
                    .putBoolean("og:rich_attachment", true)
                    .build();

            action = new ShareOpenGraphAction.Builder()
                    .setActionType(appName + ":complete") // These should reflect the action you defined in the Action Types of Facebook's developer page
                    .putObject(objectInstanceKey, object)
                    .build();

        } else if(appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength) {

            objectInstanceKey = "workout";

            // Identical to the run branch except for the og:title text.
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", appName + ":workout") // check if "og:type" should be "workout"
                    .putString("og:title", "I've just finished a workout!") // title
                    .putString("og:url", appLink)
                    .putString("og:description", objectDescription)
                    .putPhoto("og:image", photo)
                    .putBoolean("og:rich_attachment", true)
                    .build();

            action = new ShareOpenGraphAction.Builder()
                    .setActionType(appName + ":complete") // These should reflect the action you defined in the Action Types of Facebook's developer page
                    .putObject(objectInstanceKey, object)
                    .build();

        } else if(appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsGreat) {

            // CUSTOM SHARES
        }

        // endregion: MAKE SHARE CONTENT

        /**
         * Build the open graph content and add it to a share dialog and show it to the user
         **/
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(objectInstanceKey)
                .setAction(action)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content);
    }

    public static boolean checkIfFacebookApp(Activity activity) {
        boolean app_installed;
        try {
            // Looks for the Facebook app's package; when it is absent the lookup throws, the stack
            // trace is printed and false is returned.
            activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            e.printStackTrace();
        }
        return app_installed;
    }

    public static void showTwitterShareWithAppInfo(final Activity activity, FitnessClubAppInfo appInfo, WorkoutInfo workoutInfo, Uri imageUri) {
        String editableText = getShareTextContentForWorkoutInfo(workoutInfo, appInfo);

        // The tweet is the share text, a newline, then the store prefix plus the package built
        // from appInfo.bundleID; the Facebook share uses the workout's owner ID for the link
        // instead.
        TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                .text(editableText + "\n" + activity.getString(R.string.link_to_google_play) + "com.alsavio.fitnessfamily." + appInfo.bundleID);
        // The image is attached only when a URI was provided.
        if (imageUri != null) {
            builder.image(imageUri);
        }
        builder.show();
    }

    public static void showMailShareWithAppInfo(final Activity activity, FitnessClubAppInfo appInfo, WorkoutInfo workoutInfo, Uri imageUri) {

        // Opens the email chooser with no recipient and no cc; the subject comes from
        // getEmailTitleForWorkout and the body is the share text plus the store link.
        Intent intent = FitnessUtils.getEmailIntent("",
                getEmailTitleForWorkout(workoutInfo),
                getShareTextContentForWorkoutInfo(workoutInfo, appInfo) + "\n" + activity.getString(R.string.link_to_google_play) + "com.alsavio.fitnessfamily." + appInfo.bundleID,
                "", imageUri);

        activity.startActivity(intent);
    }

    public static void showHowToDialog(Context ctx, WorkoutInfo workoutInfo, ActivityData exercise) {
        DialogHowTo d = new DialogHowTo(ctx, workoutInfo, exercise);
        d.show();
    }

    private static String getShareTextContentForWorkoutInfo(WorkoutInfo workout, FitnessClubAppInfo fitnessAppInfo) {
        String trimmedBadge = null;
        // Newlines are removed from the badge name so it fits on one line; this trimmed name is
        // used only by the run text.
        if (!TextUtils.isEmpty(workout.badgeName)) {
            trimmedBadge = workout.badgeName.replace("\n", "");
        }
        String textToShow = null;
        // Run apps get the long run message, strength apps get the strength message, and any other
        // app type gets null.
        if (fitnessAppInfo.appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun) {
            textToShow = getFacebookTwitterTextWithDescription(workout.workoutDescription, trimmedBadge, workout);
        } else if (fitnessAppInfo.appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength) {
            textToShow = getStrengthShareTextForWorkout(workout);
        }
        return textToShow;
    }

    private static String getFacebookTwitterTextWithDescription(String longDesc, String trimmedBadge, WorkoutInfo workout) {
        // Looks up the owner app's info and then its plan from shared data, so a workout from
        // another app in the family is judged against that app's plan.
        FitnessClubAppInfo currentAppInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(workout.ownerAppId);
        String currentBundleId = currentAppInfo.bundleID;
        WorkoutPlan currentPlan = DataManager.sharedInstance().getWorkoutPlanFromSharedDataWithBundleID(currentBundleId);
        boolean isLastWorkout = false;
        if (currentPlan != null) {
            // The last workout of the last level counts as the program end; this needs at least
            // one level with at least one workout, and a null plan leaves isLastWorkout false.
            LevelData lastLevel = currentPlan.levelsArray.get(currentPlan.levelsArray.size() - 1);
            WorkoutInfo lastWorkout = lastLevel.workoutsArray.get(lastLevel.workoutsArray.size() - 1);
            if (workout.workoutID.intValue() == lastWorkout.workoutID.intValue()) {
                isLastWorkout = true;
            } else {
                isLastWorkout = false;
            }
        }
        return !workout.ownerAppId.equalsIgnoreCase("RunC25K-Free") && !workout.ownerAppId.equalsIgnoreCase("RunC25K") ?
                (workout.ownerAppId.equalsIgnoreCase("RunC210K") ? !TextUtils.isEmpty(trimmedBadge) ?
                        (isLastWorkout ? "I did it! I just ran 10K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!") :
                                "I'm on my way to 10K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!"))
                        :
                        "I'm on my way to 10K!" + " Exercised " + longDesc + "!"

                        :
                        workout.ownerAppId.equalsIgnoreCase("Run21K") ? !TextUtils.isEmpty(trimmedBadge) ?
                                (isLastWorkout ? "I did it! I just ran 21K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!") :
                                        "I'm on my way to 21K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!"))
                                :
                                "I'm on my way to 21K!" + " Exercised " + longDesc + "!"

                                :
                                workout.ownerAppId.equalsIgnoreCase("5KForever") ? !TextUtils.isEmpty(trimmedBadge) ?
                                        (isLastWorkout ? "I did it! I finished the 5K Run Pacer program!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!") :
                                                "I'm working on making my 5K awesome!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!"))
                                        :
                                        "I'm working on making my 5K awesome!" + " Exercised " + longDesc + "!"


                                        :
                                        workout.ownerAppId.equalsIgnoreCase("10KForever") ? !TextUtils.isEmpty(trimmedBadge) ?
                                                (isLastWorkout ? "I did it! I finished the 10K Run Pacer program!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!") :
                                                        "I'm working on making my 10K awesome!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!"))
                                                :
                                                "I'm working on making my 10K awesome!" + " Exercised " + longDesc + "!"


                                                :
                                                null) : !TextUtils.isEmpty(trimmedBadge) ?
                        (isLastWorkout ? "I did it! I just ran 5K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!") :
                                "I'm on my way to 5K!" + " Exercised " + longDesc + ", and got the " + (trimmedBadge + " badge!"))
                        :
                        "I'm on my way to 5K!" + " Exercised " + longDesc + "!";
    }

    private static String getStrengthShareTextForWorkout(WorkoutInfo workout) {
        int currentLevel = DataManager.sharedInstance().appSettings.currentLevelID;
        // currentLevelID is used here as a position in levelsArray, not matched against levelID
        // the way isLastInProgramForWorkout does.
        LevelData level = DataManager.sharedInstance().currentWorkoutPlan.levelsArray.get(currentLevel);
        WorkoutInfo currentLevelLastWorkout = level.workoutsArray.get(level.workoutsArray.size() - 1);
        FitnessClubAppInfo appInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(workout.ownerAppId);
        // The double negation means: for PushupsLite, PushupsPro and PullupsPro the workout is on
        // the last level only when workoutLevelID is 2, and every other owner is treated as
        // already on its last level.
        boolean isLastLevel = !(!workout.ownerAppId.equalsIgnoreCase("PushupsLite") && !workout.ownerAppId.equalsIgnoreCase("PushupsPro") && !workout.ownerAppId.equalsIgnoreCase("PullupsPro")) ? workout.workoutLevelID.intValue() == 2 : true;
        String badge = getBadgeStringForWorkout(workout);
        String shareText = "";
        // Free apps never get the finished-program text.
        if (!appInfo.isFreeApp && isLastLevel && currentLevelLastWorkout.workoutID.intValue() == workout.workoutID.intValue()) { // app-is-completed
            // The nested negations map PushupsLite and PushupsPro to the 100 Pushups text,
            // SitupsLite and SitupsPro to 200 Situps, PullupsPro to 20 Pullups and SquatsPro to
            // 100 Squats; any other owner leaves the text empty.
            if (!workout.ownerAppId.equalsIgnoreCase("PushupsLite") && !workout.ownerAppId.equalsIgnoreCase("PushupsPro")) {
                if (!workout.ownerAppId.equalsIgnoreCase("SitupsLite") && !workout.ownerAppId.equalsIgnoreCase("SitupsPro")) {
                    if (workout.ownerAppId.equalsIgnoreCase("PullupsPro")) {
                        shareText = "I did it! I've finished the 20 Pullups program" + badge;
                    } else if (workout.ownerAppId.equalsIgnoreCase("SquatsPro")) {
                        shareText = "I did it! I've finished the 100 Squats program" + badge;
                    }
                } else
                    shareText = "I did it! I've finished the 200 Situps program" + badge;
            } else {
                shareText = "I did it! I've finished the 100 Pushups program" + badge;
            }
        } else {
            if (!workout.ownerAppId.equalsIgnoreCase("PushupsLite") && !workout.ownerAppId.equalsIgnoreCase("PushupsPro")) {
                if (!workout.ownerAppId.equalsIgnoreCase("SitupsLite") && !workout.ownerAppId.equalsIgnoreCase("SitupsPro")) {
                    if (workout.ownerAppId.equalsIgnoreCase("PullupsPro")) {
                        // Reps come from totalNumberOfActivitiesForWorkout; unlike squats and
                        // situps, the pullups text does not mention planGoal.
                        shareText = "I'm on my way to a healthier life! Just did " + FitnessUtils.totalNumberOfActivitiesForWorkout(workout) + " Pullups" + badge;
                    } else if (workout.ownerAppId.equalsIgnoreCase("SquatsPro")) {
                        shareText = "I'm on my way to " + appInfo.planGoal + " Squats! Just did " + FitnessUtils.totalNumberOfActivitiesForWorkout(workout) + " Squats" + badge;
                    }
                } else {
                    shareText = "I'm on my way to " + appInfo.planGoal + " Situps! Just did " + FitnessUtils.totalNumberOfActivitiesForWorkout(workout) + " Situps" + badge;
                }
            } else {
                String levelName = workout.workoutLevelName;
                shareText = "I'm on my way to " + appInfo.planGoal + " Pushups! Just did " + FitnessUtils.totalNumberOfActivitiesForWorkout(workout) + " " + levelName + " " + badge;
            }
        }
        // A leading newline is always added, so an unmatched owner yields just "\n".
        return ("\n" + shareText);
    }

    /** Obtains a String with "and got the [badge name] badge" if there is one *
     */
    public static String getBadgeStringForWorkout(WorkoutInfo workout) {
        String badge = "";
        if (!TextUtils.isEmpty(workout.badgeName)) {
            // The leading space lets callers append the result directly, and an empty result
            // leaves their text unchanged.
            badge = (" and got the " + workout.badgeName + " badge!");
        }
        return badge;
    }

    public static int totalNumberOfActivitiesForWorkout(WorkoutInfo workout) {
        int total = 0;
        // Only strength-type activities are summed, each truncated by intValue(); for example,
        // strength values 10, 12 and 8 plus one non-strength entry give 30.
        for (ActivityData activity : workout.activitiesArray) {
            if (DataManager.sharedInstance().isStrengthActivityType(activity.activityType)) {
                total += activity.value.intValue();
            }
        }
        return total;
    }

    private static String getEmailTitleForWorkout(WorkoutInfo workout) {
        // Finds the last workout of the plan the same way as
        // getFacebookTwitterTextWithDescription, but then branches on the owner app's bundleID
        // rather than on ownerAppId.
        FitnessClubAppInfo currentAppInfo = DataManager.sharedInstance().getFitnessClubAppInfoForBundle(workout.ownerAppId);
        String currentBundleId = currentAppInfo.bundleID;
        WorkoutPlan currentPlan = DataManager.sharedInstance().getWorkoutPlanFromSharedDataWithBundleID(currentBundleId);
        boolean isLastWorkout = false;
        if (currentPlan != null) {
            LevelData lastLevel = currentPlan.levelsArray.get(currentPlan.levelsArray.size() - 1);
            WorkoutInfo lastWorkout = lastLevel.workoutsArray.get(lastLevel.workoutsArray.size() - 1);
            if (workout.workoutID.intValue() == lastWorkout.workoutID.intValue()) {
                isLastWorkout = true;
            } else {
                isLastWorkout = false;
            }
        }
        return !currentBundleId.equalsIgnoreCase("RunC25K") && !currentBundleId.equalsIgnoreCase("RunC25K-Free") ? (currentBundleId.equalsIgnoreCase("RunC210K") ? isLastWorkout ? "I did it! I just ran 10K!" : "I'm on my way to 10K!" : currentBundleId.equalsIgnoreCase("Run21K") ? isLastWorkout ? "I did it! I just ran 21K!" : "I'm on my way to 21K!" : currentBundleId.equalsIgnoreCase("5KForever") ? isLastWorkout ? "I did it! I finished the 5K Run Pacer program!" : "I'm working on making my 5K awesome!" : currentBundleId.equalsIgnoreCase("10KForever") ? isLastWorkout ? "I did it! I finished the 10K Run Pacer program!" : "I'm working on making my 10K awesome!" : ((currentBundleId.equalsIgnoreCase("PushupsLite") || currentBundleId.equalsIgnoreCase("PushupsPro")) && isLastWorkout ? "I did it! I've finished the 100 Pushups program" : (currentBundleId.equalsIgnoreCase("SitupsLite") || currentBundleId.equalsIgnoreCase("SitupsPro")) && isLastWorkout ? "I did it! I've finished the 200 Situps program" : currentBundleId.equalsIgnoreCase("PullupsPro") && isLastWorkout ? "I did it! I've finished the 20 Pullups program" : currentBundleId.equalsIgnoreCase("SquatsPro") && isLastWorkout ? "I did it! I've finished the 100 Squats program" : "I'm on my way to a healthier life")) : isLastWorkout ? "I did it! I just ran 5K!" : "I'm on my way to 5K!";
    }

    public static String getEmailSupportSuffix() {
        String os_version = android.os.Build.VERSION.RELEASE;
        String device = Build.MODEL;
        PackageInfo pInfo = null;
        try {
            pInfo = FitnessApplication.getContext().getPackageManager()
                    .getPackageInfo(FitnessApplication.getContext().
                            getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reports versionName, or "Unknown" if the lookup failed, with the OS release string and
        // device model, each on a line separated by "\n\r".
        String msgContent = String.format("\n\r\n\r-------------------------------" +
                        "\n\rapp version: %s " +
                        "\n\rAndroid version: %s" +
                        "\n\rdevice type: %s" +
                        "\n\r-------------------------------" +
                        "\n\r",
                pInfo == null ? "Unknown" : pInfo.versionName,
                os_version,
                device
        );

        return msgContent;
    }

    //
    // Preference
    // 

    public static void writeToPreference(String key, String value) {
        // String writes use commit(), which writes to disk before returning; the other overloads
        // use apply(), which updates memory at once and writes in the background.
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public static void writeToPreference(String key, int value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void writeToPreference(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void writeToPreference(String key, long value) {
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * A fresh editor is made for every write, so each key is saved in its own transaction.
     */
    private static SharedPreferences.Editor getPreferenceEditor() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.edit();
    }

    public static SharedPreferences getSharedPreferences() {
        // All helpers here share the single private preferences file "MyPreferences".
        return FitnessApplication.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /*
    Popups
    */

    public static GeneralDialog showPopup(
            Activity activity,
            String title,
            String message,
            String buttonText,
            DialogInterface.OnClickListener clickListener) {

        // The dialog is configured, shown and then returned, so callers can still change it
        // afterwards, as showNoInternetAlert does.
        GeneralDialog d = new GeneralDialog(activity)
                .setTitleCustom(title)
                .setMessage(message)
                .setOnClickListener(buttonText, clickListener);

        d.show();
        return d;
    }

    public static void showProgressDialog(Context context) {
        AppProgressDialog.show(context);
    }

    public static void hideProgressDialog() {
        // Takes no context, so it closes whatever AppProgressDialog.show opened; calls should come
        // in show/hide pairs.
        AppProgressDialog.dismiss();
    }

    public static String getAppNameSpaceForFacebookApi() {

        String bundleId = FitnessUtils.getBundleId();
        String appNameSpace = "";

        assert bundleId != null;
        // Matching ignores case; bundles not listed here, such as Run21K or the free variants, get
        // an empty namespace. getBundleId must return a non-null value for these checks.
        if(bundleId.equalsIgnoreCase("PushupsPro")) {
            appNameSpace = "pushupspro";
        } else if(bundleId.equalsIgnoreCase("RunC25K")) {
            appNameSpace = "fivekrunner";
        } else if(bundleId.equalsIgnoreCase("RunC210K")) {
            appNameSpace = "tenkrunner";
        } else if(bundleId.equalsIgnoreCase("SitupsPro")) {
            appNameSpace = "situpspro";
        } else if(bundleId.equalsIgnoreCase("PullupsPro")) {
            appNameSpace = "pullupspro";
        } else if(bundleId.equalsIgnoreCase("SquatsPro")) {
            appNameSpace = "squatspro";
        }
        return appNameSpace;
    }

    /**
     * Creates an image if url is not already provided and returns the url that was provided/created
     */

    public static Uri getUriForShareBadgeImageFile(Context ctx, WorkoutInfo workoutInfo, Uri oldUrl) {
        // Passes no extra bitmap, so an image is made only when the workout has a badge.
        return getUriForShareBadgeImageFile(ctx, workoutInfo, oldUrl, null);
    }
    
    public static Uri getUriForShareBadgeImageFile(Context ctx, WorkoutInfo workoutInfo, Uri oldUrl, Bitmap optionalIncludeBitmap) {

        // An earlier file is reused only while it still exists on disk; a deleted file causes a
        // new one to be written.
        if (oldUrl != null) {
            File old = new File (oldUrl.getPath());
            if (old.exists()) {
                return oldUrl;
            }
        }
        Uri uri = null;

        // Nothing is written and null is returned when there is neither a badge nor a supplied
        // bitmap.
        if (!TextUtils.isEmpty(workoutInfo.badgeName) || optionalIncludeBitmap != null) {
            Bitmap bitmap;

            // A supplied bitmap takes precedence over rendering the badge.
            if(optionalIncludeBitmap != null) {
                bitmap = optionalIncludeBitmap;
            } else {
                bitmap = FitnessUtils.getBitmapForShareBadgeImage(ctx, workoutInfo, false);
            }
            // The name comes from the badge, with "/" replaced by "_" and spaces removed, so "Gold
            // Star/1" becomes "GoldStar_1.png"; with no badge it is "mapShare.png". A later share
            // with the same name overwrites the file.
            File f = new File(DataManager.sharedInstance().getDirectoryName(),
                    TextUtils.isEmpty(workoutInfo.badgeName) ? "mapShare.png" :
                            workoutInfo.badgeName.replace("/", "_").replace(" ", "") + ".png");
            FileOutputStream fo;
            try {
                fo = new FileOutputStream(f);
                if (bitmap != null) {
                    // PNG is lossless, so Android ignores the quality value 80 for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, fo);
                }
                fo.flush();
                fo.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // A URI is returned whenever the file exists on disk after the write attempt.
            if (f.exists()) {
                uri = Uri.fromFile(f);
            }
        }
        return uri;
    }

    public static Bitmap getBitmapForShareBadgeImage(Context context, WorkoutInfo workout, boolean hideText) {
        // Returns null when there is no badge, which getUriForShareBadgeImageFile relies on only
        // when no bitmap was supplied.
        if (TextUtils.isEmpty(workout.badgeName)) return null;
        BadgeView badgeView = new BadgeView(context);

        badgeView.setVisualContentForWorkout(workout, true, AppearanceManager.BadgeSize.BadgeSizeMedium);

        if (hideText) {
            badgeView.setTextVisibility(View.GONE);
        }

        badgeView.setBackgroundColor(context.getResources().getColor(R.color.badge_popup_background));

        // A first measurement gives the view sizes that the resize call below works from.
        badgeView.measure(0, 0);

        // Badges whose owner ID equals the bundle suffix constant keep their medium size; all
        // others are enlarged to match the large badge.
        if(!workout.ownerAppId.equalsIgnoreCase(FitnessConsts.kBundleIDSuffix)) {
            AppearanceManager.sharedInstance().changeBadgeSizeToMatchLargeBadge(badgeView);
        }

        // The padding is in raw pixels, not dp, so the margin around the badge looks different on
        // screens of different density.
        badgeView.setPadding(150, 60, 150, 60);

        // Measuring again with UNSPECIFIED lets the view take its full wanted size, including the
        // new padding, which becomes the bitmap size.
        badgeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // createBitmap throws IllegalArgumentException if either measured size is zero.
        Bitmap bitmap = Bitmap.createBitmap(badgeView.getMeasuredWidth(), badgeView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // The view is laid out at the origin before drawing, because draw alone does not position
        // its children.
        badgeView.layout(0, 0, badgeView.getMeasuredWidth(), badgeView.getMeasuredHeight());
        badgeView.draw(c);
        return bitmap;
    }

    public static Bitmap getMapViewForShare(final Context ctx, final ArrayList<MapShareView.MapShareCell> mapShareCells, final HistoryData historyData, Bitmap createdMapBitmap) {

        // The map is scaled and cropped to 960 x 504, and later drawing goes onto this scaled
        // bitmap, not onto the one passed in.
        Bitmap bitmap = AppearanceManager.sharedInstance().createScaledBitmap(createdMapBitmap, 960, 504, AppearanceManager.ScalingLogic.CROP);

        // The height is split into ninths: 504 / 9 = 56 px.
        int splitScreenSize = bitmap.getHeight() / 9;
        int yDelta = splitScreenSize;

        Canvas canvas = new Canvas(bitmap);
        canvas.save();


        // Moving down six ninths (336 px) places the overlay in the bottom third; any part taller
        // than the remaining 168 px is clipped.
        canvas.translate(0, yDelta * 6);
        MapShareView mapShareView = new MapShareView(ctx, mapShareCells, historyData);
        mapShareView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mapShareView.layout(0, 0, mapShareView.getMeasuredWidth(), mapShareView.getMeasuredHeight());
        mapShareView.draw(canvas);
        // restore undoes the translation set after save.
        canvas.restore();

        return bitmap;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED means readable and writable; a read-only mount reports a different
        // state and returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void deleteTempImageFromUriIfPossible(Uri uri) {
        if (uri != null) {
            // The URI path is treated as a local file path, which suits the file URIs made by
            // getUriForShareBadgeImageFile; the result of delete is not checked.
            File f = new File(uri.getPath());
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public static int calculateDurationForWorkoutInfo(WorkoutInfo workout) {
        int totalDuration = 0;
        for (ActivityData activityData: workout.activitiesArray) {
            // Only time-based activities are summed, each truncated by intValue(); for example,
            // time values 60 and 30 plus rep-based entries give 90.
            if(DataManager.sharedInstance().isTimeBasedActivity(activityData)) {
                totalDuration += activityData.value.intValue();
            }
        }
        return totalDuration;
    }

    public static boolean isBuildVersionAGreaterThanB(String A, String B) {
        /*
        Returns true if first Build Version String (eg 1.0.74) is greater that the second string (1.0.32)
         */
        boolean isGreater = false;
        String[] firstStringComponents = A.split("\\.");
        String[] secondStringComponents = B.split("\\.");
        // The loop runs over the longer list of parts, and the first part that differs decides the
        // result; equal versions return false.
        for (int i = 0; Math.max(firstStringComponents.length, secondStringComponents.length) > i; i++) {
            if (firstStringComponents.length >= i + 1) {
                // If A still has parts after all of B's have matched, A is greater, so "1.0.1"
                // beats "1.0", and so does "1.0.0".
                if (secondStringComponents.length < i + 1) {
                    isGreater = true;
                    break;
                } else {
                    // Parts are compared as integers, so "1.0.74" vs "1.0.32" is decided at the
                    // third part, 74 > 32, giving true; a non-numeric part throws
                    // NumberFormatException.
                    if (Integer.parseInt(firstStringComponents[i]) < Integer.parseInt(secondStringComponents[i])) {
                        break;
                    } else if (Integer.parseInt(firstStringComponents[i]) > Integer.parseInt(secondStringComponents[i])) {
                        isGreater = true;
                        break;
                    }
                }
            } else {
                // B has more parts and every part of A matched, so A is not greater.
                break;
            }
        }
        return isGreater;
    }

    public static double calculateKgToLbs(double kg, boolean shouldRoundNearestHalf) {
        double conversion = 2.20462;
        if (!shouldRoundNearestHalf) {
            return (conversion * kg);
        }
        // Doubling, rounding and halving snaps to the nearest 0.5: 70 kg gives 154.3234, then
        // 308.6468, then 309, then 154.5. Dividing the long by a float literal yields a float, so
        // the result carries float precision before it widens to double.
        return (Math.round((conversion * kg) *2.0f)) / 2.0f;
    }

    public static double calculateLbsToKg(double lbs, boolean shouldRoundNearestHalf) {
        double conversion = 0.453592;
        if (!shouldRoundNearestHalf) {
            return (conversion * lbs);
        }
        // Rounds to the nearest 0.5 the same way: 150 lbs gives 68.0388, then 136.0776, then 136,
        // then 68.0.
        return (Math.round((conversion * lbs) *2.0f)) / 2.0f;
    }

    public static int[] calculateCmToFoot(double cm) { // returns an array with length 2, [0] is feet, [1] is inches
        int[] feetAndInches = new int[2];
        // Rounding to whole inches first means 180 cm gives 70.87, then 71 inches, which is 5 ft
        // 11 in.
        int totalInches = (int) Math.round(cm / 2.54); // rounds to the nearest whole inch
        int feet  = totalInches / 12;
        int inches = totalInches % 12;

        // Feet are capped at 8 while the inches stay as computed, so 280 cm gives 110 inches,
        // which is 9 ft 2 in, and is returned as 8 ft 2 in.
        if (feet > 8) {
            feet = 8;
        }

        if (inches > 11) {
            inches = 11;
        }
        feetAndInches[0] = feet;
        feetAndInches[1] = inches;
        return feetAndInches;
    }

    public static double calculateFootToCm(double ft, double inches, boolean shouldRoundNearestHalf) {
        double  cm;

        if (!shouldRoundNearestHalf) {
            // The unrounded result is not clamped to any range.
            cm = (ft * 30.48) + (inches * 2.54);
        } else {
            // Rounds to the nearest 0.5 cm: 5 ft 11 in gives 152.4 + 27.94 = 180.34, then 360.68,
            // then 361, then 180.5; the rounded value is then kept within 120 to 243.
            cm = (Math.round( ((ft * 30.48) + (inches * 2.54)) * 2.0f)) / 2.0f;
            if (cm > 243) { // Max cm value is 243 (8ft, 0in)
                cm = 243;
            } else if (cm < 120) { // min cm value is 120(4ft, 0in)
                cm = 120;
            }
        }
        return cm;
    }
}
