package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's video playback listener: the start and end of an ad's video. */
public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
