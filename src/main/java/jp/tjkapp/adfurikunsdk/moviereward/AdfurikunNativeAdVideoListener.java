package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What the app hears of a native ad's movie.
 */
public interface AdfurikunNativeAdVideoListener {
    void onNativeAdViewPlayStart(String appId);

    /**
     * Each call carries the app id, so one listener can serve several native ads.
     */
    void onNativeAdViewPlayFinish(String appId, boolean isVideoFinished);

    void onNativeAdViewPlayFail(String appId, AdfurikunMovieError error);
}
