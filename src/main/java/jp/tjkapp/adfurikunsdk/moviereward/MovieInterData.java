package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The event data of an interstitial.
 */
public class MovieInterData extends MovieData {
    public MovieInterData(String adfurikunAppId, String adnetworkKey, String adnetworkName) {
        // Adds nothing to MovieData; only the type differs.
        super(adfurikunAppId, adnetworkKey, adnetworkName);
    }
}
