/*
 * Checks the share buttons on the plan's badge dialog, the end screen and the history screens.
 * share() taps a button and unwraps a chooser if there is one. It stops the sharing screen,
 * decodes the picture named by EXTRA_STREAM into mPicture and then restarts the screen, so the
 * picture is read while the target would have it open. The tests compare texts, MIME types and
 * picture sizes. They check that shares from one place reuse the same file and that the file is
 * gone once the dialog is dismissed or the screen destroyed. Pixel checks rely on native graphics.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.EndWorkoutActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps really drawn and encoded, so decoded pictures have true sizes
 * and pixels to compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {

    /**
     * The store link expected at the end of every shared text.
     */
    private static final String STORE = "\nhttps://play.google.com/store/apps/details?id=com.alsavio.fitnessfamily.RunC25K";

    /** The picture the share target read, decoded while the sharing screen was stopped (null: none). */
    private Bitmap mPicture;
    /**
     * The EXTRA_STREAM uri of the last share, or null when it carried no picture.
     */
    private Uri mPictureUri;

    /**
     * Taps a share button: the target's screen opens over this one, which stops, and the target reads
     * the picture; then back. Returns the share intent (the one inside a chooser).
     */
    private Intent share(ActivityController<?> screen, View button) throws IOException {
        button.performClick();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        // The picture is decoded only after pause and stop, proving the file still exists while
        // the sharing screen sits behind the target.
        screen.pause().stop();
        // For a chooser, the share intent is the one it wraps in EXTRA_INTENT.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        mPictureUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        mPicture = mPictureUri == null ? null : decode(mPictureUri);
        screen.restart().start().resume();
        return send;
    }

    /** The image file's bytes decoded (null: no file, or no image in it). */
    private static Bitmap decode(Uri file) throws IOException {
        File image = new File(file.getPath());
        // A missing file gives null rather than an exception, so a deleted picture shows up as a
        // null mPicture.
        if (!image.exists()) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(image.toPath());
        // decodeByteArray returns null when the bytes hold no decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void aBadgeOnThePlanGoesToTwitterAndMailWithItsPicture() throws Exception {
        loadData();
        done(0, 0, 3);
        DataManager.sharedInstance().appSettings.currentWorkoutID = 3;
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.badge_view_main_fragment).performClick();
        Dialog badge = ShadowDialog.getLatestDialog();
        // No Facebook app: no Facebook button.
        assertEquals(View.GONE, badge.findViewById(R.id.b_dialog_badge_share_with_facebook).getVisibility());

        Intent tweet = share(main, badge.findViewById(R.id.b_dialog_badge_share_with_twitter));
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("image/*", tweet.getType());
        assertEquals("I'm on my way to 5K! Exercised Run 1.5 min, walk 2 min, 6 times, and got the Off The Couch badge!" + STORE,
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The badge picture is wider than tall and is written under the app's own files directory.
        assertTrue(mPicture.getWidth() > mPicture.getHeight());
        assertTrue(mPictureUri.getPath(), mPictureUri.getPath().startsWith(main.get().getFilesDir().getPath() + "/"));

        Intent mail = share(main, badge.findViewById(R.id.b_dialog_badge_share_with_email));
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("I'm on my way to 5K!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(tweet.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The mail's picture decodes to the same pixels as the tweet's.
        assertTrue(mPicture.sameAs(decode(tweet.<Uri>getParcelableExtra(Intent.EXTRA_STREAM))));

        badge.dismiss();
        // Dismissing the badge dialog deletes the picture file.
        assertFalse(new File(mPictureUri.getPath()).exists());
    }

    @Test
    public void theEndScreensPictureLastsWhileTheTargetReadsItAndFacebookShowsWithItsApp() throws Exception {
        loadData();
        // Installing the Facebook package is what makes the Facebook buttons show.
        install("com.facebook.katana");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndWorkoutActivity.class);
        ActivityController<EndWorkoutActivity> end = Robolectric.buildActivity(EndWorkoutActivity.class,
                intent.putExtra("extraKeyWorkoutActivity", saveRun(7, 30, 30.0008, 30.0016, 30.0024))).setup();
        runClock(1000);
        // Dismisses the dialog the end screen showed within the first second, so the share buttons
        // can be tapped.
        ShadowDialog.getLatestDialog().dismiss();

        Intent mail = share(end, end.get().findViewById(R.id.ib_end_workout_activity_share_to_email));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("and got the Steady Runner badge!" + STORE));
        assertTrue(mPicture.getWidth() > 0);
        Uri picture = mPictureUri;
        Intent tweet = share(end, end.get().findViewById(R.id.ib_end_workout_activity_share_to_twitter));
        // A later share from the same end screen reuses the same picture uri.
        assertEquals(picture, tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mPicture.getWidth() > 0);

        View facebook = end.get().findViewById(R.id.ib_end_workout_activity_share_to_facebook);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        Intent post = share(end, facebook);
        assertEquals("I've just finished a run!\n" + mail.getStringExtra(Intent.EXTRA_TEXT), post.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mPicture.getWidth() > 0);

        end.pause().stop().destroy();
        // Destroying the end screen deletes the picture, which has lasted through all three
        // shares.
        assertFalse(new File(picture.getPath()).exists());
    }

    @Test
    public void fromHistoryAnEntryGoesOutAsTextAndARunsRouteMapAsAPictureWithItsFigures() throws Exception {
        loadData();
        done(0, 1);
        saveRun(7, 30, 30.0008, 30.0016, 30.0024, 30.0032, 30.004);
        install("com.facebook.katana");
        ActivityController<MainActivity> main = startMain();
        main.get().navigateToFragmentWithoutDrawerAnimation("HISTORY");
        runClock(1000);
        ViewGroup rows = (ViewGroup) main.get().findViewById(R.id.lv_history_table);
        // Newest first, under the progress header.
        View run = rows.getChildAt(1);
        View didIt = rows.getChildAt(2);

        // No badge: the text alone, no picture.
        didIt.findViewById(R.id.history_row_btn_share).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        Intent tweet = share(main, entry.findViewById(R.id.history_dialog_btn_share_with_twitter));
        // Without a badge the share is plain text, and neither the Twitter nor the mail share
        // carries a stream.
        assertEquals("text/plain", tweet.getType());
        assertEquals("I'm on my way to 5K! Exercised Run 1 min, walk 1.5 min, 8 times!" + STORE, tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mPictureUri);
        share(main, entry.findViewById(R.id.history_dialog_btn_share_with_email));
        assertNull(mPictureUri);
        entry.dismiss();

        run.performClick();
        frames(main.get(), 1000);
        View shareMap = main.get().findViewById(R.id.map_details_btn_share);
        shareMap.performClick();
        // The share button stays disabled while the route picture is produced and is enabled again
        // once the dialog is up.
        assertFalse(shareMap.isEnabled());
        frames(main.get(), 1000);
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(shareMap.isEnabled());
        share(main, map.findViewById(R.id.history_dialog_btn_share_with_twitter));
        // The route map picture is 960 by 504 pixels.
        assertEquals(960, mPicture.getWidth());
        assertEquals(504, mPicture.getHeight());
        // The figures' strip lies over the map's lower third.
        assertTrue(mPicture.getPixel(150, 10) != mPicture.getPixel(150, 390));
        Uri picture = mPictureUri;
        Intent post = share(main, map.findViewById(R.id.history_dialog_btn_share_with_facebook));
        assertTrue(mPicture.sameAs(decode(picture)));
        // The Facebook post has empty text; the picture is the same one the tweet used.
        assertEquals("", post.getStringExtra(Intent.EXTRA_TEXT));
        share(main, map.findViewById(R.id.history_dialog_btn_share_with_email));
        // The mail share reuses that same picture uri, and dismissing the map dialog deletes the
        // file.
        assertEquals(picture, mPictureUri);
        map.dismiss();
        assertFalse(new File(picture.getPath()).exists());
    }
}
