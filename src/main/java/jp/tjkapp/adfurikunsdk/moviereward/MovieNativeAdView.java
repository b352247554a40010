/*
 * Hosts one native video ad in a FrameLayout sized from AdSize. setNativeAdInfo tears down any
 * previous ad, then either builds a NativeAdView from the ad info's config or keeps the info's
 * worker to render a video view itself. Later play, pause, resume and setSize go to whichever of
 * the two exists, and the NativeAdView is checked first. NativeAdView events reach the ad info
 * through one lazily created listener, and a skip or replay stops start and finish reports until
 * destroy clears the flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.util.AppUtils;
import com.renrato.view.AdConfig;
import com.renrato.view.AdEventListener;
import com.renrato.view.NativeAdView;

import java.util.Map;

class MovieNativeAdView extends FrameLayout {

    private Context context;
    private String appId;

    private AdSize adSize;
    private NativeAdWorkerBase worker;
    private NativeAdView adView;
    private AdEventListener eventListener;
    private AdfurikunMovieNativeAdInfo adInfo;

    /**
     * Set by the skip and replay callbacks; while true, onStart and onFinish are not forwarded to
     * adInfo. Only destroy clears it.
     */
    private boolean playbackAborted = false;

    public MovieNativeAdView(Context context, String appId, AdSize adSize) {
        super(context);

        this.context = context;
        this.appId = appId;
        this.adSize = adSize;

        initialize();
    }

    /**
     * At construction the view has no parent yet, so updateLayoutParams applies plain
     * ViewGroup.LayoutParams of the ad size.
     */
    private void initialize() {
        updateLayoutParams();
        setBackgroundColor(Color.BLACK);
    }

    public void setNativeAdInfo(AdfurikunMovieNativeAdInfo adInfo) {
        // destroy drops the previous ad view, worker, listener and abort flag, so a new info can
        // replace an old one. Layout params are recomputed because the view may have gained a
        // parent since construction.
        destroy();
        updateLayoutParams();

        this.adInfo = adInfo;
        worker = adInfo.getWorker();
        // Without an ad view, the worker is only measured, and its video view is added later in
        // play.
        if (adInfo.isAdViewReady()) {
            startAdView();

        } else if (worker != null) {
            // The worker is measured at the current adSize; if no ad view is ready and the worker
            // is null, nothing is shown.
            worker.onMeasure(adSize.getWidth(), adSize.getHeight());
        }
    }

    /**
     * Custom params reach the worker before either path starts. On the worker path the created
     * view is added only when it has no parent, so a repeated play does not add it twice.
     */
    public void play(Map<String, String> playParams) {
        applyPlayParams(playParams);

        if (hasAdView()) {
            adView.play();

        } else if (hasVideoView()) {
            View view = worker.createView();
            if (view.getParent() == null) {
                addView(view);
            }
            worker.play();
        }
    }

    public void pause() {
        if (hasAdView()) {
            adView.tryPause();

        } else if (hasVideoView()) {
            worker.pause();
        }
    }

    public void pauseMovie() {
        if (hasAdView()) {
            adView.pauseMovie();
        }
    }

    public void resume() {
        if (hasAdView()) {
            adView.resumeAd();

        } else if (hasVideoView()) {
            worker.resume();
        }
    }

    /**
     * A zero or negative width or height is ignored entirely: setSize(640, 0) changes nothing.
     * Otherwise the AdSize object given to the constructor is updated in place, the worker always
     * gets the new size, and then only the active renderer is relaid.
     */
    public void setSize(int width, int height) {
        if (width > 0 && height > 0) {
            adSize.setWidth(width);
            adSize.setHeight(height);
            updateLayoutParams();

            if (worker != null) {
                worker.setSize(width, height);
            }

            if (hasAdView()) {
                adView.updateSize(width, height);

            } else if (hasVideoView()) {
                worker.onLayout(width, height);
            }
        }
    }

    public void setVideoListener(AdfurikunNativeAdVideoListener videoListener) {
        if (worker != null) {
            worker.setVideoListener(videoListener);
        }
    }

    protected void notifyError(AdfurikunMovieError error) {
        if (adInfo != null) {
            adInfo.notifyError(error);
        }
    }

    /**
     * A title with text is shown explicitly, otherwise the default title is used; the description
     * is set only when it has text. The width and height are taken from adSize now, and later
     * sizes go through updateSize. The view gets the shared listener before it is added as a
     * child.
     */
    private void startAdView() {
        AdConfig config = adInfo.createAdConfig();
        config.setAdType(AdConfig.AdType.NATIVE_AD);

        String title = adInfo.getTitle();
        if (title != null && AppUtils.hasText(title)) {
            config.setTitle(title);
            config.setTitleEnabled(true);
        } else {
            config.setDefaultTitle(true);
        }

        String description = adInfo.getDescription();
        if (description != null && AppUtils.hasText(description)) {
            config.setDescription(adInfo.getDescription());
        }

        config.setWidth(adSize.getWidth());
        config.setHeight(adSize.getHeight());

        adView = new NativeAdView(context, config);
        adView.setAdViewListener(getEventListener());
        addView(adView);
    }

    /**
     * Built once and cached. destroy clears the cache, so the next startAdView builds a new one.
     */
    private AdEventListener getEventListener() {
        if (eventListener == null) {
            eventListener = new AdEventListener() {
                @Override
                public void onStart() {
                    if (!playbackAborted && adInfo != null) {
                        adInfo.notifyPlayStart();
                    }
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onPrepared() {
                    // This event isn't implemented in this SDK(moviereward SDK)
                }

                @Override
                public void onResume() {
                    // This event isn't implemented in this SDK(moviereward SDK)
                }

                @Override
                public void onChangedPlayTime(int currentTime, int totalTime) {
                    // This event isn't implemented in this SDK(moviereward SDK)
                }

                @Override
                public void onSkip() {
                    // Stop reporting start/finish after a skip
                    playbackAborted = true;
                }

                @Override
                public void onClose(boolean isPlayEnd) {
                    // This event isn't implemented in this SDK(moviereward SDK)
                }

                @Override
                public void onReplay() {
                    // Stop reporting start/finish after a replay
                    playbackAborted = true;
                }

                @Override
                public void onFinish(boolean isVideoView) {
                    if (!playbackAborted && adInfo != null) {
                        adInfo.notifyFinished(isVideoView);
                    }
                }

                @Override
                public void onFailure(NativeAdView.ErrorCode errorCode, String msg) {
                    AdfurikunMovieError error;
                    // Only NETWORK_ERROR maps to NO_NETWORK, and every other code becomes
                    // PLAYER_ITEM_PLAY_FAILURE. notifyError drops the error when adInfo is null.
                    if (NativeAdView.ErrorCode.NETWORK_ERROR == errorCode) {
                        error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK);
                    } else {
                        error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE);
                    }

                    notifyError(error);
                }

                @Override
                public void onClicked(NativeAdView.ClickType clickType) {
                    // Only end-card and movie-display clicks reach notifyClicked; other click
                    // types are ignored.
                    if (NativeAdView.ClickType.END_CARD == clickType ||
                            NativeAdView.ClickType.MOVIE_DISPLAY == clickType) {
                        adInfo.notifyClicked();
                    }
                }

                @Override
                public void onSoundChange(boolean soundOn) {
                    // This event isn't implemented in this SDK(moviereward SDK)
                }
            };
        }

        return eventListener;
    }

    private void applyPlayParams(Map<String, String> playParams) {
        if (worker != null) {
            worker.setCustomParams(playParams);
        }
    }

    private boolean hasAdView() {
        return adView != null;
    }

    private boolean hasVideoView() {
        // True only when a worker exists and createView returns a view. Every caller checks
        // hasAdView first, so this decides only when there is no NativeAdView.
        return worker != null && worker.createView() != null;
    }

    /**
     * Picks the LayoutParams class that matches the parent so the ad is centred in a FrameLayout,
     * RelativeLayout or LinearLayout. Any other parent, or no parent, gets plain ViewGroup params
     * without centring. A null adSize leaves the existing params untouched.
     */
    private void updateLayoutParams() {
        if (adSize != null) {
            if (getParent() != null) {
                ViewGroup parent = (ViewGroup) getParent();

                if (parent instanceof FrameLayout) {
                    setLayoutParams(new FrameLayout.LayoutParams(
                            adSize.getWidth(), adSize.getHeight(), Gravity.CENTER));
                    return;

                } else if (parent instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(adSize.getWidth(), adSize.getHeight());
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    setLayoutParams(params);
                    return;

                } else if (parent instanceof LinearLayout) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(adSize.getWidth(), adSize.getHeight());
                    params.gravity = Gravity.CENTER;
                    setLayoutParams(params);
                    return;
                }
            }

            setLayoutParams(new ViewGroup.LayoutParams(adSize.getWidth(), adSize.getHeight()));
        }
    }

    private void releaseAdView() {
        if (hasAdView()) {
            adView.release();
            adView = null;
        }
    }

    /**
     * Releases the NativeAdView, detaches all children, destroys the worker and clears per-ad
     * state. Resetting playbackAborted lets the next ad report start and finish again.
     */
    public void destroy() {
        releaseAdView();
        removeAllViews();
        if (worker != null) {
            worker.destroy();
            worker = null;
        }
        adInfo = null;
        eventListener = null;
        playbackAborted = false;
    }
}
