/*
 * Tests for the workout screen's controls, starting from LET'S GO on the plan: pause and resume,
 * next and previous, the how-to dialog, the lock screen and its hold-to-unlock circle, the exit
 * dialog, rotation, the zero-volume warning, and opening while the service runs. A @Before hook
 * records every MediaPlayer shadow as it is created, so lastClip() can name the latest cue's raw
 * resource. alarmIn() reads the shadow AlarmManager to find a named alarm's remaining time.
 * Because the timers follow the wall clock, some tests sleep for real before runClock() lets the
 * screen update.
 */
package com.alsavio.fitnessfamily;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.WorkoutActivity;
import com.alsavio.fitnessfamily.Helpers.FitnessService;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Views.DialogHowTo;
import com.alsavio.fitnessfamily.Views.GeneralDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workout screen's controls, from LET'S GO on the plan. Its timers run on the wall clock. */
public class WorkoutControlsTest extends AppTest {

    /**
     * Shadows in creation order; JUnit makes a new test instance for each test, so the list starts
     * empty every time.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void listenToPlayers() {
        // The listener is static, so it is set again before each test to feed this instance's
        // list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayers.add(shadow);
            }
        });
    }

    /** The plan at level 1 with the music stream at this volume. */
    private static MainActivity plan(int volume) throws Exception {
        // The volume is set before the plan opens, so the workout screen reads it when it starts;
        // 0 brings up the warning.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        loadData();
        done(0);
        return startMain().get();
    }

