package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Which app id and network an event is about.
 */
public class MovieData {
    /**
     * The fields are final, so an event's data cannot change once sent.
     */
    public final String adfurikunAppId;
    public final String adnetworkKey;
    public final String adnetworkName;

    public MovieData(String adfurikunAppId, String adnetworkKey, String adnetworkName) {
        this.adfurikunAppId = adfurikunAppId;
        this.adnetworkKey = adnetworkKey;
        this.adnetworkName = adnetworkName;
    }
}
