/*
 * Builds and polls the ad network workers for one connection type, driven by a MovieRewardConfig.
 * A config arrives through applyConfig or start, is sorted in waterfall mode, and triggers
 * setupWorkerTask. That task creates at most one missing worker per run and reposts itself until
 * every config entry has a worker. checkPrepareTask then polls the workers, moving prepared ones
 * into readyQueue and retrying, with a back-off, while any is unready. adNetworkList and
 * readyQueue are the same list objects held by the AdConfig given to initialize, so the manager's
 * pops and these tasks act on shared state; initialize must run before any other method.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;

import com.common.util.AppUtils;
import com.common.util.HandlerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * ネットワークの作成管理に関する共通機能をまとめたクラス
 */
abstract class AdNetworkController {
    private Activity activity;
    private Handler handler;
    /**
     * Workers are matched to config entries by placementId being equal to the entry's
     * adnetworkKey; in waterfall mode sortWaterfall keeps this list in config order.
     */
    private List<BaseMovieReward> adNetworkList;
    /**
     * currentConfig drives every task; pendingConfig holds a config that arrived while the app was
     * stopped, and the next start applies it.
     */
    private MovieRewardConfig currentConfig, pendingConfig;
    /**
     * Workers whose ad is prepared, in the order they became ready; the manager's pops drain it.
     */
    private LinkedList<BaseMovieReward> readyQueue;
    private NativeAdWorkerBase.ResultListener adInfoListener;
    private AdConfig parent;

    /**
     * Counts consecutive failed polls; it sets the preload cadence and the switch to the long
     * interval, and is reset by requestCheckPrepare or by a poll that finds every worker ready.
     */
    private int prepareRetryCount;
    private String appId;

    private AdLogger logger;

    /**
     * The fields are assigned the config's own references, so both lists are shared with the
     * config rather than copied.
     */
    public void initialize(AdConfig config, NativeAdWorkerBase.ResultListener listener) {
        activity = config.activity;
        appId = config.appId;
        handler = config.handler;
        adNetworkList = config.adNetworkList;
        readyQueue = config.readyQueue;
        adInfoListener = listener;
        logger = config.logger;
        parent = config;
    }

    /**
     * The tasks only create or poll when this returns "Wifi", or "Mobile" while readyQueue is
     * below getMaxQueueSize.
     */
    abstract String getNetworkType();

    /**
     * A pending config takes priority. Otherwise counts decide: 3 config entries but 2 workers
     * means workers are still missing, so creation resumes; equal counts mean all exist and only
     * polling restarts. With no config nothing happens until applyConfig.
     */
    public synchronized void start() {
        logger.info("adfurikun", "メディエータ開始: " + getNetworkType());
        if (pendingConfig != null) {
            switchConfig(pendingConfig);
            pendingConfig = null;
        } else if (currentConfig != null) {
            if (currentConfig.adnetworks.size() != adNetworkList.size()) {
                if (currentConfig.deliveryWeightMode == PlayOrder.WATERFALL) {
                    currentConfig.sortAdnetworks(appId);
                }
                activity.runOnUiThread(setupWorkerTask);
            } else {
                requestCheckPrepare();
            }
        }
    }

    /**
     * Cancels queued runs of both tasks; each task also ends itself when isAppStopped reports
     * true.
     */
    public void stop() {
        logger.info("adfurikun", "メディエータ停止: " + getNetworkType());
        HandlerUtils.removeCallbacks(handler, setupWorkerTask);
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
    }

    /**
     * While stopped, a non-null config is parked and a later one replaces an earlier one; start
     * applies it.
     */
    public void applyConfig(MovieRewardConfig config) {
        if (!isAppStopped()) {
            switchConfig(config);
        } else {
            if (config != null) {
                pendingConfig = config;
            }
        }
    }

    public void destroy() {
        logger.info("adfurikun", "メディエータ破棄: " + getNetworkType());
        HandlerUtils.removeCallbacks(handler, setupWorkerTask);
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
    }

