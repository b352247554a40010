package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The events of one played ad.
 */
public interface AdfurikunMovieListener<T extends MovieData> {
    void onStartPlaying(T data);

    void onFinishedPlaying(T data);

    void onFailedPlaying(T data);

    /**
     * Each event arrives in its own dispatch, so closing is never folded into finishing.
     */
    void onAdClose(T data);
}
