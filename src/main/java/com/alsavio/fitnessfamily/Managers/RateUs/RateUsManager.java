/*
 * Decides on each call whether to show a rate-the-app dialog, then handles the buttons pressed in
 * it. alertRateUs bumps the launch counters, takes thresholds from a remote configuration with
 * built-in defaults, and passes through a chain of gates: never-show, don't-show count, don't-show
 * cool-down and already-rated. It then counts runs until a cycle boundary. When a dialog is shown,
 * this manager registers itself as its callback, so every click comes back to
 * buttonWithIdentifierClicked. That method updates the same userData flags the gates read, and it
 * reports analytics, opens the store, or starts a feedback mail.
 */
package com.alsavio.fitnessfamily.Managers.RateUs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;
import com.alsavio.fitnessfamily.Views.RateUsDialog;

/**
 * Implements RateUsCallback so that each dialog it creates can route button clicks back into the
 * shared userData state that alertRateUs checks on later calls.
 */
public class RateUsManager implements RateUsCallback {

    private String currentActivationIdentifier;
    private UserData userData;

    private ConfigurationFetcher.RateUsConfiguration rateUsConfiguration;

    /**
     * Button identifiers are compared case-insensitively in buttonWithIdentifierClicked, and any
     * identifier not listed there only clears the start-with-rate-screen flag.
     */
    public static final String RATE_US_BUTTON_GIVE_RATING = "rateUsGiveRatingButton";
    public static final String RATE_US_BUTTON_DONT_SHOW = "rateUsDontShowButton";
    public static final String RATE_US_BUTTON_DONT_SHOW_HAPPY_USER = "rateUsDontShowButtonHappyUser";
    public static final String RATE_US_BUTTON_GIVE_FEEDBACK = "rateUsGiveFeedback";
    public static final String RATE_US_BUTTON_DONT_GIVE_FEEDBACK = "rateUsDontGiveFeedback";
    public static final String RATE_US_BUTTON_ASK_ME_LATER = "rateUsAskMeLaterButton";
    public static final String RATE_US_BUTTON_ASK_ME_LATER_HAPPY_USER = "rateUsAskMeLaterButtonHappyUser";
    public static final String RATE_US_BUTTON_HAPPY = "happyButtonIdentifier";
    public static final String RATE_US_BUTTON_INDIFFERENT = "indifferentButtonIdentifier";
    public static final String RATE_US_BUTTON_SAD = "sadButtonIdentifier";

    /**
     * Appended to the feedback mail subject, so it is "Free" or "Pro" depending on the build flag.
     */
    private String RATE_US_FEEDBACK_MAIL_SUFFIX =
            FitnessConsts.kIsFree ? "Free" : "Pro";

    /**
     * Fallbacks used by alertRateUs whenever the matching field of the remote configuration is
     * null.
     */
    private static final int NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS = 5;
    private static final int NUM_CYCLES_BEFORE_ASKING_FOR_RATING_EXISTING_CUSTOMERS = 5;
    private static final int NUM_CYCLES_RAMP_UP_FOR_NEW_USERS = 5;
    private static final int RATE_US_DONT_SHOW_DAYS_LIMIT = 30;
    private static final int RATE_US_DONT_SHOW_COUNTER = 2;

    /**
     * Evaluates to 86,400,000. Declaring it as long makes day-limit products long arithmetic, so
     * 30 days gives 2,592,000,000 ms without int overflow.
     */
    private static final long MILLIS_IN_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Created lazily on the first sharedInstance call and reused by every later call.
     */
    public static RateUsManager INSTANCE;

