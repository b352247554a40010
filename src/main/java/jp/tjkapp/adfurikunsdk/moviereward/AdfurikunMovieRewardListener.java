package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What the app hears of its rewarded video.
 */
public interface AdfurikunMovieRewardListener extends AdfurikunMovieObjectListener<MovieRewardData> {
}
