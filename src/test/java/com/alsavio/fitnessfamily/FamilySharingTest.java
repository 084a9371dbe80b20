/*
 * Tests of how history written by sibling apps of the family reaches this app. The helpers write a
 * sibling's history file as Gson JSON into the shared folder, then send the file-changed broadcast
 * that FileEventsReceiver handles; the tests read the result in the wins list and the all-apps
 * history tab. Other tests check that HistoryObserver turns a finished write into that broadcast
 * and that only a file named exactly as a family history is loaded. They also check that the
 * receiver component is enabled while the main screen lives and disabled once it is destroyed. The
 * last test covers the install-referrer broadcast.
 */
package com.alsavio.fitnessfamily;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.FileObserver;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.DataModel.HistoryData;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Observers.HistoryObserver;
import com.alsavio.fitnessfamily.Observers.FileEventsReceiver;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so every app's group of wins is laid out at once. */
@Config(qualifiers = "h1400dp")
public class FamilySharingTest extends AppTest {

    /** A sibling app's history file as it writes it into the shared folder: one workout per badge, a day apart. */
    private static void sibling(String app, String... badges) throws IOException {
        // Badge i gets workout ID i and badge ID i + 1, so badge IDs start at 1. Its date lies i +
        // 1 days back, so the first badge given is the newest entry.
        ArrayList<HistoryData> history = new ArrayList<>();
        for (int i = 0; i < badges.length; i++) {
            WorkoutInfo info = new WorkoutInfo();
            info.ownerAppId = app;
            info.workoutID = i;
            info.workoutLevelID = 0;
            info.badgeID = i + 1;
            info.badgeName = badges[i];
            // An empty list rather than null for the activities.
            info.activitiesArray = new ArrayList<>();
            history.add(new HistoryData(info, null, new Date(System.currentTimeMillis() - (i + 1) * 86400000L)));
        }
        // The list is serialised as one JSON array, the shape the app reads for history files.
        siblingFile(app, new Gson().toJson(history));
    }

    /** The broadcast a sibling's history observer sends once its file is written. */
    private static void changed(String app) throws InterruptedException {
        // The intent carries the owner app and the history file type; the receiver uses them to
        // pick the file to reload.
        Intent changed = new Intent(FileEventsReceiver.FILTER);
        changed.putExtra(FileEventsReceiver.KEY_FILE_OWNER_APP, app);
        changed.putExtra(FileEventsReceiver.KEY_FILE_TYPE, FileEventsReceiver.KEY_FILE_TYPE_HISTORY);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
        // The 100 ms let the broadcast be delivered and handled before the test reads anything.
        runClock(100);
    }

    private static ListView wins(MainActivity main) throws InterruptedException {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(1);
        // Frames let the fragment switch settle before the list is looked up.
        frames(main, 1000);
        return (ListView) main.findViewById(R.id.lv_badge_box_list);
    }

    @Test
    public void siblingsHistoriesWrittenWhileTheMainScreenLivesJoinTheWinsAndTheAllAppsHistory() throws Exception {
        loadData();
        done(0, 3);
        MainActivity main = startMain().get();
        // Before any sibling writes, only this app's own group is listed.
        assertEquals(1, wins(main).getAdapter().getCount());
        sibling("SquatsPro", "Strong Legs", "Squatter");
        sibling("PushupsPro", "Push Starter");
        changed("SquatsPro");
        changed("PushupsPro");
        ListView wins = wins(main);
        // This app's group plus one group for each of the two siblings.
        assertEquals(3, wins.getAdapter().getCount());
        // The group's name row shows the sibling's display name, not its app ID.
        assertEquals("100 SQUATS", text(wins.getChildAt(1), R.id.tv_box_badge_app_name));
        shadowOf((ListView) main.findViewById(R.id.lv_navigation_drawer_list)).performItemClick(2);
        frames(main, 1000);
        main.findViewById(R.id.tv_history_tab_total_fitness).performClick();
        frames(main, 500);
        assertEquals(5, ((ListView) main.findViewById(R.id.lv_history_total_fitness)).getCount());
    }

    @Test
    public void theObserverReportsFinishedWritesAndOnlyALiveMainScreenReloadsAFileNamedAsAFamilyHistory() throws Exception {
        DataManager data = loadData();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, FileEventsReceiver.class);
        PackageManager packages = app.getPackageManager();
        ActivityController<MainActivity> main = startMain();
        // The receiver is enabled while the main screen lives and disabled after its destroy, as
        // checked at the end.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
        // DataManager watches this app's file only in external storage (none here): the OS's events go to one on it.
        HistoryObserver observer = new HistoryObserver(new File(data.getDirectoryName(), "FitnessClubHistoryRunC25K").getPath());
        // The count before the events, so only the new broadcasts are counted.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // MODIFY alone sends nothing; only CLOSE_WRITE adds a broadcast, so exactly one arrives.
        observer.onEvent(FileObserver.MODIFY, "FitnessClubHistoryRunC25K");
        observer.onEvent(FileObserver.CLOSE_WRITE, "FitnessClubHistoryRunC25K");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(sent + 1, broadcasts.size());
        // The owner app is taken from the file name, the part after "FitnessClubHistory".
        assertEquals("RunC25K", broadcasts.get(sent).getStringExtra(FileEventsReceiver.KEY_FILE_OWNER_APP));
        assertEquals(FileEventsReceiver.KEY_FILE_TYPE_HISTORY, broadcasts.get(sent).getStringExtra(FileEventsReceiver.KEY_FILE_TYPE));

        sibling("SquatsPro", "Strong Legs");
        // With a ".json" suffix, the file no longer has the family history name, so the broadcast
        // loads no entries for it. Written again under the exact name, the entry loads.
        new File(data.getDirectoryName(), "FitnessClubHistorySquatsPro").renameTo(new File(data.getDirectoryName(), "FitnessClubHistorySquatsPro.json"));
        changed("SquatsPro");
        assertEquals(0, data.getHistoryArrayForBundleID("SquatsPro").size());
        sibling("SquatsPro", "Strong Legs");
        changed("SquatsPro");
        assertEquals(1, data.getHistoryArrayForBundleID("SquatsPro").size());

        // Ending the lifecycle disables the receiver component.
        main.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
    }

    @Test
    public void anInstallReferrerIsStoredAndPassedToAnalyticsAnEmptyOneIsNot() throws Exception {
        // An empty referrer is neither stored nor logged.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "");
        RuntimeEnvironment.getApplication().sendBroadcast(install);
        runClock(100);
        assertFalse(FitnessUtils.getSharedPreferences().contains("referrer"));
        // putExtra replaces the empty referrer on the same intent.
        RuntimeEnvironment.getApplication().sendBroadcast(install.putExtra("referrer", "utm_source=wins_screen"));
        runClock(100);
        assertEquals("utm_source=wins_screen", FitnessUtils.getSharedPreferences().getString("referrer", null));
        // The analytics hand-off is seen only through the log line under the CampaignTracking tag.
        assertEquals("campaign referrer: utm_source=wins_screen", ShadowLog.getLogsForTag("CampaignTracking").get(0).msg);
    }
}
