/*
 * Tests for the WINS screen, which lists badges earned by this app and by sibling apps that write
 * their history into a shared folder. siblingHistory() serializes HistoryData lists with Gson into
 * a sibling's file, and loadData(), done() and startMain() set up this app's data and open the
 * main screen. openWins() taps the drawer row and returns the list, whose rows row(), badges(),
 * image() and picture() read. The tests cover row order, icons, the open or download button, the
 * badge dialog, a badge without a name, and a refresh when the screen resumes.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Views.BadgeView;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so every app's group of wins is laid out at once. */
@Config(qualifiers = "h1400dp")
public class WinsTest extends AppTest {

    /**
     * Three days before the test run, fixed when the class loads; it is the date of every sibling
     * workout and appears in the badge dialog's date line.
     */
    private static final Date DAY = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

    /**
     * A sibling app's history file as it writes it into the shared folder: its workouts as
     * (workout id, level id, badge id, badge name) fours, no badge where the last two are null.
     */
    private static void siblingHistory(String app, Object... workouts) throws IOException {
        ArrayList<HistoryData> history = new ArrayList<>();
        // Steps four values at a time, so a count that is not a multiple of four runs past the
        // array's end and throws.
        for (int i = 0; i < workouts.length; i += 4) {
            WorkoutInfo info = new WorkoutInfo();
            info.ownerAppId = app;
            info.workoutID = (Integer) workouts[i];
            info.workoutLevelID = (Integer) workouts[i + 1];
            info.badgeID = (Integer) workouts[i + 2];
            info.badgeName = (String) workouts[i + 3];
            // Every entry gets the same DAY, and null for the second argument.
            history.add(new HistoryData(info, null, DAY));
        }
        // The JSON list becomes the whole of that sibling's file, replacing any earlier one.
        siblingFile(app, new Gson().toJson(history));
    }

    /** The menu's WINS row, as the user taps it. */
    private static ListView openWins(MainActivity main) throws InterruptedException {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Position 1 of the drawer list is the WINS row.
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(1);
        // The rows are read with getChildAt(), which sees only laid-out rows, so frames are run
        // first.
        frames(main, 1000);
        assertEquals("WINS", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
        return (ListView) main.findViewById(R.id.lv_badge_box_list);
    }

    private static View row(ListView wins, String appName) {
        // Only rows that are laid out are searched; the tall screen above keeps every row laid
        // out.
        for (int i = 0; i < wins.getChildCount(); i++) {
            if (text(wins.getChildAt(i), R.id.tv_box_badge_app_name).equals(appName)) {
                return wins.getChildAt(i);
            }
        }
        // The AssertionError fails the test when no row carries that app name.
        throw new AssertionError("no row for " + appName);
    }

    /** The captions of a row's badges, in the grid's order. */
    private static String badges(View row) {
        GridView grid = (GridView) row.findViewById(R.id.gv_box_badge_grid);
        StringBuilder captions = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child 1 of a BadgeView is its caption; captions may hold a line break and are joined
            // with "|".
            captions.append(i > 0 ? "|" : "").append(((TextView) ((BadgeView) grid.getChildAt(i)).getChildAt(1)).getText());
        }
        return captions.toString();
    }

    private static int image(View row, int id) {
        // The resource id the drawable was created from, for comparison with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The picture a badge view shows (0: none). */
    private static int picture(BadgeView badge) {
        // Child 0 of a BadgeView is a group whose first child holds the picture.
        Drawable picture = ((ImageView) ((ViewGroup) badge.getChildAt(0)).getChildAt(0)).getDrawable();
        return picture == null ? 0 : shadowOf(picture).getCreatedFromResId();
    }

    @Test
    public void theWinsRowShowsThisAppsBadgesFirstThenEachSiblingsThatOpensItsAppOrStorePageAndABadgeItsDialog() throws Exception {
        install("com.alsavio.fitnessfamily.PushupsPro");
        // Four badges given out of order; the grid shows them by level id: 0 PUSH STARTER, 1 IRON
        // ARMS, 2 PUSHUP MASTER, 3 HUNDRED CLUB.
        siblingHistory("PushupsPro", 19, 3, 4, "Hundred Club", 5, 0, 1, "Push Starter", 14, 2, 3, "Pushup Master", 9, 1, 2, "Iron Arms");
        siblingHistory("SquatsPro", 4, 0, 1, "Strong Legs");
        loadData();
        done(0, 3, 7);
        MainActivity main = startMain().get();
        ListView wins = openWins(main);

        // Three rows: this app, the pushups app and the squats app.
        assertEquals(3, wins.getAdapter().getCount());
        View mine = wins.getChildAt(0);
        assertEquals("5K RUNNER", text(mine, R.id.tv_box_badge_app_name));
        assertEquals("OFF THE COUCH\n|STEADY\nRUNNER", badges(mine));
        assertEquals(R.drawable.badge_runc25k_1, picture((BadgeView) ((GridView) mine.findViewById(R.id.gv_box_badge_grid)).getChildAt(0)));
        // This app's own row has no open or download button; INVISIBLE keeps its space.
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.layout_box_badge_click).getVisibility());

