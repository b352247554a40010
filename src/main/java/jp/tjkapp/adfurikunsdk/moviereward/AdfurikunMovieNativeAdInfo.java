/*
 * Wraps a loaded native ad's worker. The getters read texts from the worker's metaData bundle and
 * return null for missing keys. createAdConfig turns that bundle into the view's settings, and the
 * notify methods pass the view's play start, finish and error back to the worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

import com.common.util.AppUtils;
import com.renrato.view.AdConfig;
import com.renrato.view.CardConfig;
import com.renrato.view.MovieConfig;
import com.renrato.view.PrivacyConfig;

/**
 * A loaded native ad: its texts for the app, and the worker that reports its play.
 */
public class AdfurikunMovieNativeAdInfo {

    private final NativeAdWorkerBase worker;

    /**
     * Every method reads the worker, so it must not be null.
     */
    AdfurikunMovieNativeAdInfo(NativeAdWorkerBase worker) {
        this.worker = worker;
    }

    public String getTitle() {
        return worker.metaData.getString("title");
    }

    public String getDescription() {
        return worker.metaData.getString("description");
    }

    String getAdnetworkKey() {
        return worker.getAdnetworkKey();
    }

    NativeAdWorkerBase getWorker() {
        return worker;
    }

    /**
     * The SDK's ad view plays any ad that names a movie.
     */
    boolean isAdViewReady() {
        return AppUtils.isNotEmpty(worker.metaData.getString("movie_url"));
    }

    /**
     * Ready when the worker's createView returns a view.
     */
    boolean isVideoViewReady() {
        return worker.createView() != null;
    }

    /**
     * The ad view's settings: the movie and its skip time, the end card, the clickable card, the
     * privacy card and the sound. Times are in milliseconds of play.
     */
    AdConfig createAdConfig() {
        Bundle params = worker.metaData;
        // This AdConfig is the imported view class, because a single-type import shadows the
        // package's own AdConfig.
        AdConfig config = new AdConfig();
        config.setAdType(AdConfig.AdType.NATIVE_AD);

        String endCardUrl = params.getString("end_card_url");
        MovieConfig movie = new MovieConfig();
        movie.setUrl(params.getString("movie_url"));
        movie.setEnabled(true);
        // The skip time is parsed from a string, and a missing or non-numeric value such as "5s"
        // becomes 0.
        movie.setSkipTime(toInt(params.getString("skip_time")));
        // The end card is on only when its URL is non-empty. The URL itself is set either way and
        // may be null.
        movie.setEndCard(AppUtils.isNotEmpty(endCardUrl));
        config.setMovieConfig(movie);
        config.setEndCardUrl(endCardUrl);

        String clickableUrl = params.getString("clickable_url");
        // Without a clickable URL no card is set and clickable_time is not read.
        if (AppUtils.isNotEmpty(clickableUrl)) {
            CardConfig card = new CardConfig();
            card.setUrl(clickableUrl);
            card.setEnabled(true);
            card.setClickable(true);
            card.setCardType(CardConfig.CardType.BUTTON);
            card.setShowTime(toInt(params.getString("clickable_time")));
            config.setClickableCard(card);
        }

        String privacyUrl = params.getString("privacy_url");
        if (AppUtils.isNotEmpty(privacyUrl)) {
            PrivacyConfig privacy = new PrivacyConfig();
            privacy.setUrl(privacyUrl);
            // A missing icon URL becomes an empty string, not null.
            privacy.setIconUrl(params.getString("privacy_icon_url", ""));
            privacy.setShowTime(toInt(params.getString("privacy_time")));
            config.setPrivacyConfig(privacy);
        }

        // Sound stays on unless the value is exactly "0", so a missing value or "1" both give
        // true.
        config.setSound(!"0".equals(params.getString("sound")));
        return config;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing key also gives
     * 0, while "1500" gives 1500.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void notifyPlayStart() {
        worker.startPlay();
    }

    void notifyFinished(boolean isVideoFinished) {
        worker.finishPlay(isVideoFinished);
    }

    void notifyError(AdfurikunMovieError error) {
        worker.handleError(error);
    }

    void notifyClicked() {
        // A click is only logged, and the worker's state does not change here.
        worker.logger.debug("adfurikun", getAdnetworkKey() + " : clicked");
    }
}
