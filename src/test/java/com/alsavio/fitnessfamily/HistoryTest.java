/*
 * Tests of the history screen opened from the side menu: its own-app tab with a progress header,
 * its all-apps tab merging sibling history files, the map details opened from a run, and deleting
 * an entry after a confirmation dialog. Entries come from three sources: didIt saves plan workouts
 * on fixed days, saveRun saves tracked runs, and siblingFile writes the raw JSON of SQUATS and
 * TEN_K. Rows are read by list position, where 0 is the header row whenever there is one, so every
 * position check assumes the newest-first order. After each click the test runs frames, so
 * fragments and dialogs have settled before views are read.
 */
package com.alsavio.fitnessfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.HistoryFragment;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MapDetailsFragment;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.F22User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real drawn pixels, which the map pixel checks below rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class HistoryTest extends AppTest {

    /** A strength sibling's history as it writes it: two days in March, one with a badge. */
    private static final String SQUATS = "[{\"historyID\":\"1709546400000\",\"workoutPlanID\":\"SquatsPro\",\"workoutID\":1,"
            + "\"completionDate\":\"Mar 4, 2024 10:00:00 AM\",\"healthData\":{\"kilocaloriesBurnedDuringWorkout\":12.4,\"distanceRunInKilometers\":0},"
            + "\"workOutInfo\":{\"ownerAppId\":\"SquatsPro\",\"workoutID\":1,\"workoutLevelID\":0,\"workoutLevelName\":\"Squats\",\"weekNumber\":1,\"dayNumber\":2,"
            + "\"activitiesArray\":[{\"activityType\":\"Squats\",\"value\":20},{\"activityType\":\"Rest\",\"value\":60},{\"activityType\":\"Squats\",\"value\":15}]}},"
            + "{\"historyID\":\"1709373600000\",\"workoutPlanID\":\"SquatsPro\",\"workoutID\":0,\"completionDate\":\"Mar 2, 2024 10:00:00 AM\","
            + "\"workOutInfo\":{\"ownerAppId\":\"SquatsPro\",\"workoutID\":0,\"workoutLevelID\":0,\"workoutLevelName\":\"Squats\",\"weekNumber\":1,\"dayNumber\":1,"
            + "\"badgeName\":\"Squatter\",\"activitiesArray\":[{\"activityType\":\"Squats\",\"value\":10},{\"activityType\":\"Stretching\",\"value\":30}]}}]";

    /** A run sibling's entry with its route, 2.5 km north. */
    private static final String TEN_K = "[{\"historyID\":\"1706781600000\",\"workoutPlanID\":\"RunC210K\",\"workoutID\":3,"
            + "\"completionDate\":\"Feb 1, 2024 10:00:00 AM\",\"healthData\":{\"kilocaloriesBurnedDuringWorkout\":100,\"distanceRunInKilometers\":2.5},"
            + "\"runLocationPointsArray\":[{\"activityType\":\"Run\",\"location\":{\"latitude\":40,\"longitude\":2}},{\"activityType\":\"Run\",\"location\":{\"latitude\":40.0225,\"longitude\":2}}],"
            + "\"workOutInfo\":{\"ownerAppId\":\"RunC210K\",\"workoutID\":3,\"workoutLevelID\":0,\"workoutType\":\"Run\",\"workoutDescription\":\"Run 10 min\",\"weekNumber\":1,\"dayNumber\":4,"
            + "\"activitiesArray\":[{\"activityType\":\"Run\",\"value\":600}]}}]";

    /** A workout of this plan logged as done on a day of March 2024, as "Did it" saves it. */
    private static void didIt(int workoutID, int day) {
        // Only the date and hour are set; seconds and milliseconds stay those of the current time.
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, day, 9, 0);
        DataManager data = DataManager.sharedInstance();
        // The workout info comes from this app's RunC25K plan, and no health data is stored.
        data.saveHistoryData(new HistoryData(data.getWorkoutInfoByWorkoutID(workoutID, "RunC25K"), null, date.getTime()));
    }

    /** The main screen, then the side menu's HISTORY row. */
    private static MainActivity openHistory() throws Exception {
        MainActivity main = startMain().get();
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(2);
        frames(main, 1000);
        return main;
    }

    private static View row(MainActivity main, int list, int position) {
        // getChildAt returns the child currently laid out, so position 0 is the header whenever
        // the list has one.
        return ((ListView) main.findViewById(list)).getChildAt(position);
    }

    private static void answer(View row, int button) throws Exception {
        // A long click asks before deleting; the dialog's title is the row's date.
        row.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this record?", shadowOf(ask).getMessage());
        assertEquals(text(row, R.id.history_row_tv_workout_date), shadowOf(ask).getTitle());
        // Negative is cancel and positive is delete; the 300 ms let the lists refresh.
        ask.getButton(button).performClick();
        runClock(300);
    }

    private static void tab(MainActivity main, int tab) throws Exception {
        main.findViewById(tab).performClick();
        frames(main, 500);
    }

    @Test
    public void theMenusHistoryListsNewestFirstOpensARunsMapDeletesAfterAskingAndMergesTheFamilysHistory() throws Exception {
        siblingFile("SquatsPro", SQUATS);
        F22User.SharedPreferenceHealthData.setWeight(70);
        loadData();
        // Two plan workouts on two days, then a run over four GPS points: three 89 m steps is 0.27
        // km. At 70 kg, 1.5 minutes × 700 / 60 × 72 / 70 gives 18 kcal.
        didIt(0, 3);
        didIt(1, 5);
        done(0);
        saveRun(7, 30, 30.0008, 30.0016, 30.0024);
        MainActivity main = openHistory();
        assertEquals("HISTORY", text(main.getActionBarToolbar(), R.id.tv_toolbar_title));
        View header = row(main, R.id.lv_history_table, 0);
        assertEquals(66, ((ProgressBar) header.findViewById(R.id.pb_history_progress_bar)).getProgress());
        assertEquals("2/4", text(header, R.id.history_header_actual_progress));
        assertEquals("1hr 31min", text(header, R.id.history_header_actual_duration));
        assertEquals("0.27 km", text(header, R.id.history_header_actual_distance));
        assertEquals("18", text(header, R.id.history_header_actual_calories));
        View run = row(main, R.id.lv_history_table, 1);
        // Newest first: the run saved now, then the two didIt entries, the later day first.
        assertTrue(text(run, R.id.history_row_tv_workout_date).startsWith("W4/D2 - "));
        assertEquals("0.27 Kilometers", text(run, R.id.history_row_tv_km_info));
        assertEquals("18 Calories Burned", text(run, R.id.history_row_tv_cal_info));
        assertEquals("Earned the Steady Runner Badge!", text(run, R.id.history_row_tv_badge_info));
        // Only the run has the more indicator; the didIt rows have no route and show none.
        assertEquals(View.VISIBLE, run.findViewById(R.id.history_row_more).getVisibility());
        assertEquals("W1/D2 - Mar 5, 2024", text(row(main, R.id.lv_history_table, 2), R.id.history_row_tv_workout_date));
        assertEquals("W1/D1 - Mar 3, 2024", text(row(main, R.id.lv_history_table, 3), R.id.history_row_tv_workout_date));
        assertEquals(View.GONE, row(main, R.id.lv_history_table, 3).findViewById(R.id.history_row_more).getVisibility());

        run.performClick();
        frames(main, 1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapDetailsFragment);
        // The toolbar hides while the map details are shown and comes back on back.
        assertEquals(View.INVISIBLE, main.getActionBarToolbar().getVisibility());
        assertEquals("0.27", text(main.findViewById(R.id.container), R.id.map_details_distance_count));
        assertEquals("18", text(main.findViewById(R.id.container), R.id.map_details_calories_count));
        assertEquals("31:30", text(main.findViewById(R.id.container), R.id.map_details_time_count));
        // The route's line up the middle, the start's disc wider than it at its foot, the finish flag left of its head.
        View mapView = main.findViewById(R.id.map_fragment_google_map);
        Bitmap map = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(map));
        // Walking the middle column inwards from the top and the bottom until the colour differs
        // from the corner pixel finds the drawn route's upper and lower ends.
        int x = map.getWidth() / 2, top = 0, bottom = map.getHeight() - 1, ground = map.getPixel(0, 0);
        for (; map.getPixel(x, top) == ground; top++) ;
        for (; map.getPixel(x, bottom) == ground; bottom--) ;
        int line = main.getResources().getColor(R.color.map_course_line_run);
        assertEquals(line, map.getPixel(x, (top + bottom) / 2));
        // Still the line colour 12 px right of the centre near the foot, but ground at the same
        // offset mid-route: the start's disc is wider than the line.
        assertEquals(line, map.getPixel(x + 12, bottom - 15));
        assertEquals(ground, map.getPixel(x + 12, (top + bottom) / 2));
        Bitmap flag = BitmapFactory.decodeResource(main.getResources(), R.drawable.map_finishline);
        // The flag bitmap's bottom-right pixel is drawn 5 px left of the route's head.
        assertEquals(flag.getPixel(flag.getWidth() - 1, flag.getHeight() - 1), map.getPixel(x - 5, top + 2));
        main.findViewById(R.id.map_fragment_back).performClick();
        frames(main, 1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        assertEquals(View.VISIBLE, main.getActionBarToolbar().getVisibility());

        // Cancel keeps the run; Delete takes it from the list, the file, the header, the menu and the other tab.
        answer(row(main, R.id.lv_history_table, 1), DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps all three entries of this app.
        assertEquals(3, DataManager.sharedInstance().getHistoryArrayFromSharedDataForBundleID("RunC25K").size());
        answer(row(main, R.id.lv_history_table, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, DataManager.sharedInstance().getHistoryArrayFromSharedDataForBundleID("RunC25K").size());
        assertEquals("W1/D2 - Mar 5, 2024", text(row(main, R.id.lv_history_table, 1), R.id.history_row_tv_workout_date));
        header = row(main, R.id.lv_history_table, 0);
        // With the run gone, the header's progress falls from 66 to 16 and the distance row hides.
        assertEquals(16, ((ProgressBar) header.findViewById(R.id.pb_history_progress_bar)).getProgress());
        assertEquals("1hr", text(header, R.id.history_header_actual_duration));
        assertEquals(View.GONE, header.findViewById(R.id.history_ll_extra).getVisibility());
        // The wins count in the menu drops to 0 of 3, and the drawer's progress bar matches the
        // header.
        assertEquals("WINS - 0/3", text(row(main, R.id.lv_navigation_drawer_list, 1), R.id.tv_rowDrawerTable_text));
        assertEquals(16, ((ProgressBar) main.findViewById(R.id.pb_drawer_progress_bar)).getProgress());

        tab(main, R.id.tv_history_tab_total_fitness);
        assertTrue(main.findViewById(R.id.tv_history_tab_total_fitness).isSelected());
        ListView all = (ListView) main.findViewById(R.id.lv_history_total_fitness);
        // Five rows: the header plus the four entries checked below, all sorted newest first.
        assertEquals(5, all.getCount());
        assertEquals("4", text(all.getChildAt(0), R.id.history_total_header_actual_duration));
        // The header shows the squats entry's 12.4 kcal as 12.
        assertEquals("12", text(all.getChildAt(0), R.id.history_total_header_actual_calories));
        String[] dates = {"W1/D2 - Mar 5, 2024", "W1/D2 - Mar 4, 2024", "W1/D1 - Mar 3, 2024", "W1/D1 - Mar 2, 2024"};
        for (int i = 0; i < dates.length; i++) {
            assertEquals(dates[i], text(all.getChildAt(i + 1), R.id.history_row_total_tv_workout_date));
        }
        // 20 + 15 squats; the rest entry is not counted.
        assertEquals("35 Squats", text(all.getChildAt(2), R.id.history_row_total_tv_workout_info));
        // Position 4 is the older squats entry, the one with the badge.
        assertEquals("Earned the Squatter Badge!", text(all.getChildAt(4), R.id.history_row_total_tv_badge_info));
    }

    @Test
    public void theLastEntryDeletedLeavesNoRecordsOnBothTabsWhoseLinkOpensTheAppSwitcher() throws Exception {
        loadData();
        didIt(0, 3);
        done(0);
        MainActivity main = openHistory();
        // Row 1 is the only entry, since row 0 is the header.
        answer(row(main, R.id.lv_history_table, 1), DialogInterface.BUTTON_POSITIVE);
        assertTrue(DataManager.sharedInstance().getHistoryArrayFromSharedDataForBundleID("RunC25K").isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_history_no_records).getVisibility());
        // The progress bar is not shown once no records remain.
        assertFalse(main.findViewById(R.id.pb_history_progress_bar).isShown());
        tab(main, R.id.tv_history_tab_total_fitness);
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_total_no_records).getVisibility());
        // The all-apps tab's link opens the right-hand drawer.
        main.findViewById(R.id.history_total_open_app_switch).performClick();
        frames(main, 1000);
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));

        // Opened again on an empty history: no header, the no-records line.
        drawers.closeDrawers();
        frames(main, 1000);
        ListView menu = (ListView) main.findViewById(R.id.lv_navigation_drawer_list);
        // Leaving for item 0 and coming back to item 2 rebuilds the history screen on the now
        // empty history.
        shadowOf(menu).performItemClick(0);
        frames(main, 1000);
        shadowOf(menu).performItemClick(2);
        frames(main, 1000);
        // No header is added when there are no records, and the all-apps header is not built
        // either.
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_history_table)).getHeaderViewsCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_history_no_records).getVisibility());
        assertNull(main.findViewById(R.id.history_total_header_actual_duration));
    }

    @Test
    public void aRouteKeptWithoutDistanceOrCaloriesIsListedOnBothTabsWithoutAMap() throws Exception {
        // Dropping the healthData block leaves an entry with a route but no distance or calories.
        String route = TEN_K.replace("\"healthData\":{\"kilocaloriesBurnedDuringWorkout\":100,\"distanceRunInKilometers\":2.5},", "");
        siblingFile("RunC210K", route);
        // The same entry, relabelled as this app's own.
        siblingFile("RunC25K", route.replace("RunC210K", "RunC25K"));
        loadData();
        done(0);
        MainActivity main = openHistory();
        View own = row(main, R.id.lv_history_table, 1);
        assertEquals("W1/D4 - Feb 1, 2024", text(own, R.id.history_row_tv_workout_date));
        // No more indicator, even with a route, because there is no distance.
        assertEquals(View.GONE, own.findViewById(R.id.history_row_more).getVisibility());
        tab(main, R.id.tv_history_tab_total_fitness);
        // Positions 1 and 2 are the two copies of the entry; 0 is the header.
        for (int position = 1; position <= 2; position++) {
            assertEquals(View.GONE, row(main, R.id.lv_history_total_fitness, position).findViewById(R.id.history_total_row_more).getVisibility());
        }
    }

    @Test
    public void onlyARouteOf10mOrMoreOpensAMapASiblingsFromTheAllAppsTabWhichBackShowsAgain() throws Exception {
        siblingFile("RunC210K", TEN_K);
        loadData();
        done(0);
        // A run with no points, then one whose two points coincide, so its route is 0 m.
        saveRun(0);
        saveRun(1, 30, 30);
        MainActivity main = openHistory();
        for (int position = 1; position <= 2; position++) {
            View entry = row(main, R.id.lv_history_table, position);
            assertEquals(View.GONE, entry.findViewById(R.id.history_row_more).getVisibility());
            // Clicking a row without a map leaves the history fragment in place.
            entry.performClick();
            frames(main, 500);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        }

        tab(main, R.id.tv_history_tab_total_fitness);
        // Position 3: after the header come this app's two runs, saved now, then the older sibling
        // entry.
        View tenK = row(main, R.id.lv_history_total_fitness, 3);
        assertEquals("W1/D4 - Feb 1, 2024", text(tenK, R.id.history_row_total_tv_workout_date));
        tenK.performClick();
        frames(main, 1000);
        assertEquals("2.5", text(main.findViewById(R.id.container), R.id.map_details_distance_count));
        assertEquals("100", text(main.findViewById(R.id.container), R.id.map_details_calories_count));
        // The time comes from the entry's 600 s run activity.
        assertEquals("10:00", text(main.findViewById(R.id.container), R.id.map_details_time_count));
        main.findViewById(R.id.map_fragment_back).performClick();
        frames(main, 1000);
        // Back returns to the all-apps tab it was opened from, with that tab still selected.
        assertTrue(main.findViewById(R.id.lv_history_total_fitness).isShown());
        assertFalse(main.findViewById(R.id.lv_history_table).isShown());
        assertTrue(main.findViewById(R.id.tv_history_tab_total_fitness).isSelected());
        assertFalse(main.findViewById(R.id.tv_history_tab_current_app).isSelected());
    }
}