        // All four badges, by level, in a grid as tall as its two rows.
        View pushups = row(wins, "100 PUSHUPS");
        assertEquals(R.drawable.app_pushupspro_icon_small, image(pushups, R.id.iv_box_badge_app_icon));
        assertEquals("PUSH STARTER\n|IRON ARMS\n|PUSHUP\nMASTER|HUNDRED\nCLUB", badges(pushups));
        // A family app's badges, whose pictures this app lacks, show its placeholder.
        assertEquals(R.drawable.badge_pushupspro, picture((BadgeView) ((GridView) pushups.findViewById(R.id.gv_box_badge_grid)).getChildAt(1)));
        // 7 wins: this app's 2 badges, the pushups app's 4 and the squats app's 1.
        assertEquals(7, DataManager.sharedInstance().getWinsNumber());
        // Installed above, so its button opens the app.
        assertEquals("OPEN APP", text(pushups, R.id.tv_box_badge_change_app));
        assertEquals(R.drawable.wins_open_app_icon, image(pushups, R.id.iv_box_badge_right_icon));
        pushups.findViewById(R.id.layout_box_badge_click).performClick();
        assertEquals("com.alsavio.fitnessfamily.PushupsPro", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        View squats = row(wins, "100 SQUATS");
        // Not installed, so its button leads to the store.
        assertEquals("DOWNLOAD", text(squats, R.id.tv_box_badge_change_app));
        assertEquals(R.drawable.wins_download_app_icon, image(squats, R.id.iv_box_badge_right_icon));
        squats.findViewById(R.id.layout_box_badge_click).performClick();
        // The referrer names the WINS screen's download button, URL-encoded as %3D and %26.
        assertEquals("market://details?id=com.alsavio.fitnessfamily.SquatsPro&referrer=utm_source%3Dwins_screen_download_app%26anid%3Dadmob",
                shadowOf(main).getNextStartedActivity().getDataString());

        ((GridView) pushups.findViewById(R.id.gv_box_badge_grid)).getChildAt(1).performClick();
        Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(badge instanceof BadgeViewDialog && badge.isShowing());
        // The date line uses the US-locale format of DAY, followed by the badge name.
        assertEquals(new SimpleDateFormat("'On' MMM dd, yyyy", Locale.US).format(DAY) + "\nYou Earned the Iron Arms Badge",
                text(badge.getWindow().getDecorView(), R.id.tv_dialog_sharing));
        assertEquals("(100 Pushups Program)", text(badge.getWindow().getDecorView(), R.id.tv_dialog_sharing_program));
        assertEquals(R.drawable.badge_pushupspro, picture((BadgeView) badge.findViewById(R.id.bv_share_dialog)));
    }

    @Test
    public void aSiblingsBadgeWithoutANameKeepsItsPlaceUnseen() throws Exception {
        // The second workout has a badge id but an empty name.
        siblingHistory("SquatsPro", 4, 0, 1, "Strong Legs", 6, 0, 2, "");
        loadData();
        done(0);
        GridView grid = (GridView) row(openWins(startMain().get()), "100 SQUATS").findViewById(R.id.gv_box_badge_grid);
        assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
        // INVISIBLE rather than GONE, so the nameless badge keeps its slot in the grid.
        assertEquals(View.INVISIBLE, grid.getChildAt(1).getVisibility());
    }

    @Test
    public void withoutWinsTheEmptyTextShowsUntilASiblingsBadgeDoneTwiceComesInOnReturn() throws Exception {
        siblingHistory("SitupsPro", 2, 0, null, null);
        loadData();
        done(0, 0, 1);
        ActivityController<MainActivity> controller = startMain();
        ListView wins = openWins(controller.get());
        View noWins = controller.get().findViewById(R.id.tv_badge_no_wins_yet);
        // A sibling workout without a badge gives no row, so the list is empty.
        assertEquals(0, wins.getAdapter().getCount());
        assertEquals(View.VISIBLE, noWins.getVisibility());

        // Meanwhile the sibling app records a workout without a badge and a badge workout twice.
        controller.pause();
        // The file is rewritten whole, now holding all three workouts.
        siblingHistory("SitupsPro", 2, 0, null, null, 3, 0, 1, "Core Starter", 3, 0, 1, "Core Starter");
        controller.resume();
        frames(controller.get(), 300);
        // One row now, and the text saying there are no wins is hidden.
        assertEquals(1, wins.getAdapter().getCount());
        assertEquals(View.GONE, noWins.getVisibility());
        assertEquals("200 SITUPS", text(wins.getChildAt(0), R.id.tv_box_badge_app_name));
        // The same badge earned twice shows once.
        assertEquals("CORE STARTER\n", badges(wins.getChildAt(0)));
        // This sibling is not installed, so the row offers DOWNLOAD.
        assertEquals("DOWNLOAD", text(wins.getChildAt(0), R.id.tv_box_badge_change_app));
    }
}
