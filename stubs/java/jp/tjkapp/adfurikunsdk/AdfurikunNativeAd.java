package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's classic native ad: a load fills only with the ad the run has given
 * through setAd, else reports a load error; either answer is posted to the main looper.
 */
public class AdfurikunNativeAd {

    /** The code a load error reports when the run has given no ad. */
    public static final int ERROR_NO_FILL = 1;

    private static AdfurikunNativeAdInfo sAd;

    private final String mAppId;
    private final OnAdfurikunNativeAdListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnAdfurikunNativeAdListener {
        void onNativeAdLoadFinish(AdfurikunNativeAdInfo data, String errors);

        void onNativeAdLoadError(int code, String message);
    }

    public static class AdfurikunNativeAdInfo {
        public String link_url;
        public String img_url;
        public String title;
        public String text;
    }

    /** The ad every later load fills with; null answers no fill. */
    public static void setAd(AdfurikunNativeAdInfo ad) {
        sAd = ad;
    }

    public AdfurikunNativeAd(Activity activity, String appId, OnAdfurikunNativeAdListener listener) {
        mAppId = appId;
        mListener = listener;
    }

    public void getNativeAd() {
        final AdfurikunNativeAdInfo ad = sAd;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    mListener.onNativeAdLoadFinish(ad, null);
                } else {
                    mListener.onNativeAdLoadError(ERROR_NO_FILL, "no ad for " + mAppId);
                }
            }
        });
    }

    /** The stand-in has no ad server to report the click to. */
    public void recClick() {
    }
}
