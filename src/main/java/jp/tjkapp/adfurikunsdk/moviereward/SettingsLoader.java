package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * Fetches an app id's settings from the ad server (getinfo) and keeps the current ones until they
 * expire after their next_load_interval.
 */
class SettingsLoader {

    interface SettingsListener {
        void onSettingsLoaded(MovieRewardConfig config);

        void onSettingsError(int errorCode, String message, Exception e);
    }

    private final Context context;
    private final String appId;
    private final AdLogger logger;

    private SettingsListener listener;
    /**
     * Read from other threads without the lock.
     */
    private volatile boolean fetching = false;
    private volatile MovieRewardConfig currentConfig;

    SettingsLoader(Context context, String appId, AdLogger logger) {
        this.context = context;
        this.appId = appId;
        this.logger = logger;
    }

    void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    boolean isFetching() {
        return fetching;
    }

    MovieRewardConfig getCurrentConfig() {
        return currentConfig;
    }

    /**
     * SDK settings are the current ones, fetched only when there are none; server settings are
     * fetched again once the current ones have expired. Runs the request on the calling thread.
     */
    synchronized MovieRewardConfig load(SettingsType type) {
        MovieRewardConfig config = currentConfig;
        // SDK settings return whatever is held, even if expired. With nothing held, both types
        // fetch.
        if (config != null && (type == SettingsType.SDK_SETTINGS || !config.isExpired())) {
            return config;
        }
        return fetch();
    }

    /**
     * Requests the settings and tells the listener the result; returns null on failure. The fetch
     * counts as over before the listener hears it.
     */
    synchronized MovieRewardConfig fetch() {
        fetching = true;
        AdfurikunApi.ApiResponse response;
        MovieRewardConfig config = null;
        try {
            // The request runs on the calling thread and under this loader's lock.
            response = AdfurikunApi.requestInfo(appId, logger, System.getProperty("http.agent"), true);
            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                config = MovieRewardConfig.parse(context, appId, response.body, AdfurikunSdk.isTestMode());
            }
            if (config != null) {
                // nextLoadInterval is in seconds. For example, 600 expires 600,000 ms from now.
                // The long multiply keeps large values from overflowing int.
                config.setExpireTime(System.currentTimeMillis() + config.nextLoadInterval * 1000L);
                // A failed fetch keeps the previous config.
                currentConfig = config;
            }
        } finally {
            // Cleared even when the request throws. The exception then propagates, and the
            // listener hears nothing.
            fetching = false;
        }
        // The listener is called while the lock is still held.
        if (listener != null) {
            if (config == null) {
                // A 200 whose body failed to parse also lands here, with 200 as its code.
                listener.onSettingsError(response.statusCode, "getinfo failed: " + response.statusCode, null);
            } else {
                listener.onSettingsLoaded(config);
            }
        }
        return config;
    }
}
