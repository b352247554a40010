package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's display listener: an ad comes on screen and leaves it. */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
