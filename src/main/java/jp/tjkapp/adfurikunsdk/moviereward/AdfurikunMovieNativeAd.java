/*
 * Drives one native video ad for an app ID. The constructor initializes AdfurikunSdk, registers
 * the ID as a native ad, gets the shared handler for that ID and builds the view with the computed
 * size. load asks the handler for ad info at once and again two seconds later, then reports
 * success or NO_AD to the load listener. play hands the fetched info to the view and starts it.
 * Every public method except the listener setters locks on the instance, the same lock the delayed
 * check takes, and remove clears the handler, view and listeners so later calls do nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import com.common.util.HandlerUtils;

import java.util.Map;

public class AdfurikunMovieNativeAd {
    private AdSize adSize;
    private String appId;

    private AdfurikunNativeAdVideoListener videoListener;
    private AdfurikunNativeAdLoadListener loadListener;

    private MovieNativeAdHandler adLoader;
    private MovieNativeAdView nativeAdView;
    /**
     * Blocks overlapping loads. It is cleared when fetchAd succeeds, when the delayed retry fails,
     * or by remove.
     */
    private boolean loading = false;

    /**
     * Ad info fetched by load but not yet bound to the view. bindAd always clears it, so
     * isPrepared turns false after play.
     */
    private AdfurikunMovieNativeAdInfo nativeAdInfo;

    /**
     * コンストラクタ
     *
     * @param activity 状態を管理したい Activity
     * @param appId    AppID
     * @param width    広告サイズ（幅）
     * @param height   広告サイズ（高さ）
     */
    public AdfurikunMovieNativeAd(Activity activity, String appId, int width, int height) {
        AdfurikunSdk.initialize(activity);
        AdfurikunSdk.addAppId(appId, AdfurikunMovieType.AdType.NATIVE_AD);
        this.appId = appId;
        adSize = MovieUtils.createAdSize(activity, width, height);
        // The handler is looked up by appId and given the same size as the view.
        adLoader = AdfurikunSdk.getNativeAdHandler(appId);
        adLoader.setAdSize(adSize);
        nativeAdView = new MovieNativeAdView(activity, appId, adSize);
    }

    /**
     * 広告のロードを行う
     *
     * <pre>広告のロードを行います。</pre>
     */
    public synchronized void load() {
        // A call made while a load is pending returns with no callback, so each pending load ends
        // in exactly one success or error.
        if (loading) {
            return;
        }
        loading = true;

        // 広告の準備ができていれば、すぐにコールバックを実行
        // そうでない場合、2秒後に再度チェックします
        if (!fetchAd()) {
            // There is only one retry. If the second fetchAd also fails, loading is reset and
            // NO_AD is reported, with no further attempt.
            HandlerUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // By the time this runs, remove may have cleared adLoader, in which case
                    // fetchAd returns false and the error goes to whichever listener is still set.
                    // It holds the same lock as play, remove and load.
                    synchronized (AdfurikunMovieNativeAd.this) {
                        if (!fetchAd()) {
                            // 取得失敗
                            loading = false;
                            notifyLoadError(AdfurikunMovieError.MovieErrorType.NO_AD);
                        }
                    }
                }
            }, 2000);
        }
    }

    /**
     * ダウンロードした広告を表示する
     *
     * <pre>広告のプレイを開始する</pre>
     */
    public synchronized void play() {
        // Uses up the fetched info. Without an earlier successful load, bindAd gives the view no
        // new info and only clears nativeAdInfo.
        bindAd();
        play(null);
    }

    /**
     * 広告のプレイを開始する
     *
     * @param adParam 広告再生時のパラメータ
     */
    public synchronized void play(final Map<String, String> adParam) {
        if (isViewCreated()) {
            nativeAdView.play(adParam);
        }
    }

    /**
     * 広告の準備状況を取得する
     *
     * @return 広告の準備ができていればtrue、そうでなければfalse
     *
     * <pre>再生済みであれば、広告の準備状況はfalseとなる</pre>
     */
    public synchronized boolean isPrepared() {
        return (nativeAdInfo != null);
    }


    public synchronized void resume() {
        // resume and pause restart or stop the handler's loading and pass the call on to the view.
        // Both check for null because remove clears these references.
        if (adLoader != null) {
            adLoader.startLoading();
        }
        if (isViewCreated()) {
            nativeAdView.resume();
        }
    }

    public synchronized void pause() {
        if (adLoader != null) {
            adLoader.stopLoading();
        }
        if (isViewCreated()) {
            nativeAdView.pause();
        }
    }

    public synchronized void pauseByOperation() {
        if (isViewCreated()) {
            nativeAdView.pauseMovie();
        }
    }

    public synchronized void changeAdSize(int width, int height) {
        if (isViewCreated()) {
            nativeAdView.setSize(width, height);
        }
    }

    /**
     * 滞留している広告を破棄する
     */
    public synchronized void remove() {
        // After this, adLoader stays null, so a later load always ends in fetchAd returning false.
        // About 2 s later it reports NO_AD, but only if a new load listener was set.
        if (isViewCreated()) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        loading = false;

        loadListener = null;
        videoListener = null;
        nativeAdInfo = null;
        adSize = null;
        adLoader = null;
    }

    /**
     * AdfurikunMovieNativeAdViewを取得する
     *
     * @return 広告表示用のView、破棄済みであればnull
     */
    public synchronized View getNativeAdView() {
        return nativeAdView;
    }

    public synchronized void releaseNativeAdView() {
        // Destroys the view but keeps the reference, so getNativeAdView still returns it and
        // isViewCreated stays true, unlike after remove.
        if (isViewCreated()) {
            nativeAdView.destroy();
        }
    }

    /**
     * AdfurikunNativeAdLoadListener のセット
     *
     * @param listener
     *
     * <pre>広告のロード状況を通知するコールバックEventをセットする</pre>
     */
    public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        loadListener = listener;
    }

    /**
     * AdfurikunNativeAdVideoListener のセット
     *
     * @param listener
     *
     * <pre>動画再生に関するコールバックEventをセットする</pre>
     */
    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }

    private boolean fetchAd() {
        if (adLoader == null) {
            return false;
        }
        // Replaces nativeAdInfo with whatever the handler returns, even null, so a failed fetch
        // also drops an ad fetched earlier.
        nativeAdInfo = adLoader.getNativeAdInfo();
        if (nativeAdInfo != null) {
            if (loadListener != null) {
                // Runs while the instance lock is held, on load's caller thread or on the thread
                // that runs the delayed retry.
                loadListener.onNativeAdLoadFinish(nativeAdInfo, appId);
            }
            loading = false;
            return true;
        }
        return false;
    }

    private void bindAd() {
        if (nativeAdInfo != null) {
            nativeAdView.setNativeAdInfo(nativeAdInfo);
            if (videoListener != null) {
                nativeAdView.setVideoListener(videoListener);
            }
        }
        nativeAdInfo = null;
    }

    private void notifyLoadError(AdfurikunMovieError.MovieErrorType errorType) {
        // With no load listener set, the error is dropped silently.
        if (loadListener != null) {
            AdfurikunMovieError adError = new AdfurikunMovieError();
            adError.setErrorType(errorType);
            loadListener.onNativeAdLoadError(adError, appId);
        }
    }

    private boolean isViewCreated() {
        return (nativeAdView != null);
    }
}
