package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;
import android.view.View;

import com.common.util.AppUtils;

/**
 * The native movie ad that the SDK's own ad view (com.renrato.view.NativeAdView) plays: the ad (its
 * movie, texts and cards) is given by this network's settings.
 */
class NativeAdWorker_6090 extends NativeAdWorkerBase {

    static final String ADNETWORK_KEY = "6090";

    private AdfurikunMovieNativeAdInfo adInfo;

    @Override
    boolean isEnable() {
        return true;
    }

    @Override
    String getAdnetworkKey() {
        return ADNETWORK_KEY;
    }

    @Override
    void initWorker() {
        logger.debug("adfurikun", ADNETWORK_KEY + " : init");
    }

    /**
     * The ad plays in the SDK's ad view, so the worker has no view of its own.
     */
    @Override
    View createView() {
        return null;
    }

    @Override
    boolean isPrepared() {
        // adInfo is never reset here, so once prepared the worker stays prepared.
        return adInfo != null;
    }

    /**
     * The settings' ad is ready as soon as it names a movie.
     */
    @Override
    protected void preload() {
        // The info is made and announced at most once. A missing or empty movie_url leaves the
        // worker unprepared until a later preload finds one.
        if (adInfo == null && AppUtils.isNotEmpty(metaData.getString("movie_url"))) {
            adInfo = new AdfurikunMovieNativeAdInfo(this);
            notifyAdInfo(adInfo);
        }
    }

    @Override
    public void update(Bundle data) {
        // Null data keeps the previous metaData.
        if (data != null) {
            metaData = data;
        }
    }
}
