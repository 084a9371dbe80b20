/*
 * Shows a three-step rating prompt: a screen of three smiles, then either a rate screen after the
 * positive smile or a feedback screen after the other two. Every tap is reported to the
 * RateUsCallback as a string identifier. The smiles only switch screens, while every other button
 * reports and then dismisses the dialog. The constructor binds views and click handlers, and
 * initForExistingUser picks the first screen and fills in the texts. isOnSecondScreen is shared
 * between the screen-switching code and onClick, and decides which identifier the two postponing
 * buttons send.
 */
package com.alsavio.fitnessfamily.Views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimatorListener;
import com.alsavio.fitnessfamily.Helpers.Highlighter;
import com.alsavio.fitnessfamily.Managers.RateUs.RateUsCallback;
import com.alsavio.fitnessfamily.R;

public class RateUsDialog extends BaseDialog implements View.OnClickListener {

    private RateUsCallback rateUsCallback;
    private View smilesView;
    private ImageButton ivNegativeSmile;
    private ImageButton ivNeutralSmile;
    private ImageButton ivPositiveSmile;
    private TextView tvDontAskMe;
    private TextView tvAskMeLater;

    private TextView tvSmilesTitle, tvSmilesSubTitle;

    private View rateUsView;
    private TextView tvRateUsTitle, tvRateUsText;
    private TextView btnRate;

    private View feedbackView;
    private TextView tvFeedbackTitle, tvFeedbackSubtitle;
    private TextView btnYes;
    private TextView btnNo;

    /**
     * True while the rate screen is the current one, whether it was shown from the start or
     * reached through the positive smile; it is false on the smiles screen and after switching to
     * feedback.
     */
    private boolean isOnSecondScreen;
    private boolean existingUser;

    public void setRateUsCallback(RateUsCallback rateUsCallback) {
        this.rateUsCallback = rateUsCallback;
    }

    /**
     * Binds the views of all three screens, styles the ask-later button and routes every clickable
     * view to onClick. setRateUsCallback must be called before the user taps, since every click
     * path calls the callback.
     */
    public RateUsDialog(Context context) {
        super(context, R.style.Theme_Dialog_WithAnimation);
        setContentView(R.layout.dialog_rate_us);

        smilesView = findViewById(R.id.ll_rate_us_smiles_view);
        tvSmilesTitle = (TextView) findViewById(R.id.tv_rate_us_smiles_title);
        tvSmilesSubTitle = (TextView) findViewById(R.id.tv_rate_us_smiles_subtitle);
        ivNegativeSmile = (ImageButton) findViewById(R.id.ib_rate_us_smiles_negative_rate);
        ivNeutralSmile = (ImageButton) findViewById(R.id.ib_rate_us_smiles_neutral_rate);
        ivPositiveSmile = (ImageButton) findViewById(R.id.ib_rate_us_smiles_positive_rate);
        tvDontAskMe = (TextView) findViewById(R.id.tv_rate_us_smiles_dont_ask_me);
        tvAskMeLater = (TextView) findViewById(R.id.tv_rate_us_smiles_ask_me_later);

        rateUsView = findViewById(R.id.ll_rate_us_rate_view);
        tvRateUsTitle = (TextView) findViewById(R.id.tv_rate_us_rate_view_title);
        tvRateUsText = (TextView) findViewById(R.id.tv_rate_us_rate_view_subtitle);
        btnRate = (TextView) findViewById(R.id.tv_rate_us_rate_view_button);

        feedbackView = findViewById(R.id.ll_rate_us_feedback_view);
        tvFeedbackTitle = (TextView) findViewById(R.id.tv_rate_us_feedback_view_title);
        tvFeedbackSubtitle = (TextView) findViewById(R.id.tv_rate_us_feedback_view_subtitle);
        btnYes = (TextView) findViewById(R.id.tv_rate_us_feedback_view_btn_yes);
        btnNo = (TextView) findViewById(R.id.tv_rate_us_feedback_view_btn_no);

        // Plain gray background with a 150 px corner radius for the ask-later button.
        final GradientDrawable askMeLaterShape = new GradientDrawable();
        askMeLaterShape.setCornerRadius(150f);
        askMeLaterShape.setColor(Color.GRAY);
        tvAskMeLater.setBackground(askMeLaterShape);

        new Highlighter(tvDontAskMe);

        ivNegativeSmile.setOnClickListener(this);
        ivNeutralSmile.setOnClickListener(this);
        ivPositiveSmile.setOnClickListener(this);
        tvDontAskMe.setOnClickListener(this);
        tvAskMeLater.setOnClickListener(this);
        btnRate.setOnClickListener(this);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        // When create() returns false, a Highlighter is attached to the ask-later button instead.
        if (!LollipopAndAboveRippleView.on(tvAskMeLater).setColor(Color.parseColor("#60ffffff")).create())
            new Highlighter(tvAskMeLater);

        LollipopAndAboveRippleView.on(btnRate).create();
        LollipopAndAboveRippleView.on(btnYes).create();
        LollipopAndAboveRippleView.on(btnNo).create();
        LollipopAndAboveRippleView.on(ivNeutralSmile).create();
        LollipopAndAboveRippleView.on(ivNegativeSmile).create();
        LollipopAndAboveRippleView.on(ivPositiveSmile).create();
    }

