package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the AppLovin SDK's ad service: a load answers adReceived with the loaded ad of the
 * zone asked for (none for a load by size) that waits to be shown, else with the next ad the run
 * gave for that zone, or failedToReceiveAd(204) when there is none, posted to the main looper.
 */
public class AppLovinAdService {
    /** No fill, as the SDK reports it. */
    static final int NO_FILL = 204;

    /** Ads this service's loads received that have not been shown. */
    private final List<AppLovinAd> received = new ArrayList<AppLovinAd>();

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        load(zoneId, listener);
    }

    public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener listener) {
        load(null, listener);
    }

    /** The stand-in's own, for the interstitial dialog: whether a received ad waits to be shown. */
    public boolean hasAdToDisplay() {
        received.removeIf(AppLovinAd::isShown);
        return !received.isEmpty();
    }

    private AppLovinAd waitingAd(String zoneId) {
        received.removeIf(AppLovinAd::isShown);
        for (AppLovinAd ad : received) {
            if (Objects.equals(ad.getZoneId(), zoneId)) {
                return ad;
            }
        }
        return null;
    }

    private void load(final String zoneId, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppLovinAd ad = waitingAd(zoneId);
                if (ad == null) {
                    ad = AppLovinSdk.takeGivenAd(zoneId);
                    if (ad == null) {
                        listener.failedToReceiveAd(NO_FILL);
                        return;
                    }
                    received.add(ad);
                }
                listener.adReceived(ad);
            }
        });
    }
}
