/*
 * Drives whole workouts under Robolectric: tapping the main screen's lets-go view, then moving the
 * shadow clock and firing alarms one at a time, while checking the workout screen's text, the
 * sound clips asked for, the alarms still scheduled, wake locks and the saved history. The @Before
 * hook turns on automatic alarm firing and logs every clip with its time since mStart, so mClips
 * becomes a timeline the tests compare by index. letsGo resets mStart, so clip times and clockTo
 * targets count from the latest start. A test that runs twice clears mClips between the runs.
 */
package com.alsavio.fitnessfamily;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.EndWorkoutActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.WorkoutActivity;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.RunningActivityLocation;
import com.alsavio.fitnessfamily.Managers.usermanager.F22User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkoutRunTest extends AppTest {

    /** The clips played, as "seconds since LET'S GO, raw clip name". */
    private final List<String> mClips = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The elapsedRealtime of the latest letsGo; clockTo and the clip log both measure from it.
     */
    private long mStart;

    @Before
    public void hearClipsAndLetAlarmsGoOff() throws Exception {
        // Lets scheduled alarms fire by themselves as the shadow clock passes their trigger times.
        ShadowAlarmManager.setAutoSchedule(true);
        // The provider is asked about every data source a shadow MediaPlayer is given, so it
        // serves as a hook that sees each clip the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Sources that clip(...) gives no name for are not logged.
                String clip = clip(source);
                if (clip != null) {
                    // For example, mStart 2000 ms and a clip asked for at 452500 ms is logged as
                    // "450 run_1ding_run_female".
                    mClips.add((SystemClock.elapsedRealtime() - mStart) / 1000 + " " + clip);
                }
                // Each clip is reported as 500 ms long with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    private WorkoutActivity letsGo(MainActivity main) throws Exception {
        // The origin is set before the click, so the workout's first cue is logged at second 0.
        mStart = SystemClock.elapsedRealtime();
        main.findViewById(R.id.tv_main_fragment_lets_go).performClick();
        WorkoutActivity run = startNext(main);
        runClock(300);
        return run;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Fires alarms one after another until the workout activity is finishing; every interval
     * change, cue and the end are reached this way.
     */
    private static void runToTheEnd(WorkoutActivity run) throws Exception {
        while (!run.isFinishing()) {
            nextAlarm();
        }
    }

    private void clockTo(int seconds) {
        // Moves the clock to an absolute time since mStart. For example, with mStart 1000 ms and
        // the clock now at 5000 ms, clockTo(10) idles 6000 ms and lands at 11000 ms.
        ShadowLooper.idleMainLooper(mStart + seconds * 1000L - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
    }

    /** Title, total left, next interval and its time, time since start. */
    private static String screen(WorkoutActivity run) {
        View screen = run.getWindow().getDecorView();
        // The next-interval view holds "NEXT:" and a line break before the interval name, so a
        // screen reads like "RUN 1:00 | 25:00 | NEXT:\nWALK 1:30 | 5:00".
        return text(screen, R.id.tv_workout_title_activity_time_left) + " | " + text(screen, R.id.tv_workout_activity_total_time_left)
                + " | " + text(screen, R.id.tv_workout_activity_next) + " " + text(screen, R.id.tv_workout_activity_next_time_interval)
                + " | " + text(screen, R.id.tv_workout_activity_since_start);
    }

    private static String route(HistoryData entry) {
        String route = "";
        // Needs a non-null point array. Each point adds its type and latitude followed by ", ", so
        // the string ends with a trailing separator.
        for (RunningActivityLocation point : entry.runLocationPointsArray) {
            route += point.getActivityType() + " " + point.getLocation().getLatitude() + ", ";
        }
        return route;
    }

    @Test
    public void letsGoRunsWorkoutOneIntervalPerAlarmWithItsCuesAndSavesTheRouteAndOpensTheEnd() throws Exception {
        loadData();
        done(0);
        F22User.SharedPreferenceHealthData.setWeight(70);
        MainActivity main = startMain().get();
        WorkoutActivity run = letsGo(main);
        assertEquals(0, run.getIntent().getIntExtra("extraKeyWorkoutActivity", -1));
        String start = screen(run);
        // The pattern accepts a countdown that has already moved a few seconds while the first
        // interval, WARMUP of 5:00, is on screen.
        String ticking = "WARMUP (5:00|4:5\\d) \\| (30:00|29:5\\d) \\| NEXT:\nRUN 1:00 \\| 0:0\\d";
        assertTrue(start, start.matches(ticking));
        // After a real one-second sleep the text must still fit the pattern but differ from the
        // first reading, so the countdown keeps updating.
        Thread.sleep(1000);
        runClock(200);
        assertTrue(screen(run), screen(run).matches(ticking) && !screen(run).equals(start));

        // A warm-up fix at 270 s, then the alarm at 300 s starts RUN: 30:00 minus the 5:00 warm-up
        // leaves 25:00.
        clockTo(270);
        fix(30.0000);
        nextAlarm();
        assertEquals("RUN 1:00 | 25:00 | NEXT:\nWALK 1:30 | 5:00", screen(run));
        fix(30.0008);
        clockTo(330);
        fix(30.0016);
        nextAlarm();
        // RUN lasts 1:00, so the next alarm at 360 s starts WALK with 24:00 left and 6:00 since
        // the start.
        assertEquals("WALK 1:30 | 24:00 | NEXT:\nRUN 1:00 | 6:00", screen(run));
        runToTheEnd(run);

        // The walk starts at 360 s and lasts 1:30, so the next run cue comes at 450 s. The first
        // feedback clip plays in between, at 420 s.
        assertEquals(Arrays.asList("0 run_1ding_warmup_female", "300 run_1ding_run_female", "360 run_3ding_walk_female",
                "420 run_feedback1_female", "450 run_1ding_run_female"), mClips.subList(0, 5));
        assertEquals(Arrays.asList("900 run_1ding_run_female", "910 run_3ding_halfway_female", "960 run_3ding_walk_female"),
                mClips.subList(10, 13));
        assertEquals(Arrays.asList("1260 run_3ding_walk_female", "1320 run_feedback2_female", "1350 run_1ding_run_female"),
                mClips.subList(16, 19));
        assertEquals("1500 run_3ding_cooldown_female", mClips.get(20));
        // Any of the three done clips is accepted as the final cue at 30:00.
        assertTrue(mClips.get(21), mClips.get(21).matches("1800 run_done[012]_female"));
        // With the default settings a 30-minute workout asks for exactly 22 clips.
        assertEquals(22, mClips.size());

        EndWorkoutActivity end = startNext(run);
        String historyID = end.getIntent().getStringExtra("extraKeyWorkoutActivity");
        // The end screen gets the ID of the first history entry of this bundle.
        assertEquals(historyID, DataManager.sharedInstance().getHistoryArrayThisBundle(true).get(0).historyID);
        // A fresh process reads the entry back from its file.
        endProcess();
        loadData();
        HistoryData entry = DataManager.sharedInstance().getHistoryDataForHistoryID(historyID);
        assertEquals(0, entry.workoutID);
        assertEquals("Warmup 30.0, Run 30.0008, Run 30.0016, ", route(entry));
        // Latitude 30.0000 to 30.0016 is two steps of 0.0008°, about 89 m each, since one degree
        // of latitude is about 111.2 km. The calorie check below is twice the 6.0 kcal worked out
        // for one 30 s step.
        assertEquals(0.178, entry.healthData.distanceRunInKilometers, 0.001);
        // 89 m in 30 s is 10.7 km/h, a medium run (700 kcal/h): 5.83 kcal, times 72/70 for 70 kg.
        assertEquals(12.0, entry.healthData.kilocaloriesBurnedDuringWorkout, 0.01);
        // Finishing workout 0 records it as the last workout.
        assertEquals(0, DataManager.sharedInstance().appSettings.lastWorkoutID.intValue());
    }

    @Test
    public void theWakeLockAnAlarmTakesIsLetGo10SecondsAfterItsWork() throws Exception {
        loadData();
        done(0);
        letsGo(startMain().get());
        nextAlarm();
        // The lock taken for the alarm just fired; the two idles pin its release between 9 s and
        // 10 s after that work.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(lock.isHeld());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(lock.isHeld());
    }

    @Test
    public void theCoachsVoiceAndTypeNameEachCueAndTheLevelsLastWorkoutEndsTheProgram() throws Exception {
        loadData();
        done(0);
        AppSettings settings = DataManager.sharedInstance().appSettings;
        // Workout 3 is set as both the current and the last workout, so its finish plays the
        // program-complete clip at 1860 s instead of a done clip.
        settings.lastWorkoutID = 3;
        settings.currentWorkoutID = 3;
        settings.coachingSoundType = FitnessConsts.SoundType.SoundTypeVoice.ordinal();
        settings.coachGenderType = FitnessConsts.CoachGenderType.CoachGenderTypeMale.ordinal();
        MainActivity main = startMain().get();
        runToTheEnd(letsGo(main));
        // In this workout RUN lasts 90 s (300 to 390 s), and the whole workout runs 31 minutes.
        assertEquals(Arrays.asList("0 run_warmup_male", "300 run_run_male", "390 run_walk_male", "450 run_feedback1_male"),
                mClips.subList(0, 4));
        assertEquals(Arrays.asList("930 run_run_male", "940 run_halfway_male", "1020 run_walk_male"), mClips.subList(8, 11));
        assertEquals(Arrays.asList("1560 run_cooldown_male", "1860 run_completerunprogram_male"), mClips.subList(16, 18));

        // Beeps only: no voice, no gender, except for the motivation messages.
        settings.coachingSoundType = FitnessConsts.SoundType.SoundTypeBip.ordinal();
        // The same AppSettings object is changed, so the second start on the same main screen
        // plays beeps.
        mClips.clear();
        runToTheEnd(letsGo(main));
        // Interval cues lose both voice and gender, but the feedback clip keeps its male voice.
        assertEquals(Arrays.asList("0 run_1ding", "300 run_1ding", "390 run_3ding", "450 run_feedback1_male"),
                mClips.subList(0, 4));
        assertEquals("940 run_halfwayding", mClips.get(9));
        assertEquals("1860 run_3ding", mClips.get(17));
    }

    @Test
    public void withSoundOffOnlyTheMotivationSpeaksAndWithHalfwayOffNoHalfwayAlarmIsSet() throws Exception {
        loadData();
        done(0);
        DataManager.sharedInstance().appSettings.isSoundEnabled = false;
        DataManager.sharedInstance().appSettings.isHalfwaySoundEnabled = false;
        MainActivity main = startMain().get();
        WorkoutActivity run = letsGo(main);
        List<String> names = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Each scheduled alarm's PendingIntent carries its handler's name in the
            // "AlarmListener" extra. The names are sorted so the check does not depend on
            // scheduling order.
            names.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("AlarmListener"));
        }
        Collections.sort(names);
        // With halfway off, no halfway alarm is in the list, and the timer and both feedback
        // alarms stay scheduled.
        assertEquals(Arrays.asList("Feedback1", "Feedback2", "workoutTimer"), names);
        for (int interval = 0; interval < 4; interval++) {
            nextAlarm();
        }
        // Four alarms cover the warm-up (5:00), a run (1:00) and a walk (1:30), so the workout is
        // 7:30 in with 22:30 left.
        assertEquals("RUN 1:00 | 22:30 | NEXT:\nWALK 1:30 | 7:30", screen(run));
        // With sound off, interval cues play nothing and only the feedback clip is heard.
        assertEquals(Collections.singletonList("420 run_feedback1_female"), mClips);
    }

    @Test
    public void aSecondRunInTheSameProcessRecordsOnlyItsOwnFixesAndTheirWholeDistance() throws Exception {
        loadData();
        done(0);
        F22User.SharedPreferenceHealthData.setWeight(70);
        MainActivity main = startMain().get();
        // A first run indoors: no fix, no route; the GPS stays on after it.
        runToTheEnd(letsGo(main));
        // A fix on the end screen, when no interval runs, is no part of any route.
        fix(30.1);
        // The location list is checked right after the out-of-workout fix, before the second run
        // starts.
        assertTrue(GPSManager.sharedInstance().getRunningActivityLocationArray().isEmpty());

        WorkoutActivity run = letsGo(main);
        clockTo(10);
        fix(30.0000);
        clockTo(40);
        fix(30.0008);
        clockTo(70);
        fix(30.0016);
        runToTheEnd(run);
        HistoryData first = DataManager.sharedInstance().getHistoryArrayThisBundle(true).get(0);
        // The indoor first run is saved with no health data and no route.
        assertNull(first.healthData);
        assertNull(first.runLocationPointsArray);
        HistoryData second = DataManager.sharedInstance().getHistoryArrayThisBundle(true).get(1);
        // Each fix comes twice (the first run's listener is still registered): same points, no length.
        assertEquals("Warmup 30.0, Warmup 30.0, Warmup 30.0008, Warmup 30.0008, Warmup 30.0016, Warmup 30.0016, ", route(second));
        // Doubled points at the same place add no length, so the distance equals the single-fix
        // case.
        assertEquals(0.178, second.healthData.distanceRunInKilometers, 0.001);
        // 10.7 km/h walking fast in the warm-up: 740 kcal/h for 60 s, times 72/70.
        assertEquals(12.69, second.healthData.kilocaloriesBurnedDuringWorkout, 0.01);
    }

    @Test
    public void aWorkoutInterruptedOnItsScreenIsNotSavedInPlaceOfTheNextOneRun() throws Exception {
        loadData();
        done(0);
        ActivityController<MainActivity> main = startMain();
        // The click starts a workout whose activity is built from the next started intent, while
        // the main screen is paused and stopped behind it.
        main.get().findViewById(R.id.tv_main_fragment_lets_go).performClick();
        ActivityController<WorkoutActivity> first = Robolectric.buildActivity(WorkoutActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop();
        nextAlarm();
        // Android destroys the workout screen (no exit, no end); the plan screen comes back.
        first.pause().stop().destroy();
        main.restart().start().resume();
        runClock(1000);
        // Once the plan screen is back, no alarm of the dropped workout is left.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        RecyclerView scroller = (RecyclerView) main.get().findViewById(R.id.scroller1);
        // Taps the middle of the second cell with a synthetic down and up, which picks workout 1
        // before the next lets-go.
        View cell = scroller.getLayoutManager().findViewByPosition(1);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(main.get(), 1500);
        WorkoutActivity run = letsGo(main.get());
        assertEquals(1, run.getIntent().getIntExtra("extraKeyWorkoutActivity", -1));
        runToTheEnd(run);

        endProcess();
        loadData();
        ArrayList<HistoryData> history = DataManager.sharedInstance().getHistoryArrayThisBundle(true);
        // Only the completed workout 1 is in history after a fresh load; the interrupted workout 0
        // left no entry.
        assertEquals(1, history.size());
        assertEquals(1, history.get(0).workoutID);
        assertEquals(1, DataManager.sharedInstance().appSettings.lastWorkoutID.intValue());
    }
}
