/*
 * Shows a web page in a WebView for one of two screen types: a help page for the current workout
 * plan or a training plans page. The type arrives through the fragment arguments from newInstance
 * and is checked in onCreate. It then picks the URL and, in onResume, the title. While the view
 * exists, the fragment takes over the activity toolbar: it adds a menu icon and back/forward
 * buttons, recolors the toolbar and hides the drawer indicator, and onDestroyView undoes each
 * change. A WebViewClient shows a progress dialog while pages load and turns mailto links and
 * links to other family apps into app actions.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Highlighter;
import com.alsavio.fitnessfamily.Managers.AnalyticsManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;

import java.util.ArrayList;

public class WebViewFragment extends BaseFragment {

    private WebView webView;
    private ImageView prevButton;
    private ImageView nextButton;
    private LinearLayout mButtonsLayout;
    /**
     * Argument key read in onCreate; the type constants below are non-zero because zero is what a
     * missing argument reads as.
     */
    private static final String WEBVIEW_TYPE = "webview_type";
    public static final int WEBVIEW_TYPE_HELP = 1;
    public static final int WEBVIEW_TYPE_TRAINING_PLANS = 2;
    private int mWebViewControllerType;




    /**
     * The only supported way to create this fragment, since onCreate rejects a fragment whose
     * arguments carry no type.
     */
    public static WebViewFragment newInstance(int webViewType) {
        Bundle args = new Bundle();
        args.putInt(WEBVIEW_TYPE, webViewType);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when the key is absent, so zero means the fragment was built
        // without newInstance.
        int webViewType = getArguments().getInt(WEBVIEW_TYPE);
        if (webViewType == 0) {
            throw new RuntimeException("WebviewFragment must have type! Use WebViewFragment.newInstance()");
        }
        mWebViewControllerType = webViewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help, container, false);

        webView = (WebView) v.findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes a page zoom out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


        // Runs before the client is set, so prevButton and nextButton exist by the time
        // onPageFinished touches them.
        addNavButtonsToToolbar();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL because
                // shouldStartLoadWithRequest has already handled it.
                return shouldStartLoadWithRequest(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Page loads can start while the fragment is detached, and the progress dialog
                // needs an activity.
                if (getActivity() != null) {
                    FitnessUtils.showProgressDialog(getActivity());
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Buttons start disabled and follow the WebView history after every load, so the
                // first page leaves both disabled.
                nextButton.setEnabled(webView.canGoForward());
                prevButton.setEnabled(webView.canGoBack());
                FitnessUtils.hideProgressDialog();
            }
        });


        // The toolbar changes made here and in addNavButtonsToToolbar are undone in onDestroyView,
        // so the two must stay in step.
        webView.loadUrl(getURLToShowForType(mWebViewControllerType));
        ((MainActivity) getActivity()).mDrawerToggle.setDrawerIndicatorEnabled(false);
        ((MainActivity) getActivity()).removeAppSwitchIcon();
        setToolBarBG();

        return v;

    }

    @Override
    public void onDestroyView() {
        // Reverses onCreateView: hides the back/forward buttons, restores colors, removes the menu
        // icon and shows the drawer indicator again.
        removeNavButtonsFromToolbar();
        removeToolBarBG();
        // The menu icon is found by the tag set in addNavButtonsToToolbar, because no field keeps
        // a reference to it.
        View v = ((MainActivity) getActivity()).getActionBarToolbar().findViewWithTag("navigation_icon");
        if (v != null) {
            ((MainActivity) getActivity()).getActionBarToolbar().removeView(v);
        }
        ((MainActivity) getActivity()).mDrawerToggle.setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).addAppSwitchIcon();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Counterpart of setToolBarBG that restores the normal toolbar color and black title text.
     */
    private void removeToolBarBG() {
        Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        TextView tvActivityTitle = (TextView) toolbar.findViewById(R.id.tv_toolbar_title);
        toolbar.setBackgroundResource(R.color.action_bar);
        tvActivityTitle.setTextColor(getResources().getColor(R.color.black));
    }

    private void setToolBarBG() {
        Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        TextView tvActivityTitle = (TextView) toolbar.findViewById(R.id.tv_toolbar_title);
        toolbar.setBackgroundResource(R.color.action_bar_web_view);
        tvActivityTitle.setTextColor(getResources().getColor(R.color.tw__solid_white));
    }


    /**
     * Adds a menu icon that opens the navigation drawer on each view creation, and builds the
     * back/forward buttons only once per fragment instance.
     */
    private void addNavButtonsToToolbar() {
        Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
        ImageView navigationIcon = new ImageView(getActivity());
        navigationIcon.setTag("navigation_icon");
        navigationIcon.setImageResource(R.drawable.ic_menu_white_24dp);
        navigationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openNavigationDrawer();
            }
        });
        toolbar.addView(navigationIcon);
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Toolbar.addView gives the child default Toolbar.LayoutParams, so they can be changed and
        // cast right after adding it.
        navigationIcon.getLayoutParams().height = height;
        ((Toolbar.LayoutParams) navigationIcon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        // When no selectable background can be set, a Highlighter supplies the touch feedback
        // instead.
        if (!LollipopAndAboveRippleView.setSelectableBackground(getActivity(), navigationIcon))
            new Highlighter(navigationIcon);

        mButtonsLayout = (LinearLayout) toolbar.findViewById(R.id.toolbar_right_butons_container);
        mButtonsLayout.setVisibility(View.VISIBLE);
        // The buttons stay in the container while it is hidden, so a recreated view only makes
        // them visible again.
        if (prevButton == null || nextButton == null) {
            // Clears whatever the shared toolbar container held before the two buttons are added.
            mButtonsLayout.removeAllViews();
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.btn_web_back);
            imageView.setEnabled(false);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handlers read the webView field, so after the view is recreated
                    // they act on the current WebView.
                    if (webView.canGoBack())
                        webView.goBack();
                }
            });
            prevButton = imageView;
            imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.btn_web_next);
            imageView.setEnabled(false);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (webView.canGoForward())
                        webView.goForward();

                }
            });
            nextButton = imageView;
            mButtonsLayout.addView(prevButton);
            mButtonsLayout.addView(nextButton);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) prevButton.getLayoutParams();
            // Gives 25dp after the back button and 18dp after the forward button, both centered
            // and full toolbar height.
            layoutParams.setMargins(0, 0, FitnessUtils.dpToPix(25), 0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.height = height;
            layoutParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            layoutParams.setMargins(0, 0, FitnessUtils.dpToPix(18), 0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.height = height;
            if (!LollipopAndAboveRippleView.setSelectableBackground(getActivity(), prevButton))
                new Highlighter(prevButton);
            if (!LollipopAndAboveRippleView.setSelectableBackground(getActivity(), nextButton))
                new Highlighter(nextButton);

        }
    }

    private void removeNavButtonsFromToolbar() {
        // Hides the container without removing the buttons, so the fragment can reuse them.
        mButtonsLayout.setVisibility(View.GONE);
    }

    /**
     * The help URL comes from the app info whose bundleID equals the current workout plan ID. The
     * training plans URL is fixed.
     */
    private String getURLToShowForType(int webType)
    {
        String url = null;
        DataManager dm = DataManager.sharedInstance();

        ArrayList<FitnessClubAppInfo> clubInfos = dm.fitnessClubAppInfos;
        FitnessClubAppInfo appInfo = null;
        for (FitnessClubAppInfo appInfoToInspect : clubInfos) {
            if (appInfoToInspect.bundleID.equals(dm.currentWorkoutPlan.workoutPlanID)) {
                appInfo = appInfoToInspect;
                break;
            }
        }

        if (webType == WEBVIEW_TYPE_HELP) {

            if (appInfo != null) {
                url = appInfo.helpURLPhone;
            }
        }else if (webType == WEBVIEW_TYPE_TRAINING_PLANS){
            url ="http://www.fitness22.com/training-plans-android-2";
        }


        // Null when no app info matches for help, and for any type other than the two constants.
        return url;

    }


    @Override
    public void onResume() {
        super.onResume();


        // The title is set on each resume because another screen can change the activity title
        // while this one is hidden.
        int titleResId = 0;
        switch (mWebViewControllerType) {
            case WEBVIEW_TYPE_HELP:
                titleResId = R.string.title_help;
                break;
            case WEBVIEW_TYPE_TRAINING_PLANS:
                titleResId = R.string.title_training_plans;
                break;
        }
        getActivity().setTitle(titleResId);

        if (webView != null)
            webView.onResume();
    }


    /**
     * Returns true when the URL was handled outside the WebView and false when the WebView should
     * load it.
     */
    private boolean shouldStartLoadWithRequest(String request)
    {

        boolean doNotLoadWeb = false;

        if (request.startsWith("mailto:")) {
            if (getActivity() != null) {
                MailTo mt = MailTo.parse(request);
                // Uses the recipient, subject and cc from the mailto link, with device info in
                // place of any body it carried.
                Intent i = FitnessUtils.getEmailIntent(mt.getTo(), mt.getSubject(), FitnessUtils.getDeviceInfoForEmail(), mt.getCc());
                getActivity().startActivity(i);
                // With no activity attached, a mailto link is not consumed and falls through to
                // the WebView.
                doNotLoadWeb = true;
            }
        } else if (mWebViewControllerType == WEBVIEW_TYPE_TRAINING_PLANS && request.contains("com.alsavio.fitnessfamily"))
        {

            // A link with id "com.alsavio.fitnessfamily.run" gives appId "run". A link without
            // an id parameter names no app and is loaded by the WebView.
            String appFromUrl = Uri.parse(request).getQueryParameter("id");
            String appId = appFromUrl == null ? null : appFromUrl.replace("com.alsavio.fitnessfamily" +".", "");
            ArrayList<FitnessClubAppInfo> appInfos = DataManager.sharedInstance().fitnessClubAppInfos;

            for (FitnessClubAppInfo appInfo :appInfos)
            {
                String appPackageName = "com.alsavio.fitnessfamily" + "." + appInfo.bundleID;
                // Matches the full prefixed package name, ignoring case, against the id query
                // parameter.
                if (appPackageName.equalsIgnoreCase(appFromUrl))
                {
                    // A link to this app itself opens nothing and is not counted in analytics, but
                    // it is still kept from loading.
                    if (!appInfo.bundleID.equalsIgnoreCase(FitnessConsts.kBundleIDSuffix)) {
                        // Tries to open the installed app and falls back to its store page, then
                        // records the referral as coming from training plans.
                        if (!DataManager.sharedInstance().openApp(getActivity(), appId))
                        {
                            DataManager.sharedInstance().openGooglePlayOrAmazonForApp(getActivity(), appId, "training_plans");
                        }
                        AnalyticsManager.sharedInstance().addItemToReferringDictionaryWithBundleId(appInfo.bundleID, FitnessConsts.kBundleIDSuffix, AnalyticsManager.kReferringComponent_TrainingPlans, null);
                    }
                    doNotLoadWeb = true;
                    break;
                }
            }
        }

        // Any link that is neither handled mailto nor a matched app link is loaded normally.
        return doNotLoadWeb;
    }

}
