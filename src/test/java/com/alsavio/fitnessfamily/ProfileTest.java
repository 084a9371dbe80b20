/*
 * Exercises the profile screen reached from the navigation drawer, for a user signed up by e-mail
 * and for a guest. signUp loads data and registers a user through UserManager. openProfile opens
 * the drawer's profile row and returns the fragment view, and row and rows read the values of the
 * four settings rows. Photo tests write real JPEGs with an EXIF orientation and deliver them
 * through receiveResult as gallery or camera results. installCamera gives the package manager and
 * media store what a capture needs. Edits are read again after endProcess and openMain to show
 * they were stored.
 */
package com.alsavio.fitnessfamily;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LoginActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.Views.GeneralDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so the header and all four rows are laid out at once. */
@Config(qualifiers = "h1400dp")
public class ProfileTest extends AppTest {

    /** The first load, then a user signed up by e-mail as the login screen does it. */
    private static void signUp() throws InterruptedException {
        // Data is loaded before signing up, and the completion asserts success; runClock gives the
        // sign-up 300 ms before the caller starts the main screen.
        loadData();
        UserManager.sharedInstance().signUpUserWithEmail("ann@example.com", "secret1", "Ann Runner", new CompletionBlock() {
            @Override
            public void complete(boolean success, int errorCode) {
                assertTrue(success);
            }
        });
        runClock(300);
    }

