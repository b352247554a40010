package com.amoad;

/**
 * Stand-in for the AMoAd SDK's load result: what {@link AMoAdInterstitialVideo.Listener#onLoad}
 * reports.
 */
public enum AdResult {
    Success,
    Empty,
    Failure
}
