/*
 * Drives the main plan screen under Robolectric. Each test loads data and sets up progress with
 * done, then starts MainActivity. It acts as the user would: clicking, sending keys, or touching
 * the horizontal workout scroller. runClock advances time so scrolls, locks and dialogs settle.
 * The helpers read the screen back as text: titles joins the toolbar title and the workout label,
 * cell finds a scroller row by its label, and tap locks a row. A level chosen in
 * LevelsSelectionActivity is checked on the main screen only after its controller resumes.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LevelsSelectionActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;
import com.alsavio.fitnessfamily.Views.DialogHowTo;
import com.alsavio.fitnessfamily.Views.DialogMotivate;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlanScreenTest extends AppTest {
    /** The toolbar title and the workout label under the scroller. */
    private static String titles(MainActivity main) {
        // The two label texts are joined with no separator, giving strings like "LEVEL 1 | Week 2
        // - Day 2 / 31 min"; while a level cell is locked both are empty and only "LEVEL 1 | " is
        // left.
        ViewGroup label = (ViewGroup) main.findViewById(R.id.ll_main_fragment_workout_label_container);
        return text(main.getActionBarToolbar(), R.id.tv_toolbar_title) + " | "
                + ((TextView) label.getChildAt(0)).getText() + ((TextView) label.getChildAt(1)).getText();
    }

    private static View cell(MainActivity main, String title) {
        // Only rows the RecyclerView has laid out as children are searched, so a cell scrolled out
        // of view is not found and the AssertionError below names the label asked for.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.scroller1);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_row_main_scroller_text).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** A finger's tap on a cell of the scroller, then the time it takes to scroll and lock. */
    private static void tap(MainActivity main, String title) throws InterruptedException {
        View cell = cell(main, title);
        // x is the cell's centre in the list's coordinates; y leaves out the cell's top, so it
        // relies on the row starting at the list's top edge.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ViewGroup list = (ViewGroup) cell.getParent();
        // A down and an up at the same point 50 ms apart make a tap rather than a drag; both are
        // sent to the list that holds the cell.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 1500 ms of clock lets the scroll to the tapped cell finish and the cell lock before the
        // caller reads the screen.
        runClock(1500);
    }

    @Test
    public void onFirstRunTheUserPicksALevelAndThePlanShowsItsWorkouts() throws Exception {
        loadData();
        done(-1, 0, 1, 3);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        LevelsSelectionActivity levels = startNext(main);
        // The default of true makes this fail if the extra is absent, so the first run must pass
        // false explicitly.
        assertFalse(levels.getIntent().getBooleanExtra("levelSelectionBackEnabled", true));
        // The main screen is paused while the level picker is in front and resumed once it
        // finishes, so the chosen level is read back on resume.
        controller.pause();

        // Back is refused while no level is chosen: a toast asks for one and the activity stays
        // open.
        levels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        levels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Please select a level", ShadowToast.getTextOfLatestToast());
        assertFalse(levels.isFinishing());
        levels.findViewById(R.id.tv_levelSelectVC_topGoButton).performClick();
        assertTrue(levels.isFinishing());
        // The choice is read from app_settings.json in the files directory, as UTF-8 parsed by
        // Gson, so it must be on disk and not only in memory.
        AppSettings saved = new Gson().fromJson(new String(Files.readAllBytes(
                new File(main.getFilesDir(), "app_settings.json").toPath()), "UTF-8"), AppSettings.class);
        assertEquals("RunC25K", saved.lastBundleID);
        assertEquals(0, saved.lastLevelID.intValue());
        assertEquals(3, saved.lastWorkoutID.intValue());

        controller.resume();
        runClock(500);
        assertEquals("LEVEL 1 | Week 2 - Day 2 / 31 min", titles(main));
        // A cell counts as done only when its status view is VISIBLE; each cell is compared with
        // the matching entry of done.
        String[] cells = {"W1/D2", "W2/D1", "W2/D2", "NEXT\nLEVEL"};
        boolean[] done = {true, false, true, false};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(done[i], cell(main, cells[i]).findViewById(R.id.v_row_main_scroller_activity_status).getVisibility() == View.VISIBLE);
        }
        // An indicator alpha of 1 marks W2/D2 as the locked workout, matching the label read
        // above.
        assertEquals(1, cell(main, "W2/D2").findViewById(R.id.v_row_main_scroller_indicator).getAlpha(), 0);

        main.findViewById(R.id.badge_view_main_fragment).performClick();
        Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(badge instanceof BadgeViewDialog && badge.isShowing());
        assertTrue(text(badge.getWindow().getDecorView(), R.id.tv_dialog_sharing).endsWith("\nYou Earned the Off The Couch Badge"));
        badge.dismiss();
        main.findViewById(R.id.tv_main_fragment_inspiration).performClick();
        Dialog motivate = ShadowDialog.getLatestDialog();
        assertTrue(motivate instanceof DialogMotivate && motivate.isShowing());
        // The motivation picture is the first child of the first child of the dialog's content
        // view; its drawable is matched by the resource it was created from.
        ImageView picture = (ImageView) ((ViewGroup) ((ViewGroup) motivate.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.motivation_runc25k_3, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aChosenLevelOpensOnItsLastWorkoutDoneOrElseOnItsFirst() throws Exception {
        loadData();
        done(-1, 4, 5, 7);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // The middle GO is used twice so returning to a level must reopen workout 7 both times,
        // while the bottom level opens on workout 0.
        int[] goButtons = {R.id.tv_levelSelectVC_middleGoButton, R.id.tv_levelSelectVC_bottomGoButton, R.id.tv_levelSelectVC_middleGoButton};
        String[] opened = {"LEVEL 2 | Week 4 - Day 2 / 31 min", "LEVEL 3 | Week 5 - Day 1 / 31 min", "LEVEL 2 | Week 4 - Day 2 / 31 min"};
        int[] lastWorkoutIDs = {7, 0, 7};
        for (int i = 0; i < goButtons.length; i++) {
            // The first run opens the levels itself; then SETTINGS → SELECT LEVEL opens them.
            LevelsSelectionActivity levels = i == 0 ? startNext(main)
                    : Robolectric.buildActivity(LevelsSelectionActivity.class, new Intent(main, LevelsSelectionActivity.class)).setup().get();
            // Pause and resume bracket each pick, so the main screen sees the change only as it
            // comes back to the front.
            controller.pause();
            levels.findViewById(goButtons[i]).performClick();
            // The shared DataManager settings must already hold the workout the level opens on
            // before the main screen resumes.
            assertEquals(lastWorkoutIDs[i], DataManager.sharedInstance().appSettings.lastWorkoutID.intValue());
            controller.resume();
            runClock(500);
            assertEquals(opened[i], titles(main));
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theNextAndPrevCellsChangeTheLevelWithItsHowTo() throws Exception {
        loadData();
        done(0, 0);
        MainActivity main = startMain().get();
        // No activity was started, so with this progress the level picker is not opened on start.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("LEVEL 1 | Week 1 - Day 1 / 30 min", titles(main));
        // Cell labels are 20dp, level cells 16dp (3 px a dp here).
        assertEquals(60, ((TextView) cell(main, "W1/D2").findViewById(R.id.tv_row_main_scroller_text)).getTextSize(), 0);
        // The first tap moves along the scroller so that the NEXT LEVEL cell gets laid out and
        // cell can find it.
        tap(main, "W2/D1");
        tap(main, "NEXT\nLEVEL");
        assertEquals(48, ((TextView) cell(main, "NEXT\nLEVEL").findViewById(R.id.tv_row_main_scroller_text)).getTextSize(), 0);

        // Locked, the cell offers the next level; its GO switches to it.
        assertEquals("LEVEL 1 | ", titles(main));
        // While a level cell is locked, the lets-go button is hidden and the change-level panel
        // names the next level.
        assertEquals(View.GONE, main.findViewById(R.id.tv_main_fragment_lets_go).getVisibility());
        assertEquals("intermediate", text(main.getWindow().getDecorView(), R.id.tv_change_level_top_label));
        assertEquals("Level 2", text(main.getWindow().getDecorView(), R.id.tv_change_level_bottom_label));
        main.findViewById(R.id.tv_change_level_go).performClick();
        runClock(500);
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo instanceof DialogHowTo && howTo.isShowing());
        assertEquals("Level 2", text(howTo.getWindow().getDecorView(), R.id.tv_dialog_how_to_title));
        assertEquals("Run at an easy pace you could hold a conversation at.", text(howTo.getWindow().getDecorView(), R.id.tv_dialog_how_to_description));
        howTo.dismiss();
        assertEquals("LEVEL 2 | Week 3 - Day 1 / 28 min", titles(main));
        // currentLevelID is zero-based here: "Level 2" is stored as 1 and "LEVEL 1" as 0.
        assertEquals(1, DataManager.sharedInstance().appSettings.currentLevelID.intValue());

        // A tap on the locked PREV cell goes back at once.
        tap(main, "PREV\nLEVEL");
        // The first tap scrolls to and locks the PREV cell; the second, on the now locked cell,
        // switches back without a GO press.
        tap(main, "PREV\nLEVEL");
        // Switching back shows a new dialog rather than the how-to dismissed earlier.
        assertTrue(ShadowDialog.getLatestDialog() != howTo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("LEVEL 1 | Week 1 - Day 1 / 30 min", titles(main));
        assertEquals(0, DataManager.sharedInstance().appSettings.currentLevelID.intValue());
    }

    @Test
    public void theLockedWorkoutComesBackAfterAnotherScreenAndAnUnearnedBadgeOpensNothing() throws Exception {
        loadData();
        done(1);
        MainActivity main = startMain().get();
        tap(main, "W4/D1");
        assertEquals("LEVEL 2 | Week 4 - Day 1 / 31 min", titles(main));
        // performClick returns false when no click listener is set, so the badge not yet earned
        // reacts to nothing and no dialog is created.
        assertFalse(main.findViewById(R.id.badge_view_main_fragment).performClick());
        assertNull(ShadowDialog.getLatestDialog());

        // Menu row 2 leaves the plan and row 0 returns to it, each given a second of clock to
        // switch screens.
        ListView menu = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        shadowOf(menu).performItemClick(2);
        runClock(1000);
        shadowOf(menu).performItemClick(0);
        runClock(1000);
        assertEquals("LEVEL 2 | Week 4 - Day 1 / 31 min", titles(main));
        // The workout locked before the round trip is restored: both its title and its indicator
        // alpha of 1 come back.
        assertEquals(1, cell(main, "W4/D1").findViewById(R.id.v_row_main_scroller_indicator).getAlpha(), 0);
    }
}
