/*
 * Wraps one MovieRewardManager for a native ad unit. The constructor sizes and starts it,
 * startLoading and stopLoading drive its start/resume and pause/stop lifecycle, and
 * getNativeAdInfo pops a ready ad. After release nulls the manager, every method returns null or
 * false or does nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

class MovieNativeAdHandler {

    protected String appId;

    private MovieRewardManager nativeAdManager;

    protected MovieNativeAdHandler(Activity activity, String appId, AdSize adSize) {
        this.appId = appId;

        nativeAdManager = new MovieRewardManager(activity, appId);
        nativeAdManager.setAdSize(adSize);

        // onStart runs here, so a later startLoading calls onStart on the manager a second time
        // before onResume.
        nativeAdManager.onStart();
    }

    protected AdfurikunMovieNativeAdInfo getNativeAdInfo() {
        AdfurikunMovieNativeAdInfo adInfo = null;

        if (nativeAdManager != null) {
            // popAd is the only source of ad info here; the result stays null once release has
            // dropped the manager.
            adInfo = nativeAdManager.popAd();
        }

        return adInfo;
    }

    protected void startLoading() {
        if (nativeAdManager != null) {
            nativeAdManager.onStart();
            nativeAdManager.onResume();
        }
    }

    protected void stopLoading() {
        if (nativeAdManager != null) {
            nativeAdManager.onPause();
            nativeAdManager.onStop();
        }
    }

    protected void release() {
        try {
            if (nativeAdManager != null) {
                nativeAdManager.onDestroy();
                nativeAdManager = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null adSize is ignored, so the existing size stays.
     */
    protected void setAdSize(AdSize adSize) {
        if (nativeAdManager != null && adSize != null) {
            nativeAdManager.setAdSize(adSize);
        }
    }

    protected boolean isLoading() {
        if (nativeAdManager == null) {
            return false;
        }

        return nativeAdManager.isLoading();
    }
}
