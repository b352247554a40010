/*
 * Delivery runs on two lists: adNetworkList holds every built worker in settings order, and
 * readyQueue holds those a poll found prepared. settingsListener hands the settings to
 * buildWorkersTask on the UI thread; that task fills adNetworkList and starts checkPrepareTask on
 * the handler. checkPrepareTask reposts itself after each timeout and sends its reloads back to
 * the UI thread. The poll and popAd both hold the manager's lock while they read or change the
 * lists. Pause, stop and destroy cancel the pending poll, and start and resume call load, which
 * either fetches the settings or polls again.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import com.common.util.HandlerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewarded or interstitial ads of one app id: builds the worker of each network the settings
 * list, preloads them, polls them until one is ready and hands out the next ready one.
 */
class MovieAdManager extends AdConfig {

    private MovieEventListener listener;
    private boolean audioEnabled = true;
    // A settings request is on its way.
    private boolean settingsRequested = false;
    /**
     * Set by the first build, so settings that load again never build a second set of workers.
     */
    private boolean workersBuilt = false;
    /**
     * Whether readyQueue held an ad at the last check; onPrepareSuccess fires only when this goes
     * from false to true.
     */
    private boolean prepared = false;
    /**
     * Counts polls since creation; unprepared workers are preloaded again when it is a multiple of
     * the retry count.
     */
    private int pollCount = 0;

    MovieAdManager(String appId, int adType) {
        setup(AdfurikunSdk.getCurrentActivity(), appId, adType);
        // Field initializers run before this body, so settingsListener is already assigned when it
        // is handed to the loader.
        settingsLoader.setListener(settingsListener);
    }

    /**
     * The ads ready to play.
     */
    List<BaseMovieReward> getAdList() {
        // The live queue is returned, not a copy, so callers see each poll's changes.
        return readyQueue;
    }

    void setListener(MovieEventListener listener) {
        this.listener = listener;
    }

    MovieEventListener getListener() {
        return listener;
    }

    void setActivity(Activity activity) {
        // A null activity keeps the previous one, which the UI-thread tasks still run through.
        if (activity != null) {
            this.activity = activity;
        }
    }

