package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Bundle;

/**
 * Flags read once from the app's manifest meta-data; environment selects which server hosts
 * AdfurikunApi uses.
 */
class DebugFlags {
    public static int environment = 4;
    private static Boolean testModeCache = null;
    private static Boolean detailLogCache = null;

    /**
     * The system property that names the ad server every API call goes to instead of the hosts of
     * the environment, such as http://127.0.0.1:8080/ for a local server.
     */
    static final String SERVER_PROPERTY = "adfurikun.server";

    /**
     * Puts the named ad server in place of the scheme and host of url; without one, url is kept.
     */
    static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        return server + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
    }

    /**
     * 指定がある場合はテストモードになる
     * @param context Context
     * @return テストモード true: テストモード false テストモードでない
     */
    public static boolean isTestMode(Context context) {
        // Cached after the first call, so changing the meta-data needs a process restart. The
        // unsynchronized cache may be computed twice from different threads, with the same result.
        if (testModeCache != null) return testModeCache;

        Bundle meta = MovieUtils.getMetaData(context);
        if (meta == null) {
            testModeCache = false;
        } else {
            testModeCache = meta.getBoolean("adfurikun_test", false);
        }
        return testModeCache;
    }

    /**
     * 指定がある場合はログ出力する.
     * @param context Context
     * @return true: ログ出力する false ログ出力しない
     */
    public static boolean isDetailLogEnabled(Context context) {
        // Same caching rule as isTestMode; a missing meta-data bundle counts as disabled.
        if (detailLogCache != null) {
            return detailLogCache;
        }

        Bundle meta = MovieUtils.getMetaData(context);
        if (meta == null) {
            detailLogCache = false;
        } else {
            detailLogCache = meta.getBoolean("adfurikun_detail_log", false);
        }
        return detailLogCache;
    }
}
