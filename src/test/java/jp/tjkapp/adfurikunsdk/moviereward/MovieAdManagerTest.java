/*
 * Tests the rules under the rewarded and interstitial videos: parsing settings JSON into
 * MovieRewardConfig, pop order by priority and weight, the polling and preload cycle, custom
 * parameter limits, and the request paths AdfurikunApi sends. Tests that build managers serve
 * their settings from a single AdServer whose URL goes into the property the SDK reads. The AMoAd
 * stub is reset before and after each test, so ads given in one test do not carry into the next.
 * waitFor drives the main looper either by advancing its clock or by running only the tasks
 * already due.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amoad.AMoAdInterstitialVideo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.elmeria.host.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the rewarded and interstitial videos. */
@RunWith(RobolectricTestRunner.class)
public class MovieAdManagerTest {

    private Activity activity;
    private AdServer server;
    /**
     * Every manager the tests build, destroyed in tearDown.
     */
    private final List<MovieAdManager> managers = new ArrayList<MovieAdManager>();

    @Before
    public void setUp() {
        AMoAdInterstitialVideo.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdfurikunSdk.initialize(activity);
    }

    @After
    public void tearDown() {
        for (MovieAdManager manager : managers) {
            manager.onDestroy();
        }
        if (server != null) {
            server.stop();
        }
        AMoAdInterstitialVideo.reset();
    }

