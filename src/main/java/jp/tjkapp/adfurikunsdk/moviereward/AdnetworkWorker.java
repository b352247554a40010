package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * Base of the rewarded and interstitial video workers: whether an ad is playing, and the events
 * they report to their manager's listener and to the settings' tracking URLs.
 */
abstract class AdnetworkWorker extends BaseMovieReward {

    // A load the network has not answered yet.
    protected boolean loading = false;
    // The shown ad has played to its end.
    protected boolean completed = false;
    private boolean playing = false;

    abstract String getAdnetworkName();

    abstract boolean isProvideTestMode();

    /**
     * The shared setup runs first, so a worker's own initWorker always comes after it.
     */
    void init(Activity activity, AdNetworkInfo adNetworkInfo, AdConfig adConfig) {
        initialize(activity, adNetworkInfo, adConfig);
        initWorker();
    }

    MovieData getMovieData() {
        return new MovieData(appId, getAdnetworkKey(), getAdnetworkName());
    }

    String getLogTag() {
        return getAdnetworkName() + "(" + getAdnetworkKey() + ")";
    }

    boolean isPlaying() {
        return playing;
    }

    boolean isInterstitial() {
        // Only the MOVIE_INTER code counts as interstitial; every other ad type is treated as
        // rewarded.
        return adConfig.adType == AdfurikunMovieType.AdType.MOVIE_INTER.code;
    }

    boolean isIncentivized() {
        return !isInterstitial();
    }

    /**
     * A rewarded video is watched to its end; only an interstitial can be closed while it plays.
     */
    boolean isNonCancellable() {
        return isIncentivized();
    }

    private MovieEventListener getListener() {
        return ((MovieAdManager) adConfig).getListener();
    }

    /**
     * The network has an ad: the manager looks at once whether it is ready.
     */
    void notifyLoaded() {
        logger.debug("adfurikun", getLogTag() + " : loaded");
        ((MovieAdManager) adConfig).requestCheckPrepare();
    }

    void notifyPlayed(boolean played) {
        // Sets the flag either way; notifyAdStart and notifyClose change it as well.
        playing = played;
    }

    void notifyAdStart() {
        // Set before the impression and listener calls. While it is true, the manager's poll does
        // not preload this worker again.
        playing = true;
        AdEventReporter.sendVideoImpression(adConfig, getAdnetworkKey(), getCustomParams());
        MovieEventListener listener = getListener();
        if (listener != null) {
            listener.onStartPlaying(getMovieData());
        }
    }

    void notifyVideoFinish() {
        AdEventReporter.sendVideoFinish(adConfig, getAdnetworkKey(), getCustomParams());
        MovieEventListener listener = getListener();
        if (listener != null) {
            listener.onFinishedPlaying(getMovieData());
        }
    }

    void notifyAdFailed() {
        // The code sent is the enum's ordinal, so reordering MovieErrorType changes what is
        // reported.
        adConfig.reportError(getAdnetworkKey(), AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE.ordinal(), "play failed");
        MovieEventListener listener = getListener();
        if (listener != null) {
            listener.onFailedPlaying(getMovieData());
        }
    }

    /**
     * The network has taken its ad off the screen.
     */
    void notifyAdClose() {
        // Only tracked here; the listener hears about the close in notifyClose.
        adConfig.tracker.track(AdEntry.TrackingEvent.VIDEO_CLOSE, getAdnetworkKey(), getCustomParams());
    }

    /**
     * The play is over: the listener hears the close and the manager looks for the next ad.
     */
    void notifyClose() {
        // Cleared before the poll is requested, so that poll may preload this worker again.
        playing = false;
        MovieEventListener listener = getListener();
        if (listener != null) {
            listener.onAdClose(getMovieData());
        }
        ((MovieAdManager) adConfig).requestCheckPrepare();
    }
}
