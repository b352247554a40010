/*
 * Initializes the SDK with the activity, then registers the app id as MOVIE_REWARD (code 12),
 * which creates its player. A second construction with the same id reuses that player and its
 * listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * An app id's rewarded video.
 */
public class AdfurikunMovieReward extends MovieRewardAd {

    public AdfurikunMovieReward(String appId, Activity activity) {
        AdfurikunSdk.initialize(activity);
        this.appId = appId;
        this.adType = AdfurikunMovieType.AdType.MOVIE_REWARD.code;
        AdfurikunSdk.addAppId(appId, AdfurikunMovieType.AdType.MOVIE_REWARD);
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        setAdfurikunMovieObjectListener(listener);
    }
}
