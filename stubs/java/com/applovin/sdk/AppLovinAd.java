package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;

/**
 * Stand-in for the AppLovin SDK's ad: one ad the run gave ({@link AppLovinSdk#giveAd}), with its
 * zone and the length of its video. {@link #show} and {@link #dismiss} are the stand-in's own,
 * called by the adview stand-ins: a shown ad reports adDisplayed and videoPlaybackBegan, then
 * videoPlaybackEnded(ad, its end percent, true) (and userRewardVerified when shown with a reward
 * listener) once its video has run for its length, and stays on screen until dismissed, which
 * reports the end of a video cut short (percent under 100, not fully watched) and adHidden. An ad
 * plays once.
 * Every event is posted to the main looper.
 */
public final class AppLovinAd {
    /** The ad on screen, null when none. */
    private static AppLovinAd onScreen;

    private final String zoneId;
    private final long durationMillis;
    /** The percent watched that the end of the video reports: 100, or just under it. */
    private final double endPercent;
    private boolean shown;
    private boolean ended;
    private long shownAt;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    AppLovinAd(String zoneId, long durationMillis, double endPercent) {
        this.zoneId = zoneId;
        this.durationMillis = durationMillis;
        this.endPercent = endPercent;
    }

    public String getZoneId() {
        return zoneId;
    }

    boolean isShown() {
        return shown;
    }

    /** Puts the ad on screen; an ad that has been shown already is not shown again. */
    public void show(AppLovinAdDisplayListener display, AppLovinAdVideoPlaybackListener playback,
                     final AppLovinAdRewardListener reward) {
        if (shown) {
            return;
        }
        shown = true;
        displayListener = display;
        playbackListener = playback;
        shownAt = SystemClock.uptimeMillis();
        onScreen = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(AppLovinAd.this);
                }
                if (playbackListener != null) {
                    playbackListener.videoPlaybackBegan(AppLovinAd.this);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A video dismissed before its end has reported its end already.
                if (onScreen != AppLovinAd.this || ended) {
                    return;
                }
                ended = true;
                if (playbackListener != null) {
                    playbackListener.videoPlaybackEnded(AppLovinAd.this, endPercent, true);
                }
                if (reward != null) {
                    reward.userRewardVerified(AppLovinAd.this, Collections.emptyMap());
                }
            }
        }, durationMillis);
    }

    /** Takes the ad off screen, as its close button does; nothing happens when it is not there. */
    public void dismiss() {
        if (onScreen != this) {
            return;
        }
        onScreen = null;
        final boolean cutShort = !ended;
        ended = true;
        long watched = SystemClock.uptimeMillis() - shownAt;
        final double percent = durationMillis > 0 ? Math.min(99.0, watched * 100.0 / durationMillis) : 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cutShort && playbackListener != null) {
                    playbackListener.videoPlaybackEnded(AppLovinAd.this, percent, false);
                }
                if (displayListener != null) {
                    displayListener.adHidden(AppLovinAd.this);
                }
            }
        });
    }

    /** Closes the ad on screen; false when there is none. */
    static boolean closeOnScreen() {
        AppLovinAd ad = onScreen;
        if (ad == null) {
            return false;
        }
        ad.dismiss();
        return true;
    }

    static void clearOnScreen() {
        onScreen = null;
    }
}
