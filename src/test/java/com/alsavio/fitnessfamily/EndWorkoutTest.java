/*
 * Tests of the end-of-workout screen under Robolectric, run against workouts saved with GPS points
 * at chosen latitudes. The helpers build the screen from a saved history ID, then read back what
 * it shows: its two titles, its row of data cells, a cell's explanation popup, the weight dialog,
 * and a bitmap of the route map. The tests check how the screen's output depends on route length,
 * pace, the stored weight and a level's last workout. Each test seeds data through the base class
 * first and only then starts the screens. After each build the test advances the clock, so that
 * the screen's delayed setup has run before anything is read.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.EndWorkoutActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.WorkoutActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.Managers.usermanager.F22User;
import com.alsavio.fitnessfamily.Views.BadgeViewDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EndWorkoutTest extends AppTest {

    /** A GPS fix at this latitude (each 0.0008 degrees is 89 m north), then 30 s pass. */
    private static void fixAndRun30s(double latitude) {
        // The point goes in first, and idling the main looper for 30 s then runs any posted
        // timers. Calls in a row therefore space the points 30 s apart: 0.0008 degrees each time
        // is 89 m per 30 s, about 10.7 km/h.
        fix(latitude);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    }

    /** The end screen as WorkoutActivity opens it for this history entry, 600 ms on. */
    private static EndWorkoutActivity end(MainActivity main, String historyID) throws InterruptedException {
        // The history ID travels under the same extra key that the level test builds by hand.
        Intent intent = new Intent(main, EndWorkoutActivity.class).putExtra("extraKeyWorkoutActivity", historyID);
        // setup() takes the activity through create, start and resume; the 600 ms that follow let
        // the screen's delayed work run, such as the badge dialog checked in the level test.
        EndWorkoutActivity end = Robolectric.buildActivity(EndWorkoutActivity.class, intent).setup().get();
        runClock(600);
        return end;
    }

    private static ViewGroup cellsView(EndWorkoutActivity end) {
        // The fifth child of the runner data container holds the cells. Cells and dividers
        // alternate in it, so cells sit at even indices: 0, 2 and 4 with the map closed, plus 6
        // once it is open.
        return (ViewGroup) ((ViewGroup) end.findViewById(R.id.data_collection_container_runner)).getChildAt(4);
    }

    /** The data cells as shown: title and value, or "!" where a cell shows its error icon. */
    private static String cells(EndWorkoutActivity end) {
        String shown = "";
        // Stepping by 2 skips the dividers, so five children give three cells.
        for (int i = 0; i < cellsView(end).getChildCount(); i += 2) {
            View cell = cellsView(end).getChildAt(i);
            // A visible error icon replaces the cell's title and value with "!", as in "KM 0.18 !
            // MIN 30:00".
            shown += cell.findViewById(R.id.end_workout_data_cell_progress_icon).getVisibility() == View.VISIBLE ? "! "
                    : text(cell, R.id.end_workout_data_cell_title) + " " + text(cell, R.id.end_workout_data_cell_progress) + " ";
        }
        // Each cell appends a trailing space, and trim drops the last one so the string can be
        // compared exactly.
        return shown.trim();
    }

    private static String titles(EndWorkoutActivity end) {
        // The " / " joiner is split back apart by the first test to check each title on its own.
        return text(end.getWindow().getDecorView(), R.id.tv_end_workout_activity_title) + " / "
                + text(end.getWindow().getDecorView(), R.id.tv_end_workout_activity_sub_title);
    }

    /** Title and message of the popup a tap on this data cell opens. */
    private static String explained(EndWorkoutActivity end, int cell) {
        // Doubling the index skips the dividers, so cell 0 is the distance and cell 1 the
        // calories.
        cellsView(end).getChildAt(2 * cell).performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // OK dismisses the popup before its texts are read; the decor view still holds them, and
        // the next call starts with no popup open.
        popup.findViewById(R.id.b_custom_dialog_ok).performClick();
        return text(popup, R.id.tv_custom_dialog_title) + ": " + text(popup, R.id.tv_custom_dialog_message);
    }

    /** The weight dialog a tap on the calories cell opens. */
    private static Dialog weightDialog(EndWorkoutActivity end) throws InterruptedException {
        // Child 2 is the second cell, the calories. The 200 ms let the dialog show before it is
        // fetched.
        cellsView(end).getChildAt(2).performClick();
        runClock(200);
        return ShadowDialog.getLatestDialog();
    }

    private static TextView weightRow(Dialog profile) {
        ListView rows = (ListView) profile.findViewById(R.id.profile_listView);
        // The third row of the profile list is the weight row; it shows "SET" until a weight
        // exists.
        return (TextView) rows.getChildAt(2).findViewById(R.id.profile_row_set_tv);
    }

    private static boolean endScreenRunning() {
        // The flag reads false when it was never written.
        return FitnessUtils.getSharedPreferences().getBoolean(EndWorkoutActivity.IS_END_WORKOUT_ACTIVITY_RUNNING, false);
    }

    private static Bitmap map(EndWorkoutActivity end) {
        View map = end.findViewById(R.id.end_workout_map_container);
        // The bitmap takes the view's laid-out size, so it needs the frames run before it to have
        // laid the map out.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aRunFromLetsGoEndsOnItsTitlesCellsAndRouteMapWhichOpensAndClosesThenDoneLeaves() throws Exception {
        // With auto-schedule on, alarms the app sets are recorded so that nextAlarm can fire them
        // in turn.
        ShadowAlarmManager.setAutoSchedule(true);
        loadData();
        done(0);
        F22User.SharedPreferenceHealthData.setWeight(70);
        MainActivity main = startMain().get();
        main.findViewById(R.id.tv_main_fragment_lets_go).performClick();
        WorkoutActivity run = startNext(main);
        runClock(300);
        // One alarm fires before the first GPS point, so the points fall inside the running
        // workout.
        nextAlarm();
        fixAndRun30s(30.0000);
        fixAndRun30s(30.0008);
        fixAndRun30s(30.0016);
        // Alarms keep firing until the workout finishes by itself; if it never finished, this loop
        // would not end.
        while (!run.isFinishing()) {
            nextAlarm();
        }
        // The end screen is built from the intent the workout actually started, not from the end
        // helper, which tests the real handoff. The controller is kept so the lifecycle can be
        // ended later.
        ActivityController<EndWorkoutActivity> controller = Robolectric.buildActivity(EndWorkoutActivity.class,
                shadowOf(run).getNextStartedActivity()).setup();
        EndWorkoutActivity end = controller.get();
        runClock(600);
        assertTrue(endScreenRunning());

        String[] title = titles(end).split(" / ");
        // The main title is one of several phrases, so only membership is checked; titles(end) is
        // the failure message.
        assertTrue(titles(end), Arrays.asList("GREAT JOB!", "AWESOME!", "BRAVO!", "YOU DID IT!", "GREAT WORK!").contains(title[0]));
        assertTrue(titles(end), DataManager.sharedInstance().getFitnessClubAppInfoForThisApp().completionLines.contains(title[1]));
        // 2 x 89 m in 30 s each: a medium run (700 kcal/h) for a minute, times 72/70 for 70 kg.
        assertEquals("KM 0.18 CAL 12 MIN 30:00", cells(end));
        // With a route, the map shows and the details view stays empty, unlike the routeless cases
        // in the third test.
        assertEquals(View.VISIBLE, end.findViewById(R.id.end_workout_map_container).getVisibility());
        assertEquals(0, ((ViewGroup) end.findViewById(R.id.end_activity_workout_detailsview)).getChildCount());

        end.findViewById(R.id.view_end_workout_open_map).performClick();
        // 1200 ms of frames let the map's opening animation finish before visibility is read.
        frames(end, 1200);
        assertEquals(View.VISIBLE, end.findViewById(R.id.iv_end_workout_close_map).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.view_end_workout_open_map).getVisibility());
        // The share cell and its divider join the three cells.
        assertEquals(7, cellsView(end).getChildCount());
        // Back with the map open only closes the map; the activity keeps running.
        end.onBackPressed();
        frames(end, 1200);
        assertFalse(end.isFinishing());
        assertEquals(View.GONE, end.findViewById(R.id.iv_end_workout_close_map).getVisibility());
        assertEquals(View.VISIBLE, end.findViewById(R.id.view_end_workout_open_map).getVisibility());
        assertEquals(5, cellsView(end).getChildCount());

        end.findViewById(R.id.tv_end_workout_activity_done).performClick();
        assertTrue(end.isFinishing());
        // Done leaves with a slide-to-top exit animation and clears the recorded GPS points.
        assertEquals(R.anim.exit_anim_slide_to_top, shadowOf(end).getPendingTransitionExitAnimationResourceId());
        assertTrue(GPSManager.sharedInstance().getRunningActivityLocationArray().isEmpty());
        // The running flag is cleared only once the screen is destroyed, so it is checked after
        // the full lifecycle.
        controller.pause().stop().destroy();
        assertFalse(endScreenRunning());
    }

    @Test
    public void aGuestWithoutWeightGivesItFromTheCaloriesCellAndTheCaloriesAreSavedWhileCancelKeepsAll() throws Exception {
        MainActivity main = openMain();
        // No weight is set before this run is saved, so the stored weight is 0.
        String id = saveRun(0, 30.0000, 30.0008, 30.0016);
        EndWorkoutActivity end = end(main, id);
        // Calories of a tracked run for no weight: 0, shown as the cell's error icon.
        assertEquals("KM 0.18 ! MIN 30:00", cells(end));

        Dialog profile = weightDialog(end);
        TextView weight = weightRow(profile);
        assertEquals("SET", weight.getText().toString());
        weight.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The cancel path: both dialogs close, the cells stay as they were and the weight stays 0.
        picker.findViewById(R.id.picker_dialog_btn_cancel).performClick();
        profile.findViewById(R.id.profile_pop_up_dialog_close).performClick();
        runClock(200);
        assertFalse(picker.isShowing() || profile.isShowing());
        assertEquals("KM 0.18 ! MIN 30:00", cells(end));
        assertEquals(0, F22User.SharedPreferenceHealthData.getWeight(), 0);

        // An en_US device weighs in pounds: 176 lbs is 79.8 kg.
        weight = weightRow(weightDialog(end));
        weight.performClick();
        picker = ShadowDialog.getLatestDialog();
        NumberPicker pounds = (NumberPicker) picker.findViewById(R.id.picker_dialog_np_left);
        // With no weight, the picker opens at 200 lbs.
        assertEquals(200, pounds.getValue());
        pounds.setValue(176);
        picker.findViewById(R.id.picker_dialog_btn_ok).performClick();
        runClock(200);
        // The row shows the chosen pounds with one decimal.
        assertEquals("176.0 lbs", weight.getText().toString());
        // On screen the saved 13.64 kcal rounds to 14.
        assertEquals("KM 0.18 CAL 14 MIN 30:00", cells(end));

        // Ending the process and reloading reads the history back from storage, so the checks
        // below test what was saved, not what is in memory.
        endProcess();
        loadData();
        ArrayList<HistoryData> history = DataManager.sharedInstance().getHistoryArrayThisBundle(true);
        // Setting a weight updates the existing entry in place; it adds no second entry.
        assertEquals(1, history.size());
        assertEquals(id, history.get(0).historyID);
        // Two minutes' halves at 700 kcal/h, times (79.8 - 68) / 70 more.
        assertEquals(13.64, history.get(0).healthData.kilocaloriesBurnedDuringWorkout, 0.01);
        // 0.178 km is the two 89 m steps.
        assertEquals(0.178, history.get(0).healthData.distanceRunInKilometers, 0.001);
        // The 79.8 kg weight is kept as 79, checked with no tolerance.
        assertEquals(79, F22User.SharedPreferenceHealthData.getWeight(), 0);
    }

    @Test
    public void withoutARouteOrWithOneUnder10mTheDetailsShowAndKmAndCalExplainWhy() throws Exception {
        MainActivity main = openMain();
        F22User.SharedPreferenceHealthData.setWeight(70);
        // A run saved with no GPS points, so it has no route.
        EndWorkoutActivity indoors = end(main, saveRun(1));
        assertEquals("KM -- CAL -- MIN 30:00", cells(indoors));
        assertEquals(View.GONE, indoors.findViewById(R.id.end_workout_map_container).getVisibility());
        // In place of the map, the details view is filled.
        assertTrue(((ViewGroup) indoors.findViewById(R.id.end_activity_workout_detailsview)).getChildCount() > 0);
        assertEquals("TRACK DISTANCE: There was an error and we couldn't track your distance, sorry about that.", explained(indoors, 0));
        assertEquals("CALORIES: Calorie calculation is not available because we could not track your distance.", explained(indoors, 1));

        // 4 m: a route too short for a map. In 30 s that is 0.53 km/h, nearer the 1 km/h pace
        // (60 kcal/h) than none: 1 kcal.
        EndWorkoutActivity still = end(main, saveRun(1, 30.0000, 30.00004));
        assertEquals(View.GONE, still.findViewById(R.id.end_workout_map_container).getVisibility());
        assertTrue(((ViewGroup) still.findViewById(R.id.end_activity_workout_detailsview)).getChildCount() > 0);
        assertEquals("KM -- CAL 1 MIN 30:00", cells(still));
        assertTrue(explained(still, 1).startsWith("CALORIES: "));

        // No entry stored under the ID: nothing to show, the screen closes.
        assertTrue(end(main, "1700000000000").isFinishing());
    }

    @Test
    public void aPaceBetweenTwoOfTheTablesKilometresAnHourCountsAsTheNearer() throws Exception {
        MainActivity main = openMain();
        // At 70 kg the factor is 72/70, as in the first test: 700 / 60 × 72 / 70 gives 12 kcal,
        // and 0.00072 degrees is 80 m, so two steps make 0.16 km.
        F22User.SharedPreferenceHealthData.setWeight(70);
        // 80 m each 30 s, 9.6 km/h: nearer 10 km/h (700 kcal/h) than 9 km/h (640).
        assertEquals("KM 0.16 CAL 12 MIN 30:00", cells(end(main, saveRun(1, 30.0000, 30.00072, 30.00144))));
    }

    @Test
    public void theLastWorkoutOfALevelGetsThatLevelsFinishLinesAndItsBadgeOpensByItselfBeforeDone() throws Exception {
        MainActivity main = openMain();
        Intent intent = new Intent(main, EndWorkoutActivity.class).putExtra("extraKeyWorkoutActivity", saveRun(3));
        // Built by hand, without the end helper's 600 ms, so the screen can be checked before its
        // delayed work runs.
        EndWorkoutActivity end = Robolectric.buildActivity(EndWorkoutActivity.class, intent).setup().get();
        assertEquals("LEVEL 1 COMPLETE! / You are off the couch. On to Level 2!", titles(end));
        // Done stays disabled until the badge dialog has opened.
        assertFalse(end.findViewById(R.id.tv_end_workout_activity_done).isEnabled());
        // No dialog exists yet; the badge is shown only after the delay.
        assertNull(ShadowDialog.getLatestDialog());
        runClock(600);
        Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(badge instanceof BadgeViewDialog && badge.isShowing());
        // The badge text carries today's date in US format, so the expected text is built from the
        // current date.
        assertEquals(new SimpleDateFormat("'On' MMM dd, yyyy", Locale.US).format(new Date()) + "\nYou Earned the Off The Couch Badge",
                text(badge.getWindow().getDecorView(), R.id.tv_dialog_sharing));
        assertTrue(end.findViewById(R.id.tv_end_workout_activity_done).isEnabled());

        // Workout 7 ends level 2 and gets that level's lines.
        assertEquals("LEVEL 2 COMPLETE! / You run five minutes in a row now. On to Level 3!", titles(end(main, saveRun(7))));
    }

    @Test
    public void afterTheOpenRouteMapIsSharedItsFramingComesBack() throws Exception {
        MainActivity main = openMain();
        EndWorkoutActivity end = end(main, saveRun(0, 30.0000, 30.0008, 30.0016));
        end.findViewById(R.id.view_end_workout_open_map).performClick();
        frames(end, 1200);
        // Snapshot of the open map's framing, taken before sharing.
        Bitmap open = map(end);
        // The share cell, last of the open map's four.
        cellsView(end).getChildAt(6).performClick();
        // The 300 ms let the share dialog show before it is fetched.
        frames(end, 300);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.dismiss();
        // After the dismissal, frames let the map redraw before it is compared pixel for pixel
        // with the snapshot.
        frames(end, 300);
        // Robolectric's screen is 320 px wide, a small screen: its open map has as much padding below as above.
        assertTrue(open.sameAs(map(end)));
    }
}