    /**
     * Returns early for null or the identical instance, so applying the same object twice does not
     * restart setup. Sorting before setup makes findNextConfig walk the entries in sorted order.
     */
    private synchronized void switchConfig(MovieRewardConfig config) {
        if (config == null || currentConfig == config) {
            return;
        }
        logger.debug("adfurikun", "GetInfoを更新");
        currentConfig = config;
        if (currentConfig.deliveryWeightMode == PlayOrder.WATERFALL) {
            currentConfig.sortAdnetworks(appId);
        }
        if (activity != null) {
            activity.runOnUiThread(setupWorkerTask);
        }
    }

    private boolean isAppStopped() {
        return parent.isAppStopped();
    }

    /**
     * Creates one worker per run; createNetwork posts the next run, so runs chain until
     * findNextConfig returns null, when createNetwork returns true without posting and only the
     * poll starts. A false result comes only from the app stopping mid-creation.
     */
    private Runnable setupWorkerTask = new Runnable() {
        @Override
        public void run() {
            logger.debug("adfurikun", "start: SetupWorkerTask");
            if (isAppStopped()) {
                logger.debug("adfurikun", "アプリ停止中: SetupWorkerTaskを終了");
                HandlerUtils.removeCallbacks(handler, setupWorkerTask);
                return;
            }
            // ワーカーを作成する順番を決める
            sortWaterfall();
            // On Mobile, once readyQueue holds getMaxQueueSize workers no run is posted, so the
            // setup chain ends here until start or a new config restarts it.
            if ("Wifi".equals(getNetworkType()) ||
                    ("Mobile".equals(getNetworkType()) &&
                            readyQueue.size() < getMaxQueueSize())) {
                // メディエーションするアドネットワークをセットアップ
                AdNetworkInfo config = findNextConfig();
                if (!createNetwork(config)) {
                    logger.debug("adfurikun", "アプリ停止中: SetupWorkerTaskを終了");
                    HandlerUtils.removeCallbacks(handler, setupWorkerTask);
                    return;
                }
            }
            // Each run restarts the poll with a zeroed count, so the first check comes one full
            // interval after the newest worker was created.
            requestCheckPrepare();
        }
    };

    /**
     * Removing first leaves a single pending poll. The delay is the config's timeout when a config
     * exists, else getRetryInterval.
     */
    private void requestCheckPrepare() {
        logger.info("adfurikun", "requestCheckPrepare: " + getNetworkType());
        HandlerUtils.removeCallbacks(handler, checkPrepareTask);
        // 広告を準備する
        prepareRetryCount = 0;
        long interval = getRetryInterval();
        if (currentConfig != null) {
            interval = currentConfig.getTimeoutMillis();
        }
        HandlerUtils.postDelayed(handler, checkPrepareTask, interval);
    }

