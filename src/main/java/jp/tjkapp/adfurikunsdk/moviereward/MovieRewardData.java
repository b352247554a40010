package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The event data of a rewarded video.
 */
public class MovieRewardData extends MovieData {
    public MovieRewardData(String adfurikunAppId, String adnetworkKey, String adnetworkName) {
        // Adds nothing to MovieData; only the type differs.
        super(adfurikunAppId, adnetworkKey, adnetworkName);
    }
}
