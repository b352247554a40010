package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The kinds of ad an app id serves, with the ad type code of their settings.
 */
public class AdfurikunMovieType {

    public enum AdType {
        /**
         * The code must match the settings' ad type code; getAdTypeName maps codes back to these
         * names.
         */
        MOVIE_REWARD(12),
        MOVIE_INTER(14),
        NATIVE_AD(15);

        final int code;

        AdType(int code) {
            this.code = code;
        }
    }
}
