package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin SDK's interstitial dialog: shows an ad its SDK's service loaded, with
 * the listeners set on it (the ad's events: {@link AppLovinAd}); ready while the service holds a
 * loaded ad that has not been shown.
 */
public class AppLovinInterstitialAdDialog {
    private final AppLovinSdk sdk;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAd shownAd;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Clicks never reach this listener here, while the SDK's dialog reports each click to it.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        playbackListener = listener;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public boolean isAdReadyToDisplay() {
        return sdk.getAdService().hasAdToDisplay();
    }

    public void showAndRender(AppLovinAd ad) {
        shownAd = ad;
        ad.show(displayListener, playbackListener, null);
    }

    public void dismiss() {
        if (shownAd != null) {
            shownAd.dismiss();
            shownAd = null;
        }
    }
}