    /**
     * Prepared workers are marked ready and queued once; the rest leave readyQueue and flag a
     * retry. The task reposts itself only while some worker is unready or an exception occurred,
     * so when all are ready polling stops until requestCheckPrepare runs again.
     */
    private Runnable checkPrepareTask = new Runnable() {
        @Override
        public void run() {
            logger.debug("adfurikun", "start: CheckPrepareTask");
            if (isAppStopped()) {
                logger.debug("adfurikun", "アプリ停止中: CheckPrepareTaskを終了");
                HandlerUtils.removeCallbacks(handler, checkPrepareTask);
                return;
            }
            if ("Wifi".equals(getNetworkType()) ||
                    ("Mobile".equals(getNetworkType()) &&
                            readyQueue.size() < getMaxQueueSize())) {
                boolean bRetry = false;
                try {
                    for (int i = 0; i < adNetworkList.size(); i++) {
                        // A list entry that is not a NativeAdWorkerBase throws here, which the
                        // catch below turns into a retry.
                        NativeAdWorkerBase worker = (NativeAdWorkerBase) adNetworkList.get(i);
                        parent.checkWorker(worker, readyQueue);
                        if (worker != null && worker.isPrepared()) {
                            parent.markReady(worker.getAdnetworkKey());
                            if (!readyQueue.contains(worker)) {
                                logger.detail("adfurikun", "再生待ちに追加: " + worker.getAdnetworkKey());
                                readyQueue.add(worker);
                            }
                        } else {
                            if (readyQueue.contains(worker)) {
                                readyQueue.remove(worker);
                            }
                            if (worker != null) {
                                // With the count starting at 0, preload runs on polls 0, 5, 10 and
                                // so on.
                                if ((prepareRetryCount % 5) == 0) {
                                    // 5回おきにデータの再読み込みをする
                                    logger.detail("adfurikun", "動画読み込み: preload");
                                    worker.preload();
                                }
                            }
                            bRetry = true;
                        }
                    }

                } catch (Exception e) {
                    // An exception ends the rest of this pass but still schedules another poll.
                    bRetry = true;
                    logger.error("adfurikun", "Wifi: CheckPrepareTask");
                    logger.error("adfurikun", e.getMessage());
                }
                if (bRetry) {
                    long interval = getRetryInterval();
                    if (currentConfig != null) {
                        interval = currentConfig.getTimeoutMillis();
                    }
                    // The count is tested before it is incremented: with getMaxRetryCount() of 3,
                    // polls at counts 0, 1 and 2 wait the normal interval and from count 3 on each
                    // wait is getLongInterval().
                    if (prepareRetryCount >= getMaxRetryCount()) {
                        interval = getLongInterval();
                    }
                    HandlerUtils.postDelayed(handler, checkPrepareTask, interval);
                    logger.debug("adfurikun", (interval / 1000) + "秒後にリトライ");
                    prepareRetryCount++;
                } else {
                    // Every worker is ready: no further poll is posted.
                    prepareRetryCount = 0;
                }
                logger.detail("adfurikun", "作成済みアドネットワーク数: " + adNetworkList.size());
                logger.detail("adfurikun", "再生待ち数: " + readyQueue.size());
            }
        }
    };

