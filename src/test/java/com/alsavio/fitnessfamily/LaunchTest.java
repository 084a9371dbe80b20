package com.alsavio.fitnessfamily;

import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LoginActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.SplashScreenActivity;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    /** Launches the app from its launcher and lets the splash video play to its end. */
    private SplashScreenActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        runClock(2000);
        assertNull("the splash waits for its video", shadowOf(splash).getNextStartedActivity());
        shadowOf((VideoView) splash.findViewById(R.id.splash_video_view)).getOnCompletionListener().onCompletion(null);
        runClock(4000);
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void aGuestOnlineAtTheLoginThresholdGetsTheLoginScreen() throws Exception {
        assertTrue(startNext(launch()) instanceof LoginActivity);
    }

    @Test
    public void aLaunchBelowTheThresholdOpensTheMainScreenWithThePlan() throws Exception {
        cacheConfiguration("UserLogin", "CYCLES_BEFORE_SHOWING_LOGIN", 3);

        MainActivity main = startNext(launch());

        assertEquals("5K Runner", DataManager.sharedInstance().currentWorkoutPlan.workoutPlanName);
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("UserLoginCurrentRunCounter", 0));
        assertFalse(main.isFinishing());
    }
}