    void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        logger.debug("adfurikun", "[" + appId + "] audio " + (audioEnabled ? "on" : "off"));
    }

    /**
     * Without settings they are fetched first; with them, polling goes on.
     */
    void load() {
        if (settingsLoader.getCurrentConfig() == null) {
            // The flag blocks a second request while one is pending; after a successful load the
            // config is non-null, so this branch is no longer reached.
            if (!settingsRequested) {
                settingsRequested = true;
                loadSettings();
            }
        } else {
            requestCheckPrepare();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleState = LifecycleState.START;
        load();
    }

    void onResume(Activity activity) {
        // The new activity is stored first, so the tasks that load posts run through it.
        setActivity(activity);
        onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleState = LifecycleState.RESUME;
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = LifecycleState.PAUSE;
        // Stops the self-reposting poll; onResume restarts it through load.
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleState = LifecycleState.STOP;
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
    }

    @Override
    protected void onDestroy() {
        // DESTROY is set first, so a buildWorkersTask still waiting on the UI thread returns
        // without building.
        lifecycleState = LifecycleState.DESTROY;
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
        super.onDestroy();
        // The workers are copied before both lists are cleared: popAd then finds nothing, while
        // the copy is still destroyed on the UI thread.
        final List<BaseMovieReward> workers = new ArrayList<BaseMovieReward>(adNetworkList);
        readyQueue.clear();
        adNetworkList.clear();
        MovieUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                for (BaseMovieReward worker : workers) {
                    worker.destroy();
                }
            }
        });
    }

    void notifyNoNetwork() {
        reportNoNetwork();
    }

    void notifyNotReady() {
        reportNoAd(null);
    }

    private SettingsLoader.SettingsListener settingsListener = new SettingsLoader.SettingsListener() {
        @Override
        public void onSettingsLoaded(MovieRewardConfig config) {
            // Waterfall sorts the networks before any worker exists, so adNetworkList, and with it
            // popAd's first pick, follows the sorted order.
            if (config.deliveryWeightMode == PlayOrder.WATERFALL) {
                config.sortAdnetworks(appId);
            }
            MovieUtils.runOnUiThread(activity, buildWorkersTask);
        }

        @Override
        public void onSettingsError(int errorCode, String message, Exception e) {
            logger.info("adfurikun", "[" + appId + "] no settings: " + message);
            // While the app runs, the flag stays set and a retry is scheduled; once the app has
            // stopped, the flag is cleared, so the next load from onStart or onResume asks again.
            settingsRequested = !isAppStopped();
            if (settingsRequested) {
                HandlerUtils.postDelayed(handler, retryFetchTask, SETTINGS_RETRY_INTERVAL);
            }
        }
    };

    /**
     * Builds, on the UI thread, the worker of each network whose SDK the app has, in the order of the
     * settings, then starts polling.
     */
    private Runnable buildWorkersTask = new Runnable() {
        @Override
        public void run() {
            MovieRewardConfig config = settingsLoader.getCurrentConfig();
            // Also returns when the manager is destroyed or no settings are held.
            if (workersBuilt || config == null || lifecycleState == LifecycleState.DESTROY) {
                return;
            }
            workersBuilt = true;
            for (AdNetworkInfo info : config.adnetworks) {
                AdnetworkWorker worker = createWorker(info.adnetworkKey);
                // A key without a worker, or with a disabled one, is still registered as
                // unavailable but never joins adNetworkList, so it is never polled or popped.
                boolean available = worker != null && worker.isEnable();
                addNetwork(info.adnetworkKey, available);
                if (!available) {
                    logger.debug("adfurikun", "[" + appId + "] no worker: " + info.adnetworkKey);
                    continue;
                }
                try {
                    worker.init(activity, info, MovieAdManager.this);
                    // The worker is listed before its preload, so a worker whose preload throws is
                    // still polled and reloaded later.
                    adNetworkList.add(worker);
                    worker.preload();
                } catch (Exception e) {
                    logger.error("adfurikun", "[" + appId + "] init failed: " + info.adnetworkKey);
                    logger.logException("adfurikun", e);
                }
            }
            // Polling starts only after every network has been tried.
            onSettingsApplied();
            requestCheckPrepare();
        }
    };

    /**
     * Each call returns a new worker; any key not matched below yields null.
     */
    private static AdnetworkWorker createWorker(String adnetworkKey) {
        if (AdnetworkWorker_6010.ADNETWORK_KEY.equals(adnetworkKey)) {
            return new AdnetworkWorker_6010();
        }
        // AppLovin's key
        if ("6000".equals(adnetworkKey)) {
            return new AdnetworkWorker_AppLovin();
        }
        return null;
    }

    /**
     * Polls at once, then every settings timeout while the app runs.
     */
    void requestCheckPrepare() {
        // Removing before posting keeps a single pending copy, so repeated callers never start
        // parallel poll chains.
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
        HandlerUtils.post(handler, checkPrepareTask);
    }

    /**
     * Queues the prepared workers and drops the others from the queue; an unprepared worker is
     * preloaded again every retry count polls. The listener hears when an ad becomes ready.
     */
    private Runnable checkPrepareTask = new Runnable() {
        @Override
        public void run() {
            MovieRewardConfig config = settingsLoader.getCurrentConfig();
            // Returning here skips the repost, which ends the chain until requestCheckPrepare runs
            // again.
            if (isAppStopped() || config == null) {
                return;
            }
            final List<AdnetworkWorker> reload = new ArrayList<AdnetworkWorker>();
            synchronized (MovieAdManager.this) {
                for (BaseMovieReward item : new ArrayList<BaseMovieReward>(adNetworkList)) {
                    AdnetworkWorker worker = (AdnetworkWorker) item;
                    checkWorker(worker, readyQueue);
                    if (worker.isPrepared()) {
                        markReady(worker.getAdnetworkKey());
                        // The check keeps each worker in the queue only once, in the order the
                        // workers became ready.
                        if (!readyQueue.contains(worker)) {
                            readyQueue.add(worker);
                        }
                    } else {
                        readyQueue.remove(worker);
                        // Math.max keeps the modulus at least 1, because a retry count of 0 would
                        // make % throw. With a count of 3, polls 0, 3, 6 and so on reload, so the
                        // first poll reloads every unprepared worker; a worker that is playing is
                        // never reloaded.
                        if (!worker.isPlaying() && pollCount % Math.max(config.getRetryCount(), 1) == 0) {
                            reload.add(worker);
                        }
                    }
                }
                pollCount++;
            }
            // Preloads run on the UI thread, after the lock has been released.
            if (!reload.isEmpty()) {
                MovieUtils.runOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        for (AdnetworkWorker worker : reload) {
                            worker.preload();
                        }
                    }
                });
            }
            updatePrepared();
            // The next poll follows after the settings' timeout, whether or not anything changed.
            HandlerUtils.postDelayed(handler, checkPrepareTask, config.getTimeoutMillis());
        }
    };

    private void updatePrepared() {
        // Example: the queue goes from empty to one ad, so the listener hears it; when it grows to
        // two ads, the listener hears nothing; after popAd empties the queue, the next fill is
        // heard again.
        boolean ready = !readyQueue.isEmpty();
        if (ready && !prepared && listener != null) {
            listener.onPrepareSuccess();
        }
        prepared = ready;
    }

    /**
     * Takes the next ready worker: the first in the settings' order (waterfall), or one picked by
     * its weight (random delivery).
     */
    synchronized BaseMovieReward popAd() {
        MovieRewardConfig config = settingsLoader.getCurrentConfig();
        // Candidates are gathered in adNetworkList order. A queued worker that is no longer
        // prepared is skipped here but left for the next poll to remove.
        List<BaseMovieReward> ready = new ArrayList<BaseMovieReward>();
        int totalWeight = 0;
        for (BaseMovieReward worker : adNetworkList) {
            if (readyQueue.contains(worker) && worker.isPrepared()) {
                ready.add(worker);
                totalWeight += worker.weight;
            }
        }
        if (config == null || ready.isEmpty()) {
            return null;
        }
        BaseMovieReward worker = ready.get(0);
        // In waterfall mode, or when the total weight is zero, the first candidate is taken.
        if (config.deliveryWeightMode == PlayOrder.RANDOM && totalWeight > 0) {
            WeightedRandomPicker picker = new WeightedRandomPicker();
            for (BaseMovieReward candidate : ready) {
                picker.add(candidate.placementId, candidate.weight, candidate);
            }
            worker = (BaseMovieReward) picker.pickRandom().getValue();
        }
        readyQueue.remove(worker);
        // Clearing prepared here lets the next fill fire onPrepareSuccess again.
        prepared = !readyQueue.isEmpty();
        tracker.track(AdEntry.TrackingEvent.AD_FILL, worker.getAdnetworkKey(), null);
        return worker;
    }
}