    // RESPONSE TYPES
    public static final String kRateUsResponseTypeUserGaveRatingBefore = "RateUsResponseTypeUserGaveRatingBefore";
    /**
     * Event names passed to reportResponse: some when a dialog opens, the rest when a button is
     * handled.
     */
    public static final String kRateUsResponseTypeUserNeverGaveRating= "RateUsResponseTypeUserNeverGaveRating";
    public static final String kRateUsResponseTypeRateItAgree= "RateUsResponseTypeRateItAgree";
    public static final String kRateUsResponseTypeRateItAskLater= "RateUsResponseTypeRateItAskLater";
    public static final String kRateUsResponseTypeRateItDontAsk= "RateUsResponseTypeRateItDontAsk";
    public static final String kRateUsResponseTypeWhatDoYouThinkDontAsk= "RateUsResponseTypeWhatDoYouThinkDontAsk";
    public static final String kRateUsResponseTypeWhatDoYouThinkAskLater= "RateUsResponseTypeWhatDoYouThinkAskLater";
    public static final String kRateUsResponseTypeWhatDoYouThinkSmile= "RateUsResponseTypeWhatDoYouThinkSmile";
    public static final String kRateUsResponseTypeWhatDoYouThinkStraightFace= "RateUsResponseTypeWhatDoYouThinkStraightFace";
    public static final String kRateUsResponseTypeWhatDoYouThinkFrown = "RateUsResponseTypeWhatDoYouThinkFrown";

    public static final String kRateUsNeverShowKey="neverShowRateUs";
    public static final String kRateUsLastDontShowDateKey="lastDontShowDate";
    public static final String kRateUsDontShowCounterKey="dontShowCounter";
    public static final String kRateUsLastUserGaveRatingDateKey="lastUserGaveRatingDate";
    public static final String kRateUsCurrentCycleKey="currentCycle";

    // SHARED PREFERENCES - KEYS
    public static final String kRateUsLastRatedVersionNumberKey="lastRatedVersionNumber";
    /**
     * These three keys are read and written directly in shared preferences by this class. The
     * first-run date uses 0 to mean unset, and the two counters start from 0.
     */
    public static final String kRateUsFirstRunDate = "rateUsFirstRunDate";
    public static final String kRateUsCyclesElapsed="rateUsCyclesElapsed";
    public static final String kRateUsPopUpsElapsed="rateUsPopUpsElapsed";
    public static final String kRateUsStartWithRateScreen = "kRateUsStartWithRateScreen";
    public static final String kRateUsLastAppVerNum = "kRateUsLastAppVerNum";
    public static final String kRateUsDidFinishRampUp = "kRateUsDidFinishRampUp";

    /**
     * Creates the instance on first use, so the configuration is captured at that moment and
     * reused by all later calls.
     */
    public static RateUsManager sharedInstance(){
        if(INSTANCE==null)
            INSTANCE = new RateUsManager();
        return INSTANCE;
    }

    /**
     * The configuration reference is fetched once here and kept for as long as the singleton
     * exists.
     */
    private RateUsManager(){
        this.userData = new UserData();
        this.rateUsConfiguration = ConfigurationFetcher.getInstance().getRateUsConfiguration();
    }

