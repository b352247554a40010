/*
 * Runs movie ad mediation for one app. Through AdConfig it holds the shared worker list and ready
 * queue, keeps one AdNetworkController per connection type and activates the one for the current
 * type on resume. Lifecycle callbacks pause, resume and stop the workers and the controller. A
 * settings loop loads SDK settings once, then reloads server settings every 10 seconds, passing
 * each config to the active controller. popAd takes a ready worker in waterfall or weighted random
 * order, removes it, has the controller rebuild that network and returns the ad info cached when
 * the worker reported it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.common.util.HandlerUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MovieRewardManager extends AdConfig {

    /**
     * Keyed by the connection type from MovieUtils; entries are built lazily in switchController
     * and reused when that type returns.
     */
    private HashMap<Integer, AdNetworkController> controllers;
    private AdNetworkController currentController;

    /**
     * Consecutive settings errors; it scales the retry delay and goes back to 0 when an error
     * arrives after eight retries.
     */
    private int settingsRetryCount = 0;
    /**
     * True until the first controller switch, the only one that requests SDK settings.
     */
    private boolean firstLoad = true;
    /**
     * True while an error retry is pending; both settings tasks skip loading while it is set.
     */
    private boolean fetchingSettings = false;

    public MovieRewardManager(Activity activity, String appId) {
        setup(activity, appId, AdfurikunMovieType.AdType.NATIVE_AD.code);
        settingsLoader.setListener(settingsListener);
        controllers = new HashMap<>();
        lifecycleState = LifecycleState.INIT;
        loadSettings();
    }

    @Override
    protected void onStart() {
        // START and RESUME both count as started, so onStart after onResume does nothing.
        if (lifecycleState == LifecycleState.START || lifecycleState == LifecycleState.RESUME) {
            return;
        }
        super.onStart();
        lifecycleState = LifecycleState.START;
        settingsLoader.setListener(settingsListener);
    }

    @Override
    protected void onResume() {
        if (lifecycleState == LifecycleState.RESUME) {
            return;
        }
        super.onResume();
        lifecycleState = LifecycleState.RESUME;
        // Every entry in adNetworkList must be a NativeAdWorkerBase for this cast to succeed.
        for (BaseMovieReward item : adNetworkList) {
            ((NativeAdWorkerBase) item).resume();
        }
        // A false result means the connection type is unchanged. Either way the current
        // controller is new or was stopped in onPause, so it must be started here.
        if (!switchController()) {
            logger.debug("adfurikun", "ネットワークが変更されていないので、既存のメディエータを開始");
        }
        currentController.start();
    }

    @Override
    protected void onPause() {
        // STOP implies paused, so pausing after stop is ignored.
        if (lifecycleState == LifecycleState.PAUSE || lifecycleState == LifecycleState.STOP) {
            return;
        }
        super.onPause();
        lifecycleState = LifecycleState.PAUSE;
        // Cancels the controller's queued tasks so nothing is created or polled while paused;
        // onResume starts it again.
        if (currentController != null) {
            currentController.stop();
        }
        for (BaseMovieReward item : adNetworkList) {
            item.pause();
        }
    }

    @Override
    protected void onStop() {
        if (lifecycleState == LifecycleState.STOP) {
            return;
        }
        super.onStop();
        lifecycleState = LifecycleState.STOP;
        // The controller is not touched here; only the workers are stopped.
        for (BaseMovieReward item : adNetworkList) {
            item.stop();
        }
    }

    /**
     * Returns null while no config is loaded; RANDOM picks by weight and every other mode by
     * waterfall order.
     */
    protected AdfurikunMovieNativeAdInfo popAd() {
        MovieRewardConfig config = settingsLoader.getCurrentConfig();
        if (config == null) {
            return null;
        }
        if (config.deliveryWeightMode == PlayOrder.RANDOM) {
            return popRandomAd();
        } else {
            return popWaterfallAd();
        }
    }

    //----------------------
    // ネットワーク関連
    //----------------------
    private HashMap<String, AdfurikunMovieNativeAdInfo> loadedAds = new HashMap<>();

    /**
     * Workers call this when an ad loads. An unknown key is registered, then marked ready. The
     * worker is appended to readyQueue with no duplicate check, and its info replaces any earlier
     * info for that key, so popAd returns the newest info per network.
     */
    public NativeAdWorkerBase.ResultListener adInfoListener = new NativeAdWorkerBase.ResultListener() {

        @Override
        public void onAdInfo(AdfurikunMovieNativeAdInfo info) {
            if (info == null) {
                return;
            }
            String adnetworkKey = info.getAdnetworkKey();
            if (!isKnownNetwork(adnetworkKey)) {
                addNetwork(adnetworkKey, true);
            }
            markReady(adnetworkKey);
            readyQueue.add(info.getWorker());
            loadedAds.put(adnetworkKey, info);
        }

        @Override
        public void onError(AdfurikunMovieError error) {
        }

    };

    /**
     * Returns true only when the active controller changed. Every non-WiFi type gets a
     * CarrierAdNetworkController, yet each type keeps its own instance. The previous controller is
     * stopped but stays in the map for reuse.
     */
    protected synchronized boolean switchController() {
        int type = MovieUtils.getNetworkType(activity);
        AdNetworkController controller = controllers.get(type);
        if (controller == null) {
            if (type != ConnectivityManager.TYPE_WIFI) {
                controller = new CarrierAdNetworkController();
                logger.debug("adfurikun", "キャリアに接続");
            } else {
                controller = new WifiAdNetworkController();
                logger.debug("adfurikun", "Wifiに接続");
            }
            controller.initialize(this, adInfoListener);
            controllers.put(type, controller);
        }
        if (currentController == controller) {
            return false;
        }
        logger.debug("adfurikun", (type == ConnectivityManager.TYPE_MOBILE) ? "キャリアに切り替えた" : "Wifiに切り替えた");
        if (currentController != null) {
            logger.debug("adfurikun", "以前のメディエータを停止");
            currentController.stop();
        }
        logger.debug("adfurikun", "メディエータを交換");
        currentController = controller;
        if (firstLoad) {
            // 初回のみSDK設定を要求する
            requestSettings(SettingsType.SDK_SETTINGS);
            firstLoad = false;
        }
        return true;
    }

    protected void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Takes the first worker in adNetworkList, which the controller keeps in waterfall order, that
     * is also in readyQueue. Example: list [A, B, C] with queue [C, B] picks B. Returns null when
     * that worker reached readyQueue through polling without reporting info.
     */
    private AdfurikunMovieNativeAdInfo popWaterfallAd() {
        if (readyQueue.isEmpty() || adNetworkList.isEmpty()) {
            return null;
        }
        // ウォーターフォールの順に並べ替えたリストからreadyQueue内のワーカーを検索し、
        BaseMovieReward worker = null;
        Iterator<BaseMovieReward> iterator = adNetworkList.iterator();
        while (iterator.hasNext()) {
            BaseMovieReward candidate = iterator.next();
            int index = readyQueue.indexOf(candidate);
            if (index != -1) {
                worker = readyQueue.remove(index);
                break;
            }
        }
        if (worker != null) {
            String key = worker.getAdnetworkKey();
            // Removing the used worker before retryNetwork leaves only the fresh worker for this
            // key in adNetworkList.
            adNetworkList.remove(worker);
            currentController.retryNetwork(key);
            if (loadedAds.containsKey(key)) {
                return loadedAds.remove(key);
            }
        }
        return null;
    }

    /**
     * Same removal and rebuild as popWaterfallAd, but the worker is drawn from readyQueue by
     * weight.
     */
    private AdfurikunMovieNativeAdInfo popRandomAd() {
        if (readyQueue.isEmpty() || adNetworkList.isEmpty()) {
            return null;
        }
        // 再生待ちの広告から配信ウェイトに応じて再生する動画取得して再生
        WeightedRandomPicker picker = new WeightedRandomPicker();
        for (BaseMovieReward worker : readyQueue) {
            // For example, weights 1 and 3 give the second worker a 75% chance.
            picker.add(worker.placementId, worker.weight, worker);
        }
        BaseMovieReward worker = (BaseMovieReward) picker.pickRandom().getValue();
        readyQueue.remove(worker);
        String key = worker.getAdnetworkKey();
        adNetworkList.remove(worker);
        currentController.retryNetwork(key);
        if (loadedAds.containsKey(key)) {
            return loadedAds.remove(key);
        }
        return null;
    }

    //----------------------
    // リクエスト関連
    //----------------------
    private SettingsLoader.SettingsListener settingsListener = new SettingsLoader.SettingsListener() {

        @Override
        public void onSettingsLoaded(MovieRewardConfig config) {
            if (config == null) {
                return;
            }
            // No controller exists before the first onResume, so a config delivered earlier is not
            // applied and fetchingSettings and settingsLoaded keep their values.
            if (currentController != null) {
                currentController.applyConfig(config);
                fetchingSettings = false;
                settingsLoaded = true;
                onSettingsApplied();
            }
        }

        @Override
        public void onSettingsError(int errorCode, String message, Exception e) {
            logger.info("adfurikun", "配信情報がありません。" + message);
            // A stopped app gets no retry; clearing fetchingSettings lets the settings tasks load
            // again.
            if (!isAppStopped()) {
                // 8回までリトライ
                if (settingsRetryCount <= 7) {
                    logger.debug("adfurikun", "GetInfoの再取得を開始");
                    settingsRetryCount++;
                    // The delay grows linearly: retry n waits n times SETTINGS_RETRY_INTERVAL, so
                    // the eighth waits eight times it.
                    HandlerUtils.postDelayed(handler, retryFetchTask, SETTINGS_RETRY_INTERVAL * settingsRetryCount);
                    fetchingSettings = true;
                } else {
                    // Resetting the count lets a later error start a fresh series of retries.
                    fetchingSettings = false;
                    settingsRetryCount = 0;
                }
            } else {
                fetchingSettings = false;
            }
        }
    };

    /**
     * Put off for 10 s while a fetch is running, so requests do not overlap and the settings loop
     * goes on.
     */
    protected void requestSettings(final SettingsType type) {
        if (settingsLoader != null && settingsLoader.isFetching()) {
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    requestSettings(type);
                }
            }, 10000);
            return;
        }

        // Once the state is DESTROY nothing is posted here, which ends the settings loop whenever
        // no fetch is running.
        if (lifecycleState != LifecycleState.DESTROY) {
            if (type == SettingsType.SERVER_SETTINGS) {
                HandlerUtils.post(handler, serverSettingsTask);
            } else {
                HandlerUtils.post(handler, sdkSettingsTask);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so that settings requests arriving during teardown post nothing.
        lifecycleState = LifecycleState.DESTROY;
        super.onDestroy();
        for (Map.Entry<Integer, AdNetworkController> entry : controllers.entrySet()) {
            entry.getValue().destroy();
        }
        for (int i = 0; i < adNetworkList.size(); i++) {
            BaseMovieReward worker = adNetworkList.get(i);
            if (worker != null) {
                worker.destroy();
            }
        }
        readyQueue.clear();
        adNetworkList.clear();
        controllers.clear();
        loadedAds.clear();
        if (currentController != null) {
            currentController.destroy();
            currentController = null;
        }
    }

    /**
     * Loads server settings unless an error retry is pending or the app is stopped; applyConfig
     * ignores a null result. It always schedules the next request 10 seconds later, forming a loop
     * that only the DESTROY check in requestSettings ends.
     */
    protected Runnable serverSettingsTask = new Runnable() {
        @Override
        public void run() {
            if (!fetchingSettings && !isAppStopped()) {
                currentController.applyConfig(settingsLoader.load(SettingsType.SERVER_SETTINGS));
            }
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    requestSettings(SettingsType.SERVER_SETTINGS);
                }
            }, 10000);
        }
    };

    /**
     * Loads SDK settings once, applying a non-null result and reporting it through
     * onSettingsApplied. The follow-up request is for server settings, so after this run the loop
     * continues with serverSettingsTask alone.
     */
    protected Runnable sdkSettingsTask = new Runnable() {
        @Override
        public void run() {
            if (!fetchingSettings && !isAppStopped()) {
                MovieRewardConfig config = settingsLoader.load(SettingsType.SDK_SETTINGS);
                if (config != null) {
                    currentController.applyConfig(config);
                    onSettingsApplied();
                }
            }
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    requestSettings(SettingsType.SERVER_SETTINGS);
                }
            }, 10000);
        }
    };
}
