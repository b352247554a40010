package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What a player's manager and workers report to the SDK.
 */
interface MovieEventListener extends AdfurikunMovieObjectListener<MovieData> {
}