    /**
     * Only acts in waterfall mode with a non-empty entry list. Workers whose placementId is not in
     * the key list leave both shared lists, and the rest are ordered by their key's position.
     * Example: keys [A, B, C] and workers [C, X, A] become [A, C], and X also leaves readyQueue.
     */
    private synchronized void sortWaterfall() {
        if (currentConfig == null) {
            return;
        }
        // ワーカー作成順を決めて、adnetworkList を組み替える
        // ＜ウォーターフォールの場合＞
        if (currentConfig.deliveryWeightMode == PlayOrder.WATERFALL) {
            List<AdNetworkInfo> validList = currentConfig.adnetworks;
            if ((validList != null) && (validList.size() > 0)) {
                ArrayList<String> workList = new ArrayList<String>();
                for (AdNetworkInfo item : validList) {
                    // Leaving 6999 out makes its worker count as invalid, so the loop below
                    // deletes it.
                    if ("6999".equals(item.adnetworkKey) && !AdfurikunSdk.isAppCloudEnabled()) {
                        // 無効な 6999 は並び順に含めない
                    } else {
                        workList.add(item.adnetworkKey);
                    }
                }

                // 無効のアドネットワークを削除
                ArrayList<BaseMovieReward> deleteList = new ArrayList<BaseMovieReward>();
                for (BaseMovieReward item : adNetworkList) {
                    if (!workList.contains(item.placementId)) {
                        deleteList.add(item);
                    }
                }
                for (BaseMovieReward item : deleteList) {
                    adNetworkList.remove(item);
                    readyQueue.remove(item);
                }

                // Collections.sort is stable, so workers with the same placementId keep their
                // current relative order.
                Collections.sort(adNetworkList, new Comparator() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareWorkers((BaseMovieReward) lhs, (BaseMovieReward) rhs);
                    }

                    public int compareWorkers(BaseMovieReward lhs, BaseMovieReward rhs) {
                        int leftIndex = workList.indexOf(lhs.placementId);
                        int rightIndex = workList.indexOf(rhs.placementId);
                        if (leftIndex > rightIndex) {
                            return 1;
                        } else if (leftIndex == rightIndex) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the first entry, in config order, that has no matching worker, or null when all have
     * one. Entries that do match push their options into the worker through update, so each setup
     * run also refreshes existing workers. Example: entries [A, B, C] with workers for A and C
     * return B.
     */
    private AdNetworkInfo findNextConfig() {
        if (currentConfig == null) {
            return null;
        }
        for (AdNetworkInfo item : currentConfig.adnetworks) {
            boolean bExists = false;
            try {
                for (int i = 0; i < adNetworkList.size(); ++i) {
                    BaseMovieReward worker = adNetworkList.get(i);
                    if (worker != null && item.adnetworkKey.equals(worker.placementId)) {
                        worker.update(item.getOptions());
                        bExists = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // 例外時は作成済みとして扱う
                bExists = true;
                logger.error("adfurikun", getNetworkType() + ": SetupWorkerTask");
                logger.error("adfurikun", e.getMessage());
            }
            // 6999 is skipped while app cloud is disabled, as sortWaterfall also excludes it.
            if (bExists ||
                ("6999".equals(item.adnetworkKey) && !AdfurikunSdk.isAppCloudEnabled())) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * key を指定して、そのワーカーを再作成する
     */
    protected void retryNetwork(String key) {
        if (currentConfig == null || AppUtils.isEmpty(key)) {
            return;
        }
        for (AdNetworkInfo item : currentConfig.adnetworks) {
            if (key.equals(item.adnetworkKey)) {
                // createNetwork builds a fresh worker and also posts another setup run.
                createNetwork(item);
                break;
            }
        }
        // createNetwork appends the new worker at the end; this sort moves it to its waterfall
        // slot.
        sortWaterfall();
    }

    /**
     * Returns false only when the app stopped before the worker was added. A null config returns
     * true with nothing posted, which is what ends the setup chain.
     */
    private boolean createNetwork(AdNetworkInfo config) {
        if (config != null) {
            final NativeAdWorkerBase nativeWorker = NativeAdWorkerBase.createWorker(config.adnetworkKey);
            // Delay before the next setup run: the config's retry interval when a config exists,
            // otherwise getSetupDelay.
            long interval = getSetupDelay();
            if (currentConfig != null) {
                interval = currentConfig.getRetryInterval();
            }
            if (nativeWorker != null && nativeWorker.isEnable()) {
                try {
                    if (isAppStopped()) {
                        return false;
                    }
                    // The worker is added before init, so if init, resume or preload throws it
                    // stays in the list and findNextConfig will not create it again.
                    adNetworkList.add(nativeWorker);
                    logger.detail("adfurikun", "アドネットワーク作成: " + nativeWorker.getAdnetworkKey());
                    nativeWorker.init(AdfurikunSdk.getCurrentActivity(), config, parent);
                    nativeWorker.setResultListener(adInfoListener);
                    nativeWorker.resume();
                    nativeWorker.preload();
                } catch (Exception e) {
                    logger.error("adfurikun", getNetworkType() + ": mSetupWorkerTask");
                    logger.error("adfurikun", e.getMessage());
                }
            } else {
                if (nativeWorker != null) {
                    logger.detail("adfurikun", "アドネットワーク作成不能: " + nativeWorker.getAdnetworkKey());
                }
                if (currentConfig != null) {
                    // Also reached when the factory returns null. Removing the entry stops
                    // findNextConfig from returning it again and lowers the entry count that start
                    // compares with adNetworkList; the next run then follows with no delay.
                    currentConfig.adnetworks.remove(config);
                }
                interval = 0;
            }
            logger.debug("adfurikun","次のアドネットワーク作成をリクエスト");
            // The next setupWorkerTask run goes to the UI thread of whichever activity is current
            // when the delay ends.
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    AdfurikunSdk.getCurrentActivity().runOnUiThread(setupWorkerTask);
                }
            }, interval);
        }
        return true;
    }

    /**
     * Values per connection type: setup delay and retry interval are fallbacks when no config is
     * set, the long interval and max retry count shape the poll back-off, and the max queue size
     * caps readyQueue on Mobile.
     */
    abstract long getSetupDelay();

    abstract long getRetryInterval();

    abstract long getLongInterval();

    abstract int getMaxRetryCount();

    abstract int getMaxQueueSize();
}
