/*
 * Checks where the first launch leads after the inherited test setup. Left as set up, the next
 * activity is the login screen. With a higher login-cycle count cached first, it is the main
 * screen with the 5K Runner plan loaded.
 */
package com.alsavio.fitnessfamily;

import android.content.Context;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LoginActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void aGuestOnlineAtTheLoginThresholdGetsTheLoginScreen() throws Exception {
        assertTrue(startNext(launch()) instanceof LoginActivity);
    }

    @Test
    public void aLaunchBelowTheThresholdOpensTheMainScreenWithThePlan() throws Exception {
        // Raising the cached cycle count to 3 is what keeps this launch short of the login screen.
        cacheConfiguration("UserLogin", "CYCLES_BEFORE_SHOWING_LOGIN", 3);

        MainActivity main = startNext(launch());

        assertEquals("5K Runner", DataManager.sharedInstance().currentWorkoutPlan.workoutPlanName);
        // The launch counter in the private MyPreferences file defaults to 0, so this one launch
        // leaves it at 1.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("UserLoginCurrentRunCounter", 0));
        assertFalse(main.isFinishing());
    }
}
