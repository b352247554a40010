/*
 * Drives playback for one appId and adType through a MovieAdManager it creates. Lifecycle calls
 * pass to the manager, isPrepared checks that its ad list is not empty, and play takes one ad
 * worker from it and starts it. A failure during play is logged, reported to the manager when a
 * worker was taken, and sent to the listener as onFailedPlaying. onDestroy detaches the listener
 * and drops the manager, after which the null-checked methods do nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import java.util.Map;

class MovieRewardPlayer {

    protected String appId;
    protected int adType;

    protected MovieAdManager adManager;
    private MovieEventListener listener;

    public MovieRewardPlayer(String appId, int adType) {
        this.appId = appId;
        this.adType = adType;

        adManager = new MovieAdManager(this.appId, this.adType);
    }

    public boolean isPrepared() {
        if (adManager == null)
            return false;

        return !adManager.getAdList().isEmpty();
    }

    /**
     * Kept here as well because play reports failures to this listener directly.
     */
    public void setListener(MovieEventListener listener) {
        this.listener = listener;

        if (adManager != null) {
            adManager.setListener(listener);
        }
    }

    public boolean isLoading() {
        if (adManager == null) {
            return false;
        }

        return adManager.isLoading();
    }

    /**
     * Each failed precondition notifies the manager first, then throws so the shared catch block
     * sends onFailedPlaying. There are three cases: no network, an empty ad list, or popAd
     * returning null.
     */
    public synchronized void play(Map<String, String> playParams) {

        AdnetworkWorker movieWorker = null;
        try {
            if (!AdfurikunSdk.isNetworkAvailable()) {
                adManager.notifyNoNetwork();
                throw new IllegalStateException("ネットワークに接続していません。");
            }
            if (!isPrepared()) {
                adManager.notifyNotReady();
                throw new IllegalStateException("動画の準備ができていません。");
            }

            movieWorker = (AdnetworkWorker) adManager.popAd();
            if (movieWorker == null) {
                adManager.notifyNotReady();
                throw new IllegalStateException("動画の準備ができていません。");
            }

            AdfurikunSdk.getLogger().logInfo("adfurikun", "[" + this.appId + "] " + "再生開始: " + movieWorker.getAdnetworkKey());

            // Params are set on the worker before play so they apply to this playback.
            movieWorker.setCustomParams(playParams);
            movieWorker.play();

        } catch (Exception e) {
            AdfurikunSdk.getLogger().logError("adfurikun", e);
            // reportError runs only when a worker was taken; an error before popAd, such as no
            // network, has no ad network key to report. Without a worker, the listener gets a
            // placeholder MovieData built from this appId.
            if (adManager != null && movieWorker != null) {
                adManager.reportError(movieWorker.getMovieData().adnetworkKey, 0, "");
            }
            if (listener != null) {
                MovieData movieData = (movieWorker != null) ? movieWorker.getMovieData() : new MovieData(this.appId, "Unknown", "Play error.");
                listener.onFailedPlaying(movieData);
            }
        }
    }

    public void onStart() {
        AdfurikunSdk.getLogger().logDebug("adfurikun", "onStart()");
        if (adManager != null) {
            adManager.onStart();
        }
    }

    public void onResume(Activity activity) {
        AdfurikunSdk.getLogger().logDebug("adfurikun", "onResume()");
        if (adManager != null) {
            adManager.onResume(activity);
        }
    }

    public void onPause() {
        AdfurikunSdk.getLogger().logDebug("adfurikun", "onPause()");
        if (adManager != null) {
            adManager.onPause();
        }
    }

    public void onStop() {
        AdfurikunSdk.getLogger().logDebug("adfurikun", "onStop()");
        if (adManager != null) {
            adManager.onStop();
        }
    }

    public void onDestroy() {
        if (adManager == null)
            return;

        AdfurikunSdk.getLogger().logDebug("adfurikun", "onDestroy()");

        // Once adManager is set to null, a later onDestroy returns at the early check.
        try {
            adManager.setListener(null);
            adManager.onDestroy();
            adManager = null;
        } catch (Exception e) {
        }
    }

    protected void setAudioEnabled(boolean enabled) {
        adManager.setAudioEnabled(enabled);
    }

    protected void setActivity(Activity activity) {
        adManager.setActivity(activity);
    }

    protected int getAdType() {
        return adType;
    }

    protected void load() {
        if (adManager != null) {
            adManager.load();
        }
    }
}