    /**
     * Any previous server is stopped first, so only one runs and the property names it.
     */
    private void serve(String settings) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = AdServer.start(settings);
        System.setProperty(DebugFlags.SERVER_PROPERTY, server.baseUrl());
    }

    /** A reward manager of the app id whose settings are fetched, which builds its workers at once. */
    private MovieAdManager manager(String appId) {
        MovieAdManager manager = new MovieAdManager(appId, AdfurikunMovieType.AdType.MOVIE_REWARD.code);
        managers.add(manager);
        // fetch must return a config here; as the parse test shows, invalid JSON gives null.
        assertNotNull(manager.settingsLoader.fetch());
        return manager;
    }

    private static String amoad(String sid, int priority, int weight) {
        // An AMoAd (key 6010) entry with priority and weight for en only, and a sid carrying an
        // [APP_ID] placeholder.
        return "{\"adnetwork_key\":\"6010\",\"user_ad_id\":\"u1\",\"priority\":{\"en\":" + priority
                + "},\"weight\":{\"en\":" + weight + "},\"params\":{\"sid\":\"" + sid + "-[APP_ID]\",\"tag\":\"t\"}}";
    }

    /**
     * With advanceClock each round moves looper time on by 100 ms; without it, only tasks already
     * due run. There are at most 200 rounds, 10 ms apart in real time.
     */
    private static void waitFor(BooleanSupplier done, boolean advanceClock) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            if (advanceClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void parseReadsSettingsConfigAndEvents() {
        MovieRewardConfig config = MovieRewardConfig.parse(activity, "app", "{\"delivery_weight_mode\":2,"
                + "\"next_load_interval\":30,\"config\":{\"retry_count\":3,\"timeout\":700,\"max_count\":5},"
                + "\"events\":[{\"type\":\"finish\",\"url\":\"http://t/f\",\"is_valid\":1},{\"type\":\"close\",\"url\":\"http://t/c\"}],"
                + "\"settings\":[" + amoad("s", 2, 3) + ",{\"adnetwork_key\":\"6000\",\"test_flag\":\"1\"}]}", false);

        assertEquals(PlayOrder.RANDOM, config.deliveryWeightMode);
        // The next_load_interval of 30 in the JSON reads back as 3600.
        assertEquals(3600, config.nextLoadInterval);
        assertEquals(3, config.getRetryCount());
        assertEquals(700, config.getTimeoutMillis());
        assertEquals(5, config.getMaxCount());
        // Without display_limit in the config, the limit is 100.
        assertEquals(100, config.getDisplayLimit());
        assertEquals("http://t/f", config.events.get("finish").getUrl());
        assertEquals(1, config.events.get("finish").getValid());
        // An event without is_valid reads as 0.
        assertEquals(0, config.events.get("close").getValid());

        assertEquals(2, config.adnetworks.size());
        AdNetworkInfo amoad = config.adnetworks.get(0);
        assertEquals("6010", amoad.adnetworkKey);
        assertEquals("u1", amoad.userAdId);
        assertEquals(Integer.valueOf(2), amoad.priorityByLocale.get("en"));
        assertEquals(Integer.valueOf(3), amoad.weightByLocale.get("en"));
        // Parsing leaves [APP_ID] in the sid as it is.
        assertEquals("s-[APP_ID]", amoad.getOptions().getString("sid"));
        // An entry with only a key and test_flag still counts as a network.
        assertEquals("1", config.adnetworks.get(1).testFlag);
    }

    @Test
    public void invalidJsonGivesNoConfigAndInvalidSettingsNoNetworks() {
        assertNull(MovieRewardConfig.parse(activity, "app", "{\"settings\":[", false));
        assertNull(MovieRewardConfig.parse(activity, "app", "", false));
        MovieRewardConfig config = MovieRewardConfig.parse(activity, "app",
                "{\"settings\":[" + amoad("s", 1, 1) + ",{\"user_ad_id\":\"no key\"}]}", false);
        // One entry without adnetwork_key leaves no networks at all, not just one fewer.
        assertEquals(0, config.adnetworks.size());
    }

    /** All have an ad: waterfall pops by priority, random by weight (weight 0 only when nothing else is left). */
    @Test
    public void waterfallPopsByPriorityAndRandomPicksByWeight() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            // The long timeout keeps loading open while the three workers become ready.
            serve("{\"delivery_weight_mode\":" + mode + ",\"config\":{\"timeout\":600000},\"settings\":["
                    + amoad("low", 1, 0) + "," + amoad("mid", 5, 1) + "," + amoad("high", 9, 0) + "]}");
            for (int i = 0; i < 3; i++) {
                // One ad is given to the stub for each of the three AMoAd workers.
                AMoAdInterstitialVideo.giveAd(1000);
            }
            MovieAdManager manager = manager("app" + mode);
            waitFor(() -> manager.getAdList().size() == 3, true);

            // Waterfall pops by priority 9, 5, 1; random pops mid first, as the only nonzero
            // weight, and then the two weight 0 entries.
            String[] order = mode == 1 ? new String[] {"high", "mid", "low"} : new String[] {"mid", "low", "high"};
            for (String sid : order) {
                // The sid comes back with [APP_ID] replaced by the manager's app id, for example
                // high-app1.
                assertEquals(sid + "-app" + mode, manager.popAd().metaData.getString("sid"));
            }
            // Once all three are popped, the queue is empty and popAd returns null.
            assertNull(manager.popAd());
        }
    }

    /** A worker that counts the polls (isPrepared) and preloads, ready when the test says so. */
    static class CountingWorker extends AdnetworkWorker {
        /**
         * polls counts isPrepared calls and preloads counts preload calls, so the test can trace
         * each polling round.
         */
        final AtomicInteger polls = new AtomicInteger();
        final AtomicInteger preloads = new AtomicInteger();
        /**
         * Volatile, because the test thread sets it while polling reads it.
         */
        volatile boolean ready;

        String getAdnetworkName() { return "counting"; }
        boolean isProvideTestMode() { return false; }
        boolean isEnable() { return true; }
        String getAdnetworkKey() { return "9999"; }
        void initWorker() { }
        boolean isPrepared() { polls.incrementAndGet(); return ready; }
        protected void preload() { preloads.incrementAndGet(); }
    }

    @Test
    public void pollingQueuesReadyWorkersAndPreloadsTheOthersEveryRetryCount() throws Exception {
        // No networks come from the settings; the only worker is added by hand, with retry_count 2
        // and a 1000 ms timeout.
        serve("{\"config\":{\"retry_count\":2,\"timeout\":1000},\"settings\":[]}");
        final CountingWorker worker = new CountingWorker();
        final AtomicInteger prepareSuccess = new AtomicInteger();
        MovieAdManager manager = new MovieAdManager("app", AdfurikunMovieType.AdType.MOVIE_REWARD.code);
        managers.add(manager);
        manager.adNetworkList.add(worker);
        manager.setListener(new MovieEventListener() {
            public void onPrepareSuccess() { prepareSuccess.incrementAndGet(); }
            public void onStartPlaying(MovieData data) { }
            public void onFinishedPlaying(MovieData data) { }
            public void onFailedPlaying(MovieData data) { }
            public void onAdClose(MovieData data) { }
        });
        manager.load();
        // Waits for each of polls 1 to 5 in turn, advancing the clock.
        for (int poll = 1; poll <= 5; poll++) {
            final int polls = poll;
            waitFor(() -> worker.polls.get() == polls, true);
        }
        // Polls 0 to 4: preloaded again at polls 0, 2 and 4.
        waitFor(() -> worker.preloads.get() == 3, false);
        // While the worker is unready, nothing is queued and no prepare success is reported.
        assertEquals(0, manager.getAdList().size());
        assertEquals(0, prepareSuccess.get());

        // Once ready, the worker is queued and success is reported once; polling goes on to 7
        // without any further preload.
        worker.ready = true;
        waitFor(() -> manager.getAdList().size() == 1, true);
        waitFor(() -> worker.polls.get() == 7, true);
        assertEquals(1, prepareSuccess.get());
        assertEquals(3, worker.preloads.get());
    }

    @Test
    public void customParamsSkipInvalidPairsAndKeepToTheConfigLimits() throws Exception {
        // Limits: max_count 5, display_limit 4 and load_limit 2.
        serve("{\"config\":{\"max_count\":5,\"display_limit\":4,\"load_limit\":2},\"settings\":[" + amoad("s", 1, 1) + "]}");
        BaseMovieReward worker = manager("app").adNetworkList.get(0);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("bad key", "v");
        params.put("ok", "bad value");
        params.put("long_key", "1234567");
        params.put("k2", "");
        params.put("k3", "v3");
        worker.setCustomParams(params);
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // The two pairs holding a space are skipped; long_key is cut to 5 characters and its value
        // to 4; k2 with an empty value is kept; k3 is dropped as a third pair beyond the limit of
        // 2.
        expected.put("long_", "1234");
        expected.put("k2", "");
        assertEquals(expected, worker.getCustomParams());
    }

    @Test
    public void apiUsesThePathFormForGetinfoAndRecFinishedAndTheQueryFormForRecImpression() throws Exception {
        // The settings body does not matter here; only the logged request paths are checked.
        serve("{}");
        AdLogger logger = AdLogger.getInstance(activity);
        Map<String, String> custom = new LinkedHashMap<String, String>();
        custom.put("k", "v");
        assertEquals(200, AdfurikunApi.requestInfo("app1", logger, null, true).statusCode);
        AdfurikunApi.recImpression("app1", "u1", logger, null, "uid1", "", custom);
        AdfurikunApi.recFinished("app1", "u1", logger, null, "uid1", custom);

        List<String> requests = server.requests();
        // getinfo uses path segments and the default locale, while the two records that follow use
        // en.
        assertTrue(requests.get(0), requests.get(0).startsWith(
                "/adreward/api/getinfo/app_id/app1/locale/" + Locale.getDefault() + "/ver/"));
        // rec-impression sends its fields as a query string and prefixes each custom key with
        // custom_.
        assertEquals("/adreward/api/rec-impression?app_id=app1&locale=en&user_ad_id=u1&uid=uid1&custom_k=v", requests.get(1));
        // rec-finished carries the same fields as path segments, with the custom pair last.
        assertEquals("/adreward/api/rec-finished/app_id/app1/locale/en/user_ad_id/u1/uid/uid1/custom_k/v", requests.get(2));
    }
}
