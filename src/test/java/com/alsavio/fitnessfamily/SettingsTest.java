/*
 * Exercises the settings list on the main screen. Rows are tapped the way a finger would tap them,
 * and each sound sample the player is asked for is recorded in mClips. rows() lays the ListView
 * out so every row exists as a child, then reads each titled row as "TITLE value"; row() and tap()
 * find rows and segment buttons by their text. The tests compare the rendered rows before and
 * after taps, and the clips heard. They also check that the choices survive endProcess and
 * loadData, and that they set the next workout's cue and scheduled alarms. Further checks cover
 * the level, mail and store rows' launched intents.
 */
package com.alsavio.fitnessfamily;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LevelsSelectionActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /** The raw clips played, by name. */
    private final List<String> mClips = new ArrayList<>();

    @Before
    public void hearClips() {
        // Every data source the shadow media player prepares passes through this provider. Sources
        // for which clip returns null are not recorded. Each source is reported as 500 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String clip = clip(source);
                if (clip != null) {
                    mClips.add(clip);
                }
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    /** The settings screen, reached from the side menu's settings button. */
    private static ListView openSettings(MainActivity main) throws InterruptedException {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer is opened without animation before the settings item is clicked. frames(main,
        // 300) then gives the screen change time to run before the list is looked up.
        main.findViewById(R.id.drawer_item_settings).performClick();
        frames(main, 300);
        return (ListView) main.findViewById(R.id.lv_settingsListView);
    }

    /** Each titled row as "TITLE value", the value being its checked segment or its button. */
    private static List<String> rows(ListView list) {
        // A ListView creates child rows only during layout. Measuring and laying it out at exactly
        // 1080 by 4000 px turns every row that fits in that height into a child the loop can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows whose upper title is hidden are skipped, so they never appear in the result.
            if (row.findViewById(R.id.tv_upper_title).getVisibility() != View.VISIBLE) {
                continue;
            }
            String value = "";
            RadioGroup segment = (RadioGroup) row.findViewById(R.id.rg_segment);
            if (segment.getVisibility() == View.VISIBLE) {
                // Uses the checked button's text. " (off)" is added when the segment's first
                // button is disabled, which is how a dimmed row shows.
                value = " " + ((RadioButton) segment.findViewById(segment.getCheckedRadioButtonId())).getText() + (segment.getChildAt(0).isEnabled() ? "" : " (off)");
            } else if (row.findViewById(R.id.tv_singleButton).getVisibility() == View.VISIBLE) {
                value = " " + text(row, R.id.tv_singleButton);
            }
            rows.add(text(row, R.id.tv_upper_title) + value);
        }
        return rows;
    }

    /** The row titled so. */
    private static View row(ListView list, String title) {
        // Called only for its layout side effect, so the children searched below exist.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_upper_title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // When no row has this title, the test fails with the title as the message.
        throw new AssertionError(title);
    }

    /** A finger's tap on the button labelled so in the row titled so. */
    private static void tap(ListView list, String title, String button) {
        RadioGroup segment = (RadioGroup) row(list, title).findViewById(R.id.rg_segment);
        for (int b = 0; b < segment.getChildCount(); b++) {
            if (((RadioButton) segment.getChildAt(b)).getText().equals(button)) {
                // Taps through touch events rather than performClick, so a disabled segment button
                // ignores the tap as it would on a device.
                touch(segment.getChildAt(b));
                return;
            }
        }
        throw new AssertionError(title + " " + button);
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // The down and up events land on the same point 50 ms apart, so the pair forms a tap
        // rather than a drag or long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click after ACTION_UP; idling the main looper runs that click before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachRowShowsAndChangesItsSettingWhichIsSavedAndCuesTheNextWorkout() throws Exception {
        loadData();
        done(0, 0);
        MainActivity main = startMain().get();
        ListView list = openSettings(main);
        assertEquals(Arrays.asList("SOUNDS ON", "INSTRUCTIONS BOTH", "COACH VOICE FEMALE", "HALFWAY POINT ON", "MOTIVATE ME ON",
                "SELECT LEVEL BEGINNER", "QUESTIONS AND COMMENTS", "RATE THE APP"), rows(list));

        tap(list, "INSTRUCTIONS", "VOICE");
        tap(list, "COACH VOICE", "MALE");
        tap(list, "HALFWAY POINT", "OFF");
        tap(list, "HALFWAY POINT", "ON");
        tap(list, "MOTIVATE ME", "OFF");
        tap(list, "SOUNDS", "OFF");
        tap(list, "SOUNDS", "ON");
        // There are seven taps but four clips. They come in tap order, and the three OFF taps add
        // nothing.
        assertEquals(Arrays.asList("run_run_female", "run_run_male", "run_halfway_male", "run_run_male"), mClips);

        // A new process reads them back, and the next workout cues with them.
        endProcess();
        // A fresh load after endProcess reads the saved settings back from storage.
        loadData();
        mClips.clear();
        assertEquals(Arrays.asList("SOUNDS ON", "INSTRUCTIONS VOICE", "COACH VOICE MALE", "HALFWAY POINT ON", "MOTIVATE ME OFF",
                "SELECT LEVEL BEGINNER", "QUESTIONS AND COMMENTS", "RATE THE APP"), rows(openSettings(startMain().get())));
        main = startMain().get();
        // "Let's go" starts the next screen; startNext brings it up so the workout begins under
        // the reloaded settings.
        main.findViewById(R.id.tv_main_fragment_lets_go).performClick();
        startNext(main);
        runClock(300);
        // With voice-only instructions and the male coach, the workout's first cue is the male
        // warm-up clip.
        assertEquals(Arrays.asList("run_warmup_male"), mClips);
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each scheduled alarm is named by the "AlarmListener" extra of its pending intent.
            // The names are sorted so the comparison does not depend on scheduling order.
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("AlarmListener"));
        }
        Collections.sort(alarms);
        // The halfway timer is scheduled alongside the workout timer because HALFWAY POINT is ON.
        assertEquals(Arrays.asList("halfWayTimer", "workoutTimer"), alarms);
    }

    @Test
    public void beepsDimTheVoiceRowsSoundOffDimsEveryCueRowAndEachSampleIsTheChosenCue() throws Exception {
        loadData();
        done(0);
        ListView list = openSettings(startMain().get());
        tap(list, "INSTRUCTIONS", "BEEP");
        tap(list, "HALFWAY POINT", "OFF");
        tap(list, "HALFWAY POINT", "ON");
        // Beep instructions dim the coach voice and motivate rows but leave halfway enabled.
        assertEquals(Arrays.asList("SOUNDS ON", "INSTRUCTIONS BEEP", "COACH VOICE FEMALE (off)", "HALFWAY POINT ON", "MOTIVATE ME ON (off)",
                "SELECT LEVEL BEGINNER", "QUESTIONS AND COMMENTS"), rows(list));
        tap(list, "SOUNDS", "OFF");
        // A tap on a dimmed row changes nothing.
        tap(list, "COACH VOICE", "MALE");
        tap(list, "INSTRUCTIONS", "VOICE");
        // With sounds off, every cue row shows as dimmed, and neither the MALE tap nor the VOICE
        // tap took effect.
        assertEquals(Arrays.asList("SOUNDS OFF", "INSTRUCTIONS BEEP (off)", "COACH VOICE FEMALE (off)", "HALFWAY POINT ON (off)", "MOTIVATE ME ON (off)",
                "SELECT LEVEL BEGINNER", "QUESTIONS AND COMMENTS"), rows(list));
        AppSettings settings = DataManager.sharedInstance().appSettings;
        // Still 0: the MALE tap on the dimmed row did not change the saved coach gender.
        assertEquals(0, settings.coachGenderType.intValue());
        tap(list, "SOUNDS", "ON");
        tap(list, "INSTRUCTIONS", "BOTH");
        tap(list, "MOTIVATE ME", "OFF");
        tap(list, "MOTIVATE ME", "ON");
        tap(list, "HALFWAY POINT", "OFF");
        tap(list, "HALFWAY POINT", "ON");
        // mClips holds every sample since setup, and each matches the cue chosen at the time. Beep
        // mode plays ding clips, and after BOTH the samples combine dings with the female voice;
        // the OFF taps and the taps while muted add nothing.
        assertEquals(Arrays.asList("run_1ding", "run_halfwayding", "run_1ding", "run_1ding_run_female", "run_feedback5_female",
                "run_3ding_halfway_female"), mClips);
    }

    @Test
    public void theLevelRowOpensTheLevelsAndShowsTheChosenOneAndTheMailAndStoreRowsOpenTheirApps() throws Exception {
        loadData();
        done(0, 0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ListView list = openSettings(main);
        // An item click on the level row starts LevelsSelectionActivity.
        shadowOf(list).performItemClick(list.getPositionForView(row(list, "SELECT LEVEL")));
        assertEquals(LevelsSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The row's own button leads to the levels screen too, and its middle go button picks a
        // level.
        touch(row(list, "SELECT LEVEL").findViewById(R.id.tv_singleButton));
        startNext(main).findViewById(R.id.tv_levelSelectVC_middleGoButton).performClick();
        // Pause and resume refresh the list, so the level row now names the level just chosen.
        controller.pause().resume();
        assertEquals("SELECT LEVEL INTERMEDIATE", rows(list).get(5));
        // A level the plan doesn't have (kept from another plan): the button names none.
        DataManager.sharedInstance().appSettings.currentLevelID = 5;
        controller.pause().resume();
        // An unknown level id leaves the button text empty. The id is set back to 1 so the rows
        // that follow are read in a known state.
        assertEquals("SELECT LEVEL ", rows(list).get(5));
        DataManager.sharedInstance().appSettings.currentLevelID = 1;

        // No mail app: the tap does nothing.
        shadowOf(list).performItemClick(list.getPositionForView(row(list, "QUESTIONS AND COMMENTS")));
        // With no app that handles mail, the click starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Registers a component that handles SENDTO with the mailto scheme. With it present, the
        // same click resolves and starts the mail intent.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        shadowOf(list).performItemClick(list.getPositionForView(row(list, "QUESTIONS AND COMMENTS")));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:", sent.getDataString());
        assertEquals(Arrays.asList("support@workout-coach.example"), Arrays.asList(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Question/comment on 5K Runner (Android)", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with the app and OS version lines; the message argument shows the full
        // text if the check fails.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: 9\nOS version: 35\n"));

        shadowOf(list).performItemClick(list.getPositionForView(row(list, "RATE THE APP")));
        // The store link carries a referrer that differs from the one the rate-us dialog sends.
        assertEquals("market://details?id=com.alsavio.fitnessfamily.RunC25K&referrer=utm_source%3Dsettings_rate_us%26anid%3Dadmob",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
