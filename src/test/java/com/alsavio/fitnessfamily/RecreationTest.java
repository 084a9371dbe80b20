/*
 * Checks that MainActivity, rebuilt from its saved state after the process has ended, reloads the
 * app data and starts ServiceForSplash, whose overlay window lasts between 900 and 1100 ms. The
 * order matters. Data is loaded and workouts recorded, main starts once without the service, and
 * its state is saved through pause and stop. Then the process ends and main is rebuilt with that
 * bundle, after which the data, the drawer text, the started service, the service's window view
 * and the service's stop timing are checked.
 */
package com.alsavio.fitnessfamily;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.Helpers.ServiceForSplash;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RecreationTest extends AppTest {

    @Test
    public void theMainScreenRecreatedAfterItsProcessDiedReloadsTheDataAndShowsTheSplashOverlayForASecond() throws Exception {
        loadData();
        done(0, 3, 7);
        ActivityController<MainActivity> before = startMain();
        Application app = RuntimeEnvironment.getApplication();
        assertNull("a first start shows no overlay", shadowOf(app).getNextStartedService());
        Bundle saved = new Bundle();
        // Fills the bundle the way the system does for a stopped activity. setup(saved) later
        // hands it back to the rebuilt activity.
        before.pause().stop().saveInstanceState(saved);
        endProcess();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup(saved).get();
        assertFalse(DataManager.isNull());
        // The reloaded data holds two history entries for this bundle.
        assertEquals(2, DataManager.sharedInstance().getHistoryArrayThisBundle(true).size());
        // The drawer's second row reads "WINS - 2/3".
        assertEquals("WINS - 2/3", text(((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).getChildAt(1), R.id.tv_rowDrawerTable_text));
        Intent splash = shadowOf(app).getNextStartedService();
        assertEquals(ServiceForSplash.class.getName(), splash.getComponent().getClassName());
        ServiceController<ServiceForSplash> service = Robolectric.buildService(ServiceForSplash.class, splash).create();
        WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        // The overlay is taken as the last view added to the shadow window manager by the
        // service's create.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View overlay = shown.get(shown.size() - 1);
        assertNotNull(overlay.findViewById(R.id.splash_video_view));
        // At 900 ms the service has not yet stopped; by 1100 ms it has, so it stops somewhere
        // between the two.
        runClock(900);
        assertNull(shadowOf(app).getNextStoppedService());
        runClock(200);
        assertEquals(splash.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // Destroying the service removes its overlay view from the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(overlay));
    }
}
