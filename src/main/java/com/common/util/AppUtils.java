package com.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.util.Collection;

/**
 * String, collection, network and size helpers shared by the ad SDK and its views.
 */
public class AppUtils {

    /**
     * The connectivity service is looked up once per application and kept until clear().
     */
    private static Context application;
    private static ConnectivityManager connectivityManager;

    /**
     * A string of spaces is not empty here; isBlank treats it as empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmptyList(Collection<?> values) {
        return isEmpty(values);
    }

    /**
     * Blank means null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        // trim() drops only characters up to U+0020, so a non-breaking space still counts as text.
        return value == null || value.trim().length() == 0;
    }

    public static boolean hasText(String value) {
        return !isBlank(value);
    }

    /**
     * Null is ignored, and any exception from close(), checked or runtime, is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the active network, or null when there is none.
     */
    public static synchronized NetworkInfo getActiveNetworkInfo(Context context) {
        // The application context is compared by identity, so a context of another application
        // looks the service up again.
        if (connectivityManager == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static float convertDpToPx(Context context, int dp) {
        // Not rounded: 10 dp at density 2.75 gives 27.5 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The next getActiveNetworkInfo call looks the service up again.
     */
    public static synchronized void clear() {
        application = null;
        connectivityManager = null;
    }
}