    /** The menu's PROFILE row, as the user taps it. */
    private static View openProfile(MainActivity main) throws InterruptedException {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Row 4 of the drawer list is the profile; frames then runs a second of frames so the
        // fragment is shown and its toolbar title set.
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(4);
        frames(main, 1000);
        assertEquals("PROFILE", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
        return main.findViewById(R.id.profile_fragment_view);
    }

    /** The value of a row (1 gender, 2 age, 3 weight, 4 height; 0 is the header). */
    private static TextView row(View profile, int position) {
        // Values are looked up among the ListView's laid-out children, which is why the class asks
        // for a tall screen: a row not laid out gives a null child from getChildAt.
        return (TextView) ((ListView) profile.findViewById(R.id.profile_listView)).getChildAt(position).findViewById(R.id.profile_row_set_tv);
    }

    private static String rows(View profile) {
        return row(profile, 1).getText() + " | " + row(profile, 2).getText() + " | " + row(profile, 3).getText() + " | " + row(profile, 4).getText();
    }

    /** A photo as a camera writes it: a JPEG of this size whose EXIF says how to turn it. */
    private static void photo(File file, int width, int height, int orientation) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // The bitmap is blank; only its size matters, and the orientation tag is written
        // afterwards through ExifInterface and saved into the same file.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static Bitmap shownPhoto(View profile) {
        return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_header_ib_take_photo)).getDrawable()).getBitmap();
    }

    /** The photo's source dialog (Gallery, Camera): picks one, returns the intent it started. */
    private static Intent pickPhoto(MainActivity main, View profile, int source) {
        profile.findViewById(R.id.profile_header_ib_take_photo).performClick();
        // The dialog must list exactly two sources; position 0 starts a gallery pick and 1 the
        // camera, and the started intent is returned so a result can be delivered against it.
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, sources.getListView().getCount());
        shadowOf(sources.getListView()).performItemClick(source);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A camera app, and the device's media scanner, which Android asks for a content address of
     * the camera's output file (Robolectric's media store answers no scan).
     */
    private static void installCamera(Context context) {
        // Adding the activity with an IMAGE_CAPTURE filter in the default category lets the
        // capture intent resolve to a camera, so choosing the camera starts an activity.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Every method of this provider is inert except call, which answers with a file Uri built
        // from the path it is given, placed under EXTRA_STREAM.
        ContentProvider scanner = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] arguments, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] arguments) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] arguments) { return 0; }
            public Bundle call(String method, String path, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return scanned;
            }
        };
        ProviderInfo info = new ProviderInfo();
        // Attaching the provider under MediaStore.AUTHORITY and registering it with the shadow
        // resolver makes calls to the media store reach it.
        info.authority = MediaStore.AUTHORITY;
        scanner.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
    }

    /** Drawn for real, to see the photo in its circle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignedInUserSeesNameEmailPhotoAndCountsThatLeadToTheirScreensAndLogsOutToLoginWithSkip() throws Exception {
        install("com.alsavio.fitnessfamily.PushupsPro");
        signUp();
        // A photo as the Facebook sign-up gives one.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A solid red 200 x 200 image is set on the current user so its drawn pixels can be
        // recognised below.
        UserManager.sharedInstance().getCurrentUser().setUserImage(red);
        done(0, 3, 7);
        // Two more days half a year apart, across a new year.
        DataManager data = DataManager.sharedInstance();
        data.saveHistoryData(new HistoryData(data.getWorkoutInfoByWorkoutID(0, "RunC25K"), null, new GregorianCalendar(2024, Calendar.JULY, 10).getTime()));
        data.saveHistoryData(new HistoryData(data.getWorkoutInfoByWorkoutID(1, "RunC25K"), null, new GregorianCalendar(2025, Calendar.JANUARY, 8).getTime()));
        MainActivity main = startMain().get();
        View profile = openProfile(main);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_header_main_layout_logged_in).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_layout_login).getVisibility());
        assertEquals("Ann Runner", text(profile, R.id.profile_header_user_name));
        assertEquals("ann@example.com", text(profile, R.id.profile_header_user_email));
        assertEquals("2 apps, 2 wins, 3 days", text(profile, R.id.profile_header_apps_count_tv) + " apps, "
                + text(profile, R.id.profile_header_badges_count_tv) + " wins, " + text(profile, R.id.profile_header_days_count_tv) + " days");
        View photo = profile.findViewById(R.id.profile_header_ib_take_photo);
        // The photo view is drawn into a bitmap of its own size: the centre must be the red image
        // and a pixel near the corner transparent, showing the image is clipped to a circle.
        Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(2, 2));

        // Each header block leads to its own screen: badges open WINS, days open HISTORY and apps
        // open the right-hand drawer; the profile is reopened between them because each click
        // leaves it.
        profile.findViewById(R.id.profile_header_layout_badges).performClick();
        frames(main, 1000);
        assertEquals("WINS", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
        openProfile(main).findViewById(R.id.profile_header_layout_days).performClick();
        frames(main, 1000);
        assertEquals("HISTORY", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
        openProfile(main).findViewById(R.id.profile_header_layout_apps).performClick();
        frames(main, 1000);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));

        // Logging out from the toolbar menu finishes the main screen, leaves the current user
        // unavailable and starts the login screen with its skip option shown.
        shadowOf(main).clickMenuItem(R.id.logout);
        assertTrue(main.isFinishing());
        assertFalse(UserManager.sharedInstance().getCurrentUser().isAvailable());
        LoginActivity login = startNext(main);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_tv_skip).getVisibility());

        // Bob signs up on the same phone: Ann's photo is not his.
        UserManager.sharedInstance().signUpUserWithEmail("bob@example.com", "secret2", "Bob", new CompletionBlock());
        runClock(300);
        // The new user's profile is opened in a fresh main screen; a plain CompletionBlock is
        // passed since its result is not checked.
        photo = openProfile(startMain().get()).findViewById(R.id.profile_header_ib_take_photo);
        drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        // Only the centre pixel is compared; any colour but red passes.
        assertNotEquals(Color.RED, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    }

    @Test
    public void aNewNameIsSavedWhileAnEmptyOneIsRefusedAndOfflineTheEditAlerts() throws Exception {
        signUp();
        MainActivity main = startMain().get();
        View profile = openProfile(main);
        profile.findViewById(R.id.profile_header_user_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(edit).getView();
        assertEquals("Ann Runner", name.getText().toString());
        name.setText("");
        // An empty name is refused with a toast, and the header keeps the old name.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runClock(100);
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann Runner", text(profile, R.id.profile_header_user_name));

        profile.findViewById(R.id.profile_header_user_edit).performClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(edit).getView()).setText("Ann Bell");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runClock(100);
        assertEquals("Ann Bell", text(profile, R.id.profile_header_user_name));

        // After endProcess the main screen is opened again, so the new name shown must come from
        // stored data.
        endProcess();
        main = openMain();
        profile = openProfile(main);
        assertEquals("Ann Bell", text(profile, R.id.profile_header_user_name));
        // With no active network the edit button shows a GeneralDialog instead of the name editor.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        profile.findViewById(R.id.profile_header_user_edit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GeneralDialog);
    }

    @Test
    public void aPhotoFromTheGalleryOrTheCameraIsScaledTurnedUprightByItsExifAndSaved() throws Exception {
        signUp();
        MainActivity main = startMain().get();
        View profile = openProfile(main);

        // The gallery hands back a picture of the media store: 800 x 400, to be turned a quarter right.
        Intent gallery = pickPhoto(main, profile, 0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        // The picture is inserted into the shadow media store and its DATA column queried for the
        // file path the store gave it. The JPEG is then written there, parent folders first, so
        // the content Uri leads to a real file.
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        Cursor stored = main.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        stored.moveToFirst();
        File beach = new File(stored.getString(0));
        stored.close();
        beach.getParentFile().mkdirs();
        photo(beach, 800, 400, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        runClock(200);
        // 800 x 400 scaled to 500 wide is 500 x 250, and the quarter turn from the EXIF tag makes
        // it 250 x 500.
        Bitmap shown = shownPhoto(profile);
        assertEquals("250x500", shown.getWidth() + "x" + shown.getHeight());
        // A photos app's picture without a file path, and a pick its app no longer answers, keep the photo.
        RoboCursor noPath = new RoboCursor();
        // This cursor has only a DISPLAY_NAME column, so the first Uri gives no file path, while
        // the second Uri has no cursor at all; in both cases the same bitmap object must stay
        // shown.
        noPath.setColumnNames(Arrays.asList(MediaStore.Images.Media.DISPLAY_NAME));
        noPath.setResults(new Object[][]{{"cloud.jpg"}});
        shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://com.example.photos/1"), noPath);
        for (Uri kept : new Uri[]{Uri.parse("content://com.example.photos/1"), Uri.parse("content://com.example.photos/2")}) {
            shadowOf(main).receiveResult(pickPhoto(main, profile, 0), Activity.RESULT_OK, new Intent().setData(kept));
            assertTrue(shown == shownPhoto(profile));
        }

        // The camera writes 1600 x 1200 into the file it is given, to be turned a quarter left;
        // decoded at half size, then scaled to 500 wide before it is turned.
        installCamera(main);
        Intent camera = pickPhoto(main, profile, 1);
        // The camera intent carries its output file as a Uri in EXTRA_OUTPUT; the JPEG is written
        // to that path before the result arrives with no data intent.
        photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1600, 1200, ExifInterface.ORIENTATION_ROTATE_270);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        runClock(200);
        shown = shownPhoto(profile);
        // Half-size decoding gives 800 x 600, scaling to 500 wide gives 500 x 375, and the quarter
        // turn gives 375 x 500.
        assertEquals("375x500", shown.getWidth() + "x" + shown.getHeight());
        // A cancelled capture leaves the same bitmap object shown.
        shadowOf(main).receiveResult(pickPhoto(main, profile, 1), Activity.RESULT_CANCELED, null);
        assertTrue(shown == shownPhoto(profile));

        endProcess();
        // In a new process the stored photo is shown again at its turned size.
        shown = shownPhoto(openProfile(openMain()));
        assertEquals("375x500", shown.getWidth() + "x" + shown.getHeight());
    }

    /** The weight (3) or height (4) row's picker, its pickers and unit buttons. */
    private static Dialog picker(View profile, int position) {
        // A click on the row's value opens its picker, taken as the latest dialog shown.
        row(profile, position).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The picker's two wheels as "left .right", after choosing a unit (null: as it is). */
    private static String wheels(Dialog picker, Integer unit) {
        // Checking a unit's radio button switches the wheels to that unit's range and converts the
        // current value; null reads them unchanged.
        if (unit != null) {
            ((RadioButton) picker.findViewById(unit)).setChecked(true);
        }
        NumberPicker left = (NumberPicker) picker.findViewById(R.id.picker_dialog_np_left);
        NumberPicker right = (NumberPicker) picker.findViewById(R.id.picker_dialog_np_right);
        // "44..400: 200 .0" means a left wheel from 44 to 400 set to 200, with the right wheel at
        // 0.
        return left.getMinValue() + ".." + left.getMaxValue() + ": " + left.getValue() + " ." + right.getValue();
    }

    /**
     * Values are set straight on the wheels without touching the unit buttons.
     */
    private static void set(Dialog picker, int left, int right) {
        ((NumberPicker) picker.findViewById(R.id.picker_dialog_np_left)).setValue(left);
        ((NumberPicker) picker.findViewById(R.id.picker_dialog_np_right)).setValue(right);
    }

    @Test
    public void genderAgeWeightAndHeightRowsAreSavedWithTheirUnits() throws Exception {
        signUp();
        MainActivity main = startMain().get();
        View profile = openProfile(main);

        row(profile, 1).performClick();
        AlertDialog genders = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two genders are offered; position 1 later reads Female in the rows.
        assertEquals(2, genders.getListView().getCount());
        shadowOf(genders.getListView()).performItemClick(1);

        row(profile, 2).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The birth date picker starts in 1980 and its latest date is no earlier than a minute
        // ago, so no future birth can be picked.
        assertEquals(1980, birth.getDatePicker().getYear());
        assertTrue(birth.getDatePicker().getMaxDate() >= System.currentTimeMillis() - 60000);
        Calendar thirtyYearsAgo = Calendar.getInstance();
        thirtyYearsAgo.add(Calendar.YEAR, -30);
        // A birth date exactly thirty years ago makes the age row read 30.
        birth.updateDate(thirtyYearsAgo.get(Calendar.YEAR), thirtyYearsAgo.get(Calendar.MONTH), thirtyYearsAgo.get(Calendar.DAY_OF_MONTH));
        birth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No unit chosen yet: pounds, then kilograms (200 lbs is 90.7 kg, to the nearest half).
        Dialog weight = picker(profile, 3);
        assertEquals("44..400: 200 .0", wheels(weight, null));
        // The right wheel holds the half: index 1 is .5, so "90 .1" is 90.5 kg, and setting 72 and
        // 1 below saves 72.5 kg.
        assertEquals("20..181: 90 .1", wheels(weight, R.id.picker_dialog_radio_button_metric));
        set(weight, 72, 1);
        weight.findViewById(R.id.picker_dialog_btn_ok).performClick();

        // Feet by index (3 to 8 ft) and inches: 5 ft 9 in is 175.5 cm and back.
        Dialog height = picker(profile, 4);
        // So "2 .4" is 5 ft 4 in before any change.
        assertEquals("0..5: 2 .4", wheels(height, null));
        set(height, 2, 9);
        // 69 in is 175.26 cm, which rounds to the half as 175.5, shown with right wheel index 1;
        // switching back must give 5 ft 9 in again, not a drifted value.
        assertEquals("110..243: 175 .1", wheels(height, R.id.picker_dialog_radio_button_metric));
        assertEquals("0..5: 2 .9", wheels(height, R.id.picker_dialog_radio_button_english));
        height.findViewById(R.id.picker_dialog_btn_ok).performClick();
        runClock(200);
        // Each row keeps the unit chosen in its own picker: weight in kilograms, height in feet
        // and inches.
        assertEquals("Female | 30 | 72.5 kg | 5 ft 9 in", rows(profile));

        endProcess();
        profile = openProfile(openMain());
        assertEquals("Female | 30 | 72.5 kg | 5 ft 9 in", rows(profile));
        // In a new process the weight picker opens in the stored unit with the stored value, 72.5
        // kg.
        assertEquals("20..181: 72 .1", wheels(picker(profile, 3), null));
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void aGuestWeighsInTheDevicesUnitsWithinThePickersBoundsAndSeesTheLoginButton() throws Exception {
        // No sign-up here, so the profile is seen by a guest: the logged-out header shows and the
        // toolbar hides logout.
        MainActivity main = openMain();
        View profile = openProfile(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_header_main_layout_logged_out).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_header_main_layout_logged_in).getVisibility());
        assertFalse(main.getActionBarToolbar().getMenu().findItem(R.id.logout).isVisible());

        // A German device weighs in kilograms; the most (181.5 kg) is the most in pounds (400).
        Dialog weight = picker(profile, 3);
        // The German locale makes kilograms the starting unit, at 90.
        assertEquals("20..181: 90 .0", wheels(weight, null));
        set(weight, 181, 1);
        // 181.5 kg is about 400.1 lbs, held at the pound wheel's most, 400.
        assertEquals("44..400: 400 .0", wheels(weight, R.id.picker_dialog_radio_button_english));
        weight.findViewById(R.id.picker_dialog_btn_ok).performClick();
        // 8 ft 11 in is past the most in centimetres (243).
        Dialog height = picker(profile, 4);
        assertEquals("110..243: 160 .0", wheels(height, null));
        // 160 cm is about 63 in, shown as index 2 and 3, that is 5 ft 3 in.
        assertEquals("0..5: 2 .3", wheels(height, R.id.picker_dialog_radio_button_english));
        set(height, 5, 11);
        // 8 ft 11 in is 107 in, about 271.8 cm, held at the most, 243.
        assertEquals("110..243: 243 .0", wheels(height, R.id.picker_dialog_radio_button_metric));
        height.findViewById(R.id.picker_dialog_btn_ok).performClick();
        runClock(200);
        // Unset gender and age read SET, and each measure keeps the unit of its last picker:
        // pounds for weight, centimetres for height.
        assertEquals("SET | SET | 400.0 lbs | 243.0 cm", rows(profile));

        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_layout_login).getVisibility());
        // The footer login button finishes the main screen and starts a screen whose intent has no
        // shouldShowSkip extra.
        profile.findViewById(R.id.profile_footer_btn_login).performClick();
        assertTrue(main.isFinishing());
        assertFalse(startNext(main).getIntent().hasExtra("shouldShowSkip"));
    }
}
