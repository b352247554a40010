package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's entry point: initialize only records that it ran.
 */
public class MobileAds {

    private static int sInitializeCount;

    public static void initialize(Context context, String appId) {
        sInitializeCount++;
    }

    /** How many times initialize has run in this process. */
    public static int getInitializeCount() {
        return sInitializeCount;
    }
}
