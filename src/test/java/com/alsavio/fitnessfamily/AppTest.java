package com.alsavio.fitnessfamily;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.alsavio.fitnessfamily.Helpers.FitnessService;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the host's part that Robolectric leaves out (media lengths, a clock that runs
 * with the background loaders) and a fresh process for every test (the app's singletons dropped).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String[] SINGLETONS = {
            "Managers.DataManager.instance", "Server.ConfigurationFetcher.INSTANCE",
            "Managers.MusicManager.INSTANCE", "Managers.StrengthTrainingManager.instance",
            "Managers.RateUs.RateUsAnalyticsManager.INSTANCE", "Managers.RateUs.RateUsManager.INSTANCE",
            "Managers.usermanager.UserManager.INSTANCE", "Managers.usermanager.F22User.INSTANCE",
            "Managers.usermanager.ParseManager.INSTANCE", "Managers.gpsmanager.GPSManager.INSTANCE",
            "Managers.RunningManager.instance", "Managers.SoundManager.instance",
            "Managers.AppearanceManager.instance", "Views.AppProgressDialog.sDialog"};

    @Before
    public void hostThisProcess() {
        // Android creates a bound service and hands its binder to the client; Robolectric is told.
        Intent service = new Intent(RuntimeEnvironment.getApplication(), FitnessService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.buildService(FitnessService.class, service).create().get().onBind(service));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    @After
    public void endProcess() throws Exception {
        for (String name : SINGLETONS) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.alsavio.fitnessfamily." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        DataManager.cachedWorkoutPlans.clear();
    }

    /** Lets the clock run in steps, each after the background tasks have posted their results. */
    protected static void runClock(int millis) throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int ms = 0; ms < millis; ms += 100) {
            for (int wait = 0; wait < 4000 && (background.getActiveCount() > 0 || !background.getQueue().isEmpty()); wait++) {
                Thread.sleep(5);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** DataManager's first load, as the splash starts it. */
    protected static DataManager loadData() throws InterruptedException {
        final boolean[] loaded = {false};
        DataManager.sharedInstance().initialLoadWithDelegate(new ManagerDelegate() {
            @Override
            public void managerDidFinishLoading() {
                loaded[0] = true;
            }
        });
        // The pool hands the task to an idle thread, which counts as active only once it runs:
        // real time is given for it to start.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            Thread.sleep(10);
            runClock(100);
        }
        assertTrue("the first load finished", loaded[0]);
        return DataManager.sharedInstance();
    }

    /** Starts the activity the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
