package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's ad size: only the interstitial size that loads ask for. */
public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