    /**
     * Returns the shown dialog, or null when no prompt is due. It is meant to be called once per
     * cycle, because each call advances both the persistent cycle count and, past the gates, the
     * run counter.
     */
    public Dialog alertRateUs(Context context){

        Dialog res = null;

        boolean shouldAlertRateUS = false;
        boolean isUserExistingCustomer = false;

        // These two steps run before any gate, so the first-run date and total cycle count are
        // recorded even when the prompt is suppressed.
        setFirstRunDateIfNil();
        incrementCyclesElapsed();

        // Each threshold uses the configured value when present and the constant otherwise.
        int numCyclesBeforeAsking = this.rateUsConfiguration.numCyclesBeforeAskingForRatingNewCustomers!=null ?
                this.rateUsConfiguration.numCyclesBeforeAskingForRatingNewCustomers.intValue() : NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS;
        int numCyclesBeforeAskingForExistingCustomers = this.rateUsConfiguration.numCyclesBeforeAskingForRatingExistingCustomers!=null ?
                this.rateUsConfiguration.numCyclesBeforeAskingForRatingExistingCustomers.intValue() : NUM_CYCLES_BEFORE_ASKING_FOR_RATING_EXISTING_CUSTOMERS;
        int numCyclesRampUpForNewUsers = this.rateUsConfiguration.numCyclesRampUpForNewUsers!=null ?
                this.rateUsConfiguration.numCyclesRampUpForNewUsers.intValue() : NUM_CYCLES_RAMP_UP_FOR_NEW_USERS;
        int dontShowDaysLimit = this.rateUsConfiguration.dontShowDaysLimit!=null ?
                this.rateUsConfiguration.dontShowDaysLimit.intValue() : RATE_US_DONT_SHOW_DAYS_LIMIT;
        int dontShowCounter = this.rateUsConfiguration.dontShowCounter!=null ?
                this.rateUsConfiguration.dontShowCounter.intValue() : RATE_US_DONT_SHOW_COUNTER;

        Time now = new Time();
        now.setToNow();
        // The user turned on the never show boolean option - return
        if(this.userData.isNeverShow()){
            Log.i("NeverShow is ON");
        }
        // The user exceeded the don't show counter
        else if(this.userData.getDontShowCounter()>=dontShowCounter){
            Log.i(String.format("Don't Show - counter reached limit[%s of %s]", this.userData.getDontShowCounter(), dontShowCounter));
        }
        // The don't show counter is still under limit but less than x days passed since the last time
        // the user clicked don't show
        else if((this.userData.getLastDontShowDate()!=-1) && now.toMillis(false) - this.userData.getLastDontShowDate() < (dontShowDaysLimit * MILLIS_IN_DAY)) {
            Log.i(String.format("Don't Show - days limit did not reach. daysLeft[%s] [lastDate:%s]", ((dontShowDaysLimit * MILLIS_IN_DAY) - (now.toMillis(false) - this.userData.getLastDontShowDate())), this.userData.getLastDontShowDate()));
        }
        // user already gave a review in this version
        else if(this.userData.getLastRatedVersionNumber() == 9){
            Log.i("Return - user has already rated this version");
        }
        // show pop-up
        else {
            // user hasn't finished the ramp-up yet
            if(!this.userData.isDidFinishRampUp()){
                // Until the first dialog has been shown, the ramp-up count replaces the
                // new-customer count.
                numCyclesBeforeAsking = numCyclesRampUpForNewUsers;
            }
            else if(this.userData.getLastRatedVersionNumber()!=-1 &&
                    this.userData.getLastRatedVersionNumber() < 9){
                isUserExistingCustomer = true;
                numCyclesBeforeAsking = numCyclesBeforeAskingForExistingCustomers;
            }
            // When the stored app version is below 9, the rate-screen start flag is cleared and
            // the version is stored, so the reset happens once.
            if(this.userData.getLastAppVerNum() < 9){
                // app version changed since the last run
                if(this.userData.isStartWithRateScreen()){
                    this.userData.setStartWithRateScreen(false);
                }
                this.userData.setLastAppVerNum(9);
            }
            this.userData.setRunCounter(this.userData.getRunCounter() + 1);
            String logStr = String.format("runCounter[%s] gaveRating[%s] lastRatedVersion[%s] dontShowCount[%s] numCyclesBeforeAsking[%s] didFinishRampUp[%s] neverShow[%s]",
                    this.userData.getRunCounter(), this.userData.getLastRatedVersionNumber() > 0 ? "yes" : "no",
                    this.userData.getLastRatedVersionNumber(), this.userData.getDontShowCounter(), numCyclesBeforeAsking,
                    this.userData.isDidFinishRampUp() ? "Yes" : "No", this.userData.isNeverShow() ? "Yes" : "No");
            Log.i(logStr);

            // The dialog appears on each multiple of the interval. With the default 5, runs 1 to 4
            // give false and run 5 gives true, and the counter is then reset to 0 below.
            shouldAlertRateUS = this.userData.getRunCounter() % numCyclesBeforeAsking == 0;
        }

        if(shouldAlertRateUS){
            // Marking ramp-up finished on the first shown dialog switches later calls from the
            // ramp-up interval to the regular ones.
            if(!this.userData.isDidFinishRampUp()){
                this.userData.setDidFinishRampUp(true);
            }
            // Resetting to 0 means the next prompt needs a full interval of further runs.
            this.userData.setRunCounter(0);

            res = showDialogForExistingUser(context, isUserExistingCustomer);

        }
        return res;
    }

