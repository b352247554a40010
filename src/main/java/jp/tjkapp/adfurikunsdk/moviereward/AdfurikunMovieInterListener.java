package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What the app hears of its interstitial.
 */
public interface AdfurikunMovieInterListener extends AdfurikunMovieObjectListener<MovieInterData> {
}
