/*
 * Keeps static, process-wide state for the ads: the current activity, the application context that
 * marks which application initialized it, the shared log, and registries keyed by app id. Ads call
 * initialize, then addAppId, which creates a MovieRewardPlayer for rewarded or interstitial ids
 * and a MovieNativeAdHandler for native ids. Each player gets a listener that wraps its events in
 * MovieRewardState objects and fans them out through adsListener to every registered
 * MovieRewardAd. The registries are guarded by the class lock. play, isPrepared, startLoading and
 * stopLoading fetch under that lock and call the object after releasing it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point: the current activity and log, one player per rewarded or interstitial app
 * id, one native ad handler per native app id, and the ads that hear each app id's events.
 */
public class AdfurikunSdk {

    public enum Gender {
        MALE,
        FEMALE,
        OTHER
    }

    /**
     * The manifest meta-data that holds the AppLovin SDK key.
     */
    private static final String SDK_KEY_NAME = "applovin.sdk.key";

    /**
     * Replaced by every initialize and setActivity call. The player listeners read it when they
     * post the prepare event, so they use whatever activity is current at that moment.
     */
    private static Activity currentActivity;
    /**
     * Compared by identity in initialize, and only a different application context clears the
     * registries. It is null before the first call, so the first call always takes that branch,
     * and isTestMode, isNetworkAvailable and getKey give false or null until then.
     */
    private static Context applicationContext;
    private static AdLogger logger;
    /**
     * Stays true after the first initialize, and nothing here sets it back.
     */
    private static boolean initialized = false;

    /**
     * Holds one player per rewarded or interstitial id. The same id can also sit in
     * nativeAdHandlers, and removeAppId clears both.
     */
    private static final Map<String, MovieRewardPlayer> players = new HashMap<String, MovieRewardPlayer>();
    private static final Map<String, MovieNativeAdHandler> nativeAdHandlers = new HashMap<String, MovieNativeAdHandler>();
    /**
     * Kept as a list, so ads hear events in registration order. register keeps it free of
     * duplicates by equals.
     */
    private static final List<MovieRewardAd> ads = new ArrayList<MovieRewardAd>();

    /**
     * Every ad registered hears every event and keeps those of its own app id.
     */
    private static final AdfurikunMovieListener<MovieData> adsListener = new AdfurikunMovieListener<MovieData>() {
        @Override
        public void onStartPlaying(MovieData data) {
            // Iterates a copy taken under the class lock, so an ad that registers or unregisters
            // while handling the event affects the next dispatch, not this loop.
            for (MovieRewardAd ad : registeredAds()) {
                ad.notifyStartPlaying(data);
            }
        }

        @Override
        public void onFinishedPlaying(MovieData data) {
            for (MovieRewardAd ad : registeredAds()) {
                ad.notifyFinishedPlaying(data);
            }
        }

        @Override
        public void onFailedPlaying(MovieData data) {
            for (MovieRewardAd ad : registeredAds()) {
                ad.notifyFailedPlaying(data);
            }
        }

        @Override
        public void onAdClose(MovieData data) {
            for (MovieRewardAd ad : registeredAds()) {
                ad.notifyAdClose(data);
            }
        }
    };

    /**
     * The app ids, players and ads belong to one application: another one starts without them.
     */
    public static synchronized void initialize(Activity activity) {
        // Set before the application check. A later call from the same application only changes
        // the current activity, and existing players are not given it (setActivity does that).
        currentActivity = activity;
        if (applicationContext != activity.getApplicationContext()) {
            // The key sets are copied first because removeAppId removes from these maps while the
            // loop runs. Each player is destroyed and each handler released.
            for (String appId : new ArrayList<String>(players.keySet())) {
                removeAppId(appId);
            }
            for (String appId : new ArrayList<String>(nativeAdHandlers.keySet())) {
                removeAppId(appId);
            }
            // Ads of the previous application are dropped without being told.
            ads.clear();
            applicationContext = activity.getApplicationContext();
            logger = AdLogger.getInstance(applicationContext);
            initialized = true;
        }
    }

    static boolean isInitialize() {
        return initialized;
    }

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Unlike initialize, this also passes the activity to each existing player. Native handlers
     * keep the activity they were created with.
     */
    static synchronized void setActivity(Activity activity) {
        currentActivity = activity;
        for (MovieRewardPlayer player : players.values()) {
            player.setActivity(activity);
        }
    }

    static AdLogger getLogger() {
        return logger;
    }

    /**
     * Test mode is on when the app's manifest says so.
     */
    static boolean isTestMode() {
        return applicationContext != null && DebugFlags.isTestMode(applicationContext);
    }

    /**
     * The app id is not consulted, so every id gets the application-wide answer.
     */
    static boolean isTestMode(String appId) {
        return isTestMode();
    }

    /**
     * No test order is given in this app, so test mode keeps the order of the priorities.
     */
    static List<String> getTestOrder(String appId) {
        return Collections.emptyList();
    }

    /**
     * The app cloud network (6999) is not part of this app.
     */
    static boolean isAppCloudEnabled() {
        return false;
    }

    /**
     * Maps an ad type code back to its enum name: 14 gives "MOVIE_INTER", and a code with no enum,
     * such as 13, gives "UNKNOWN(13)".
     */
    static String getAdTypeName(int adType) {
        for (AdfurikunMovieType.AdType type : AdfurikunMovieType.AdType.values()) {
            if (type.code == adType) {
                return type.name();
            }
        }
        return "UNKNOWN(" + adType + ")";
    }

    /**
     * The app has no advertising id service, so there is none to send.
     */
    static String getAdvertisingId(boolean refresh) {
        return null;
    }