    /**
     * With startWithRateScreen the smiles screen is hidden and the rate screen shows at once, and
     * isOnSecondScreen takes the same value. The texts of all three screens are set here whichever
     * screen comes first.
     */
    public void initForExistingUser(boolean isExistingUser, boolean startWithRateScreen) {
        this.existingUser = isExistingUser;

        if (startWithRateScreen) {
            smilesView.setVisibility(View.GONE);
            rateUsView.setVisibility(View.VISIBLE);
        }

        isOnSecondScreen = startWithRateScreen;

        tvRateUsTitle.setText(getString(R.string.cool_thanks));
        tvRateUsText.setText(getString(R.string.could_you_please_review_or_rate_us_on_google_play));
        tvSmilesTitle.setText(getString(R.string.hi_there));
        // Builds a two-line subtitle, for example "<how_do_you_like> <app_name>" on the first line
        // and "<so_far>" on the second.
        String userText = String.format("%s %s\n%s", getString(R.string.how_do_you_like), getString(R.string.app_name), getString(R.string.so_far));
        tvSmilesSubTitle.setText(userText);
        // The feedback title is a fixed literal, unlike the other texts, which come from string
        // resources.
        tvFeedbackTitle.setText("THANK YOU!");
        tvFeedbackSubtitle.setText(getString(R.string.would_you_like_to_email_us_your_feedback));
    }

    private String getString(int resID) {
        return getContext().getString(resID);
    }

    /**
     * Maps each clickable view id to an identifier. The three smiles go through smileClicked and
     * switch screens, and the rest go through buttonClicked and close the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_rate_us_smiles_negative_rate: {
                smileClicked("sadButtonIdentifier");
            }
            break;

            case R.id.ib_rate_us_smiles_neutral_rate: {
                smileClicked("indifferentButtonIdentifier");
            }
            break;

            case R.id.ib_rate_us_smiles_positive_rate: {
                smileClicked("happyButtonIdentifier");
            }
            break;

            case R.id.tv_rate_us_smiles_dont_ask_me: {
                // For example, tapping "don't ask me" while isOnSecondScreen is true sends
                // rateUsDontShowButtonHappyUser instead of rateUsDontShowButton. The ask-later
                // case below follows the same pattern.
                buttonClicked(!isOnSecondScreen ? "rateUsDontShowButton" : "rateUsDontShowButtonHappyUser");
            }
            break;

            case R.id.tv_rate_us_smiles_ask_me_later: {
                buttonClicked(!isOnSecondScreen ? "rateUsAskMeLaterButton" : "rateUsAskMeLaterButtonHappyUser");
            }
            break;

            case R.id.tv_rate_us_rate_view_button: {
                buttonClicked("rateUsGiveRatingButton");
            }
            break;

            case R.id.tv_rate_us_feedback_view_btn_yes: {
                buttonClicked("rateUsGiveFeedback");
            }
            break;

            case R.id.tv_rate_us_feedback_view_btn_no: {
                buttonClicked("rateUsDontGiveFeedback");
            }
            break;
        }
    }

    /**
     * Reports the tapped smile once, then fades the other smiles and moves on to the next view.
     */
    private void smileClicked(final String buttonIdentifier) {
        rateUsCallback.buttonWithIdentifierClicked(this, buttonIdentifier);

        final BaseAnimatorListener listener = new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callNextView(buttonIdentifier);
            }
        };

        // Only the first fading smile carries the listener that moves on to the next view
        boolean listenerAdded = false;
        // Trace: tapping the neutral smile fades the negative one, which carries the listener, and
        // the positive one without a listener, so callNextView runs once, after 400 ms. Tapping
        // the sad smile skips this block, so the neutral smile carries the listener instead.
        if (!buttonIdentifier.equalsIgnoreCase("sadButtonIdentifier")) {
            ivNegativeSmile.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(!listenerAdded ? listener : null)
                    .start();
            listenerAdded = true;
        }

        if (!buttonIdentifier.equalsIgnoreCase("indifferentButtonIdentifier")) {
            ivNeutralSmile.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(!listenerAdded ? listener : null)
                    .start();
        }

        if (!buttonIdentifier.equalsIgnoreCase("happyButtonIdentifier")) {
            ivPositiveSmile.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .start();
        }

        // For every smile but the positive one, the two text buttons fade over 600 ms while moving
        // 100 px down and 100 px outward in opposite directions.
        if (buttonIdentifier != "happyButtonIdentifier") {
            tvDontAskMe.animate().alpha(0f).setDuration(600).translationXBy(-100).translationYBy(100).start();
            tvAskMeLater.animate().alpha(0f).setDuration(600).translationXBy(100).translationYBy(100).start();
        }
    }

    /**
     * Picks the rate screen for the positive smile and the feedback screen otherwise. It shrinks
     * the smiles screen away, and only when that animation ends hides it and expands the chosen
     * screen, so the two screens never animate at the same time.
     */
    private void callNextView(final String buttonIdentifier) {
        final View nextView = (buttonIdentifier == "happyButtonIdentifier") ? rateUsView : feedbackView;
        // True only when moving to the rate screen, so the postponing identifiers switch to their
        // HappyUser variants there.
        isOnSecondScreen = buttonIdentifier == "happyButtonIdentifier";
        final Animation shrink = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_to_center_with_fade);
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                smilesView.setVisibility(View.GONE);
                final Animation expand = AnimationUtils.loadAnimation(getContext(), R.anim.expand_from_center_with_fade);
                // The view is made visible before its animation starts, so the expand animation is
                // shown rather than running on a hidden view.
                nextView.setVisibility(View.VISIBLE);
                nextView.startAnimation(expand);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        smilesView.startAnimation(shrink);
    }

    /**
     * Reports the identifier before dismissing, so the callback still runs while the dialog is
     * showing.
     */
    private void buttonClicked(String buttonIdentifier) {
        rateUsCallback.buttonWithIdentifierClicked(this, buttonIdentifier);
        dismiss();
    }
}
