/*
 * Drives the app from its launch intent through every activity it opens in turn, saving a picture
 * and the visible texts of each screen. start() builds the splash activity and loops: it advances
 * the clock, records the screen with show(), ends the splash video by calling its completion
 * listener by hand, then moves on through startNext() to whatever activity was started. The loop
 * stops when the current activity has started none. show() draws the window's decor view into a
 * bitmap and uses collectTexts() to walk the view tree.
 */
package com.alsavio.fitnessfamily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of Android for the app. It launches the launcher activity, lets
 * the splash video play for its length, lets the clock run, follows each activity that is started,
 * and for each screen writes target/screens/<activity>.png and prints its visible texts.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /** Length of res/raw/splash_video.mp4. */
    private static final int SPLASH_VIDEO_MS = 2000;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent is the one a home-screen tap sends, so the splash
        // receives the same extras and categories as on a device.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the first screen is drawn.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        while (activity != null) {
            runClock(1000);
            show(activity);
            if (activity instanceof SplashScreenActivity) {
                VideoView video = (VideoView) activity.findViewById(R.id.splash_video_view);
                runClock(SPLASH_VIDEO_MS);
                // The video does not really play here, so the listener the activity registered is
                // called directly, with null for the player.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            }
            runClock(5000);
            // peekNextStartedActivity() leaves the intent queued for startNext() to take; checking
            // it first ends the loop instead of calling startNext() with nothing to start.
            activity = shadowOf(activity).peekNextStartedActivity() == null ? null : startNext(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the activity's simple class name, so a second visit to the same activity
        // overwrites the first picture.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown() is false when this view or any ancestor is not visible, so returning here
        // skips the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses count too, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so the printed texts follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