    static boolean isNetworkAvailable() {
        return applicationContext != null && AppUtils.isNetworkAvailable(applicationContext);
    }

    /**
     * The AppLovin SDK key declared in the app's manifest, or null.
     */
    static String getKey(boolean alertIfMissing) {
        // Each call reads the manifest meta-data again. A missing context or bundle gives null
        // rather than an error.
        Bundle metaData = (applicationContext == null) ? null : MovieUtils.getMetaData(applicationContext);
        String key = (metaData == null) ? null : metaData.getString(SDK_KEY_NAME);
        // An empty key counts as missing. The alert needs both alertIfMissing and a logger, so
        // before initialize nothing is logged and the key is returned as read.
        if (AppUtils.isEmpty(key) && alertIfMissing && logger != null) {
            logger.alert("adfurikun", SDK_KEY_NAME + " is not declared in the manifest.");
        }
        return key;
    }

    static boolean hasValidSdkKey() {
        // Always asks for the alert, so each failing check logs it again.
        return AppUtils.isNotEmpty(getKey(true));
    }

    static synchronized void addAppId(String appId, AdfurikunMovieType.AdType type) {
        // A native id gets a handler bound to the activity current now. If the id is already
        // present, the first handler and its activity are kept.
        if (type == AdfurikunMovieType.AdType.NATIVE_AD) {
            if (!nativeAdHandlers.containsKey(appId)) {
                nativeAdHandlers.put(appId, new MovieNativeAdHandler(currentActivity, appId, null));
            }
        } else if (!players.containsKey(appId)) {
            // Every other type takes the player path with its code (12 or 14). The listener is
            // wired before the player is put in the map.
            MovieRewardPlayer player = new MovieRewardPlayer(appId, type.code);
            player.setListener(createPlayerListener(appId));
            players.put(appId, player);
        }
    }

    static synchronized MovieNativeAdHandler getNativeAdHandler(String appId) {
        return nativeAdHandlers.get(appId);
    }

    static synchronized void removeAppId(String appId) {
        // Removes from both registries under the lock, so a later addAppId with the same id builds
        // new objects.
        MovieRewardPlayer player = players.remove(appId);
        if (player != null) {
            player.onDestroy();
        }
        MovieNativeAdHandler handler = nativeAdHandlers.remove(appId);
        if (handler != null) {
            handler.release();
        }
    }

    static synchronized void register(MovieRewardAd ad) {
        // Because contains uses equals, registering the same ad twice leaves one entry and one
        // notification per event.
        if (!ads.contains(ad)) {
            ads.add(ad);
        }
    }

    static synchronized void unregister(MovieRewardAd ad) {
        ads.remove(ad);
    }

    private static synchronized List<MovieRewardAd> registeredAds() {
        return new ArrayList<MovieRewardAd>(ads);
    }

    private static synchronized MovieRewardPlayer getPlayer(String appId) {
        return players.get(appId);
    }

    static void play(String appId, Map<String, String> playParams) {
        MovieRewardPlayer player = getPlayer(appId);
        if (player != null) {
            player.play(playParams);
        }
    }

    /**
     * Gives false for an unknown id or a native-only id, since only players are asked.
     */
    static boolean isPrepared(String appId) {
        MovieRewardPlayer player = getPlayer(appId);
        return player != null && player.isPrepared();
    }

    /**
     * Runs onStart and then onResume with the current activity, the order an activity lifecycle
     * gives. If the id has both a player and a native handler, both are started.
     */
    static void startLoading(String appId) {
        MovieRewardPlayer player = getPlayer(appId);
        if (player != null) {
            player.onStart();
            player.onResume(currentActivity);
        }
        MovieNativeAdHandler handler = getNativeAdHandler(appId);
        if (handler != null) {
            handler.startLoading();
        }
    }

    static void stopLoading(String appId) {
        MovieRewardPlayer player = getPlayer(appId);
        if (player != null) {
            // Runs the reverse pair, onPause and then onStop, before the native handler stops.
            player.onPause();
            player.onStop();
        }
        MovieNativeAdHandler handler = getNativeAdHandler(appId);
        if (handler != null) {
            handler.stopLoading();
        }
    }

    /**
     * A player's events reach the registered ads on the UI thread, one event per dispatch.
     */
    private static MovieEventListener createPlayerListener(final String appId) {
        return new MovieEventListener() {
            @Override
            public void onPrepareSuccess() {
                MovieUtils.runOnUiThread(currentActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The ad list is read when the runnable runs, not when the event arrives,
                        // so ads registered in between also hear it.
                        for (MovieRewardAd ad : registeredAds()) {
                            ad.notifyPrepared(appId);
                        }
                    }
                });
            }

            @Override
            public void onStartPlaying(MovieData data) {
                // A fresh state for each event means no flag from an earlier event carries into
                // this dispatch.
                MovieRewardState state = newState(data);
                state.setStartedPlaying(true);
                state.dispatchEvents(adsListener);
            }

            @Override
            public void onFinishedPlaying(MovieData data) {
                MovieRewardState state = newState(data);
                state.setFinishedPlaying(true);
                state.dispatchEvents(adsListener);
            }

            @Override
            public void onFailedPlaying(MovieData data) {
                MovieRewardState state = newState(data);
                state.setFailedPlaying(true);
                state.dispatchEvents(adsListener);
            }

            @Override
            public void onAdClose(MovieData data) {
                MovieRewardState state = newState(data);
                state.setAdClosed(true);
                state.dispatchEvents(adsListener);
            }
        };
    }

    /**
     * Shared by the four play events. Each caller sets the single flag for its event.
     */
    private static MovieRewardState newState(MovieData data) {
        MovieRewardState state = new MovieRewardState();
        state.setMovieData(data);
        return state;
    }
}