    // EX CUSTOMER
    private Dialog showDialogForExistingUser(Context context, boolean isExCustomer){
        // The pop-up count is incremented before the dialog is built, so reportResponse below
        // already includes this pop-up.
        incrementPopUpsElapsed();
        RateUsDialog dialog = new RateUsDialog(context);
        // The callback must be set before show so that clicks reach buttonWithIdentifierClicked.
        dialog.setRateUsCallback(this);
        dialog.initForExistingUser(isExCustomer, this.userData.isStartWithRateScreen());
        dialog.show();

        // Stays empty for any other stored rated version, for example one above 9, and then
        // nothing is reported for opening the dialog.
        String responseType = "";
        if(this.userData.getLastRatedVersionNumber()!=-1 && this.userData.getLastRatedVersionNumber() < 9){
            responseType = kRateUsResponseTypeUserGaveRatingBefore;
        }
        else if(this.userData.getLastRatedVersionNumber()==-1){
            responseType = kRateUsResponseTypeUserNeverGaveRating;
        }
        if(!TextUtils.isEmpty(responseType)){
            reportResponse(responseType);
        }
        return dialog;
    }

    private void reportResponse(String responseType){
        // Each value falls back to -1 if its key was never written. Calls made after alertRateUs
        // find the first-run date already stored.
        int cyclesElapsed = FitnessUtils.getSharedPreferences().getInt(kRateUsCyclesElapsed, -1);
        int popupsElapsed = FitnessUtils.getSharedPreferences().getInt(kRateUsPopUpsElapsed, -1);
        long firstRunDate = FitnessUtils.getSharedPreferences().getLong(kRateUsFirstRunDate, -1);
        long timeSinceInstalled = System.currentTimeMillis() - firstRunDate;

        RateUsAnalyticsManager.getInstance().reportEventRateUsResponse(
                responseType,currentActivationIdentifier,cyclesElapsed,popupsElapsed,timeSinceInstalled);
    }

    private void setFirstRunDateIfNil(){
        // A value of 0 serves as not set, so the first-run date is written only once and kept
        // afterwards.
        long firstRunDate = FitnessUtils.getSharedPreferences().getLong(kRateUsFirstRunDate, 0l);
        if(firstRunDate==0){
            Time now = new Time();
            now.setToNow();
            firstRunDate = now.toMillis(true);
            // commit writes synchronously, so a reportResponse in the same call reads the value
            // just stored.
            FitnessUtils.getSharedPreferences().edit().putLong(kRateUsFirstRunDate, firstRunDate).commit();
        }
    }

    private void incrementCyclesElapsed(){
        int numCyclesElapsed = FitnessUtils.getSharedPreferences().getInt(kRateUsCyclesElapsed, 0);
        numCyclesElapsed++;
        FitnessUtils.getSharedPreferences().edit().putInt(kRateUsCyclesElapsed, numCyclesElapsed).commit();
    }

    private void incrementPopUpsElapsed(){
        int numPopupsElapsed = FitnessUtils.getSharedPreferences().getInt(kRateUsPopUpsElapsed, 0);
        numPopupsElapsed++;
        FitnessUtils.getSharedPreferences().edit().putInt(kRateUsPopUpsElapsed, numPopupsElapsed).commit();
    }

