package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AMoAd SDK's interstitial video: one instance per site id and tag. It fills
 * only with an ad the run has given it ({@link #giveAd}); a load with none answers Empty. A shown
 * ad reports onShown and onStart, onComplete once its video has run for its length, and stays on
 * screen until {@link #dismiss}, which reports onDismissed. Every event is posted to the main
 * looper, never reported inside the call that caused it.
 */
public class AMoAdInterstitialVideo {

    public interface Listener {
        void onLoad(AMoAdInterstitialVideo interstitialVideo, AdResult result);

        void onStart(AMoAdInterstitialVideo interstitialVideo);

        void onComplete(AMoAdInterstitialVideo interstitialVideo);

        void onFailed(AMoAdInterstitialVideo interstitialVideo);

        void onShown(AMoAdInterstitialVideo interstitialVideo);

        void onDismissed(AMoAdInterstitialVideo interstitialVideo);

        void onClick(AMoAdInterstitialVideo interstitialVideo);
    }

    /** The ads the run has given and no load has taken yet: the length of each one's video. */
    private static final ArrayDeque<Long> givenAds = new ArrayDeque<Long>();
    private static final Map<String, AMoAdInterstitialVideo> instances = new HashMap<String, AMoAdInterstitialVideo>();

    private Listener listener;
    private boolean cancellable;
    /** Length of the loaded ad's video, null when no ad is loaded. */
    private Long loadedAd;
    /** The showing on screen, null when none; a new Object for each show. */
    private Object shownAd;

    private AMoAdInterstitialVideo() {
    }

    /** Gives the stand-in one ad whose video lasts durationMillis; the next load takes it. */
    public static synchronized void giveAd(long durationMillis) {
        givenAds.add(durationMillis);
    }

    /** Drops the given ads and the instances, for a run that starts over. */
    public static synchronized void reset() {
        givenAds.clear();
        instances.clear();
    }

    private static synchronized Long takeAd() {
        return givenAds.poll();
    }

    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        String key = sid + "/" + tag;
        AMoAdInterstitialVideo instance = instances.get(key);
        if (instance == null) {
            instance = new AMoAdInterstitialVideo();
            instances.put(key, instance);
        }
        return instance;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loadedAd != null;
    }

    public void load(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                if (loadedAd == null) {
                    loadedAd = takeAd();
                }
                if (listener != null) {
                    listener.onLoad(AMoAdInterstitialVideo.this, loadedAd != null ? AdResult.Success : AdResult.Empty);
                }
            }
        });
    }

    public void show(Context context) {
        if (loadedAd == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed(AMoAdInterstitialVideo.this);
                    }
                }
            });
            return;
        }
        final Object ad = new Object();
        long duration = loadedAd;
        loadedAd = null;
        shownAd = ad;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShown(AMoAdInterstitialVideo.this);
                    listener.onStart(AMoAdInterstitialVideo.this);
                }
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only while this showing is still on screen: a dismissed ad never completes.
                if (shownAd == ad && listener != null) {
                    listener.onComplete(AMoAdInterstitialVideo.this);
                }
            }
        }, duration);
    }

    /** Closes the ad on screen, as its close button does; nothing happens when none is shown. */
    public void dismiss(Context context) {
        if (shownAd == null) {
            return;
        }
        shownAd = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDismissed(AMoAdInterstitialVideo.this);
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
