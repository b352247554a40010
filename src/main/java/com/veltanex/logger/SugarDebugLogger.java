package com.veltanex.logger;

import android.util.Log;

/**
 * Debug log of the network receiver.
 */
public class SugarDebugLogger {

    private static final String TAG = "SugarDebugLogger";

    public static void d(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(message));
    }
}
