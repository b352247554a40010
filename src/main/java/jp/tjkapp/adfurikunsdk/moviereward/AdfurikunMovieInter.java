/*
 * Initializes the SDK with the activity, then registers the app id as MOVIE_INTER (code 14), which
 * creates its player. A second construction with the same id reuses that player.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * An app id's interstitial video.
 */
public class AdfurikunMovieInter extends MovieRewardAd {

    public AdfurikunMovieInter(String appId, Activity activity) {
        AdfurikunSdk.initialize(activity);
        this.appId = appId;
        this.adType = AdfurikunMovieType.AdType.MOVIE_INTER.code;
        AdfurikunSdk.addAppId(appId, AdfurikunMovieType.AdType.MOVIE_INTER);
    }

    public void setAdfurikunMovieInterListener(AdfurikunMovieInterListener listener) {
        setAdfurikunMovieObjectListener(listener);
    }
}
