package com.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The per-install id: made once, kept in the app's preferences and sent with each record.
 */
public class DeviceInfo {

    private static final String PREFERENCES = "device_info";
    private static final String KEY_UID = "uid";

    private static String uid;

    /**
     * Makes sure the id exists; onReady, when given, runs once it is known.
     */
    public static void initialize(Context context, Runnable onReady) {
        // getUid and onReady both run on the calling thread, before this returns.
        getUid(context);
        if (onReady != null) {
            onReady.run();
        }
    }

    /**
     * Synchronized so two first calls cannot make and keep two different ids.
     */
    public static synchronized String getUid(Context context) {
        if (uid == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            uid = preferences.getString(KEY_UID, null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                // apply() writes in the background; the cached uid already holds the value for
                // later calls.
                preferences.edit().putString(KEY_UID, uid).apply();
            }
        }
        return uid;
    }
}
