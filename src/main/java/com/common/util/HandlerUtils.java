package com.common.util;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Posting helpers that accept a missing handler, for views and managers that release theirs.
 */
public class HandlerUtils {

    /**
     * A handler on a new background thread of the given name.
     */
    public static Handler createHandler(String name) {
        // Nothing here quits the thread, so whoever takes the handler owns the thread and its
        // looper.
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * With a null handler the task is dropped without notice.
     */
    public static void post(Handler handler, Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    public static void postDelayed(Handler handler, Runnable task, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(task, delayMillis);
        }
    }

    /**
     * Posts to the main thread.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        // Each call makes a new handler, so removeCallbacks on another main-looper handler does
        // not cancel this task.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Handler handler, Runnable task) {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    public static void runOnActivity(Activity activity, Runnable task) {
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
