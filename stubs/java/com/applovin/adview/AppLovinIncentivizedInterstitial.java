package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin SDK's rewarded (incentivized) interstitial of one zone (or of none):
 * preload takes the next ad the run gave for its zone and answers adReceived, or
 * failedToReceiveAd(204) when there is none, posted to the main looper; ready until the loaded ad
 * is shown (the ad's events: {@link AppLovinAd}, with userRewardVerified at the end of its video).
 */
public class AppLovinIncentivizedInterstitial {
    private static final int NO_FILL = 204;

    private final String zoneId;
    private String userIdentifier;
    private AppLovinAd loadedAd;
    private AppLovinAd shownAd;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(null);
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** A loaded ad that has not been shown is answered again rather than replaced. */
    public void preload(final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadedAd == null) {
                    loadedAd = AppLovinSdk.takeGivenAd(zoneId);
                }
                if (loadedAd == null) {
                    listener.failedToReceiveAd(NO_FILL);
                } else {
                    listener.adReceived(loadedAd);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    /**
     * The click listener is never called here, while the SDK reports a click on the ad to it.
     */
    public void show(AppLovinAd ad, Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        if (ad == loadedAd) {
            loadedAd = null;
        }
        shownAd = ad;
        ad.show(displayListener, playbackListener, rewardListener);
    }

    public void dismiss() {
        if (shownAd != null) {
            shownAd.dismiss();
            shownAd = null;
        }
    }
}
