/*
 * Tests for the help and training-plans web screens opened from the main screen's drawer, driven
 * by calling each WebView's client directly because no page really loads. Every test first calls
 * openHome(), then opens a page with openHelp() or openTrainingPlans() and feeds URLs to
 * shouldOverrideUrlLoading, onPageStarted and onPageFinished. The checks cover which links the app
 * takes over, the intents it starts, the referral record kept in shared preferences and read back
 * by referrals(), the progress dialog, the toolbar's back and forward buttons, and the offline
 * alert.
 */
package com.alsavio.fitnessfamily;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AnalyticsManager;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTest {

    /**
     * Set by openHome(), which each test calls before anything else.
     */
    private MainActivity main;

    /** The main screen after the first load, as the splash opens it (its first-run level choice left aside). */
    private void openHome() throws Exception {
        main = openMain();
        // Empties the queue of started activities, so later getNextStartedActivity() calls see
        // only what the test's own taps start.
        shadowOf(main).clearNextStartedActivities();
    }

    private WebView openHelp() {
        main.findViewById(R.id.drawer_item_help).performClick();
        // Runs the work the click posted, so the web view exists before it is looked up.
        ShadowLooper.idleMainLooper();
        return (WebView) main.findViewById(R.id.webView);
    }

    private WebView openTrainingPlans() {
        ((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(null, 3, 3);
        // Row 3 of the drawer list, with id 3; no row view is passed.
        ShadowLooper.idleMainLooper();
        return (WebView) main.findViewById(R.id.webView);
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static JSONObject referrals() throws Exception {
        // The "{}" default gives an empty object before any referral has been recorded.
        return new JSONObject(FitnessUtils.getSharedPreferences().getString(AnalyticsManager.kReferringDictionaryKey, "{}"));
    }

    @Test
    public void helpAndTrainingPlansShowTheirPagesAndASiblingLinkOpensThatApp() throws Exception {
        openHome();
        // With this sibling installed, its store link below opens the app itself instead of its
        // store page.
        install("com.alsavio.fitnessfamily.PushupsPro");

        WebView help = openHelp();
        assertEquals("https://www.example.com/help/runc25k", shadowOf(help).getLastLoadedUrl());
        assertEquals("HELP", ((TextView) main.findViewById(R.id.tv_toolbar_title)).getText().toString());

        WebView plans = openTrainingPlans();
        assertEquals("http://www.fitness22.com/training-plans-android-2", shadowOf(plans).getLastLoadedUrl());
        String link = "https://play.google.com/store/apps/details?id=com.alsavio.fitnessfamily.PushupsPro";
        // True means the app took the link over and the WebView does not load it.
        assertTrue(client(plans).shouldOverrideUrlLoading(plans, link));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.alsavio.fitnessfamily.PushupsPro", started.getComponent().getPackageName());
        // Referrals are keyed by the app's short name, the part after the package prefix.
        assertTrue(referrals().has("PushupsPro"));
    }

    /** A page the WebView goes to: it starts (spinner), enters the history and finishes. */
    private static void visit(WebView webView, String url) {
        client(webView).onPageStarted(webView, url, null);
        // onPageStarted must show the latest dialog, the spinner.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The entry is added before onPageFinished runs, so the back button sees a history to go
        // back to.
        shadowOf(webView).pushEntryToHistory(url);
        client(webView).onPageFinished(webView, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAndForwardFollowTheHistory() throws Exception {
        openHome();
        WebView plans = openTrainingPlans();
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.toolbar_right_butons_container);
        View back = buttons.getChildAt(0);
        View forward = buttons.getChildAt(1);
        String first = shadowOf(plans).getLastLoadedUrl();
        String second = "http://www.fitness22.com/plan-10k";

        visit(plans, first);
        // Only one page is in the history, so back is off.
        assertFalse(back.isEnabled());
        // A plain page of the same site is not taken over: false lets the WebView load it.
        assertFalse(client(plans).shouldOverrideUrlLoading(plans, second));
        visit(plans, second);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // The finish callback is called by hand after going back, and the button states are
        // checked after it.
        client(plans).onPageFinished(plans, first);
        // After going back, the original URL follows the history index to the first page.
        assertEquals(first, plans.getOriginalUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(second, plans.getOriginalUrl());
    }

    @Test
    public void onTheHelpPageAMailLinkWritesAnEmailWithTheDeviceInfoAndAnAppLinkIsJustLoaded() throws Exception {
        openHome();
        WebView help = openHelp();

        assertTrue(client(help).shouldOverrideUrlLoading(help, "mailto:support@example.com?subject=Help&cc=team@example.com"));
        // The started intent is a chooser, and the mail intent sits inside it under EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data holds only the address, while the subject and cc from the link's query arrive
        // as extras.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("team@example.com", mail.getStringExtra(Intent.EXTRA_CC));
        // The body starts with the app and OS version lines, then any further device info.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: 9\nOS version: 35\n"));

        // On the help page a market link is not taken over, so nothing is started.
        assertFalse(client(help).shouldOverrideUrlLoading(help, "market://details?id=com.alsavio.fitnessfamily.PushupsPro"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTrainingPlanLinkToAMissingAppOpensItsStorePageAndOtherIdsOpenNothing() throws Exception {
        openHome();
        WebView plans = openTrainingPlans();

        // This sibling is not installed, so its store page opens instead of the app.
        assertTrue(client(plans).shouldOverrideUrlLoading(plans, "market://details?id=com.alsavio.fitnessfamily.SitupsPro"));
        Intent store = shadowOf(main).getNextStartedActivity();
        // The referrer query is URL-encoded: %3D stands for "=" and %26 for "&", and utm_source
        // names the training plans.
        assertEquals("market://details?id=com.alsavio.fitnessfamily.SitupsPro&referrer=utm_source%3Dtraining_plans%26anid%3Dadmob", store.getDataString());
        JSONObject referral = referrals().getJSONObject("SitupsPro");
        assertEquals("RunC25K", referral.getString(AnalyticsManager.kReferringDataFromBundleId));
        assertEquals("TrainingPlans", referral.getString(AnalyticsManager.kReferringDataComponentName));

        // This app's own link and an id no family app has: nothing opens and nothing is recorded.
        assertTrue(client(plans).shouldOverrideUrlLoading(plans, "market://details?id=com.alsavio.fitnessfamily.RunC25K"));
        assertFalse(client(plans).shouldOverrideUrlLoading(plans, "market://details?id=com.alsavio.fitnessfamily.JumpRopePro"));
        // A page about the family without an id names no app: the page loads.
        assertFalse(client(plans).shouldOverrideUrlLoading(plans, "https://www.example.com/com.alsavio.fitnessfamily/plans"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Exactly one referral, the one above, so this app's own link and the unknown id added
        // none.
        assertEquals(1, referrals().length());
    }

    @Test
    public void offlineTheHelpButtonAndTheTrainingPlansRowShowTheNoInternetAlert() throws Exception {
        openHome();
        // A null active network is what the app reads as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openHelp();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dialog_title);
        assertEquals("No Internet Connection", title.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        openTrainingPlans();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Offline, the training-plans row opens the alert and no web view is created.
        assertNull(main.findViewById(R.id.webView));
    }
}
