/*
 * Checks how the remote configuration is downloaded, cached and fallen back from, against a local
 * HTTP server whose status, body and request count each test controls. Before each test the app's
 * download URL preference is pointed at that server. load() drops the process's singletons and
 * runs one loadConfiguration to its done callback, and ageCache rewrites the cached file's
 * timestamp so a test can put the cache on either side of a day. The plist holds sections for two
 * apps, so the values a test reads back show which section the app keeps.
 */
package com.alsavio.fitnessfamily;

import android.content.Context;
import android.view.View;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LoginActivity;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.ManagerDelegate;
import com.alsavio.fitnessfamily.Server.ConfigurationFetcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigurationTest extends AppTest {

    /**
     * RunC25K's login values (2 cycles, no skip, ask for email) differ from RunC210K's (9 cycles,
     * skip) on every key they share, so a value seen in a test shows which section it came from;
     * only RunC25K carries a RateUs section.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n"
            + "<key>RunC210K</key><dict><key>UserLogin</key><dict><key>CYCLES_BEFORE_SHOWING_LOGIN</key><integer>9</integer>"
            + "<key>SHOULD_SHOW_SKIP_BUTTON</key><true/></dict></dict>\n"
            + "<key>RunC25K</key><dict><key>UserLogin</key><dict><key>CYCLES_BEFORE_SHOWING_LOGIN</key><integer>2</integer>"
            + "<key>SHOULD_SHOW_SKIP_BUTTON</key><false/><key>SHOULD_ASK_FOR_EMAIL</key><true/></dict>\n"
            + "<key>RateUs</key><dict><key>NUM_CYCLES_BEFORE_ASKING_FOR_RATING_NEW_CUSTOMERS</key><integer>4</integer>"
            + "<key>NUM_CYCLES_RAMP_UP_FOR_NEW_USERS</key><integer>1</integer></dict></dict>\n</dict></plist>\n";

    private HttpServer mServer;
    private int mStatus = 200;
    private String mBody = PLIST;
    /**
     * The server's handler thread writes this and the test thread reads it, hence volatile; every
     * request is counted, whatever status is sent back.
     */
    private volatile int mRequests;

    @Before
    public void serveConfiguration() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back when the URL is
        // stored.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                mRequests++;
                byte[] body = mBody.getBytes("UTF-8");
                exchange.sendResponseHeaders(mStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        // Every download the app makes goes to this server; commit writes the preference before
        // the app reads it.
        FitnessUtils.getSharedPreferences().edit().putString("ConfigurationDownloadURL",
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/Settings.plist").commit();
    }

    @After
    public void stopServing() {
        mServer.stop(0);
    }

    @Test
    public void aDownloadedConfigurationPutsAGuestOnTheLoginScreenWithoutSkip() throws Exception {
        // The login run counter is preset before the launch, and with it the splash goes on to
        // LoginActivity, which startNext builds from the splash's started intent.
        FitnessUtils.getSharedPreferences().edit().putInt("UserLoginCurrentRunCounter", 1).commit();

        LoginActivity login = startNext(launch());

        // One launch makes exactly one download.
        assertEquals(1, mRequests);
        // A hidden skip button and ask-for-email on are RunC25K's values, not RunC210K's.
        assertEquals(View.GONE, login.findViewById(R.id.login_tv_skip).getVisibility());
        assertTrue(ConfigurationFetcher.getInstance().getUserLoginConfiguration().shouldAskForEmailAfterFacebookLogin);
        ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("app_configuration.txt"));
        Map<?, ?> cached = (Map<?, ?>) in.readObject();
        in.close();
        // The cached map keeps only RunC25K's own sections, flattened to the top level beside the
        // timestamp; the TreeSet sorts the keys so the check does not depend on HashMap order.
        assertEquals("[LastDateConfigurationDataUpdatedAt, RateUs, UserLogin]", new TreeSet<>(cached.keySet()).toString());
        // 4 comes from RunC25K's RateUs section.
        assertEquals(4, ConfigurationFetcher.getInstance().getRateUsConfiguration().numCyclesBeforeAskingForRatingNewCustomers.intValue());

        // Launched again the same day while the process lives: nothing is downloaded.
        launch();
        assertEquals(1, mRequests);
    }

    /** ConfigurationFetcher.loadConfiguration as the splash calls it, in a fresh process. */
    private ConfigurationFetcher load() throws Exception {
        // ConfigurationFetcher.INSTANCE is among the cleared singletons, so getInstance makes a
        // new fetcher that reads the file or downloads again instead of reusing earlier values.
        endProcess();
        final boolean[] done = {false};
        ConfigurationFetcher.getInstance().loadConfiguration(new ManagerDelegate() {
            @Override
            public void managerDidFinishLoading() {
                done[0] = true;
            }
        });
        // 200 ms of clock lets the background download post its result; the assert fails if the
        // delegate was not called in that time.
        runClock(200);
        assertTrue("the fetcher reported done", done[0]);
        return ConfigurationFetcher.getInstance();
    }

    /** Makes the cached configuration this many hours old. */
    @SuppressWarnings("unchecked")
    private static void ageCache(int hours) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ObjectInputStream in = new ObjectInputStream(app.openFileInput("app_configuration.txt"));
        HashMap<String, Object> configuration = (HashMap<String, Object>) in.readObject();
        in.close();
        // For example, 25 hours puts the timestamp 90,000,000 ms before now.
        configuration.put("LastDateConfigurationDataUpdatedAt", System.currentTimeMillis() - hours * 3600000L);
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("app_configuration.txt", Context.MODE_PRIVATE));
        out.writeObject(configuration);
        out.close();
    }

    @Test
    public void aCacheIsUsedForADayThenDownloadedAgain() throws Exception {
        cacheConfiguration("UserLogin", "CYCLES_BEFORE_SHOWING_LOGIN", 3);
        // 23 hours old is still inside a day, so the cached 3 is used and the server is not asked.
        ageCache(23);
        assertEquals(3, load().getUserLoginConfiguration().numCyclesBeforeShowingLogin);
        assertEquals(0, mRequests);

        // 25 hours old is past a day, so the downloaded RunC25K value 2 replaces the cached 3.
        ageCache(25);
        assertEquals(2, load().getUserLoginConfiguration().numCyclesBeforeShowingLogin);
        assertEquals(1, mRequests);
        // The download has just stored a fresh timestamp, so this load uses the cache without a
        // request.
        assertEquals(2, load().getUserLoginConfiguration().numCyclesBeforeShowingLogin);
        assertEquals(1, mRequests);
    }

    @Test
    public void aBadAnswerOrNoNetworkKeepsTheCacheOrTheDefaults() throws Exception {
        // A 500 with no cache file leaves the built-in defaults (1 cycle, skip shown) and writes
        // no file.
        mStatus = 500;
        ConfigurationFetcher.UserLoginConfigurationData login = load().getUserLoginConfiguration();
        assertEquals(1, login.numCyclesBeforeShowingLogin);
        assertTrue(login.shouldShowSkip);
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("app_configuration.txt").exists());

        cacheConfiguration("UserLogin", "CYCLES_BEFORE_SHOWING_LOGIN", 3);
        ageCache(25);
        mStatus = 200;
        // Three unusable answers with status 200: an HTML page, a plist with no RunC25K section,
        // and an empty body. None of them is saved, so the cache stays 25 hours old and each load
        // asks again: 1 + 3 = 4 requests, with the cached 3 kept every time.
        for (String body : new String[] {"<html><body>Not found</body></html>", PLIST.replace("RunC25K", "Run21K"), ""}) {
            mBody = body;
            assertEquals(3, load().getUserLoginConfiguration().numCyclesBeforeShowingLogin);
        }
        assertEquals(4, mRequests);

        mBody = PLIST;
        // With no active network the server is not called at all, and the aged cache still serves
        // 3.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(3, load().getUserLoginConfiguration().numCyclesBeforeShowingLogin);
        assertEquals(4, mRequests);
    }
}
