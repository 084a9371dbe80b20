/*
 * Drives the "I DID IT" flow on the plan screen as a user would: a level is chosen on the first
 * run, the scroller is tapped to a workout, and the date picker logs it. Helpers read the results
 * back from the views (a cell's done mark, the reps label, the drawer's wins row and progress, the
 * badge dialog) and compare dates in one US-English day format. One test ends the process and
 * opens the app again to check that the logged entries and the level choice are read back from
 * storage.
 */
package com.alsavio.fitnessfamily;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LevelsSelectionActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DidItTest extends AppTest {

    /** The plan screen after the first run's level choice, made as the user makes it. */
    private static MainActivity startAtLevel(int goButton) throws Exception {
        // On this first run openMain leaves MainActivity having started LevelsSelectionActivity,
        // which startNext builds from that intent.
        MainActivity main = openMain();
        LevelsSelectionActivity levels = startNext(main);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Main is paused while the levels screen is on top and resumed after it finishes, the
        // order a device uses, and the clock then runs so main can refresh.
        host.callActivityOnPause(main);
        levels.findViewById(goButton).performClick();
        // A go button finishes the levels screen.
        assertTrue(levels.isFinishing());
        host.callActivityOnResume(main);
        runClock(500);
        return main;
    }

    /** Taps a scroller cell: another cell than the locked one scrolls to the centre and locks. */
    private static void tap(MainActivity main, int position) throws Exception {
        RecyclerView scroller = (RecyclerView) main.findViewById(R.id.scroller1);
        // findViewByPosition returns only cells that are laid out, so a test taps toward a far
        // cell one position at a time.
        View cell = scroller.getLayoutManager().findViewByPosition(position);
        // Down and up at the cell's centre, 50 ms apart, make a tap; the cell's left and top are
        // relative to the scroller, which is where the events are dispatched.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Frames are drawn for 1.5 s because the scroll advances only on a frame, so this gives
        // the cell time to reach the centre and lock.
        frames(main, 1500);
    }

    /** "I DID IT", then the day that many days back and the given button. */
    private static Calendar didIt(MainActivity main, int daysAgo, int button) throws Exception {
        main.findViewById(R.id.tv_main_fragment_did_it).performClick();
        // The tap on "I DID IT" has just shown this picker, so it is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar carries the subtraction across month and year ends; for example, 9 days back
        // from the 3rd lands in the previous month.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // BUTTON_POSITIVE logs the shown workout on that day; BUTTON_NEGATIVE cancels.
        picker.getButton(button).performClick();
        runClock(300);
        // The day is returned so a test can compare it with the badge date or with a saved entry.
        return day;
    }

    private static boolean done(MainActivity main, String cellTitle) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.scroller1).findViewsWithText(found, cellTitle, View.FIND_VIEWS_WITH_TEXT);
        // The first view holding the title sits directly in its cell, whose status view is visible
        // only once that workout is logged; a title not on screen makes get(0) throw.
        View cell = (View) found.get(0).getParent();
        return cell.findViewById(R.id.v_row_main_scroller_activity_status).getVisibility() == View.VISIBLE;
    }

    private static String reps(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_main_fragment_reps)).getText().toString();
    }

    /** The side menu's wins row and progress. */
    private static String menu(MainActivity main) {
        ListView rows = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        // Row 1 of the drawer list is the wins row, joined with the progress bar's value, e.g.
        // "WINS - 1/3 33%".
        return text(rows.getChildAt(1), R.id.tv_rowDrawerTable_text) + " "
                + ((ProgressBar) main.findViewById(R.id.pb_drawer_progress_bar)).getProgress() + "%";
    }

    /** The text of the badge dialog a tap on the shown badge opens. */
    private static String badgeDialog(MainActivity main) {
        main.findViewById(R.id.badge_view_main_fragment).performClick();
        // The text is read from the window of the latest dialog, the one this tap opened.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_sharing);
    }

    private static String on(Calendar day) {
        // Locale.US keeps month names in English whatever the host locale, so the string can match
        // the badge dialog's date.
        return new SimpleDateFormat("'On' MMM dd, yyyy", Locale.US).format(day.getTime());
    }

    private static boolean sameDay(Calendar day, HistoryData entry) {
        // Both sides go through the same format, so only the day counts and the entry's time of
        // day is ignored.
        return on(day).equals(new SimpleDateFormat("'On' MMM dd, yyyy", Locale.US).format(entry.completionDate));
    }

    @Test
    public void didItLogsTheShownWorkoutOnTheChosenDayAndTheEntrySurvivesARestart() throws Exception {
        // Before anything is logged the reps block is hidden.
        MainActivity main = startAtLevel(R.id.tv_levelSelectVC_topGoButton);
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_fragment_reps).getVisibility());

        // Logging nine days back marks W1/D1 only, and with one logged run the label reads RUN.
        Calendar first = didIt(main, 9, DatePickerDialog.BUTTON_POSITIVE);
        assertTrue(done(main, "W1/D1"));
        assertFalse(done(main, "W1/D2"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_fragment_reps).getVisibility());
        assertEquals("RUN", reps(main));
        assertEquals("WINS - 0/3 8%", menu(main));

        // Two taps move the scroller to position 3, one cell per tap.
        tap(main, 2);
        tap(main, 3);
        View badgeCaption = ((ViewGroup) main.findViewById(R.id.badge_view_main_fragment)).getChildAt(1);
        // The badge caption stays dimmed at 0.7 until the badge is earned, then goes to full
        // alpha.
        assertEquals(0.7f, badgeCaption.getAlpha(), 0.01);
        Calendar second = didIt(main, 3, DatePickerDialog.BUTTON_POSITIVE);
        assertTrue(done(main, "W2/D2"));
        assertEquals(1f, badgeCaption.getAlpha(), 0.01);
        // The badge dialog names the day of the logged workout that earned it, and the wins row
        // counts that badge: 1 of 3.
        assertEquals(on(second) + "\nYou Earned the Off The Couch Badge", badgeDialog(main));
        assertEquals("RUNS", reps(main));
        assertEquals("WINS - 1/3 33%", menu(main));

        // A fresh process: the next first load reads the settings and history files back.
        endProcess();
        MainActivity again = openMain();
        // No level screen is started this time, because the level choice was read back from
        // storage.
        assertNull(shadowOf(again).getNextStartedActivity());
        // Workout 3 is W2/D2, the last one logged, and the label below shows it.
        assertEquals(3, DataManager.sharedInstance().appSettings.lastWorkoutID.intValue());
        assertEquals("Week 2 - Day 2 / ", ((TextView) ((ViewGroup) again.findViewById(
                R.id.ll_main_fragment_workout_label_container)).getChildAt(0)).getText().toString());
        assertFalse(done(again, "W2/D1"));
        assertTrue(done(again, "W2/D2"));
        // Read on a fresh screen: Robolectric's ViewAnimator shadow keeps its own shown index, so
        // a switcher's shown digit is true only after its first change.
        TextView count = (TextView) ((TextSwitcher) ((ViewGroup) again.findViewById(R.id.ll_main_fragment_reps_count)).getChildAt(0)).getCurrentView();
        assertEquals("2 RUNS", count.getText() + " " + reps(again));
        assertEquals("WINS - 1/3 33%", menu(again));
        assertEquals(on(second) + "\nYou Earned the Off The Couch Badge", badgeDialog(again));
        // Both entries were read back; index 0 is the one logged nine days back, workout 0.
        ArrayList<HistoryData> history = DataManager.sharedInstance().getHistoryArrayThisBundle(true);
        assertEquals(2, history.size());
        assertTrue(sameDay(first, history.get(0)) && history.get(0).workoutID == 0);
    }

    @Test
    public void thePickerEndsNowAndOpensOnTodayAndCancelSavesNothing() throws Exception {
        MainActivity main = startAtLevel(R.id.tv_levelSelectVC_topGoButton);
        // The times taken before and after the tap bound the picker's max date, so that date is
        // the current time when the dialog opens.
        long before = System.currentTimeMillis();
        main.findViewById(R.id.tv_main_fragment_did_it).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long max = picker.getDatePicker().getMaxDate();
        assertTrue(before <= max && max <= System.currentTimeMillis());
        Calendar today = Calendar.getInstance();
        // The picker opens on today's day of the month.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());

        // Cancel closes the picker and logs nothing: no history entry, no done mark, and the reps
        // block stays hidden.
        picker.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        runClock(300);
        assertFalse(picker.isShowing());
        assertTrue(DataManager.sharedInstance().getHistoryArrayThisBundle(true).isEmpty());
        assertFalse(done(main, "W1/D1"));
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_fragment_reps).getVisibility());

        // Zero days back dates the entry today, and its time is at most the current time.
        didIt(main, 0, DatePickerDialog.BUTTON_POSITIVE);
        HistoryData entry = DataManager.sharedInstance().getHistoryArrayThisBundle(true).get(0);
        assertTrue(sameDay(today, entry) && entry.completionDate.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void aBadgeDoneTwiceIsOneWinOfItsFirstDayCountedFromTheChosenLevel() throws Exception {
        // The middle go button starts the plan at a later level, so wins are counted out of 2
        // badges instead of 3.
        MainActivity main = startAtLevel(R.id.tv_levelSelectVC_middleGoButton);
        tap(main, 2);
        tap(main, 3);
        tap(main, 4);
        // The same workout, W4/D2, is logged twice: first 2 days back, then 8 days back.
        didIt(main, 2, DatePickerDialog.BUTTON_POSITIVE);
        Calendar earlier = didIt(main, 8, DatePickerDialog.BUTTON_POSITIVE);
        assertTrue(done(main, "W4/D2"));
        assertFalse(done(main, "W4/D1"));
        assertEquals("RUNS", reps(main));
        // Two logs of one workout make one win, 1 of 2, and only W4/D2 is marked.
        assertEquals("WINS - 1/2 50%", menu(main));
        // The badge shows the earlier of the two days, although that one was logged second.
        assertEquals(on(earlier) + "\nYou Earned the Steady Runner Badge", badgeDialog(main));
    }
}
