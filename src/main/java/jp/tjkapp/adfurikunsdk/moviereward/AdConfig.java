package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;

import com.common.util.HandlerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * What the ad managers share for one app id: its activity, a background handler, the log, the
 * workers of its networks and those ready to play, the settings, the lifecycle state and the
 * reports of its events.
 */
class AdConfig {

    // How long after a failed settings request it is tried again.
    static final long SETTINGS_RETRY_INTERVAL = 40000L;

    protected Activity activity;
    protected String appId;
    protected int adType;
    protected Handler handler;
    protected AdLogger logger;
    // The size of the native ad, given by the app.
    protected AdSize adSize;
    // Sent as the http.useragent header of the records.
    protected String userAgent;
    protected List<BaseMovieReward> adNetworkList;
    protected LinkedList<BaseMovieReward> readyQueue;
    protected SettingsLoader settingsLoader;
    protected AdTracker tracker;
    protected LifecycleState lifecycleState = LifecycleState.INIT;
    protected boolean settingsLoaded = false;

    // Known networks, and whether their SDK is in the app.
    private final HashMap<String, Boolean> networks = new HashMap<String, Boolean>();
    private final HashSet<String> readyNetworks = new HashSet<String>();
    // Weak, so the workers that popAd replaces are not kept for the report.
    private final Set<BaseMovieReward> lookedUpWorkers = Collections.newSetFromMap(new WeakHashMap<BaseMovieReward, Boolean>());

    /**
     * Reruns loadSettings; onDestroy removes it from the handler before the looper quits.
     */
    protected Runnable retryFetchTask = new Runnable() {
        @Override
        public void run() {
            loadSettings();
        }
    };

    /**
     * Must run before any other method, since every field used below stays null until here. The
     * loader and tracker get the application context, not the activity.
     */
    protected void setup(Activity activity, String appId, int adType) {
        this.activity = activity;
        this.appId = appId;
        this.adType = adType;
        logger = AdLogger.getInstance(activity);
        // Each app id gets a handler of its own; onDestroy quits its looper.
        handler = HandlerUtils.createHandler("adfurikun_" + appId);
        // Null when the system property is not set.
        userAgent = System.getProperty("http.agent");
        adNetworkList = new ArrayList<BaseMovieReward>();
        readyQueue = new LinkedList<BaseMovieReward>();
        settingsLoader = new SettingsLoader(activity.getApplicationContext(), appId, logger);
        tracker = new AdTracker(activity.getApplicationContext(), appId, settingsLoader, logger);
    }

    /**
     * Fetches the settings on the background handler; the settings listener hears the result.
     */
    protected void loadSettings() {
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                // Runs on the app id's handler thread, so the caller never waits on the request.
                settingsLoader.fetch();
            }
        });
    }

    protected void onSettingsApplied() {
        // Set before APP_INIT is tracked; the tracker sends nothing until the current settings
        // give that event's URL.
        settingsLoaded = true;
        tracker.track(AdEntry.TrackingEvent.APP_INIT, null, null);
    }

    protected boolean isAppStopped() {
        // INIT and every state not listed here count as running.
        return lifecycleState == LifecycleState.PAUSE || lifecycleState == LifecycleState.STOP
                || lifecycleState == LifecycleState.DESTROY;
    }

    /**
     * Loading lasts until an ad is ready, or the manager stops.
     */
    protected boolean isLoading() {
        // False as soon as one worker sits in readyQueue, and always false while stopped.
        return !isAppStopped() && readyQueue.isEmpty();
    }

    protected void onStart() {
        logger.debug("adfurikun", "[" + appId + "] onStart");
    }

    protected void onResume() {
        logger.debug("adfurikun", "[" + appId + "] onResume");
    }

    protected void onPause() {
        logger.debug("adfurikun", "[" + appId + "] onPause");
    }

    protected void onStop() {
        logger.debug("adfurikun", "[" + appId + "] onStop");
    }

    /**
     * Ends the background handler's thread once its queued work is done.
     */
    protected void onDestroy() {
        logger.debug("adfurikun", "[" + appId + "] onDestroy");
        // Removed first, so a pending retry is not left on a looper that is quitting.
        HandlerUtils.removeCallbacks(handler, retryFetchTask);
        // quitSafely still runs messages already due but drops delayed ones.
        handler.getLooper().quitSafely();
    }

    /**
     * Reports the first look at each worker.
     */
    protected void checkWorker(BaseMovieReward worker, List<BaseMovieReward> queue) {
        // A null worker is ignored; add returns false for a worker already seen, so each is
        // reported only once while it lives.
        if (worker != null && lookedUpWorkers.add(worker)) {
            tracker.track(AdEntry.TrackingEvent.AD_LOOKUP, worker.getAdnetworkKey(), null);
        }
    }

    protected boolean isKnownNetwork(String adnetworkKey) {
        return networks.containsKey(adnetworkKey);
    }

    protected void addNetwork(String adnetworkKey, boolean available) {
        // A repeated key overwrites the earlier availability.
        networks.put(adnetworkKey, available);
    }

    /**
     * Reports a network's first ready ad.
     */
    protected void markReady(String adnetworkKey) {
        // readyNetworks is never cleared here, so each network reports AD_READY once per AdConfig.
        if (readyNetworks.add(adnetworkKey)) {
            logger.debug("adfurikun", "[" + appId + "] ready: " + adnetworkKey);
            tracker.track(AdEntry.TrackingEvent.AD_READY, adnetworkKey, null);
        }
    }

    protected void reportNoNetwork() {
        logger.info("adfurikun", "[" + appId + "] no network");
        // Tracked as VIDEO_ERROR with no network key.
        tracker.track(AdEntry.TrackingEvent.VIDEO_ERROR, null, null);
    }

    protected void reportNoAd(String adnetworkKey) {
        logger.info("adfurikun", "[" + appId + "] no ad: " + adnetworkKey);
        tracker.track(AdEntry.TrackingEvent.AD_NOFILL, adnetworkKey, null);
    }

    protected void reportError(String adnetworkKey, int errorCode, String message) {
        logger.error("adfurikun", "[" + appId + "] error " + errorCode + ": " + adnetworkKey + " " + message);
        tracker.track(AdEntry.TrackingEvent.VIDEO_ERROR, adnetworkKey, null);
    }

    protected void onProgress(int sec, int maxSec) {
        // Written only when the detail log is enabled.
        logger.detail("adfurikun", "[" + appId + "] " + sec + "/" + maxSec);
    }
}
