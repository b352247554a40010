package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The event data of a native ad flex.
 */
public class MovieNativeAdFlexData extends MovieData {
    public MovieNativeAdFlexData(String adfurikunAppId, String adnetworkKey, String adnetworkName) {
        // Adds nothing to MovieData; only the type differs.
        super(adfurikunAppId, adnetworkKey, adnetworkName);
    }
}
