package com.alsavio.fitnessfamily;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.SplashScreenActivity;
import com.alsavio.fitnessfamily.DataModel.HealthData;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.Helpers.FitnessService;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;
import com.alsavio.fitnessfamily.Managers.Alarms.WorkoutTimerService;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.GPSManager;
import com.alsavio.fitnessfamily.Managers.gpsmanager.PointLocation;
import com.alsavio.fitnessfamily.Managers.gpsmanager.RunningActivityLocation;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNull;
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
            "Managers.AppearanceManager.instance", "Views.AppProgressDialog.sDialog",
            "Managers.Alarms.WakefulIntentService.lockStatic"};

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
            Thread.sleep(5);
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
        for (long end = System.currentTimeMillis() + 20000; !loaded[0] && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the first load finished", loaded[0]);
        return DataManager.sharedInstance();
    }

    /** MainActivity after the first load, as the splash opens it. */
    protected static MainActivity openMain() throws InterruptedException {
        loadData();
        return startMain().get();
    }

    /** MainActivity as the splash opens it, once the data are loaded. */
    protected static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        runClock(500);
        return main;
    }

    /** Saves this plan's workouts as done (as "Did it" does) and the level the user works in (-1: none). */
    protected static void done(int level, int... workoutIDs) {
        DataManager data = DataManager.sharedInstance();
        for (int id : workoutIDs) {
            data.saveHistoryData(new HistoryData(data.getWorkoutInfoByWorkoutID(id, "RunC25K"), null, new Date()));
        }
        data.appSettings.lastLevelID = level;
        data.appSettings.currentLevelID = level;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Installs a package with a launcher activity, as the store would. */
    protected static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** Lets the clock run while frames are drawn: a drawer slides only on a frame. */
    protected static void frames(Activity activity, int millis) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int ms = 0; ms < millis; ms += 100) {
            runClock(100);
            decor.draw(new Canvas(bitmap));
        }
    }

    /** The remote configuration as the app caches it after a download today: sections of key, value pairs. */
    protected static void cacheConfiguration(String section, Object... keysAndValues) throws IOException {
        HashMap<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        HashMap<String, Object> configuration = new HashMap<>();
        configuration.put(section, values);
        configuration.put("LastDateConfigurationDataUpdatedAt", System.currentTimeMillis());
        ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("app_configuration.txt", Context.MODE_PRIVATE));
        out.writeObject(configuration);
        out.close();
    }

    /** The clock runs to the next alarm, which goes off as on a device: receiver, then the service's work. */
    protected static void nextAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = Collections.min(shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        ShadowLooper.idleMainLooper(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(WorkoutTimerService.class.getName())) {
                ServiceController<WorkoutTimerService> service = Robolectric.buildService(WorkoutTimerService.class, started).create();
                service.startCommand(0, 1);
                for (int wait = 0; wait < 1000 && !shadowOf(service.get()).isStoppedBySelf(); wait++) {
                    Thread.sleep(5);
                }
                service.destroy();
            }
        }
        Thread.sleep(10);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * A workout saved as WorkoutActivity saves it on completion: with two fixes or more, their route
     * (a fix every 30 s in a Run interval), its distance and the calories for the user's weight.
     */
    protected static String saveRun(int workoutID, double... latitudes) {
        DataManager data = DataManager.sharedInstance();
        HistoryData entry = new HistoryData(data.getWorkoutInfoByWorkoutID(workoutID, "RunC25K"), null);
        if (latitudes.length > 1) {
            entry.runLocationPointsArray = new ArrayList<>();
            for (int i = 0; i < latitudes.length; i++) {
                PointLocation point = new PointLocation();
                point.setLatitude(latitudes[i]);
                point.setLongitude(-0.12);
                point.setTime(i * 30000L);
                RunningActivityLocation location = new RunningActivityLocation();
                location.setActivityType("Run");
                location.setLocation(point);
                entry.runLocationPointsArray.add(location);
            }
            GPSManager gps = GPSManager.sharedInstance();
            double km = gps.kilometersRunWithLocationPoints(entry.runLocationPointsArray);
            double weight = UserManager.sharedInstance().getCurrentUser().healthData().getWeight();
            entry.healthData = new HealthData(gps.caloriesBurnedRunningThroughLocations(entry.runLocationPointsArray, weight), km >= 0.01 ? km : 0);
        }
        data.setPendingHistory(entry);
        entry.historyID = String.valueOf(System.currentTimeMillis());
        data.savePendingHistory();
        return entry.historyID;
    }

    /** Starts the activity the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Launches the app from its launcher and lets the splash video play to its end. */
    protected static SplashScreenActivity launch() throws Exception {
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

    /** The name of the raw clip a media player was given, or null for another source. */
    protected static String clip(DataSource source) {
        String app = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        for (Field clip : R.raw.class.getFields()) {
            try {
                if (DataSource.toDataSource(app + clip.getInt(null)).equals(source)) {
                    return clip.getName();
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** A sibling app's history file, written into the shared folder where the first load reads the family's data. */
    protected static void siblingFile(String app, String json) throws IOException {
        FileWriter out = new FileWriter(new File(DataManager.sharedInstance().getDirectoryName(), DataManager.kSharedDataKeyTypeHistory + app));
        out.write(json);
        out.close();
    }

    /** A GPS fix at this latitude (each 0.0008 degrees is 89 m north). */
    protected static void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-0.12);
        location.setAccuracy(3);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }
}
