/*
 * parse fills a new instance and swaps it in whole rather than changing the current one, so
 * readers see either that instance's values or the old instance's values.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings' "config" object: how often ads are polled and reloaded, and the custom parameter
 * limits. A missing value keeps its default.
 */
class RetryConfig {

    /**
     * A new instance starts with these defaults, and parse passes each one as the fallback for its
     * key.
     */
    private int count = 2;
    private long interval = 4000;
    private long timeout = 3000;
    private int maxCount = 50;
    private int displayLimit = 100;
    private int loadLimit = 50;

    /**
     * Invalid JSON leaves config.retryConfig as it was.
     */
    static void parse(Context context, MovieRewardConfig config, String json) {
        try {
            JSONObject object = new JSONObject(json);
            RetryConfig retryConfig = new RetryConfig();
            // optInt and optLong return the fallback when the key is missing or its value cannot
            // be read as a number.
            retryConfig.count = object.optInt("retry_count", retryConfig.count);
            retryConfig.interval = object.optLong("retry_interval", retryConfig.interval);
            retryConfig.timeout = object.optLong("timeout", retryConfig.timeout);
            retryConfig.maxCount = object.optInt("max_count", retryConfig.maxCount);
            retryConfig.displayLimit = object.optInt("display_limit", retryConfig.displayLimit);
            retryConfig.loadLimit = object.optInt("load_limit", retryConfig.loadLimit);
            // Only the JSONObject constructor can throw here, so reaching this line means every
            // field was read.
            config.retryConfig = retryConfig;
        } catch (JSONException e) {
            // The logger is fetched only on failure.
            AdLogger logger = AdLogger.getInstance(context);
            logger.error("adfurikun", "JSONException");
            logger.logException("adfurikun", e);
        }
    }

    int getCount() {
        return count;
    }

    long getInterval() {
        return interval;
    }

    long getTimeout() {
        return timeout;
    }

    int getMaxCount() {
        return maxCount;
    }

    int getDisplayLimit() {
        return displayLimit;
    }

    int getLoadLimit() {
        return loadLimit;
    }

    @Override
    public String toString() {
        // All six values on one line, for logs.
        return "count=" + count + " interval=" + interval + " timeout=" + timeout + " maxCount=" + maxCount
                + " displayLimit=" + displayLimit + " loadLimit=" + loadLimit;
    }
}
