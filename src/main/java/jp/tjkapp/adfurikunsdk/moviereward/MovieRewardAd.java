/*
 * A facade for one appId that forwards playback and lifecycle calls to static AdfurikunSdk methods
 * keyed by that appId. setAdfurikunMovieObjectListener registers it with the SDK. Each notify
 * method acts only when the event's appId matches and a listener is set; it then wraps the
 * MovieData in the data class for adType before calling the listener. onDestroy removes the appId
 * and unregisters this object.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import com.common.util.AppUtils;

import java.util.Map;

class MovieRewardAd {

    protected String appId;
    // 12: reward, 14: interstitial, 16: native ad flex
    protected int adType;

    protected AdfurikunMovieObjectListener listener;

    /**
     * Stores the listener, then registers this object with AdfurikunSdk; no other method here
     * registers it.
     */
    public void setAdfurikunMovieObjectListener(AdfurikunMovieObjectListener listener) {
        this.listener = listener;
        AdfurikunSdk.register(this);
    }

    /**
     * onStart and onStop do nothing; loading follows onResume and onPause instead.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Calls play(Map) with null params. Both methods lock this object, so concurrent plays on one
     * instance run one after another.
     */
    public synchronized void play() {
        play(null);
    }

    public synchronized void play(Map<String, String> playParams) {
        AdfurikunSdk.play(this.appId, playParams);
    }

    public boolean isPrepared() {
        return AdfurikunSdk.isPrepared(this.appId);
    }

    public boolean isTestMode() {
        return AdfurikunSdk.isTestMode(this.appId);
    }

    public void onResume() {
        AdfurikunSdk.startLoading(this.appId);
    }

    /**
     * Sets the SDK's activity before loading resumes, so loading starts with this activity.
     */
    public void onResume(Activity activity) {
        AdfurikunSdk.setActivity(activity);
        AdfurikunSdk.startLoading(this.appId);
    }

    public void onPause() {
        AdfurikunSdk.stopLoading(this.appId);
    }

    public void onDestroy() {
        AdfurikunSdk.removeAppId(this.appId);
        AdfurikunSdk.unregister(this);
    }

    protected void notifyPrepared(String appId) {
        if (isSameAppId(appId) && listener != null) {
            listener.onPrepareSuccess();
        }
    }

    protected void notifyStartPlaying(MovieData movieData) {
        if (!isSameAppId(movieData.adfurikunAppId) || listener == null) {
            return;
        }

        // An adType that matches none of the three branches produces no callback. The other notify
        // methods dispatch the same way.
        if (adType == AdfurikunMovieType.AdType.MOVIE_REWARD.code) {
            listener.onStartPlaying(toRewardData(movieData));

        } else if (adType == AdfurikunMovieType.AdType.MOVIE_INTER.code) {
            listener.onStartPlaying(toInterData(movieData));

        } else if (adType == 16) {
            listener.onStartPlaying(toNativeAdFlexData(movieData));
        }
    }

    protected void notifyFinishedPlaying(MovieData movieData) {
        if (!isSameAppId(movieData.adfurikunAppId) || listener == null) {
            return;
        }

        if (adType == AdfurikunMovieType.AdType.MOVIE_REWARD.code) {
            listener.onFinishedPlaying(toRewardData(movieData));

        } else if (adType == AdfurikunMovieType.AdType.MOVIE_INTER.code) {
            listener.onFinishedPlaying(toInterData(movieData));

        } else if (adType == 16) {
            listener.onFinishedPlaying(toNativeAdFlexData(movieData));
        }
    }

    protected void notifyFailedPlaying(MovieData movieData) {
        if (!isSameAppId(movieData.adfurikunAppId) || listener == null) {
            return;
        }

        if (adType == AdfurikunMovieType.AdType.MOVIE_REWARD.code) {
            listener.onFailedPlaying(toRewardData(movieData));

        } else if (adType == AdfurikunMovieType.AdType.MOVIE_INTER.code) {
            listener.onFailedPlaying(toInterData(movieData));

        } else if (adType == 16) {
            listener.onFailedPlaying(toNativeAdFlexData(movieData));
        }
    }

    protected void notifyAdClose(MovieData movieData) {
        if (!isSameAppId(movieData.adfurikunAppId) || listener == null) {
            return;
        }

        if (adType == AdfurikunMovieType.AdType.MOVIE_REWARD.code) {
            listener.onAdClose(toRewardData(movieData));

        } else if (adType == AdfurikunMovieType.AdType.MOVIE_INTER.code) {
            listener.onAdClose(toInterData(movieData));

        } else if (adType == 16) {
            listener.onAdClose(toNativeAdFlexData(movieData));
        }
    }

    /**
     * Drops events for other ad units sharing the SDK. The isNotEmpty check runs before equals is
     * called on the event's appId.
     */
    private boolean isSameAppId(String appId) {
        return AppUtils.isNotEmpty(appId) && (appId.equals(this.appId));
    }

    /**
     * The three converters copy the same three MovieData fields; only the resulting data class
     * differs.
     */
    private MovieRewardData toRewardData(MovieData movieData) {
        return new MovieRewardData(movieData.adfurikunAppId, movieData.adnetworkKey, movieData.adnetworkName);
    }

    private MovieInterData toInterData(MovieData movieData) {
        return new MovieInterData(movieData.adfurikunAppId, movieData.adnetworkKey, movieData.adnetworkName);
    }

    private MovieNativeAdFlexData toNativeAdFlexData(MovieData movieData) {
        return new MovieNativeAdFlexData(movieData.adfurikunAppId, movieData.adnetworkKey, movieData.adnetworkName);
    }
}
