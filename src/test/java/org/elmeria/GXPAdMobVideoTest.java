/*
 * Runs rewarded-video and interstitial ads end to end. A local AdServer serves the settings file
 * with an added init event, and a system property points the SDK at it before GXPActivity is
 * built. Ads are queued on AMoAdInterstitialVideo or AppLovinSdk before start, or none are queued.
 * Loading happens on background threads, so tests poll with waitFor, which alternates advancing
 * the main looper clock with short real sleeps. Playback, reward and busy state are read through
 * the activity's GXPAdMob getters, and the server's request counts confirm which tracking calls
 * went out.
 */
package org.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amoad.AMoAdInterstitialVideo;
import com.applovin.sdk.AppLovinSdk;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;

import org.elmeria.host.AdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Rewarded video and interstitial through GXPActivity, the SDK and the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GXPAdMobVideoTest {

    // GXPAdMob's app ids; the shipped settings give each its own AMoAd placement "site-<app id>".
    private static final String REWARD_ID = "YOUR_ADFURIKUN_REWARD_APP_ID";
    /**
     * The interstitial's app id. Readiness and the close button are looked up per app id.
     */
    private static final String INTER_ID = "YOUR_ADFURIKUN_INTER_APP_ID";
    /**
     * Length given to each queued ad. Advancing the main looper clock by this much plays a video
     * to its end.
     */
    private static final long VIDEO_MILLIS = 5000;

    private AdServer server;
    private ActivityController<GXPActivity> controller;
    private GXPActivity activity;

    @Before
    public void setUp() {
        // Queued ads live in static state, so they are cleared before and after each test to keep
        // one test's ads from reaching another.
        AMoAdInterstitialVideo.reset();
        AppLovinSdk.reset();
    }

    @After
    public void tearDown() {
        // Null-checked because a test can fail before start has built the activity or the server.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        AMoAdInterstitialVideo.reset();
        AppLovinSdk.reset();
    }

    /**
     * Serves the shipped settings (6010 first, then 6000, waterfall) in the given delivery mode, with
     * an init event that tells when an app id's workers are built.
     */
    private void start(int deliveryMode) throws Exception {
        // Read relative to the working directory in which the tests run.
        String settings = new String(Files.readAllBytes(Paths.get("stubs/host/settings.json")), "UTF-8");
        // Both edits are plain text replacements. The mode only changes if the file contains
        // exactly "delivery_weight_mode":1 with no spaces; start(2) then turns it into 2. The init
        // event is put first in the events array, so the server counts a track/init request
        // whenever a worker is built.
        server = AdServer.start(settings.replace("\"delivery_weight_mode\":1", "\"delivery_weight_mode\":" + deliveryMode)
                .replace("\"events\":[", "\"events\":[{\"type\":\"init\",\"url\":\"[SERVER]track/init\",\"is_valid\":1},"));
        // Set before the activity is built, so the SDK already sees the server address during
        // create.
        System.setProperty("adfurikun.server", server.baseUrl());
        controller = Robolectric.buildActivity(GXPActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for steps of 100 ms, giving its background threads time to answer each. */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Each step advances the looper clock by 100 ms and runs what became due, then sleeps
            // 10 ms of real time so background threads can post their answers. For example,
            // run(50) is five seconds of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 steps, about 20 seconds of app time. The final assert then fails the
        // test instead of letting it go on with nothing loaded.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            run(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the SDK has an ad ready for the app id (readiness is kept per app id). */
    private boolean prepared(String appId) {
        return new AdfurikunMovieReward(appId, activity).isPrepared();
    }

    /** The AMoAd placement of the app id, for its close button. */
    private AMoAdInterstitialVideo amoad(String appId) {
        return AMoAdInterstitialVideo.sharedInstance(activity, "site-" + appId, "tag1");
    }

    @Test
    public void rewardedVideoWatchedToTheEndRewardsAndIsRecorded() throws Exception {
        // One ad is queued for each of the two app ids, since both load at start.
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        start(1);
        waitFor(() -> prepared(REWARD_ID));

        activity.GXPAdMobVideoAdShow();
        // Busy is set at once by the show call, before the main looper runs.
        assertTrue(activity.GXPAdMobVideoAdBusy());
        idle();
        assertEquals(1, activity.GXPAdMobVideoAdPlaying());
        // Playing reads 1 after the looper runs, but no reward is given until the full video time
        // has passed.
        assertEquals(0, activity.GXPAdMobVideoAdReward());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MILLIS));
        // The reward arrives at the video's end, yet the ad stays busy until it is closed.
        assertEquals(1, activity.GXPAdMobVideoAdReward());
        assertTrue(activity.GXPAdMobVideoAdBusy());

        amoad(REWARD_ID).dismiss(activity);
        idle();
        assertFalse(activity.GXPAdMobVideoAdBusy());
        // Tracking is sent from background threads, so the test waits for it. The exact counts of
        // one show each event is sent once, and the key 6010 shows that the first network in the
        // waterfall served the ad.
        waitFor(() -> server.count("rec-finished") > 0 && server.count("track/finish") > 0);
        assertEquals(1, server.count("rec-impression"));
        assertEquals(1, server.count("rec-finished"));
        assertEquals(1, server.count("track/impression?app_id=" + REWARD_ID + "&adnetwork_key=6010"));
        assertEquals(1, server.count("track/finish?app_id=" + REWARD_ID + "&adnetwork_key=6010"));
    }

    @Test
    public void rewardedVideoClosedEarlyGivesNoReward() throws Exception {
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        start(1);
        waitFor(() -> prepared(REWARD_ID));

        activity.GXPAdMobVideoAdShow();
        idle();
        assertEquals(1, activity.GXPAdMobVideoAdPlaying());
        // Closing while the video plays clears busy at once. Advancing past the video's length
        // afterwards must still leave the reward at 0.
        amoad(REWARD_ID).dismiss(activity);
        idle();
        assertFalse(activity.GXPAdMobVideoAdBusy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MILLIS));
        assertEquals(0, activity.GXPAdMobVideoAdReward());
    }

    /** Paused, the SDK neither loads nor looks for ready ads; resumed, it takes them up. */
    @Test
    public void pauseHoldsTheAdsBackUntilResume() throws Exception {
        start(1);
        // Two init events, one per app id, show that both workers exist before the pause, so
        // neither ad can be taken up before it.
        waitFor(() -> server.count("track/init") == 2);
        controller.pause();
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        // Five seconds of app time while paused, long enough that a running loader would have
        // picked up the queued ads.
        run(50);
        assertFalse(prepared(REWARD_ID));
        assertFalse(prepared(INTER_ID));

        controller.resume();
        waitFor(() -> prepared(REWARD_ID) && prepared(INTER_ID));
    }

    /** AMoAd has no ad; AppLovin has one, but its worker stays off without the manifest's SDK key. */
    @Test
    public void withNoAdReadyVideoAndInterstitialEndAtOnce() throws Exception {
        // AppLovin gets an ad while AMoAd gets none. run(30) gives the load attempts three seconds
        // of app time to settle before showing.
        AppLovinSdk.giveAd(VIDEO_MILLIS);
        start(1);
        waitFor(() -> server.count("track/init") == 2);
        run(30);

        activity.GXPAdMobVideoAdShow();
        // With nothing ready, show returns without going busy, and the video reports -1 while the
        // interstitial reports status 0.
        assertFalse(activity.GXPAdMobVideoAdBusy());
        assertEquals(-1, activity.GXPAdMobVideoAdPlaying());
        activity.GXPAdMobInterstitialAdShow();
        assertFalse(activity.GXPAdMobInterstitialAdBusy());
        assertEquals(0, activity.GXPAdMobInterstitialAdStatus());
    }

    @Test
    public void interstitialInRandomDeliveryPlaysUntilClosed() throws Exception {
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        AMoAdInterstitialVideo.giveAd(VIDEO_MILLIS);
        // Mode 2 is random delivery. The interstitial reads status 0 while playing and 1 once it
        // is closed.
        start(2);
        waitFor(() -> prepared(INTER_ID));

        activity.GXPAdMobInterstitialAdShow();
        assertTrue(activity.GXPAdMobInterstitialAdBusy());
        idle();
        assertEquals(0, activity.GXPAdMobInterstitialAdStatus());
        amoad(INTER_ID).dismiss(activity);
        idle();
        assertEquals(1, activity.GXPAdMobInterstitialAdStatus());
        assertFalse(activity.GXPAdMobInterstitialAdBusy());
    }

    @Test
    public void appLovinRewardedVideoRunsWithTheManifestKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK key is put into the package's meta data before start, so it is there when the
        // activity's create runs.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("applovin.sdk.key", "test-sdk-key");
        // Watched to the end, the videos report 99.9 percent.
        AppLovinSdk.giveAd(VIDEO_MILLIS, 99.9);
        AppLovinSdk.giveAd(VIDEO_MILLIS, 99.9);
        start(1);
        waitFor(() -> prepared(REWARD_ID));

        activity.GXPAdMobVideoAdShow();
        idle();
        assertEquals(1, activity.GXPAdMobVideoAdPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MILLIS));
        assertEquals(1, activity.GXPAdMobVideoAdReward());
        // closeAd returns true only if an AppLovin ad was open to close.
        assertTrue(AppLovinSdk.closeAd());
        idle();
        assertFalse(activity.GXPAdMobVideoAdBusy());
        // Key 6000 is the second network in the waterfall. AMoAd had nothing queued, so delivery
        // fell through to it.
        waitFor(() -> server.count("rec-impression") == 1 && server.count("rec-finished") == 1
                && server.count("track/finish?app_id=" + REWARD_ID + "&adnetwork_key=6000") == 1);
    }
}
