package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One ad network of the settings: its key, the user ad id its records carry, its priority and weight
 * per locale, and its own parameters (options) that its worker reads.
 */
class AdNetworkInfo {

    String adnetworkKey;
    String userAdId;
    String testFlag;
    Map<String, Integer> priorityByLocale = new HashMap<String, Integer>();
    // The delivery weight per locale, used as the pick weight in random delivery.
    Map<String, Integer> weightByLocale = new HashMap<String, Integer>();
    private Bundle options = new Bundle();

    Bundle getOptions() {
        return options;
    }

    /**
     * Adds each network of the settings array to config.adnetworks, then sums their priorities. In
     * test mode every network is flagged for test ads. Invalid JSON leaves no network.
     */
    static void parseSettings(Context context, String appId, MovieRewardConfig config, String json, AdLogger logger, boolean testMode) {
        try {
            JSONArray settings = new JSONArray(json);
            for (int i = 0; i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                AdNetworkInfo info = new AdNetworkInfo();
                // getString throws when adnetwork_key is missing, which sends the whole array to
                // the catch below.
                info.adnetworkKey = setting.getString("adnetwork_key");
                info.userAdId = setting.optString("user_ad_id", "");
                // Test mode forces "1"; otherwise a missing test_flag gives "0".
                info.testFlag = testMode ? "1" : setting.optString("test_flag", "0");
                readLocaleValues(setting.optJSONObject("priority"), info.priorityByLocale);
                readLocaleValues(setting.optJSONObject("weight"), info.weightByLocale);
                JSONObject params = setting.optJSONObject("params");
                if (params != null) {
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each param is kept as a string option for the network's worker.
                        info.options.putString(key, params.getString(key));
                    }
                }
                config.adnetworks.add(info);
                logger.verbose("adfurikun", "[" + appId + "] adnetwork_key[" + info.adnetworkKey + "]");
            }
            // Run after the loop, so the sums cover every network of the array.
            config.accumulatePriorities();
        } catch (JSONException e) {
            // One bad entry empties the whole list, including networks added before this call.
            config.adnetworks.clear();
            logger.error("adfurikun", "JSONException");
            logger.logException("adfurikun", e);
        }
    }

    private static void readLocaleValues(JSONObject values, Map<String, Integer> target) throws JSONException {
        if (values == null) {
            return;
        }
        Iterator<String> locales = values.keys();
        while (locales.hasNext()) {
            String locale = locales.next();
            // getInt throws on a value that is not a number, failing the whole parse.
            target.put(locale, values.getInt(locale));
        }
    }
}
