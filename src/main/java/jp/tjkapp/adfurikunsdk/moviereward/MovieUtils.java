/*
 * Stateless static helpers for the movie-reward code. They reduce the locale to "ja" or "en" and
 * the network to Wi-Fi or mobile, read manifest meta-data, shrink a size to fit 16:9 or 9:16,
 * supply a default ad size, post work to the UI thread and match a whole string against a regex.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.common.util.AppUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MovieUtils {
    public static String getLocaleCode() {
        String language = Locale.getDefault().getLanguage();
        if ("ja".equals(language)) {
            return "ja";
        } else {
            return "en";
        }
    }

    public static int getNetworkType(Activity activity) {
        NetworkInfo info = AppUtils.getActiveNetworkInfo(activity);

        // No active network and every non-Wi-Fi type both report TYPE_MOBILE, so callers cannot
        // tell being offline from being on cellular.
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectivityManager.TYPE_WIFI;

                default:
                    return ConnectivityManager.TYPE_MOBILE;
            }
        } else {
            return ConnectivityManager.TYPE_MOBILE;
        }
    }
    public static Bundle getMetaData(Context context) {
        Bundle metaData = null;
        // Any lookup failure is swallowed and gives null, and the result is also null when the
        // manifest declares no meta-data.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (Exception e) {
        }
        return metaData;
    }

    /**
     * Shrinks only the longer side. For example, 1920x800 has a ratio of 2.4, which is above 1.78,
     * so the width becomes 800*16/9 = 1422 and the result is 1422x800. For 1000x1000 the height
     * becomes 1000/1.78 = 562, giving 1000x562.
     */
    public static int[] fitTo16x9(int width, int height) {
        int[] result = {width, height};
        float aspectRatio = (float)width/height;
        if(aspectRatio > 16f/9f) {
            // 横が長いので左右にmarginをつける
            result[0] = (int)(width/aspectRatio * (16f/9f));
        } else {
            // 縦が長いので上下にmarginをつける
            result[1] = (int)(height/(16f/9f) * aspectRatio);
        }
        return result;
    }

    /**
     * For example, 1000x1000 has a ratio of 1, which is above 0.5625, so the width becomes
     * 1000*0.5625 = 562 and the result is 562x1000. For 900x2000 the ratio is 0.45, so the height
     * becomes 900/0.5625 = 1600, giving 900x1600.
     */
    public static int[] fitTo9x16(int width, int height) {
        int[] result = {width, height};
        float aspectRatio = (float)width/height;
        if(aspectRatio > 9f/16f) {
            // 横が長いので左右にmarginをつける
            result[0] = (int)(height * (9f/16f));
        } else {
            // 縦が長いので上下にmarginをつける
            result[1] = (int)(width/(9f/16f));
        }
        return result;
    }

	protected static AdSize createAdSize(Context context, int width, int height) {
		// A zero or negative width or height falls back to 160 or 90 dp in pixels, so the default
		// size is 16:9.
		if (width <= 0) {
			width = (int)AppUtils.convertDpToPx(context, 160);
		}
		if (height <= 0) {
			height = (int)AppUtils.convertDpToPx(context, 90);
		}
		return new AdSize(width, height);
	}

	protected static void runOnUiThread(Activity activity, final Runnable action) {
		// With a null activity the action is dropped silently.
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

	protected static boolean matchesRegex(String src, String regex) {
		// The pattern is compiled on every call, and matches() needs the entire string to match,
		// not just a part of it.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(src);
		return m.matches();
	}
}
