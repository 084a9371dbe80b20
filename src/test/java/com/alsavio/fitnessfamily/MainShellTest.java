/*
 * Robolectric tests of the main activity's shell: the left navigation drawer, the right app
 * switcher, the blurred backdrop behind them, the offline alerts and the double-back exit. Each
 * test prepares data and completed workouts through the inherited helpers and starts MainActivity.
 * It then drives clicks or drawer calls and advances frames or the clock so animations and posted
 * work finish before asserting. Navigation results are checked through the fragment that screen
 * finds in the container.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.BadgesFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.HistoryFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MoreAppsFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.ProfileFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.SettingsFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainShellTest extends AppTest {

    /**
     * Returns the fragment now shown in the main container, or null if none has been added there.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theMenuOpensEveryScreenAndTheSwitcherOpensASiblingOrItsStorePage() throws Exception {
        // Two sibling apps are installed, so the switcher shows a mix of ticked and unticked rows.
        install("com.alsavio.fitnessfamily.SquatsPro");
        install("com.alsavio.fitnessfamily.RunC210K");
        loadData();
        // These completions are what the drawer later reports as 2 of 3 wins, and the bar shows 66
        // because 2 * 100 / 3 rounds down.
        done(0, 0, 3, 7);
        MainActivity main = startMain().get();
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals("LEVEL 1", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));

        main.findViewById(R.id.iv_right_navigation_btn).performClick();
        // Letting frames run finishes the drawer's slide before it is checked as open.
        frames(main, 1000);
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        ListView apps = (ListView) main.findViewById(R.id.app_switcher);
        // Installed apps are listed first, and the loop checks that only those two rows have their
        // radio button checked.
        String[] names = {"100 SQUATS", "10K RUNNER", "100 PUSHUPS", "200 SITUPS"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(apps.getChildAt(i), R.id.app_switcher_row_app_name));
            assertEquals(i < 2, ((RadioButton) apps.getChildAt(i).findViewById(R.id.app_switcher_row_app_installed)).isChecked());
        }
        // An installed sibling is launched by its package. A missing one opens its store page,
        // with a referrer naming the switcher as the source.
        apps.getChildAt(0).performClick();
        assertEquals("com.alsavio.fitnessfamily.SquatsPro", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        apps.getChildAt(2).performClick();
        assertEquals("market://details?id=com.alsavio.fitnessfamily.PushupsPro&referrer=utm_source%3Dapp_switch%26anid%3Dadmob",
                shadowOf(main).getNextStartedActivity().getDataString());
        drawers.closeDrawers();
        frames(main, 1000);

        ArrayList<View> toggle = new ArrayList<>();
        // The toolbar's drawer toggle is reached through its navigation_drawer_open content
        // description.
        main.getActionBarToolbar().findViewsWithText(toggle, main.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        frames(main, 1000);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        ListView menu = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        String[] rows = {"5K RUNNER", "WINS - 2/3", "HISTORY", "TRAINING PLANS", "PROFILE", "MORE APPS"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(menu.getChildAt(i), R.id.tv_rowDrawerTable_text));
        }
        assertEquals(66, ((ProgressBar) main.findViewById(R.id.pb_drawer_progress_bar)).getProgress());

        // Rows 1 to 5, then the plan again.
        int[] taps = {1, 2, 3, 4, 5, 0};
        // Tap i must leave screens[i] in the container, titles[i] in the toolbar and the left
        // drawer closed; the MORE APPS screen sets an empty title.
        Class<?>[] screens = {BadgesFragment.class, HistoryFragment.class, WebViewFragment.class,
                ProfileFragment.class, MoreAppsFragment.class, MainFragment.class};
        String[] titles = {"WINS", "HISTORY", "TRAINING PLANS", "PROFILE", "", "LEVEL 1"};
        for (int i = 0; i < taps.length; i++) {
            shadowOf(menu).performItemClick(taps[i]);
            frames(main, 1000);
            assertTrue(screens[i].isInstance(screen(main)));
            assertEquals(titles[i], text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
            assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
        }
        // Settings and help are separate drawer views rather than list rows, so they are clicked
        // directly; help reuses the web view screen under a HELP title.
        main.findViewById(R.id.drawer_item_settings).performClick();
        runClock(100);
        assertTrue(screen(main) instanceof SettingsFragment);
        main.findViewById(R.id.drawer_item_help).performClick();
        runClock(100);
        assertTrue(screen(main) instanceof WebViewFragment);
        assertEquals("HELP", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));

        // The first back only shows the exit toast; a second back straight after it finishes the
        // activity.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBlurFollowsEitherDrawerOnThePlanAndStaysBehindOtherScreens() throws Exception {
        loadData();
        done(0);
        MainActivity main = startMain().get();
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View blur = main.findViewById(R.id.bluredView);

        // Opening without animation applies the end state at once: an opaque blur drawn from a
        // bitmap, with the opposite drawer locked closed.
        drawers.openDrawer(Gravity.RIGHT, false);
        assertTrue(blur.getAlpha() >= 1);
        assertTrue(blur.getBackground() instanceof BitmapDrawable);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(Gravity.LEFT));
        // Closing on the plan screen clears the blur to alpha 0 and unlocks the other drawer.
        drawers.closeDrawer(Gravity.RIGHT, false);
        assertEquals(0, blur.getAlpha(), 0);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(Gravity.LEFT));
        drawers.openDrawer(Gravity.LEFT, false);
        assertTrue(blur.getAlpha() >= 1);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(Gravity.RIGHT));

        // Other screens keep the blurred background behind them, whichever drawer comes and goes.
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(2);
        // Row 2 is HISTORY. After navigating there, the blur stays at alpha 1 while the right
        // drawer opens and closes.
        frames(main, 1000);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
        assertEquals(1, blur.getAlpha(), 0);
        drawers.openDrawer(Gravity.RIGHT, false);
        drawers.closeDrawer(Gravity.RIGHT, false);
        assertEquals(1, blur.getAlpha(), 0);
    }

    @Test
    public void offlineTheRowsAndButtonsThatNeedTheNetworkAlertAndTheFacebookPageOpensInItsAppOrOnTheWeb() throws Exception {
        // The two cached values feed the Facebook links asserted at the end: page/555 goes into
        // the fb: link and FiveK.Runner into the web address.
        cacheConfiguration("FacebookAppID", "appIdKey", "page/555", "WebPageSuffix", "FiveK.Runner");
        loadData();
        done(0);
        MainActivity main = startMain().get();
        ListView menu = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so the device can be put back online later; setting it to
        // null then makes the activity see no network.
        NetworkInfo online = network.getActiveNetworkInfo();

        shadowOf(network).setActiveNetworkInfo(null);
        // Rows 3 and 4 are TRAINING PLANS and PROFILE. List rows need performItemClick so the
        // list's item listener fires, while help and Facebook are plain views.
        View[] needNetwork = {menu.getChildAt(3), menu.getChildAt(4),
                main.findViewById(R.id.drawer_item_help), main.findViewById(R.id.drawer_item_facebook)};
        for (View tap : needNetwork) {
            if (tap.getParent() == menu) {
                shadowOf(menu).performItemClick(menu.indexOfChild(tap));
            } else {
                tap.performClick();
            }
            // Each tap raises the custom no-connection dialog. After OK, the plan is still shown
            // and row 0 stays checked.
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals("No Internet Connection", text(alert.getWindow().getDecorView(), R.id.tv_custom_dialog_title));
            alert.findViewById(R.id.b_custom_dialog_ok).performClick();
            runClock(100);
            assertTrue(screen(main) instanceof MainFragment);
            assertEquals(0, menu.getCheckedItemPosition());
        }
        // Nothing was launched while offline, yet settings still opens without a network.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.drawer_item_settings).performClick();
        runClock(100);
        assertTrue(screen(main) instanceof SettingsFragment);

        shadowOf(network).setActiveNetworkInfo(online);
        main.findViewById(R.id.drawer_item_facebook).performClick();
        // Online without the Facebook app, the page opens on the web; once com.facebook.katana is
        // installed, the fb: link is used instead.
        assertEquals("https://www.facebook.com/FiveK.Runner", shadowOf(main).getNextStartedActivity().getDataString());
        install("com.facebook.katana");
        main.findViewById(R.id.drawer_item_facebook).performClick();
        assertEquals("fb://page/555", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSwitcherRereadsInstallsOnReturnAndFallsBackToTheWebStore() throws Exception {
        install("com.alsavio.fitnessfamily.SquatsPro");
        loadData();
        done(0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ListView apps = (ListView) main.findViewById(R.id.app_switcher);

        // Installing after start and cycling pause and resume makes the switcher re-read what is
        // installed, so PushupsPro joins the ticked rows ahead of SquatsPro.
        install("com.alsavio.fitnessfamily.PushupsPro");
        controller.pause().resume();
        runClock(300);
        String[] names = {"100 PUSHUPS", "100 SQUATS", "10K RUNNER", "200 SITUPS"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(apps.getChildAt(i), R.id.app_switcher_row_app_name));
            assertEquals(i < 2, ((RadioButton) apps.getChildAt(i).findViewById(R.id.app_switcher_row_app_installed)).isChecked());
        }

        // A device with a browser but no store app.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, starting an intent that nothing resolves throws. The market:
        // link therefore fails, and the https store link, which the registered browser accepts, is
        // what gets started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Row 3 is 200 SITUPS, which is not installed.
        apps.getChildAt(3).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.alsavio.fitnessfamily.SitupsPro&referrer=utm_source%3Dapp_switch%26anid%3Dadmob",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theWinsAndProgressCountFromTheLevelTheUserStartedAt() throws Exception {
        loadData();
        // One completion from level 1 gives WINS 1/2 and 50 percent, because counting starts at
        // the level the user began on.
        done(1, 7);
        MainActivity main = startMain().get();
        ListView menu = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        ProgressBar progress = (ProgressBar) main.findViewById(R.id.pb_drawer_progress_bar);
        assertEquals("WINS - 1/2", text(menu.getChildAt(1), R.id.tv_rowDrawerTable_text));
        assertEquals(50, progress.getProgress());

        // A win below the level counts that level's badges and workouts again.
        done(1, 3);
        // refreshSideMenu is called so the row and the bar pick up the extra completion; 2 of 3
        // gives 66 after rounding down.
        main.refreshSideMenu(1);
        runClock(100);
        assertEquals("WINS - 2/3", text(menu.getChildAt(1), R.id.tv_rowDrawerTable_text));
        assertEquals(66, progress.getProgress());
    }

    @Test
    public void backAfterTwoSecondsWarnsAgain() throws Exception {
        loadData();
        done(0);
        MainActivity main = startMain().get();
        main.onBackPressed();
        // 2100 ms is past the two-second window, so the next back warns again instead of exiting.
        // That makes two toasts, and a third back right after exits.
        runClock(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
