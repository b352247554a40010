package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The events of one played ad, and that an ad is ready to play.
 */
public interface AdfurikunMovieObjectListener<T extends MovieData> extends AdfurikunMovieListener<T> {
    /**
     * Not part of AdfurikunMovieListener, so the shared event listener never calls it.
     */
    void onPrepareSuccess();
}