    // RateUsCallback
    @Override
    public void buttonWithIdentifierClicked(Dialog rateUsDialog, final String buttonIdentifier) {
        // Cleared before the branch, so only the happy-user ask-me-later branch leaves the dialog
        // starting on the rate screen next time.
        userData.setStartWithRateScreen(false);
        if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_GIVE_RATING)){
            // User clicked "Give Rating"
            userData.setLastUserGaveRatingDate(System.currentTimeMillis());
            // Storing 9 trips the already-rated gate on every later alertRateUs call.
            userData.setLastRatedVersionNumber(9);
            reportResponse(kRateUsResponseTypeRateItAgree);
            rateThisApp(rateUsDialog.getContext());
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_DONT_SHOW)){
            // User clicked "Don't show again"
            userData.setLastDontShowDate(System.currentTimeMillis());
            // With the default limit of 2, a second don't-show click stops all further prompts
            // through the counter gate. Until then, the stored date starts the cool-down.
            userData.setDontShowCounter(userData.getDontShowCounter() + 1);
            reportResponse(kRateUsResponseTypeWhatDoYouThinkDontAsk);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_DONT_SHOW_HAPPY_USER)){
            // User clicked "Don't show again" on rating dialog
            userData.setLastDontShowDate(System.currentTimeMillis());
            userData.setDontShowCounter(userData.getDontShowCounter() + 1);
            reportResponse(kRateUsResponseTypeRateItDontAsk);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_GIVE_FEEDBACK)){
            // User clicked "Don't show again" and then "Give Feedback"
            userData.setLastDontShowDate(System.currentTimeMillis());
            // Counts as a don't-show like the branches above and opens the mail composer. No
            // analytics event is reported here.
            userData.setDontShowCounter(userData.getDontShowCounter() + 1);
            sendMailFeedback(rateUsDialog.getContext());
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_DONT_GIVE_FEEDBACK)){
            // User clicked "Don't show again" and then "Don't give Feedback"
            userData.setNeverShow(true);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_ASK_ME_LATER)){
            // User clicked "Ask me later"
            reportResponse(kRateUsResponseTypeWhatDoYouThinkAskLater);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_ASK_ME_LATER_HAPPY_USER)){
            // User clicked "Ask me later" on rating dialog
            userData.setStartWithRateScreen(true);
            reportResponse(kRateUsResponseTypeRateItAskLater);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_HAPPY)){
            // The three mood buttons only report an event. They change none of the gate state.
            reportResponse(kRateUsResponseTypeWhatDoYouThinkSmile);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_INDIFFERENT)){
            reportResponse(kRateUsResponseTypeWhatDoYouThinkStraightFace);
        }
        else if(buttonIdentifier.equalsIgnoreCase(RATE_US_BUTTON_SAD)){
            reportResponse(kRateUsResponseTypeWhatDoYouThinkFrown);
        }
    }

    private void rateThisApp(final Context context){
        // new Handler() binds to the current thread's Looper, so this must run on a thread that
        // has one, such as the UI thread that delivers dialog clicks.
        Handler h = new Handler();
        // open the store page after a one second delay
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The context is held by the Runnable until it runs one second later.
                DataManager.sharedInstance().openGooglePlayOrAmazonForApp(context, FitnessConsts.kBundleIDSuffix, "rate_us");
            }
        }, 1000);
    }

    private void sendMailFeedback(Context context){

        Intent i = null;
        // Version lookup uses the application context, while the mail activity below starts from
        // the dialog's context.
        PackageManager pm = FitnessApplication.getContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(FitnessApplication.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure packageInfo stays null, and the subject falls back to the fixed app
            // label.
            e.printStackTrace();
        }

        // For example, versionName 2.1 in a free build gives "feedback on 2.1 Free".
        String subject = "feedback on " + (packageInfo!=null ? packageInfo.versionName : "Fitness app");
        if(!TextUtils.isEmpty(this.RATE_US_FEEDBACK_MAIL_SUFFIX)){
            subject += " "+this.RATE_US_FEEDBACK_MAIL_SUFFIX;
        }

        // The message body consists only of the support suffix text built by FitnessUtils.
        String message = FitnessUtils.getEmailSupportSuffix();

        i = FitnessUtils.getEmailIntent("feedback@support.example", subject, message);

        // The intent is a chooser, which opens even when no app can send mail and then says so.
        context.startActivity(i);
    }

}
