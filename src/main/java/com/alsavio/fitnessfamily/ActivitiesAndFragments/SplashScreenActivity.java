/*
 * Holds the launch screen until three separate things have happened: the splash video has played
 * to the end, DataManager's first load has reported back, and the configuration fetch has finished
 * or 3 seconds have passed. Each sets its flag and calls checkIfSplashIsDone, which moves on only
 * when all three are set. It then opens MainActivity directly, or, for a guest on a network whose
 * launch count has reached the configured threshold, slides the logo up and opens LoginActivity.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;

/**
 * The activity is itself the DataManager delegate and the video's prepared and completion
 * listener, so those events come straight to its methods.
 */
public class SplashScreenActivity extends BaseActivity implements ManagerDelegate, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    VideoView videoView;

    /**
     * The three conditions checkIfSplashIsDone waits for; all start false in onCreate.
     */
    boolean videoFinished;
    boolean dataManagerLoadingFinish;
    boolean configurationFetcherFinishLoading;
    boolean isLogin;

    ImageView logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the timeout runnable also runs there, like the other
        // callbacks that change the flags.
        Handler handler = new Handler();

        isLogin = UserManager.sharedInstance().getCurrentUser().isAvailable();
        videoFinished = false;
        dataManagerLoadingFinish = false;
        configurationFetcherFinishLoading = false;

        setContentView(R.layout.activity_splash);
        videoView = FitnessUtils.findView(this,R.id.splash_video_view);
        logo = FitnessUtils.findView(this, R.id.splash_iv_logo);


        DataManager.sharedInstance().initialLoadWithDelegate(this);
        ConfigurationFetcher.getInstance().loadConfiguration(new ManagerDelegate() {
            @Override
            public void managerDidFinishLoading() {
                // The fetch and the 3-second timeout can both report; the guard means only the
                // first one sets the flag and triggers a check.
                if(!configurationFetcherFinishLoading) {
                    configurationFetcherFinishLoading = true;
                    checkIfSplashIsDone();
                }
            }
        });

        Uri video = ResourceToUri(this,R.raw.splash_video);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        fitVideoToScreenWidth();
        // After 3000 ms the configuration is treated as loaded even if the fetch has not answered,
        // so it cannot hold the splash forever.
        handler.postDelayed(configurationLimitRunnable, 3000L);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!videoView.isActivated()) {
            videoView.setZOrderOnTop(true);
        }

        // Started in onResume, so playback also resumes when the activity comes back to the front.
        videoView.start();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    private void startLoginActivity() {
        videoView.setVisibility(View.GONE);
        logo.bringToFront();
        float viewTopY = logo.getY();
        float marginTop = getResources().getDimension(R.dimen.fitness_logo_margin_top);

        // Distance from the logo's current top to the target margin. For example, a top of 900 and
        // a margin of 200 move it up 700 px over 500 ms.
        float yDelta = viewTopY - marginTop;

        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(logo,"translationY" ,0 ,-yDelta);
        moveAnimation.setInterpolator(new DecelerateInterpolator());
        moveAnimation.setDuration(500);
        moveAnimation.addListener(new AnimatorListenerAdapter() {
            // LoginActivity opens only after the logo has finished moving, with a fade-out for
            // this screen.
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(0, R.anim.abc_fade_out);
                finish();
            }
        });
        moveAnimation.start();
    }

    @Override
    public void managerDidFinishLoading() {
        dataManagerLoadingFinish = true;
        checkIfSplashIsDone();

    }

    /**
     * Builds an android.resource URI from the package, type and entry names of a resource, such as
     * the raw splash video, that VideoView can play.
     */
    public static Uri ResourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + "/" +
                context.getResources().getResourceEntryName(resID));
    }

    private void fitVideoToScreenWidth() {
        double videoWidth = 1242;
        double videoHeight = 280;
        // Scale that makes the video fill the screen width. For a 621 px wide screen it is 0.5,
        // giving a view of 621 by 140 that keeps the 1242:280 ratio.
        double scaleFactor = AppearanceManager.sharedInstance().getRealScreenSize()[0]/videoWidth;

        videoView.getLayoutParams().width = (int) (videoWidth * scaleFactor);
        videoView.getLayoutParams().height = (int) (videoHeight * scaleFactor);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoFinished = true;
        checkIfSplashIsDone();
    }

    private void checkIfSplashIsDone() {
        // Needs all three flags; whichever event comes last starts the move on.
        if(dataManagerLoadingFinish && videoFinished && configurationFetcherFinishLoading) {
            finishSplash();
        }
    }

    private void finishSplash() {
        boolean shouldPopupLoginScreen = isLoginScreenNeedToPopIn();
        if(!shouldPopupLoginScreen){
            startMainActivity();
        }
        else{
            startLoginActivity();
        }
    }

    /**
     * Returns true if the login screen need to be poped in.
     */
    private boolean isLoginScreenNeedToPopIn() {
        boolean needToShowLoginFragment = false;

        // Login popup only if:
        // 1. not logged in already
        // 2. network is available
        // 3. reached maxNumberOfCycles to pop login
        if(!isLogin && FitnessUtils.isNetworkAvailable()) {
            // Counts launches without a login popup. With a threshold of 3 and a stored 1, this
            // launch makes 2 and saves it; the next makes 3 and shows login. The counter is not
            // written in that case.
            int numberOfAppCyclesSinceLastPopup = FitnessUtils.getSharedPreferences().getInt("UserLoginCurrentRunCounter", 0);
            numberOfAppCyclesSinceLastPopup++;

            if(numberOfAppCyclesSinceLastPopup >= ConfigurationFetcher.getInstance().getUserLoginConfiguration().numCyclesBeforeShowingLogin) {
                needToShowLoginFragment = true;
            } else {
                SharedPreferences.Editor editor = FitnessUtils.getSharedPreferences().edit();
                editor.putInt("UserLoginCurrentRunCounter",numberOfAppCyclesSinceLastPopup).commit();
            }
        }

        return needToShowLoginFragment;
    }

    Runnable configurationLimitRunnable = new Runnable() {
        @Override
        public void run() {
            if(!configurationFetcherFinishLoading) {
                configurationFetcherFinishLoading = true;
                checkIfSplashIsDone();
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A cover view hides the video area until the first frame is drawn; the listener then
        // removes itself so it acts only once.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    findViewById(R.id.splash_activity_video_coverView).setVisibility(View.INVISIBLE);
                    mp.setOnInfoListener(null);

                    return true;
                }
                return false;
            }
        });
    }
}
