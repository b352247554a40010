/*
 * Static helpers for the ad view. They launch a URL through a VIEW intent, map the custom sugar
 * schemes onto http, https and market, and check which schemes are accepted. They also fit a video
 * inside a view while keeping its aspect ratio, measure how much of a view is on screen, and hide
 * the system bars. Each method works only on its arguments and keeps no state.
 */
package com.renrato.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

public class AdUtils {

    /**
     * VIEWインテントで他Activityを起動
     */
    public static void openViewIntent(Context context, String url) {
        // The intent names no component, so the system picks the handling app; startActivity
        // throws when no activity resolves the URI, and callers catch that.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * プロトコル変換
     * @param url 変換するカスタムURL
     * @param isHttps 未使用
     * @return プロトコルを変換したURL（対象外のスキームはnull）
     */

    protected static String convertScheme(String url, boolean isHttps) {
        if (url.startsWith("sugar://")) {
            return url.replace("sugar://", "http://");
        } else if (url.startsWith("sugars://")) {
            return url.replace("sugars://", "https://");
        } else if (url.startsWith("sugarstore://")) {
            return url.replace("sugarstore://", "market://");
        } else {
            return null;
        }
    }

    /**
     * Accepts the two web schemes plus the three custom schemes that convertScheme maps. Matching
     * is case-sensitive, and url must not be null.
     */
    protected static boolean isSupportedUrl(String url) {
        if (url.startsWith("http://")) {
            return true;
        } else if (url.startsWith("https://")) {
            return true;
        } else if (url.startsWith("sugar://")) {
            return true;
        } else if (url.startsWith("sugars://")) {
            return true;
        } else if (url.startsWith("sugarstore://")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ビデオの縦横比を保ったままビューに収まるサイズを計算
     */
    protected static Point calculateSize(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        Point size = new Point();
        // A video narrower than the view for its height is fitted to the view height, and any
        // other to the view width. For example, a 1920x1080 video in a 400x200 view gives width
        // 1920 * (200 / 1080) = 355.
        if (videoWidth * 1.0f / videoHeight < viewWidth * 1.0f / viewHeight) {
            int w = (int) (videoWidth * 1.0f * ((viewHeight * 1.0f) / (videoHeight * 1.0f)));
            size.set(w, viewHeight);
        } else {
            int h = (int) (videoHeight * 1.0f * ((viewWidth * 1.0f) / (videoWidth * 1.0f)));
            size.set(viewWidth, h);
        }
        return size;
    }

    protected static boolean isVisibleEnough(View view, int percentage) {
        Rect rect = new Rect();
        if (view == null) {
            return false;
        }

        // A visible view whose root view has no parent is treated as not attached to a window, so
        // it counts as unseen.
        if (view.getVisibility() != View.VISIBLE || (view.getRootView() != null && view.getRootView().getParent() == null)) {
            return false;
        }

        if (!view.getGlobalVisibleRect(rect)) {
            return false;
        }

        // Example: a 400x200 view whose visible rectangle is 400x100 gives 40000 of 80000 pixels,
        // and with percentage 50 the test 100 * 40000 >= 80000 * 50 holds. A zero-sized view
        // returns false, and multiplying both sides avoids a division.
        long visiblePixels = rect.width() * rect.height();
        long pixels = view.getWidth() * view.getHeight();
        return pixels > 0 && 100 * visiblePixels >= pixels * percentage;
    }

    public static void hideSystemUi(View view) {
        // Immersive sticky lets a swipe from the edge show the bars for a moment before they hide
        // again.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
