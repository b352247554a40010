/*
 * Drives the movie native ad as an app would, then checks the manager rules underneath it, against
 * local AdServer instances that serve settings JSON and count the requests they receive. Helpers
 * build settings and network JSON as strings, start a server, and point the SDK at it through a
 * system property. Listener callbacks are recorded as short strings in heard, so tests compare
 * whole callback sequences. Time moves only when idle or waitFor advances the main looper clock;
 * waitFor also sleeps in real time, letting work off the main thread finish. tearDown undoes the
 * setup: the app id, then the last manager built, then every server.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrato.view.MoviePlayerView;
import com.renrato.view.NativeAdView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.elmeria.host.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The movie native ad as an app drives it, then the rules of its manager and controllers. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunMovieNativeAdTest {

    /**
     * The app id the native ad and its handler are registered under; tearDown removes it again.
     */
    private static final String APP_ID = "native1";
    /**
     * Length in milliseconds of each shadow movie; tests idle DURATION + 1000 to run well past its
     * end.
     */
    private static final int DURATION = 10000;

    /**
     * Every server that serve started, kept so that tearDown can stop all of them even when a test
     * serves more than once.
     */
    private final List<AdServer> servers = new ArrayList<>();
    /**
     * Callback record, for example loaded:native1:Sample/About Sample, then start, then
     * finish:true.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    /**
     * The manager most recently built by the manager helper or a test, destroyed in tearDown when
     * set.
     */
    private MovieRewardManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is initialized with the activity before any ad or manager in a test is built.
        AdfurikunSdk.initialize(activity);
    }

    @After
    public void tearDown() {
        AdfurikunSdk.removeAppId(APP_ID);
        if (manager != null) {
            manager.onDestroy();
        }
        for (AdServer server : servers) {
            server.stop();
        }
    }

    // ---- the library's jobs ----

    @Test
    public void loadReportsTheAdOfTheFirstReadyNetwork() throws Exception {
        // 6010 comes first but has no native worker; 6090's ad is the one loaded.
        AdfurikunMovieNativeAd ad = loaded(settings(1, network("6010", 10, 1, "\"sid\":\"s\""), network("6090", 1, 1, ad("Sample"))));
        // The single load callback carries the app id plus the title and description that
        // ad("Sample") put in 6090's params.
        assertEquals(List.of("loaded:native1:Sample/About Sample"), heard);
        assertTrue(ad.isPrepared());
    }

    @Test
    public void loadWithoutAnAdReportsNoAdAfterTheRetry() throws Exception {
        // The params give a title but no movie_url, so the network never has an ad to report.
        AdfurikunMovieNativeAd ad = nativeAd(settings(1, network("6090", 1, 1, "\"title\":\"No movie\"")));
        // Load is called only once the server has answered at least one getinfo request.
        waitFor(() -> servers.get(0).count("getinfo") > 0);
        ad.load();
        // Nothing is reported within 1900 ms of load, and the next 200 ms brings NO_AD, so the
        // error lands between 1900 and 2100 ms.
        idle(1900);
        assertTrue(heard.isEmpty());
        idle(200);
        assertEquals(List.of("error:native1:NO_AD"), heard);
        assertFalse(ad.isPrepared());
    }

    @Test
    public void playShowsTheAdAndReportsStartAndFinish() throws Exception {
        // The shadow movie lasts DURATION ms and takes 100 ms to prepare.
        AdfurikunMovieNativeAd ad = playing("Sample", new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // Once played, the ad no longer counts as prepared.
        assertFalse(ad.isPrepared());
        assertTrue(player(ad).isPlaying());
        // Advancing past the movie's end lets completion fire, which adds finish:true after start.
        idle(DURATION + 1000);
        assertEquals(List.of("loaded:native1:Sample/About Sample", "start", "finish:true"), heard);
        AdServer server = servers.get(0);
        // The impression and finish records are polled for, because they reach the server later
        // than the callbacks reach heard.
        waitFor(() -> server.count("rec-impression") == 1 && server.count("rec-finished") == 1);
    }

    @Test
    public void playerErrorReportsPlayFail() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // The shadow player raises an unknown media error 1000 ms into playback, which idle(2000)
        // passes.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playing("Sample", info);
        idle(2000);
        // The failure is the last callback, and no finished play is reported after it.
        assertEquals("fail:PLAYER_ITEM_PLAY_FAILURE", heard.get(heard.size() - 1));
        assertFalse(heard.contains("finish:true"));
    }

    @Test
    public void pauseHoldsTheMovieUntilResumeAndPauseByOperationBeyondIt() throws Exception {
        AdfurikunMovieNativeAd ad = playing("Sample", new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        MoviePlayerView player = player(ad);
        ad.pause();
        assertFalse(player.isPlaying());
        ad.resume();
        assertTrue(player.isPlaying());
        // After pauseByOperation, a later resume leaves the player stopped, unlike after pause.
        ad.pauseByOperation();
        assertFalse(player.isPlaying());
        ad.resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void changeAdSizeResizesTheViewAndTheAd() throws Exception {
        AdfurikunMovieNativeAd ad = playing("Sample", new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // The second call, with a width of 0, leaves the sizes at 320 by 180.
        ad.changeAdSize(320, 180);
        ad.changeAdSize(0, 100);
        // Both the outer view and the NativeAdView found inside it must carry the new size.
        for (View view : new View[] {ad.getNativeAdView(), find(ad.getNativeAdView(), NativeAdView.class)}) {
            assertEquals(320, view.getLayoutParams().width);
            assertEquals(180, view.getLayoutParams().height);
        }
    }

    @Test
    public void removeDestroysTheAdAndItsView() throws Exception {
        AdfurikunMovieNativeAd ad = playing("Sample", new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ViewGroup view = (ViewGroup) ad.getNativeAdView();
        // remove drops the ad's view reference and empties the container it used.
        ad.remove();
        assertNull(ad.getNativeAdView());
        assertEquals(0, view.getChildCount());
        // Running past the movie's end reports no finish, so playback stopped with the removal.
        idle(DURATION + 1000);
        assertFalse(heard.contains("finish:true"));
    }

    @Test
    public void releaseNativeAdViewKeepsTheViewForTheNextAd() throws Exception {
        AdfurikunMovieNativeAd ad = playing("Sample", new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ViewGroup view = (ViewGroup) ad.getNativeAdView();
        // Unlike remove, the container stays the ad's view; only its children go.
        ad.releaseNativeAdView();
        assertSame(view, ad.getNativeAdView());
        assertEquals(0, view.getChildCount());
        idle(DURATION + 1000);
        assertFalse(heard.contains("finish:true"));

        ad.load();
        ad.play();
        // heard already holds loaded, start and a second loaded, so a start at index 3 can only
        // come from this new play.
        waitFor(() -> heard.lastIndexOf("start") > 1);
        assertTrue(player(ad).isPlaying());
    }

    @Test
    public void anAdWithOnlyItsWorkersVideoViewPlaysThatVideo() {
        // The worker's view is a plain View, not a MoviePlayerView, so the ad view has only this
        // to show.
        View video = new View(activity);
        NativeAdWorkerBase worker = new NativeAdWorkerBase() {
            View createView() {
                return video;
            }

            protected void play() {
                heard.add("play");
            }

            boolean isEnable() {
                return true;
            }

            String getAdnetworkKey() {
                return "video";
            }

            boolean isPrepared() {
                return true;
            }

            void initWorker() {
            }
        };
        worker.metaData = new Bundle();
        MovieNativeAdView view = new MovieNativeAdView(activity, APP_ID, MovieUtils.createAdSize(activity, 300, 250));
        view.setNativeAdInfo(new AdfurikunMovieNativeAdInfo(worker));
        // Playing puts the worker's own view inside the MovieNativeAdView and calls the worker's
        // play exactly once.
        view.play(null);
        assertSame(view, video.getParent());
        assertEquals(List.of("play"), heard);
    }

    // ---- the rules they rest on ----

    private static final String FIRST = network("6090", 10, 0, ad("First"));
    /**
     * FIRST has priority 10 but weight 0, and SECOND priority 1 with weight 1, so waterfall and
     * random delivery choose different ads.
     */
    private static final String SECOND = network("6091", 1, 1, ad("Second"));

    @Test
    public void waterfallPopsTheReadyAdOfHighestPriority() throws Exception {
        // SECOND is listed first, so the pop order comes from priority, not from the order of the
        // settings.
        MovieRewardManager manager = manager(settings(1, SECOND, FIRST));
        waitFor(() -> manager.readyQueue.size() == 2);
        assertEquals("First", manager.popAd().getTitle());
    }

    @Test
    public void randomPopsByDeliveryWeight() throws Exception {
        // In mode 2 the weight 0 of FIRST leaves SECOND as the pick while both are queued.
        MovieRewardManager manager = manager(settings(2, FIRST, SECOND));
        waitFor(() -> manager.readyQueue.size() == 2);
        assertEquals("Second", manager.popAd().getTitle());
    }

    @Test
    public void switchControllerReportsEachChangeOfConnectionOnce() throws Exception {
        // Settings without networks, so the results depend only on the connection changes.
        serve(settings(1));
        manager = new MovieRewardManager(activity, "rules");
        connect(ConnectivityManager.TYPE_WIFI);
        // The first call after a connection change returns true and a repeat returns false, until
        // the next connection type arrives.
        assertTrue(manager.switchController());
        assertFalse(manager.switchController());
        connect(ConnectivityManager.TYPE_MOBILE);
        assertTrue(manager.switchController());
        assertFalse(manager.switchController());
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(manager.switchController());
    }

    @Test
    public void aControllerBackAfterAConnectionChangeStartsPollingAgain() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        // Without a movie_url the network stays unready, so the manager keeps loading through the
        // pauses below.
        MovieRewardManager manager = manager(settings(1, network("6090", 1, 1, "\"title\":\"Late\"")));
        waitFor(() -> manager.adNetworkList.size() == 1);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Each round pauses, lets pending work run out, switches wifi to mobile or back, and
            // then resumes.
            manager.onPause();
            // What was still pending runs out while the app is paused.
            for (int i = 0; i < 10; i++) {
                idle(100);
                Thread.sleep(25);
            }
            connect(type);
            manager.onResume();
        }
        // Giving the network its movie now can end loading only if polling restarted after the
        // last resume.
        manager.settingsLoader.getCurrentConfig().adnetworks.get(0).getOptions().putString("movie_url", "http://127.0.0.1/late.mp4");
        waitFor(() -> !manager.isLoading());
    }

    @Test
    public void settingsLoopGoesOnWhenItsFirstRequestMeetsAFetch() throws Exception {
        // Holding the server's lock keeps its answer back until the manager has started and
        // resumed.
        AdServer server = serve(settings(1));
        // The server answers nothing until the manager has resumed, so the first fetch is running.
        synchronized (server) {
            manager = new MovieRewardManager(activity, "rules");
            // Waits up to 200 × 10 ms for the first settings fetch to be under way.
            for (int i = 0; i < 200 && !manager.settingsLoader.isFetching(); i++) {
                Thread.sleep(10);
            }
            manager.onStart();
            manager.onResume();
        }
        waitFor(() -> manager.settingsLoader.getCurrentConfig() != null);
        // An expire time of 0 makes the loaded settings due again, so idling 10000 ms must bring a
        // second getinfo request.
        manager.settingsLoader.getCurrentConfig().setExpireTime(0);
        idle(10000);
        waitFor(() -> server.count("getinfo") == 2);
    }

    @Test
    public void pollingPreloadsAgainUntilTheNetworkHasItsAd() throws Exception {
        MovieRewardManager manager = manager(settings(1, network("6090", 1, 1, "\"title\":\"Late\"")));
        waitFor(() -> manager.adNetworkList.size() == 1);
        // A second of polling without a movie leaves the manager still loading.
        idle(1000);
        assertTrue(manager.isLoading());
        // The network's ad arrives: its parameters now name a movie.
        manager.settingsLoader.getCurrentConfig().adnetworks.get(0).getOptions().putString("movie_url", "http://127.0.0.1/late.mp4");
        waitFor(() -> !manager.isLoading());
        assertEquals("Late", manager.popAd().getTitle());
    }

    @Test
    public void settingsAppliedWhileStoppedAreTheOnesStartApplies() throws Exception {
        MovieRewardManager manager = manager(settings(1, network("6090", 1, 1, ad("Old"))));
        waitFor(() -> !manager.isLoading());
        MovieRewardConfig old = manager.settingsLoader.getCurrentConfig();
        // Paused and stopped before the new settings arrive, so only onStart and onResume can
        // apply them.
        manager.onPause();
        manager.onStop();
        // serve points the SDK at the new server, so loadSettings fetches the New ad from it.
        serve(settings(1, network("6090", 1, 1, ad("New"))));
        manager.loadSettings();
        waitFor(() -> manager.settingsLoader.getCurrentConfig() != old);
        manager.onStart();
        manager.onResume();
        // Draining the looper runs whatever start and resume queued, before popAd reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New", manager.popAd().getTitle());
    }

    // ---- helpers ----

    private static String settings(int mode, String... networks) {
        // Example: settings(1) is waterfall mode with an empty settings array; retry_interval and
        // timeout are both 500 for every test.
        return "{\"delivery_weight_mode\":" + mode + ",\"next_load_interval\":3600,"
                + "\"config\":{\"retry_interval\":500,\"timeout\":500},\"settings\":[" + String.join(",", networks) + "]}";
    }

    /**
     * Example: network("6090", 1, 1, p) gives user_ad_id u6090 with priority 1 and weight 1 for
     * both ja and en, and p as the params.
     */
    private static String network(String key, int priority, int weight, String params) {
        return "{\"adnetwork_key\":\"" + key + "\",\"user_ad_id\":\"u" + key + "\",\"priority\":{\"ja\":" + priority
                + ",\"en\":" + priority + "},\"weight\":{\"ja\":" + weight + ",\"en\":" + weight + "},\"params\":{" + params + "}}";
    }

    private static String ad(String title) {
        // Params naming a movie, with a title and a description built as About plus the title.
        return "\"movie_url\":\"[SERVER]" + title + ".mp4\",\"title\":\"" + title + "\",\"description\":\"About " + title + "\"";
    }

    private AdServer serve(String json) throws IOException {
        AdServer server = AdServer.start(json);
        servers.add(server);
        // The SDK reads the server URL from this property, so the most recently served settings
        // are the ones fetched.
        System.setProperty(DebugFlags.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    private MovieRewardManager manager(String json) throws IOException {
        serve(json);
        // Start and resume begin settings loading and polling, as an app's lifecycle would.
        manager = new MovieRewardManager(activity, "rules");
        manager.onStart();
        manager.onResume();
        return manager;
    }

    /** The app's native ad, resumed as the app's activity resumes, with listeners that record what they hear. */
    private AdfurikunMovieNativeAd nativeAd(String json) throws IOException {
        serve(json);
        // The ad is built at 300 by 250 for APP_ID.
        AdfurikunMovieNativeAd ad = new AdfurikunMovieNativeAd(activity, APP_ID, 300, 250);
        ad.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadListener() {
            public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String appId) {
                heard.add("loaded:" + appId + ":" + info.getTitle() + "/" + info.getDescription());
            }

            public void onNativeAdLoadError(AdfurikunMovieError error, String appId) {
                heard.add("error:" + appId + ":" + error.errorType);
            }
        });
        ad.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoListener() {
            public void onNativeAdViewPlayStart(String appId) {
                heard.add("start");
            }

            public void onNativeAdViewPlayFinish(String appId, boolean isVideoFinished) {
                heard.add("finish:" + isVideoFinished);
            }

            public void onNativeAdViewPlayFail(String appId, AdfurikunMovieError error) {
                heard.add("fail:" + error.errorType);
            }
        });
        ad.resume();
        return ad;
    }

    private AdfurikunMovieNativeAd loaded(String json) throws Exception {
        AdfurikunMovieNativeAd ad = nativeAd(json);
        // Load is called only after the app id's handler has finished loading.
        waitFor(() -> !AdfurikunSdk.getNativeAdHandler(APP_ID).isLoading());
        ad.load();
        return ad;
    }

    /** A loaded ad whose movie plays with the given media info, in the activity's content. */
    private AdfurikunMovieNativeAd playing(String title, ShadowMediaPlayer.MediaInfo movie) throws Exception {
        AdfurikunMovieNativeAd ad = loaded(settings(1, network("6090", 1, 1, ad(title))));
        // The movie is registered at the server's base URL plus title.mp4, so the shadow player
        // knows its length and preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(servers.get(0).baseUrl() + title + ".mp4"), movie);
        FrameLayout content = new FrameLayout(activity);
        // The ad view is attached to the activity's content before play.
        content.addView(ad.getNativeAdView());
        activity.setContentView(content);
        ad.play();
        waitFor(() -> heard.contains("start"));
        return ad;
    }

    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static MoviePlayerView player(AdfurikunMovieNativeAd ad) {
        return find(ad.getNativeAdView(), MoviePlayerView.class);
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null when nothing in the
     * tree matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The loop condition also stops the search at leaf views that are not ViewGroups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and the clock the background handlers wait on) until cond holds. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Runs at most 200 rounds of 100 ms looper time plus 25 ms real sleep, about 20 s of
        // looper time, and then fails if cond still does not hold.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(25);
        }
        assertTrue(cond.getAsBoolean());
    }
}

/** A second native network for the pop rules: 6090's ad, under its own key. */
class NativeAdWorker_6091 extends NativeAdWorker_6090 {
    /**
     * Only the key differs, so settings naming 6091 get a worker that behaves like 6090's.
     */
    @Override
    String getAdnetworkKey() {
        return "6091";
    }
}
