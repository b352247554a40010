/*
 * Wraps android.util.Log in one shared instance. The level methods map to Log.e, w, i, d and v,
 * and several names share a level: alert and error, notice and info, debug and log. The logInfo,
 * logDebug and logError methods only forward. The detail flag is read once, when the instance is
 * built.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log on android.util.Log. Detail and verbose lines are written only when the app enables
 * the detail log in its manifest (DebugFlags).
 */
class AdLogger {

    private static AdLogger instance;

    private final boolean detailEnabled;

    private AdLogger(Context context) {
        detailEnabled = DebugFlags.isDetailLogEnabled(context);
    }

    /**
     * The first caller's context decides the detail flag for the whole process, and later contexts
     * are ignored. The context is only read in the constructor and is not kept.
     */
    static synchronized AdLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AdLogger(context.getApplicationContext());
        }
        return instance;
    }

    void alert(String tag, String message) {
        Log.e(tag, message);
    }

    void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    void warn(String tag, String message) {
        Log.w(tag, message);
    }

    void notice(String tag, String message) {
        Log.i(tag, message);
    }

    void info(String tag, String message) {
        Log.i(tag, message);
    }

    void debug(String tag, String message) {
        Log.d(tag, message);
    }

    void log(String tag, String message) {
        Log.d(tag, message);
    }

    void detail(String tag, String message) {
        if (detailEnabled) {
            Log.v(tag, message);
        }
    }

    void verbose(String tag, String message) {
        if (detailEnabled) {
            Log.v(tag, message);
        }
    }

    /**
     * getMessage may be null, and String.valueOf turns that into "null". The stack trace goes to
     * the log as the third argument.
     */
    void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    void logInfo(String tag, String message) {
        info(tag, message);
    }

    void logDebug(String tag, String message) {
        debug(tag, message);
    }

    void logError(String tag, Exception e) {
        logException(tag, e);
    }
}
