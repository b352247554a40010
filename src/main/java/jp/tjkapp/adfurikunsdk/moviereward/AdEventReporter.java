package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.Map;

/**
 * Reports a played movie's impression and finish to the settings' tracking URLs.
 */
class AdEventReporter {

    /**
     * Both reports do nothing when the settings give no valid URL for the event; customParams may
     * be null.
     */
    static void sendVideoImpression(AdConfig adConfig, String adnetworkKey, Map<String, String> customParams) {
        adConfig.tracker.track(AdEntry.TrackingEvent.VIDEO_IMPRESSION, adnetworkKey, customParams);
    }

    static void sendVideoFinish(AdConfig adConfig, String adnetworkKey, Map<String, String> customParams) {
        adConfig.tracker.track(AdEntry.TrackingEvent.VIDEO_FINISH, adnetworkKey, customParams);
    }
}
