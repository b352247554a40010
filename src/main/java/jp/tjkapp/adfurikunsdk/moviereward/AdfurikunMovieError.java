/*
 * Carries one MovieErrorType for a failed load or play. The no-argument constructor leaves the
 * public errorType null until setErrorType runs.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Why an ad could not be loaded or played.
 */
public class AdfurikunMovieError {

    public enum MovieErrorType {
        NO_NETWORK,
        NO_AD,
        PLAYER_ITEM_PLAY_FAILURE,
        OTHER_ERROR
    }

    public MovieErrorType errorType;

    public AdfurikunMovieError() {
    }

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }

    public void setErrorType(MovieErrorType errorType) {
        this.errorType = errorType;
    }
}