    /** LET'S GO: the first workout of level 1 (warm-up 5:00, then run 1:00 and walk 1:30 in turn). */
    private static WorkoutActivity letsGo(MainActivity main) throws Exception {
        main.findViewById(R.id.tv_main_fragment_lets_go).performClick();
        // LET'S GO starts the workout activity, which startNext() builds from the queued intent.
        WorkoutActivity run = startNext(main);
        runClock(1000);
        return run;
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private String lastClip() {
        // The latest player's source resource; with no player created, get(-1) throws.
        int clip = mPlayers.get(mPlayers.size() - 1).getSourceResId();
        // The bare entry name, without type or package, e.g. "run_pausing_female".
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(clip);
    }

    /** Milliseconds until the named alarm, -1 when none is set. */
    private static long alarmIn(String name) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are told apart by the "AlarmListener" string extra in the intent their
            // PendingIntent carries.
            if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("AlarmListener"))) {
                // The trigger time is on the elapsed-realtime clock, so subtracting now gives
                // milliseconds left.
                return alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
            }
        }
        return -1;
    }

    private static String label(WorkoutActivity run, int id) {
        return text(run.getWindow().getDecorView(), id);
    }

    private static int seconds(WorkoutActivity run, int id) {
        String[] time = label(run, id).split(":");
        // Reads "m:ss" labels: "6:00" gives 6 * 60 + 0 = 360 seconds.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    private static String title(WorkoutActivity run) {
        return label(run, R.id.tv_workout_title_activity_time_left);
    }

    private static void tap(WorkoutActivity run, int id) throws Exception {
        run.findViewById(id).performClick();
        // Each tap is followed by 500 ms of clock, so the screen has reacted before the checks.
        runClock(500);
    }

    private static void dialogButton(int id) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        runClock(300);
    }

    private static String dialogTitle() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_custom_dialog_title);
    }

    /** Back, then END WORKOUT in the dialog it asks. */
    private static void exit(WorkoutActivity run) throws Exception {
        run.onBackPressed();
        runClock(300);
        assertEquals("END WORKOUT?", dialogTitle());
        dialogButton(R.id.b_custom_dialog_ok);
    }

    /** A finger down on the lock screen's unlock circle, held for the given time, then up. */
    private static void hold(WorkoutActivity run, int millis) throws Exception {
        View circle = run.findViewById(R.id.lock_screen_unlock_circle);
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t, so they form one gesture; 48, 48 is inside the circle.
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 48, 48, 0));
        runClock(millis);
        // The up event's time is t + millis, the same length the clock ran while the finger was
        // down.
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 48, 48, 0));
        runClock(1000);
    }

    @Test
    public void pauseSkipLockAndExit() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        // With the volume at 5, no dialog has been shown at all.
        assertNull("no volume warning with the sound up", ShadowDialog.getLatestDialog());
        assertTrue(title(run).startsWith("WARMUP "));

        tap(run, R.id.tv_workout_activity_pause);
        assertEquals("GO", label(run, R.id.tv_workout_activity_pause));
        assertEquals("run_pausing_female", lastClip());
        // Next is disabled while paused.
        assertFalse(run.findViewById(R.id.ib_workout_activity_next).isEnabled());
        // Pausing cancels the interval's alarm.
        assertEquals(-1, alarmIn("workoutTimer"));
        tap(run, R.id.tv_workout_activity_pause);
        assertEquals("PAUSE", label(run, R.id.tv_workout_activity_pause));
        assertEquals("run_resuming_female", lastClip());

        // Next skips the rest of the warm-up.
        tap(run, R.id.ib_workout_activity_next);
        assertTrue(title(run).startsWith("RUN "));
        assertEquals("NEXT:\nWALK", label(run, R.id.tv_workout_activity_next));
        assertEquals("1:30", label(run, R.id.tv_workout_activity_next_time_interval));
        assertEquals("run_1ding_run_female", lastClip());
        // Each cue's player is let go for the next one's.
        for (ShadowMediaPlayer earlier : mPlayers.subList(0, mPlayers.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, earlier.getState());
        }
        tap(run, R.id.ib_workout_activity_next);
        assertTrue(title(run).startsWith("WALK 1:"));
        assertEquals("NEXT:\nRUN", label(run, R.id.tv_workout_activity_next));
        // At the walk: warm-up 5:00 plus run 1:00 gives 6:00 since start, and 24:00 still left
        // makes 30 minutes in all.
        assertEquals(6 * 60, seconds(run, R.id.tv_workout_activity_since_start));
        assertEquals(24 * 60, seconds(run, R.id.tv_workout_activity_total_time_left));
        // The walk lasts 90 s, so more than 85 s left means its alarm was just set.
        assertTrue(alarmIn("workoutTimer") > 85000);

        tap(run, R.id.tv_workout_activity_show_me);
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo instanceof DialogHowTo);
        assertEquals("Walk to catch your breath before the next run.", text(howTo.getWindow().getDecorView(), R.id.tv_dialog_how_to_description));
        howTo.dismiss();

        tap(run, R.id.ib_activity_workout_lock);
        View lock = run.findViewById(R.id.workout_lock_screen);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("WALK", text(lock, R.id.tv_lock_screen_top_label));
        // 1500 ms is long enough to unlock.
        hold(run, 1500);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, run.findViewById(R.id.fl_workout_screen_root_view).getVisibility());

        tap(run, R.id.iv_toolbar_exit);
        assertEquals("END WORKOUT?", dialogTitle());
        dialogButton(R.id.b_custom_dialog_ok);
        assertTrue(run.isFinishing());
        // Ending the workout cancels its alarm.
        assertEquals(-1, alarmIn("workoutTimer"));
    }

    @Test
    public void prevRestartsTheIntervalAndGoesBackOnlyNearItsStart() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        tap(run, R.id.ib_workout_activity_prev);
        // On the first interval, prev starts it over at its full 5:00 rather than stepping back.
        assertEquals("on the first interval it starts again", "WARMUP 5:00", title(run));
        assertEquals(0, seconds(run, R.id.tv_workout_activity_since_start));

        tap(run, R.id.ib_workout_activity_next);
        tap(run, R.id.ib_workout_activity_next);
        // A real 2.5 s into the walk, still near its start, so prev below restarts the walk
        // instead of going back.
        Thread.sleep(2500);
        tap(run, R.id.ib_workout_activity_prev);
        // The walk is back at its full 1:30.
        assertEquals("WALK 1:30", title(run));
        assertEquals(6 * 60, seconds(run, R.id.tv_workout_activity_since_start));
        // Restarted, so almost all of its 90 s remain.
        assertTrue(alarmIn("workoutTimer") > 89000);
        // Straight after the restart, prev steps back to the run.
        tap(run, R.id.ib_workout_activity_prev);
        assertEquals("RUN 1:00", title(run));
        assertEquals("NEXT:\nWALK", label(run, R.id.tv_workout_activity_next));
        // The run starts after the 5:00 warm-up.
        assertEquals(5 * 60, seconds(run, R.id.tv_workout_activity_since_start));
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOnFromThere() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        // A real 2 s passes, so time since start moves past 0.
        Thread.sleep(2000);
        runClock(300);
        int since = seconds(run, R.id.tv_workout_activity_since_start);
        tap(run, R.id.tv_workout_activity_pause);
        // Pausing also cancels the half-way alarm.
        assertEquals(-1, alarmIn("halfWayTimer"));
        Thread.sleep(2500);
        runClock(300);
        // A real 2.5 s while paused leaves the time since start unchanged.
        assertEquals(since, seconds(run, R.id.tv_workout_activity_since_start));

        tap(run, R.id.tv_workout_activity_pause);
        // Resuming adds at most one second.
        assertTrue(seconds(run, R.id.tv_workout_activity_since_start) - since <= 1);
        // The warm-up's alarm: what was left of its 300 s when paused (less the 500 ms run since).
        assertEquals(300000 - since * 1000 - 1000, alarmIn("workoutTimer"), 600);
        assertTrue(alarmIn("halfWayTimer") > 0);
    }

    @Test
    public void lockedScreenIgnoresBackAndAnEarlyRelease() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        // Frames come only as the clock runs, so a finger held 500 ms fills the circle for 500 ms.
        ShadowChoreographer.setPaused(true);
        tap(run, R.id.ib_activity_workout_lock);
        // While locked, back opens no dialog and does not finish.
        run.onBackPressed();
        runClock(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(run.isFinishing());

        // 500 ms is too short: the lock screen stays and the workout view stays GONE.
        hold(run, 500);
        assertEquals(View.VISIBLE, run.findViewById(R.id.workout_lock_screen).getVisibility());
        assertEquals(View.GONE, run.findViewById(R.id.fl_workout_screen_root_view).getVisibility());
        hold(run, 1500);
        // After 1500 ms the workout view is back at once, while the lock screen is GONE only after
        // another second of clock.
        assertEquals(View.VISIBLE, run.findViewById(R.id.fl_workout_screen_root_view).getVisibility());
        runClock(1000);
        assertEquals(View.GONE, run.findViewById(R.id.workout_lock_screen).getVisibility());
    }

    @Test
    public void rotateTurnsTheScreenOnlyWithAutoRotateOn() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        int orientation = run.getRequestedOrientation();
        // Auto-rotate is still off, so the tap only shows the "Oops.." dialog.
        tap(run, R.id.iv_toolbar_rotate);
        assertEquals("Oops..", dialogTitle());
        assertEquals(orientation, run.getRequestedOrientation());

        // Turns the system auto-rotate setting on.
        Settings.System.putInt(run.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        tap(run, R.id.iv_toolbar_rotate);
        // Each tap then flips between reverse portrait and portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, run.getRequestedOrientation());
        tap(run, R.id.iv_toolbar_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.getRequestedOrientation());
    }

    @Test
    public void zeroVolumeWarnsUntilDontShowAgain() throws Exception {
        MainActivity main = plan(0);
        WorkoutActivity first = letsGo(main);
        // At volume 0 the warning dialog opens as the workout starts.
        assertEquals("AWESOME RUNNER", dialogTitle());
        // A plain OK does not save an opt-out, so the next workout warns again.
        dialogButton(R.id.b_custom_dialog_ok);
        exit(first);
        WorkoutActivity second = letsGo(main);
        assertEquals("warned again after a plain OK", "AWESOME RUNNER", dialogTitle());
        assertEquals("Got it, don't show again", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_custom_dialog_cancel));
        dialogButton(R.id.tv_custom_dialog_cancel);
        // The dialog's cancel button saves the opt-out under this preference key.
        assertTrue(FitnessUtils.getSharedPreferences().getBoolean("UserDisableSilentModeAlert", false));

        exit(second);
        letsGo(main);
        // The latest dialog is still one from earlier, no longer showing, so no new warning
        // opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitAsksFirstAndCancelKeepsRunning() throws Exception {
        WorkoutActivity run = letsGo(plan(5));
        run.onBackPressed();
        runClock(300);
        GeneralDialog ask = (GeneralDialog) ShadowDialog.getLatestDialog();
        assertEquals("END WORKOUT?", dialogTitle());
        // Cancel on the exit dialog keeps the workout going.
        dialogButton(R.id.tv_custom_dialog_cancel);
        assertFalse(ask.isShowing());
        assertFalse(run.isFinishing());
        assertTrue(alarmIn("workoutTimer") > 0);
        // The workout's pending history stays while it runs.
        assertTrue(DataManager.sharedInstance().getPendingHistory() != null);

        exit(run);
        assertTrue(run.isFinishing());
        assertEquals(-1, alarmIn("workoutTimer"));
        assertEquals(-1, alarmIn("halfWayTimer"));
        // Ending the workout drops its pending history and both alarms.
        assertNull(DataManager.sharedInstance().getPendingHistory());
        // The stored start time is reset to 0, not removed; the -1 default would show it missing.
        assertEquals(0, FitnessUtils.getSharedPreferences().getLong("key_for_workout_start_time_in_milliseconds", -1));
    }

    @Test
    public void openedWhileTheServiceRunsTheScreenSetsNothingUpAndStillStopsTheServiceWhenClosed() throws Exception {
        loadData();
        // The extra says the workout service is already active.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutActivity.class).putExtra("fitness.service.workout.is.active", true);
        // The full lifecycle, through destroy, with no step in between.
        Robolectric.buildActivity(WorkoutActivity.class, intent).setup().pause().stop().destroy();
        // Destroying the screen still stops the fitness service, though it set nothing up.
        assertEquals(FitnessService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

