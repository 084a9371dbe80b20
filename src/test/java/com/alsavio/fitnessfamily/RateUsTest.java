/*
 * Drives the rate-us prompt through whole workout cycles. Each end() saves a history entry and
 * opens a fresh end screen, and shown() reports whether that cycle raised a new RateUsDialog. A
 * test first seeds the cached "RateUs" configuration through configureAndLoad, then counts silent
 * and prompting cycles with noPrompt and prompt. It taps through the dialog's screens and checks
 * the stored UserData, the launched store or mail intent and the logged analytics events.
 * mLastPrompt carries over between cycles so a dialog already counted is not counted again, and
 * hoursLater moves the wall clock past day-based windows.
 */
package com.alsavio.fitnessfamily;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.EndWorkoutActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.RateUs.UserData;
import com.alsavio.fitnessfamily.Views.RateUsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RateUsTest extends AppTest {

    /**
     * The dialog shown() last returned. ShadowDialog.getLatestDialog keeps returning it on later
     * cycles, so comparing against it tells a new prompt from an old one.
     */
    private Dialog mLastPrompt;
    /**
     * The end screen opened by the latest end(). Tests read its next started activity to see which
     * store or mail intent a tap launched.
     */
    private EndWorkoutActivity mEnd;

    /** On a device android.text.format.Time and System.currentTimeMillis read one clock; Robolectric's starts at 0. */
    @Before
    public void wallClock() {
        // Copies the JVM's real time into SystemClock so both clocks agree before any cycle runs.
        // Later hoursLater calls step forward from this base.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The cached remote configuration with these RateUs values (key, value, ...), loaded as the splash does. */
    private static void configureAndLoad(Object... rateUsValues) throws Exception {
        cacheConfiguration("RateUs", rateUsValues);
        loadData();
    }

    /** A workout saved as WorkoutActivity saves it, then a fresh end screen as it opens it: one cycle. */
    private void end() throws Exception {
        DataManager data = DataManager.sharedInstance();
        // Builds the history from workout 0 of the "RunC25K" plan, with null as the second
        // argument.
        HistoryData history = new HistoryData(data.getWorkoutInfoByWorkoutID(0, "RunC25K"), null);
        data.setPendingHistory(history);
        // The id is the current time in milliseconds, as text. It is set before savePendingHistory
        // and then handed to the end screen as "extraKeyWorkoutActivity", so the screen opens this
        // saved entry.
        history.historyID = String.valueOf(System.currentTimeMillis());
        data.savePendingHistory();
        mEnd = Robolectric.buildActivity(EndWorkoutActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EndWorkoutActivity.class).putExtra("extraKeyWorkoutActivity", history.historyID)).setup().get();
        // Runs 600 ms of clock after setup, so that work the end screen schedules has run before
        // shown() judges the cycle.
        runClock(600);
    }

    /** The rate-us dialog this cycle showed, or null. */
    private Dialog shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Null covers three cases: no dialog yet, the same dialog an earlier cycle already
        // returned, or a dialog that is no longer showing.
        if (latest == null || latest == mLastPrompt || !latest.isShowing()) {
            return null;
        }
        // Any new showing dialog in a cycle must be the rate-us dialog; a dialog of another type
        // fails the test here.
        assertTrue(latest instanceof RateUsDialog);
        // Remembered so that the next cycle returns null unless a different dialog appears.
        mLastPrompt = latest;
        return latest;
    }

    /** Cycles that show no prompt. */
    private void noPrompt(int cycles) throws Exception {
        for (int i = 0; i < cycles; i++) {
            end();
            assertNull(shown());
        }
    }

    /** A cycle that shows the prompt. */
    private Dialog prompt() throws Exception {
        end();
        Dialog dialog = shown();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Clicks the view with this id inside the dialog, then runs 1500 ms of clock so the screen
     * change or dismissal has happened before the next assertion.
     */
    private static void tap(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        runClock(1500);
    }

    /**
     * Joins the names of whichever of the three sub-views are visible. With exactly one visible
     * the result is "smiles", "rate" or "feedback"; two visible would give, for example,
     * "smilesrate".
     */
    private static String screens(Dialog dialog) {
        return (dialog.findViewById(R.id.ll_rate_us_smiles_view).getVisibility() == View.VISIBLE ? "smiles" : "")
                + (dialog.findViewById(R.id.ll_rate_us_rate_view).getVisibility() == View.VISIBLE ? "rate" : "")
                + (dialog.findViewById(R.id.ll_rate_us_feedback_view).getVisibility() == View.VISIBLE ? "feedback" : "");
    }

    /** The "RateUs" analytics events sent since the last call. */
    private static List<String> rateUsEvents() {
        List<String> events = new ArrayList<>();
        // Events are read back from the log under the analytics tag. Only lines containing " track
        // RateUs " are kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mixpanel")) {
            if (item.msg.contains(" track RateUs ")) {
                events.add(item.msg);
            }
        }
        // Clearing the log makes each call return only what came after the previous call. Some
        // tests call it just to discard earlier events.
        ShadowLog.clear();
        return events;
    }

    private static void hoursLater(int hours) {
        // The long multiplier keeps the product in long arithmetic. 25 hours is 90,000,000 ms and
        // would fit in an int, but 600 hours is 2,160,000,000 ms, which would overflow an int.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + hours * 3600000L);
    }

    @Test
    public void aHappyUserRatesOnTheStoreAfterTheRampUpAndIsNotAskedAgainThisVersion() throws Exception {
        // With these values the first cycle stays silent and the second shows the smiles screen,
        // as the next two lines assert.
        configureAndLoad("NUM_CYCLES_RAMP_UP_FOR_NEW_USERS", 2, "NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS", 1);
        noPrompt(1);
        Dialog dialog = prompt();
        assertEquals("smiles", screens(dialog));
        assertEquals("How do you like 5K Runner\nso far?", text(dialog.getWindow().getDecorView(), R.id.tv_rate_us_smiles_subtitle));

        tap(dialog, R.id.ib_rate_us_smiles_positive_rate);
        assertEquals("rate", screens(dialog));
        tap(dialog, R.id.tv_rate_us_rate_view_button);

        assertFalse(dialog.isShowing());
        Intent store = shadowOf(mEnd).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alsavio.fitnessfamily.RunC25K&referrer=utm_source%3Drate_us%26anid%3Dadmob", store.getDataString());
        // Rating on the store records 9 as the last rated version; after that, the next two cycles
        // stay silent.
        assertEquals(9, new UserData().getLastRatedVersionNumber());
        noPrompt(2);
    }

    @Test
    public void feedbackAndDontAskWaitOutTheDaysWindowUntilTheDontShowCounterEndsThePrompts() throws Exception {
        configureAndLoad("NUM_CYCLES_RAMP_UP_FOR_NEW_USERS", 1, "NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS", 2, "DONT_SHOW_DAYS_LIMIT", 1);
        Dialog dialog = prompt();
        // Discards the events logged up to the prompt, so the next read holds only the event from
        // the frown tap.
        rateUsEvents();
        tap(dialog, R.id.ib_rate_us_smiles_negative_rate);
        assertEquals("feedback", screens(dialog));
        List<String> events = rateUsEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("\"RateUs_Screen_1\":\"WhatDoYouThinkFrown\""));

        tap(dialog, R.id.tv_rate_us_feedback_view_btn_yes);
        // The mail intent arrives wrapped in a chooser; the mail intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(mEnd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@support.example", mail.getData().getSchemeSpecificPart());
        assertEquals("feedback on 1.12 Pro", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("app version: 1.12 \n\rAndroid version: 15\n\rdevice type: " + Build.MODEL));
        // Sending feedback raises the don't-show counter to 1, and the cycle right after it stays
        // silent.
        assertEquals(1, new UserData().getDontShowCounter());
        noPrompt(1);
        // Suppressed cycles do not count: the second cycle after the window shows it.
        hoursLater(25);
        noPrompt(1);
        dialog = prompt();
        tap(dialog, R.id.ib_rate_us_smiles_positive_rate);
        // A positive smile followed by "ask me later" closes the dialog. The prompt after the next
        // silent cycle then opens directly on the rate screen.
        tap(dialog, R.id.tv_rate_us_smiles_ask_me_later);
        assertFalse(dialog.isShowing());

        noPrompt(1);
        dialog = prompt();
        assertEquals("rate", screens(dialog));
        rateUsEvents();
        // "Don't ask me" on the rate screen logs RateItDontAsk and raises the counter to 2. After
        // that, even 50 hours later, past the one-day window, two more cycles stay silent.
        tap(dialog, R.id.tv_rate_us_smiles_dont_ask_me);
        assertTrue(rateUsEvents().get(0).contains("\"RateUs_Screen_2\":\"RateItDontAsk\""));
        assertEquals(2, new UserData().getDontShowCounter());
        hoursLater(50);
        noPrompt(2);
    }

    @Test
    public void askMeLaterAsksAgainOnTheSmilesAndNoAfterFeedbackNeverAsksAgain() throws Exception {
        configureAndLoad("NUM_CYCLES_RAMP_UP_FOR_NEW_USERS", 1, "NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS", 1);
        tap(prompt(), R.id.tv_rate_us_smiles_ask_me_later);
        Dialog dialog = prompt();
        assertEquals("smiles", screens(dialog));
        tap(dialog, R.id.ib_rate_us_smiles_neutral_rate);
        assertEquals("feedback", screens(dialog));
        // "No" on the feedback screen reached through the neutral smile closes the dialog and sets
        // the never-show flag.
        tap(dialog, R.id.tv_rate_us_feedback_view_btn_no);
        assertFalse(dialog.isShowing());
        assertTrue(new UserData().isNeverShow());
        noPrompt(2);
    }

    @Test
    public void aUserWhoRatedThePreviousVersionIsAskedOnTheSmilesAfterTheDefaultCountOfAMissingValue() throws Exception {
        // As the previous version left them: rated it, then "ask me later" on its rate screen.
        UserData user = new UserData();
        // Seeds UserData directly before any load: version 8 was both the last app version and the
        // last rated version, and the rate screen was left pending.
        user.setLastAppVerNum(8);
        user.setLastRatedVersionNumber(8);
        user.setDidFinishRampUp(true);
        user.setStartWithRateScreen(true);
        // The ramp-up count is left out of the configuration. With it missing, two cycles pass
        // silently, and the third opens on the smiles screen despite the stored rate-screen flag.
        configureAndLoad("NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS", 1);
        noPrompt(2);
        Dialog dialog = prompt();
        assertEquals("smiles", screens(dialog));
        rateUsEvents();
        tap(dialog, R.id.tv_rate_us_smiles_ask_me_later);
        // The first event after the tap reports the user's initial state as having rated before.
        assertTrue(rateUsEvents().get(0).contains("\"User_Initial_State\":\"UserGaveRatingBefore\""));
    }
}
