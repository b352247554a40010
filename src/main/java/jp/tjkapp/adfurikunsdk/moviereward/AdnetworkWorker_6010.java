/*
 * Adapts the AMoAd interstitial video to the AdnetworkWorker contract. initWorker reads "sid" and
 * "tag" from metaData and gets the shared AMoAd instance, setting its cancellable flag and
 * listener. preload asks for a load on the UI thread when nothing is loaded yet, isPrepared
 * reports loaded and not playing, and play shows the video. The listener is built lazily and turns
 * AMoAd events into base-class notifications and impression or finish reports. The completed flag,
 * reset in play, stops start and finish reports once a showing has finished. destroy runs base
 * cleanup and then dismisses the video.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.common.util.AppUtils;
import com.amoad.AMoAdInterstitialVideo;
import com.amoad.AdResult;

class AdnetworkWorker_6010 extends AdnetworkWorker {

    public static final String ADNETWORK_KEY = "6010";
    public static final String ADNETWORK_NAME = "AMoAd";

    /**
     * Read from metaData "sid". If it is empty, interstitialVideo stays null, and preload,
     * isPrepared and destroy then skip AMoAd entirely.
     */
    private String siteId;
    private String placementTag;

    private AMoAdInterstitialVideo.Listener listener;
    private AMoAdInterstitialVideo interstitialVideo;

    @Override
    public void initWorker() {
        logger.debug("adfurikun", getLogTag() + " init");
        siteId = metaData.getString("sid");
        placementTag = metaData.getString("tag");
        if (AppUtils.isEmpty(siteId)) {
            return;
        }
        interstitialVideo = AMoAdInterstitialVideo.sharedInstance(activity.getApplicationContext(), siteId, placementTag);
        // Cancellable is the inverse of isNonCancellable().
        interstitialVideo.setCancellable(!isNonCancellable());
        interstitialVideo.setListener(getListener());

        if (interstitialVideo == null) {
            logger.debug("adfurikun", getLogTag() + " : init is failed. sid : "+siteId+" tag : "+placementTag);
        }
    }

    @Override
    public boolean isEnable() {
        // Availability is checked using this network's key and the AMoAd video class name.
        return isSdkAvailable(ADNETWORK_KEY, "com.amoad.AMoAdInterstitialVideo");
    }


    @Override
    public boolean isProvideTestMode() {
        return false;
    }

    @Override
    public void preload() {
        if (interstitialVideo != null) {
            // Skips the request when a video is already loaded. The load call is posted to the UI
            // thread through MovieUtils.
            if (!interstitialVideo.isLoaded()) {
                MovieUtils.runOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        interstitialVideo.load(activity.getApplicationContext());
                    }
                });
            }
        }
    }

    @Override
    public boolean isPrepared() {
        // Also false while a video is playing, so a showing ad is never reported as ready.
        boolean isLoaded = (interstitialVideo != null && interstitialVideo.isLoaded() && !isPlaying());
        logger.debug("adfurikun", String.format("%s: try isPrepared: %s", getLogTag(), isLoaded));
        return isLoaded;
    }

    @Override
    public void play() {
        logger.debug("adfurikun", getLogTag() + " : play");
        // Reset here so that this showing's onStart and onComplete get reported.
        completed = false;
        interstitialVideo.show(activity.getApplicationContext());
        // Reported right after show returns, before any AMoAd callback arrives.
        notifyPlayed(true);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (interstitialVideo != null) {
            interstitialVideo.dismiss(activity.getApplicationContext());
        }
    }

    /**
     * Lazily creates the AMoAd interstitial video listener.
     *
     * @return AMoAdInterstitialVideo.Listener instance
     */
    private AMoAdInterstitialVideo.Listener getListener() {
        if (listener == null) {
            listener = new AMoAdInterstitialVideo.Listener() {
                @Override
                public void onLoad(AMoAdInterstitialVideo interstitial, AdResult result) {
                    logger.debug("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener().onLoad : " + result.name());
                    // Only Success notifies the base class. Any other result is logged and the
                    // worker is left unloaded.
                    switch (result) {
                        case Success:
                            AdnetworkWorker_6010.this.notifyLoaded();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onStart(AMoAdInterstitialVideo interstitialVideo) {
                    // Once this showing has completed, a later onStart is ignored until play
                    // resets the flag.
                    if (completed) {
                        return;
                    }
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onStart");
                    AdnetworkWorker_6010.this.notifyAdStart();
                    AdnetworkWorker_6010.this.sendImpressionAsync();
                }

                @Override
                public void onComplete(AMoAdInterstitialVideo interstitialVideo) {
                    if (completed) {
                        return;
                    }
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onComplete");
                    AdnetworkWorker_6010.this.notifyVideoFinish();
                    AdnetworkWorker_6010.this.sendFinishedAsync();
                    // Set after reporting, so a repeated onComplete sends the finish notice only
                    // once.
                    completed = true;
                }

                @Override
                public void onFailed(AMoAdInterstitialVideo interstitialVideo) {
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onFailed");
                    // A failure reports both the ad failure and a close.
                    AdnetworkWorker_6010.this.notifyAdFailed();
                    AdnetworkWorker_6010.this.notifyClose();
                }

                @Override
                public void onShown(AMoAdInterstitialVideo interstitialVideo) {
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onShown");
                }

                @Override
                public void onDismissed(AMoAdInterstitialVideo interstitialVideo) {
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onDismissed");
                    // Dismissal does not check completed, so the close notices fire whether or not
                    // the video finished.
                    AdnetworkWorker_6010.this.notifyAdClose();
                    AdnetworkWorker_6010.this.notifyClose();
                }

                @Override
                public void onClick(AMoAdInterstitialVideo interstitialVideo) {
                    logger.detail("adfurikun", getLogTag() + " AMoAdInterstitialVideo.Listener() onClick");
                }
            };
        }
        return listener;
    }

    @Override
    public String getAdnetworkKey() {
        // Fixed key "6010", also passed to isSdkAvailable in isEnable.
        return ADNETWORK_KEY;
    }

    @Override
    public String getAdnetworkName() {
        return ADNETWORK_NAME;
    }
}
