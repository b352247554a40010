package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What the app hears of a native ad's load.
 */
public interface AdfurikunNativeAdLoadListener {
    /**
     * Both calls carry the app id, so one listener can serve several app ids.
     */
    void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String appId);

    void onNativeAdLoadError(AdfurikunMovieError error, String appId);
}
