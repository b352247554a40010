package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's load listener: hears whether a load got an ad. */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
