/*
 * Turns an SDK event into one HTTP GET. track looks up the event's entry in the SettingsLoader's
 * current config. When the entry is valid, it fills the entry's URL through replaceAdIdAndPackage
 * and appends the app id, the network key and the custom parameters as a query. Each call starts
 * its own thread for the request, so track returns at once and nothing here waits for or retries
 * it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;

import com.common.util.AppUtils;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls the tracking URL that the current settings' events give for an event, with the app id, the
 * network and the custom parameters, on a background thread.
 */
class AdTracker {

    private final Context context;
    private final String appId;
    private final SettingsLoader settingsLoader;
    private final AdLogger logger;

    AdTracker(Context context, String appId, SettingsLoader settingsLoader, AdLogger logger) {
        this.context = context;
        this.appId = appId;
        this.settingsLoader = settingsLoader;
        this.logger = logger;
    }

    /**
     * Does nothing when the settings give no valid URL for the event.
     */
    void track(AdEntry.TrackingEvent event, String adnetworkKey, Map<String, String> customParams) {
        MovieRewardConfig config = settingsLoader.getCurrentConfig();
        AdEntry entry = (config == null) ? null : config.events.get(event.getLabel());
        // The event is dropped, not queued, when settings are not loaded yet, the event is absent,
        // valid is not 1, or the URL is empty.
        if (entry == null || entry.getValid() != 1 || AppUtils.isEmpty(entry.getUrl())) {
            return;
        }
        // The '?' is checked on the raw entry URL, not the replaced one. If a query is already
        // there, the appended part starts with '&'.
        final String url = AdfurikunApi.replaceAdIdAndPackage(context, entry.getUrl(), logger)
                + buildQuery(entry.getUrl().contains("?"), adnetworkKey, customParams);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdfurikunApi.request(url, null, true, logger, null, true, AdfurikunApi.HttpMethod.GET);
            }
        }).start();
    }

    private String buildQuery(boolean hasQuery, String adnetworkKey, Map<String, String> customParams) {
        // Example: app id "a b", key "n" and params {k=v} give
        // "?app_id=a+b&adnetwork_key=n&custom_k=v" for a URL without '?'. A null key omits that
        // pair, and custom pairs follow the map's own order.
        StringBuilder query = new StringBuilder(hasQuery ? "&" : "?");
        query.append("app_id=").append(encode(appId));
        if (adnetworkKey != null) {
            query.append("&adnetwork_key=").append(encode(adnetworkKey));
        }
        if (customParams != null) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                query.append("&custom_").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string, and an encoding failure also gives an empty
            // value rather than an error.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
