/*
 * Runs a login and sign-up screen over a looping background video, with a Facebook button, a mail
 * button and an email/password form. The click handlers set mState to the form being shown, and
 * that state then decides which fields appear, how input is validated and which UserManager call
 * the action button makes. Each successful path sets the welcome state and calls dismiss, which
 * shows a welcome message and starts MainActivity three seconds later, while skip starts
 * MainActivity at once. The Facebook result arrives through onActivityResult, and the sign-up
 * callback may then ask for a real email. Validation and server failures all pass through
 * showError, and onStart and onStop record how often the screen is shown and send analytics.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AnalyticsManager;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.usermanager.ParseManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;
import com.alsavio.fitnessfamily.Views.AspectRatioVideoView;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.facebook.internal.CallbackManagerImpl;
import com.parse.ParseFacebookUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private TextView tvSkip;
    private TextView tvMember;
    private TextView btnAction;
    private TextView tvErrorLabel;
    private ImageView back;
    private EditText etName;
    private EditText etPassword;
    private EditText etEmail;
    private AspectRatioVideoView videoView;
    private ImageView ivLogo;
    /**
     * Holds the show count that onStart reads from the preferences, adds one to and writes back.
     */
    private int loginScreenCounter;
    /**
     * Intro panel with the Facebook and mail buttons; it swaps places with llUserDataContainer in
     * switchViewOnDemand and backAnimation.
     */
    private LinearLayout llFacebookAndMail;
    private LinearLayout llUserDataContainer;
    private View dimView;
    /**
     * Not assigned in onCreate, so it starts null until a button sets it; actionBtnPressed,
     * validateUserData and dismiss all branch on it.
     */
    private UserScreenStatusType mState;
    boolean videoFinished;

    public enum UserScreenStatusType {
        UserScreenStatusTypeIntro,
        UserScreenStatusTypeLoginScreen,
        UserScreenStatusTypeSignUpScreen,
        UserScreenStatusTypeResetPassword,
        UserScreenStatusTypeEnterRealEmail,
        UserScreenStatusTypeShowWelcomeScreen,
        UserScreenStatusTypeErrorOccurred,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackCanExitApp();
        setContentView(R.layout.activity_login);
        videoFinished = false;

        llFacebookAndMail = FitnessUtils.findView(this,R.id.login_ll_mail_and_facebook);
        llUserDataContainer = FitnessUtils.findView(this,R.id.login_ll_join);
        LinearLayout btnFacebook = FitnessUtils.findView(this, R.id.login_ll_facebook_btn);
        LinearLayout btnMail = FitnessUtils.findView(this, R.id.login_ll_mail_btn);
        videoView = FitnessUtils.findView(this, R.id.login_video_view);
        ivLogo = FitnessUtils.findView(this,R.id.login_iv_logo);
        tvSkip = FitnessUtils.findView(this,R.id.login_tv_skip);
        tvMember = FitnessUtils.findView(this,R.id.login_tv_already_member);
        back = FitnessUtils.findView(this,R.id.login_tv_back);
        etName = FitnessUtils.findView(this,R.id.login_join_et_name);
        etEmail = FitnessUtils.findView(this,R.id.login_join_et_email);
        etPassword = FitnessUtils.findView(this,R.id.login_join_et_password);
        btnAction = FitnessUtils.findView(this,R.id.login_btn_join);
        tvErrorLabel = FitnessUtils.findView(this,R.id.tv_login_error_label);

        dimView = FitnessUtils.findView(this,R.id.loginDimView);

        // The back arrow stays hidden until a form is opened, and setWhichUserDataToShowAnimated
        // makes it visible.
        back.setVisibility(View.INVISIBLE);

        etName.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeLight));
        etEmail.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeLight));
        etPassword.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeLight));

        // Plays the bundled raw clip through an android.resource URI built by ResourceToUri;
        // onPrepared makes it loop.
        videoView.setVideoURI(ResourceToUri(this,R.raw.login_video));

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                skipButtonPressed();

            }
        });
        btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorViews();
                // Read before mState is overwritten, so it reflects the screen the user is
                // leaving, not the sign-up screen being entered.
                boolean shouldAnimated = mState != UserScreenStatusType.UserScreenStatusTypeIntro;
                mState = UserScreenStatusType.UserScreenStatusTypeSignUpScreen;

                setWhichUserDataToShowAnimated(shouldAnimated);
            }
        });
        tvMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorViews();
                // The same pattern as the mail button, but it opens the shorter sign-in form
                // without the name field.
                boolean shouldAnimated = mState != UserScreenStatusType.UserScreenStatusTypeIntro;
                mState = UserScreenStatusType.UserScreenStatusTypeLoginScreen;
                setWhichUserDataToShowAnimated(shouldAnimated);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network before starting the Facebook flow, because the flow needs a
                // connection to reach the server.
                if(FitnessUtils.isNetworkAvailable())
                {
                    connectWithFacebook();
                }
                else
                {
                    FitnessUtils.showNoInternetAlert(LoginActivity.this);
                }

            }
        });
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FitnessUtils.isNetworkAvailable())
                {
                    actionBtnPressed();

                }else
                {
                    FitnessUtils.showNoInternetAlert(LoginActivity.this);
                }

            }
        });

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        fitVideoToScreenWidth();
        // The server configuration sets the starting visibility, and the intent extra below can
        // only turn skip on, never off.
        tvSkip.setVisibility(ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldShowSkip?View.VISIBLE:View.GONE);

        // show skip when opened from the profile page
        boolean shouldShowSkip = getIntent().getBooleanExtra("shouldShowSkip",false);
        if (shouldShowSkip)
        {
            tvSkip.setVisibility(View.VISIBLE);
        }


        // Delays the intro panel's slide-in by 400 ms, while the logo cross-fade below starts
        // right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainAnimation(llFacebookAndMail);

            }
        },400);

        animateLogoColor(ivLogo,300,false);


        LollipopAndAboveRippleView.on(btnAction).setColor(Color.WHITE).create();
        LollipopAndAboveRippleView.setSelectableBackground(this,back);
        LollipopAndAboveRippleView.on(btnMail).setColor(Color.parseColor("#60ffffff")).create();
        LollipopAndAboveRippleView.on(btnFacebook).setColor(Color.parseColor("#60ffffff")).create();
    }

    /**
     * Sends the one action button to the handler for the current form. In any other state,
     * including null, Intro, ShowWelcomeScreen and ErrorOccurred, the press does nothing.
     */
    private void actionBtnPressed()
    {
        if (mState == UserScreenStatusType.UserScreenStatusTypeResetPassword)
        {
            resetPasswordButtonPressed();
        }
        else if (mState == UserScreenStatusType.UserScreenStatusTypeSignUpScreen)
        {
            signUpButtonPressed();
        }
        else if (mState == UserScreenStatusType.UserScreenStatusTypeLoginScreen)
        {
            loginButtonPressed();
        }
        else if (mState == UserScreenStatusType.UserScreenStatusTypeEnterRealEmail)
        {
            setRealEmailButtonPressed();
        }
    }

    /**
     * Shown only after a Facebook sign-up whose stored address fails checkIfRealMail. It saves the
     * lowercased email on the current user, then switches to the welcome state so that dismiss
     * shows the greeting rather than going straight to MainActivity.
     */
    private void setRealEmailButtonPressed()
    {
        boolean isValidated = validateMail();
        if (isValidated)
        {
            UserManager.sharedInstance().getCurrentUser().setEmail(etEmail.getText().toString().toLowerCase());
            UserManager.sharedInstance().getCurrentUser().save();

            hideSoftKeyboard(this);

            mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
            dismiss();

        }
    }

    /**
     * Undoes switchViewOnDemand: the form slides down and fades out, the intro panel fades back
     * in, and the dim layer is removed. The fields are cleared so the next form opens empty. Skip
     * comes back only if the configuration allows it, whatever the intent extra said.
     */
    private void backButtonPressed()
    {
        hideErrorViews();
        backAnimation(llUserDataContainer,llFacebookAndMail);
        hideSoftKeyboard(this);
        back.setVisibility(View.INVISIBLE);
        tvMember.setVisibility(View.VISIBLE);
        if (ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldShowSkip)
        {
            tvSkip.setVisibility(View.VISIBLE);
        }
        etName.setText("");
        etEmail.setText("");
        etPassword.setText("");

        hideNavigationBarIfPossible();
    }

    /**
     * Leaves the screen without signing in. mState is not ShowWelcomeScreen here, so dismiss goes
     * straight to startMainActivity.
     */
    private void skipButtonPressed()
    {

        AnalyticsManager.sharedInstance().userDidActionOnLoginScreenWithType("Skipped");

        resetRunCounter();
        dismiss();
    }

    private void resetPasswordButtonPressed()
    {

    }

    /**
     * Stops the video before leaving, and finish removes this screen from the back stack so Back
     * from MainActivity does not return here.
     */
    private void startMainActivity()
    {
        videoView.stopPlayback();
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The progress dialog for this flow is shown in onActivityResult, so each branch of the
     * callback hides it. On success the run counter is reset first. A new user may be sent to the
     * enter-real-email form when the configuration asks for it; every other success shows the
     * welcome screen.
     */
    private void connectWithFacebook()
    {
        hideErrorViews();
        UserManager.sharedInstance().signUpWithFacebook(new CompletionBlock() {
            @Override
            public void complete(boolean success, int errorCode, boolean isNewUser) {
                if (success)
                {
                    resetRunCounter();

                    if (isNewUser)
                    {
                        AnalyticsManager.sharedInstance().userDidActionOnLoginScreenWithType("Facebook_SignUp");
                        if (ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldAskForEmailAfterFacebookLogin)
                        {
                            String userMail = UserManager.sharedInstance().getCurrentUser().email();
                            FitnessUtils.hideProgressDialog();

                            // For example, an address at facebook.com counts as not real and opens
                            // the email form. Here dismiss is not called, so the screen stays
                            // until setRealEmailButtonPressed succeeds.
                            boolean isRealMail = checkIfRealMail(userMail);
                            if (!isRealMail)
                            {
                                getRealEmailFromUser();
                            }
                            else
                            {
                                mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
                                dismiss();
                            }

                        }
                        else
                        {
                            FitnessUtils.hideProgressDialog();
                            mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
                            dismiss();
                        }

                    }
                    else
                    {

                        FitnessUtils.hideProgressDialog();

                        AnalyticsManager.sharedInstance().userDidActionOnLoginScreenWithType("Facebook_SignIn");

                        mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
                        dismiss();
                    }
                }
                else
                {
                    FitnessUtils.hideProgressDialog();
                    showError(errorCode);

                }

            }
        }, this);
    }

    /**
     * The email is lowercased before it is sent, while validateMail checks the raw text.
     * validateUserData checks name, email and password because mState is SignUpScreen here. The
     * dialog is hidden before the result is handled, so an error label is not covered by it.
     */
    private void signUpButtonPressed()
    {
        hideErrorViews();
        String email = etEmail.getText().toString().toLowerCase();
        String password = etPassword.getText().toString();
        String name = etName.getText().toString();
        boolean isValid = validateUserData();

        if (isValid)
        {
            FitnessUtils.showProgressDialog(this);
            UserManager.sharedInstance().signUpUserWithEmail(email, password, name, new CompletionBlock() {
                @Override
                public void complete(boolean success, int errorCode) {
                    FitnessUtils.hideProgressDialog();
                    if (success) {
                        AnalyticsManager.sharedInstance().userDidActionOnLoginScreenWithType("Mail_SignUp");
                        resetRunCounter();

                        mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
                        dismiss();
                    } else {
                        showError(errorCode);
                    }

                }
            });
        }
    }

    /**
     * Works like signUpButtonPressed without the name. Validation runs the sign-in rules, email
     * and then password, because mState is LoginScreen.
     */
    private void loginButtonPressed()
    {
        hideErrorViews();
        String email = etEmail.getText().toString().toLowerCase();
        String password = etPassword.getText().toString();

        boolean isValidated = validateUserData();

        if (isValidated)
        {
            FitnessUtils.showProgressDialog(this);
            UserManager.sharedInstance().logInWithEmail(email, password,new CompletionBlock() {
                @Override
                public void complete(boolean success, int errorCode) {
                    FitnessUtils.hideProgressDialog();
                    if (success) {
                        AnalyticsManager.sharedInstance().userDidActionOnLoginScreenWithType("Mail_SignIn");
                        resetRunCounter();

                        mState = UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen;
                        dismiss();
                    } else {
                        showError(errorCode);
                    }

                }
            });
        }
    }

    /**
     * Reuses the form panel with only the email field, and the back arrow is hidden so the user
     * cannot leave without giving an address.
     */
    private void getRealEmailFromUser()
    {
        boolean shouldAnimated = mState != UserScreenStatusType.UserScreenStatusTypeIntro;
        mState = UserScreenStatusType.UserScreenStatusTypeEnterRealEmail;

        setWhichUserDataToShowAnimated(shouldAnimated);
    }

    private boolean checkIfRealMail(String email)
    {
        boolean isRealMail = false;
        if (FitnessUtils.isEmailValid(email))
        {
            String emailDomain = email.split("@")[1];
            String mailProvider = emailDomain.split("\\.")[0];
            isRealMail = !mailProvider.toLowerCase().equalsIgnoreCase("facebook");
        }
        return isRealMail;
    }

    /**
     * Shows the invalid-email error as a side effect, so a caller only needs to check the returned
     * flag.
     */
    private boolean validateMail()
    {
        boolean isValid = true;
        if (!FitnessUtils.isEmailValid(etEmail.getText().toString()))
        {
            isValid = false;
            showError(ParseManager.kUMInvalidEmail);
        }

        return isValid;
    }

    private boolean validateName()
    {
        boolean isValid = true;
        if (TextUtils.isEmpty(etName.getText().toString()))
        {
            isValid = false;
            showError(ParseManager.kUMNameCantBeEmpty);
        }

        return isValid;
    }

    private boolean validatePassword()
    {
        boolean isValid = true;
        if (TextUtils.isEmpty(etPassword.getText().toString()))
        {
            isValid = false;
            showError(ParseManager.kUMPasswordCantBeEmpty);
        }
        else
        {
            // Minimum password length is 6 characters. Length 5 gives kUMPasswordTooShort, and
            // empty text gives kUMPasswordCantBeEmpty.
            if (etPassword.getText().toString().length() < 6)
            {
                isValid = false;
                showError(ParseManager.kUMPasswordTooShort);
            }
        }

        return isValid;
    }

    /**
     * The || operators short-circuit, so only the first failing check runs and only one error is
     * shown. For example, a sign-up with an empty name and a bad email shows only the name error.
     * Any state not listed, including EnterRealEmail, returns true without checking anything.
     */
    private boolean validateUserData()
    {
        boolean isValid = true;
        if (mState == UserScreenStatusType.UserScreenStatusTypeLoginScreen)
        {
            if (!validateMail() || !validatePassword())
            {
                isValid = false;
            }
        }
        else if (mState == UserScreenStatusType.UserScreenStatusTypeSignUpScreen)
        {

            if (!validateName() || (!validateMail() || !validatePassword()))
            {
                isValid = false;
            }
        }
        else if (mState == UserScreenStatusType.UserScreenStatusTypeResetPassword)
        {
            isValid = validateMail();
        }

        return isValid;
    }
    /**
     * Back, member and skip are set before the state branches, so every form shows the back arrow
     * until EnterRealEmail hides it again. The third argument to switchViewOnDemand is the field
     * that gets focus and the keyboard: name on sign-up, email on the other forms.
     */
    private void setWhichUserDataToShowAnimated(boolean shouldAnimated)
    {
        back.setVisibility(View.VISIBLE);
        tvMember.setVisibility(View.INVISIBLE);
        tvSkip.setVisibility(View.INVISIBLE);

        if (mState == UserScreenStatusType.UserScreenStatusTypeSignUpScreen)
        {
            etName.setVisibility(View.VISIBLE);
            etEmail.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.VISIBLE);

            switchViewOnDemand(llFacebookAndMail,llUserDataContainer,etName,shouldAnimated);
            btnAction.setText("JOIN");

        }
        if (mState == UserScreenStatusType.UserScreenStatusTypeLoginScreen)
        {
            etName.setVisibility(View.GONE);
            etEmail.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.VISIBLE);

            switchViewOnDemand(llFacebookAndMail,llUserDataContainer,etEmail,shouldAnimated);
            btnAction.setText("SIGN IN");

        }
        // This branch changes no field and does not call switchViewOnDemand, so only the back,
        // member and skip changes above take effect.
        if (mState == UserScreenStatusType.UserScreenStatusTypeResetPassword)
        {

        }

        if (mState == UserScreenStatusType.UserScreenStatusTypeEnterRealEmail)
        {
            etName.setVisibility(View.GONE);
            etEmail.setVisibility(View.VISIBLE);
            etPassword.setVisibility(View.GONE);

            switchViewOnDemand(llFacebookAndMail,llUserDataContainer,etEmail,shouldAnimated);
            btnAction.setText("JOIN");
            back.setVisibility(View.GONE);

        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts every showing of the login screen, kept in the preferences across screens and launches.
        SharedPreferences preferences = FitnessUtils.getSharedPreferences();
        loginScreenCounter = preferences.getInt(FitnessConsts.kNumberOfTimesLoginScreenWasShown, 0) + 1;
        preferences.edit().putInt(FitnessConsts.kNumberOfTimesLoginScreenWasShown, loginScreenCounter).apply();

        // If the analytics report cannot be built, the JSONException is printed and the "Enter
        // Login" event is not sent. Screen entry still goes ahead.
        try {
            JSONObject dict = AnalyticsManager.sharedInstance().getInstalledAppsReportForInstall(false,true);
            AnalyticsManager.sharedInstance().trackEvent("Enter Login", dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActivated is the view's activated flag, not a playback check, so start is called on
        // each resume unless that flag has been set.
        if (!videoView.isActivated())
        {
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        // The exit event is sent before super.onStop, using the same report as onStart. A
        // JSONException skips the event but not the stop.
        try {
            JSONObject dict = AnalyticsManager.sharedInstance().getInstalledAppsReportForInstall(false,true);
            AnalyticsManager.sharedInstance().trackEvent("Exit Login", dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public static Uri ResourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID) );
    }

    private void fitVideoToScreenWidth()
    {
        // Index 0 of the real screen size is the width and index 1 is the height, so the full
        // screen size is passed to the video view.
        int width = AppearanceManager.sharedInstance().getRealScreenSize()[0];
        int height =  AppearanceManager.sharedInstance().getRealScreenSize()[1];
        videoView.setVideoSize(width,height);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping keeps the clip repeating until startMainActivity stops playback.
        mp.setLooping(true);
    }

    /**
     * Slides the given layout up by 200 px to its laid-out position while it fades in over one
     * second. It becomes visible only when the animation starts, so it does not flash at full
     * opacity first. At the end it is brought in front of the video and dim views so it receives
     * touches.
     */
    public void startMainAnimation(final View mainLayout)
    {
        ObjectAnimator move = ObjectAnimator.ofFloat(mainLayout, "translationY", 200f, 0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mainLayout, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(move).with(fadeIn);
        animatorSet.setDuration(1000);
        animatorSet.addListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mainLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mainLayout.bringToFront();
            }
        });
        animatorSet.start();
    }


    /**
     * Moves the form up so it sits below the logo. Worked example: a 1920 px screen, a logo margin
     * of 60 px and dpToPix(40) returning 120 give extra = 960 - 126 - 120 = 714, and the form
     * moves to translationY -714. On screens 1200 px tall or shorter, another dpToPix(30) is
     * subtracted. The height is halved with integer division before the float part.
     */
    public void switchViewOnDemand(final View removeLayout, final View addLayout, EditText etFirstFocus,boolean addAnimation)
    {


        int logoMarginTop = (int) getResources().getDimension(R.dimen.fitness_logo_margin_top);
        int marginFromLogo = FitnessUtils.dpToPix(40);
        float extra = (AppearanceManager.sharedInstance().getRealScreenSize()[1] / 2) - logoMarginTop * 2.1f - marginFromLogo;

        // With shouldReverse true, the logo snaps back to its first layer and the 50 ms duration
        // is not used.
        animateLogoColor(ivLogo, 50, true);

        if (AppearanceManager.sharedInstance().getRealScreenSize()[1] <=1200)
        {
            extra = extra-(FitnessUtils.dpToPix(30));
        }

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(removeLayout, "alpha", 1f, 0f);
        ObjectAnimator move = ObjectAnimator.ofFloat(addLayout, "translationY", 0, -extra);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(addLayout, "alpha", 0, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(fadeOut).with(fadeIn).with(move);
        // A zero duration makes the swap instant, but the listener still fires, so visibility and
        // z-order change the same way in both cases.
        animatorSet.setDuration(addAnimation ? 400 : 0);
        animatorSet.addListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                back.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeLayout.setVisibility(View.GONE);
                addLayout.bringToFront();
            }
        });
        animatorSet.start();

        // Focus and the keyboard are requested at once, without waiting for the animation, and the
        // dim layer fades to half opacity behind the form.
        etFirstFocus.requestFocus();

        showSoftKeyboard(etFirstFocus);
        addDim(0.5f);
    }

    /**
     * Computes the same extra as switchViewOnDemand but moves the leaving layout down from
     * translationY 0 to +extra while it fades out. The layout coming back is made visible before
     * the fade so it can be seen during the animation.
     */
    public void backAnimation(final View removeLayout, final View addLayout)
    {
        int logoMarginTop = (int) getResources().getDimension(R.dimen.fitness_logo_margin_top);
        int marginFromLogo = FitnessUtils.dpToPix(40);
        float extra = (AppearanceManager.sharedInstance().getRealScreenSize()[1] / 2) - logoMarginTop * 2.1f - marginFromLogo;

        animateLogoColor(ivLogo, 50, false);
        addLayout.setVisibility(View.VISIBLE);

        ObjectAnimator move = ObjectAnimator.ofFloat(removeLayout, "translationY", 0, extra);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(removeLayout, "alpha", 1f, 0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(addLayout, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(move).with(fadeOut).with(fadeIn);
        animatorSet.setDuration(400);
        animatorSet.addListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeLayout.setVisibility(View.GONE);
                addLayout.bringToFront();
            }
        });
        animatorSet.start();

        removeDim();
    }

    /**
     * A new two-layer TransitionDrawable is made on each call. Forward mode cross-fades from the
     * strength layer to the runner layer over the given duration. Reverse mode calls
     * resetTransition, which shows the first layer at once. Cross-fade mode also fades the first
     * layer out instead of drawing the second layer over it.
     */
    public void animateLogoColor(ImageView ivLogo,int duration,boolean shouldReverse)
    {
        Drawable[] layers = new Drawable[2];
        layers[0] = getResources().getDrawable(R.drawable.login_logo_strength);
        layers[1] = getResources().getDrawable(R.drawable.login_logo_runner);
        TransitionDrawable crossFader = new TransitionDrawable(layers);
        ivLogo.setImageDrawable(crossFader);
        crossFader.setCrossFadeEnabled(true);
        if (!shouldReverse)
        {
            crossFader.startTransition(duration);
        }
        else
        {
            crossFader.resetTransition();
        }
    }

    /**
     * The view is set almost transparent and made visible when the fade starts, so it never pops
     * in at its old alpha. The 400 ms fade then brings it to the given level, 0.5 for forms and
     * 0.7 for the welcome view.
     */
    private void addDim(float level)
    {
        dimView.animate().setDuration(400).alpha(level).setListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dimView.setAlpha(0.01f);
                dimView.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * The dim view is set to GONE only after it has faded to zero. setListener replaces the
     * listener added by addDim on the view's shared animator, so addDim's start handler does not
     * run again here.
     */
    private void removeDim()
    {
        dimView.animate().setDuration(400).alpha(0.0f).setListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dimView.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Without a focused view there is no window token to close the keyboard from, so the call does
     * nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to show
     * it.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only Facebook login results are passed to ParseFacebookUtils, which goes on to complete the
     * signUpWithFacebook callback. The progress dialog shown here is hidden inside that callback.
     * Every other request code goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
        {
            ParseFacebookUtils.onActivityResult( requestCode, resultCode, data);
            FitnessUtils.showProgressDialog(this);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only ShowWelcomeScreen shows a greeting. A name N gives "Welcome \n" + N + "!", and an empty
     * name gives "Welcome!". Any other state, such as the one left by skip, opens MainActivity
     * directly.
     */
    private void dismiss()
    {
        if (mState == UserScreenStatusType.UserScreenStatusTypeShowWelcomeScreen)
        {

            String userName = UserManager.sharedInstance().getCurrentUser().name();
            String topLabelString;
            if (!TextUtils.isEmpty(userName))
            {
                topLabelString =  "Welcome \n" + userName + "!";
            }
            else
            {
                topLabelString =  "Welcome!";
            }
            animateLogoColor(ivLogo,50,true);
            showWelcomeView(topLabelString);
        }
        else
        {
            startMainActivity();
        }

    }

    /**
     * Hides every panel and button so that only the welcome text remains over the video. It slides
     * up 200 px only on screens taller than 1200 px and just fades in on shorter ones.
     * MainActivity starts on a fixed 3000 ms delay, whatever the animation is doing.
     */
    private void showWelcomeView(String topLabel)
    {
        TextView tvWelcome = FitnessUtils.findView(this,R.id.login_tv_welcome);
        llUserDataContainer.setVisibility(View.GONE);
        llFacebookAndMail.setVisibility(View.GONE);
        tvMember.setVisibility(View.GONE);
        tvSkip.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        tvWelcome.setVisibility(View.VISIBLE);

        tvWelcome.bringToFront();
        tvWelcome.setText(topLabel);

        ObjectAnimator move = ObjectAnimator.ofFloat(tvWelcome, "translationY", 0f, -200f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tvWelcome, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(400);
        if (AppearanceManager.sharedInstance().getRealScreenSize()[1]<=1200)
        {
            animatorSet.play(fadeIn);

        }else{
            animatorSet.play(fadeIn).with(move);
        }
        animatorSet.start();
        addDim(0.7f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        },3000);

    }

    /**
     * INVISIBLE keeps the label's layout space, so the form does not jump when an error appears or
     * clears. All three field icons are cleared because showError may have marked any one of them.
     */
    private void hideErrorViews() {
        tvErrorLabel.setVisibility(View.INVISIBLE);
        changeInvalidButtonForEditText(etEmail,false);
        changeInvalidButtonForEditText(etPassword,false);
        changeInvalidButtonForEditText(etName,false);
    }

    private void changeInvalidButtonForEditText(EditText editText,boolean shouldShowIcon){
        // The invalid icon goes in the end (right) slot, and a resource id of 0 removes any
        // drawable there.
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, shouldShowIcon?R.drawable.login_invalid_password:0, 0);
    }

    /**
     * The invalid-email, empty-name, empty-password and too-short codes come from local
     * validation. The others come from the completion callbacks. kUMGeneralError shows a popup,
     * but the label is still made visible with its earlier text.
     */
    private void showError(int errorCode)
    {

        tvErrorLabel.setVisibility(View.VISIBLE);

        if (errorCode == ParseManager.kUMGeneralError)
        {
            FitnessUtils.showPopup(this,"An error occurred","Please try again later","OK",null);
        }


        else if (errorCode == ParseManager.kUMUsedEmail || errorCode == ParseManager.kUMUsernameTaken)
        {
            // Both the used-email and the taken-username codes are reported against the email
            // field.
            tvErrorLabel.setText("Email already in use");
            changeInvalidButtonForEditText(etEmail,true);
        }
        else if (errorCode == ParseManager.kUMInvalidEmail)
        {
            tvErrorLabel.setText("Invalid email address");
            changeInvalidButtonForEditText(etEmail,true);
        }
        else if (errorCode == ParseManager.kUMNameCantBeEmpty)
        {
            tvErrorLabel.setText("Name field can't be empty");
            changeInvalidButtonForEditText(etName,true);
        }
        else if (errorCode == ParseManager.kUMPasswordCantBeEmpty)
        {
            tvErrorLabel.setText("Password field can't be empty");
            changeInvalidButtonForEditText(etPassword,true);
        }
        else if (errorCode == ParseManager.kUMPasswordTooShort)
        {
            tvErrorLabel.setText("Password is too short");
            changeInvalidButtonForEditText(etPassword,true);
        }
        else if (errorCode == ParseManager.kUMObjectDoesntExist)
        {
            // A failed sign-in marks only the email field, even though the message names both the
            // username and the password.
            tvErrorLabel.setText("Invalid username or password");
            changeInvalidButtonForEditText(etEmail,true);
        }
        else if (errorCode == ParseManager.kUMUserWithEmailNotFound)
        {
            tvErrorLabel.setText("Email not registered");
            changeInvalidButtonForEditText(etEmail,true);
        }
        else
        {
            // Any code not listed above gets this generic text, and no field is marked invalid.
            tvErrorLabel.setText("An error occurred, please try again");
        }
    }

    /**
     * Sets the stored run counter to 0 on skip and on every successful sign-in or sign-up. The
     * show count kept under kNumberOfTimesLoginScreenWasShown is a separate key and is not reset
     * here.
     */
    private void resetRunCounter() {
        FitnessUtils.getSharedPreferences().edit().putInt("UserLoginCurrentRunCounter",0).apply();
    }


}
