/*
 * Base class for native ad workers that are loaded by name and reached through two listeners.
 * createWorker builds a subclass by reflection from a fixed prefix plus a key. init runs the
 * inherited initialize and then the subclass hook initWorker. Subclasses report load results
 * through ResultListener with notifyAdInfo and notifyError. They report playback through
 * startPlay, finishPlay and handleError, which send tracking first and then call the optional
 * video listener. play does nothing here.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError.MovieErrorType;

/**
 * @brief ネイティブ広告動画再生ワーカー基底クラス
 */
abstract class NativeAdWorkerBase extends BaseMovieReward {

	interface ResultListener {
		public void onAdInfo(AdfurikunMovieNativeAdInfo adInfo);
		public void onError(AdfurikunMovieError error);
	}

	/**
	 * Resolves to jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker_, so key "Foo" loads the class
	 * NativeAdWorker_Foo in this package.
	 */
	private final static String WORKER_CLASS_PREFIX = NativeAdWorkerBase.class.getPackage().getName() + ".NativeAdWorker_";

	private ResultListener resultListener;
	private AdfurikunNativeAdVideoListener videoListener;

    abstract View createView();
    protected void onLayout(int width, int height) {}
    protected void onMeasure(int width, int height) {}
    protected void release() {}
    protected void resume() {}
    protected void setSize(int width, int height) {}

	/*
	AdfurikunNativeAdVideoListener
	 */
    protected void startPlay() {
        // The impression goes out twice: once through the inherited async sender and once as a
        // video impression event through AdEventReporter.
        sendImpressionAsync();
        AdEventReporter.sendVideoImpression(adConfig, placementId, getCustomParams());
        if (videoListener!=null) {
            videoListener.onNativeAdViewPlayStart(appId);
        }
    }

    protected void finishPlay(boolean isFinish) {
        sendFinishedAsync();
        AdEventReporter.sendVideoFinish(adConfig, placementId, getCustomParams());
        if (videoListener!=null) {
            videoListener.onNativeAdViewPlayFinish(appId, isFinish);
        }
    }

    protected void handleError(AdfurikunMovieError error) {
		// NO_NETWORK and NO_AD each have their own report. Play failures and other errors are
		// reported with their ordinal, and a null error is reported as OTHER_ERROR. Any other
		// error type is not reported.
		if (adConfig != null) {
			if (error != null) {
				if (MovieErrorType.NO_NETWORK == error.errorType) {
					adConfig.reportNoNetwork();
				} else if (MovieErrorType.NO_AD == error.errorType) {
					adConfig.reportNoAd(placementId);
				} else if ((MovieErrorType.PLAYER_ITEM_PLAY_FAILURE == error.errorType) ||
						(MovieErrorType.OTHER_ERROR == error.errorType)) {
					adConfig.reportError(placementId, error.errorType.ordinal(), "");
				}
			} else {
				adConfig.reportError(placementId, MovieErrorType.OTHER_ERROR.ordinal(), "");
			}
		}
		// A null error is reported above but is not passed to the listener.
		if (videoListener != null && error != null) {
			videoListener.onNativeAdViewPlayFail(appId, error);
		}
	}

	static NativeAdWorkerBase createWorker(String key) {
		NativeAdWorkerBase worker = null;
		// A missing class, no usable no-argument constructor, or a class that does not extend this
		// base all give null, so callers must check the result.
		try {
			String className = WORKER_CLASS_PREFIX + key;
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof NativeAdWorkerBase) {
				worker = (NativeAdWorkerBase)obj;
			}
		} catch (Exception e) {
		}
		return worker;
	}

	protected void init(Activity activity, AdNetworkInfo adNetworkInfo, AdConfig adNetworkAdConfig) {
		initialize(
				activity,
				adNetworkInfo,
				adNetworkAdConfig
		);
		// initWorker runs only after initialize has received the activity, network info and
		// config.
		initWorker();
	}

	@Override
	protected void play() {
		// no op
	}

	protected void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	protected void setVideoListener(AdfurikunNativeAdVideoListener videoListener) {
		this.videoListener = videoListener;
	}

	/**
	 * Without a result listener, results are dropped.
	 */
	protected void notifyAdInfo(AdfurikunMovieNativeAdInfo adInfo) {
		if (resultListener != null) {
			resultListener.onAdInfo(adInfo);
		}
	}

	protected void notifyError(AdfurikunMovieError error) {
		if (resultListener != null) {
			resultListener.onError(error);
		}
	}
}
