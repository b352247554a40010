package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the AppLovin SDK's entry point: one instance and its ad service. It fills only with
 * ads the run has given it ({@link #giveAd}); {@link #closeAd} is the user closing the ad on
 * screen.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;
    /** The ads the run has given and no load has taken yet, in the order given. */
    private static final List<AppLovinAd> givenAds = new ArrayList<AppLovinAd>();

    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** The stand-in has nothing to set up. */
    public static void initializeSdk(Context context) {
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    /**
     * Gives the stand-in one ad of the zone (null: an ad of no zone, for loads that name none)
     * whose video lasts durationMillis; the next load for that zone takes it.
     */
    public static synchronized void giveAd(String zoneId, long durationMillis) {
        givenAds.add(new AppLovinAd(zoneId, durationMillis, 100));
    }

    /** Gives one ad of no zone whose video lasts durationMillis and ends at endPercent watched. */
    public static synchronized void giveAd(long durationMillis, double endPercent) {
        givenAds.add(new AppLovinAd(null, durationMillis, endPercent));
    }

    /** Gives one ad of no zone whose video lasts durationMillis. */
    public static void giveAd(long durationMillis) {
        giveAd(null, durationMillis);
    }

    /** The user closes the ad on screen, as its close button does; false when none is shown. */
    public static boolean closeAd() {
        return AppLovinAd.closeOnScreen();
    }

    /** Drops the given ads, the instance and the ad on screen, for a run that starts over. */
    public static synchronized void reset() {
        givenAds.clear();
        instance = null;
        AppLovinAd.clearOnScreen();
    }

    /** The stand-in's own, for the loads: takes the first given ad of the zone, null when none. */
    public static synchronized AppLovinAd takeGivenAd(String zoneId) {
        Iterator<AppLovinAd> it = givenAds.iterator();
        while (it.hasNext()) {
            AppLovinAd ad = it.next();
            if (Objects.equals(ad.getZoneId(), zoneId)) {
                it.remove();
                return ad;
            }
        }
        return null;
    }
}
