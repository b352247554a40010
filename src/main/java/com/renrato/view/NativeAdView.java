/*
 * A FrameLayout that plays a video ad with controls and web cards stacked over it: a video player,
 * an end card shown after completion or skip, a privacy button with its card, a skip button, a
 * clickable button with its card, and a sound toggle. The constructor builds these children in a
 * fixed order, because later buttons read the sizes of earlier ones. One playState field, together
 * with flags for shown buttons and open cards, decides what play, pause, resume and the player
 * callbacks do. For the NATIVE_AD type, a handler polls once a second whether half the view is on
 * screen and pauses or resumes to match. Events leave through the AdEventListener, and release
 * tears everything down.
 */
package com.renrato.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.common.util.AppUtils;
import com.common.util.HandlerUtils;

public class NativeAdView extends FrameLayout {

    /**
     * Failure kinds passed to onFailure. When a card page fails while the network is available,
     * the card's LOAD_ERROR code is sent; when the network is unavailable, its INVALID_URL code is
     * sent instead.
     */
    public enum ErrorCode {
        // 通信エラー
        NETWORK_ERROR,
        // 動画再生エラー
        MOVIE_PLAYER_ERROR,
        // EndCard URL不正
        END_CARD_INVALID_URL,
        // EndCard 表示エラー
        END_CARD_LOAD_ERROR,
        // クリッカブルカード URL不正
        CLICKABLE_CARD_INVALID_URL,
        // クリッカブルカード 表示エラー
        CLICKABLE_CARD_LOAD_ERROR,
        // プライバシーカード URL不正
        PRIVACY_CARD_INVALID_URL,
        // プライバシーカード 表示エラー
        PRIVACY_CARD_LOAD_ERROR,
        // PlayStore 表示エラー
        PLAY_STORE_LOAD_ERROR,
        // その他 予期しないエラー
        UNEXPECTED_ERROR
    }

    /**
     * Click kinds passed to onClicked. For each card, the plain kind is sent when a page load
     * reports a null URL or a card that is not yet loaded, and the _LOAD kind otherwise.
     */
    public enum ClickType {
        // 動画エリアをクリック
        MOVIE_DISPLAY,
        // クリッカブルイベントが発生
        CLICKABLE_EVENT,
        // クリッカブルカードを表示
        CLICKABLE_CARD,
        // クリッカブルカードをロード
        CLICKABLE_CARD_LOAD,
        // EndCardを表示
        END_CARD,
        // EndCardをロード
        END_CARD_LOAD,
        // プライバシーイベントが発生
        PRIVACY_EVENT,
        // プライバシーカードを表示
        PRIVACY_CARD,
        // プライバシーカードをロード
        PRIVACY_CARD_LOAD
    }

    private Context context;
    private AdConfig adConfig;
    private AdEventListener adViewListener;
    /**
     * Created only for NATIVE_AD. Scheduling and cancelling the visibility poll also act only for
     * that type.
     */
    private Handler handler;
    /**
     * Stays null until the privacy card is first opened, which attaches the card to the window;
     * after that, a non-null value marks the card as already attached.
     */
    private WindowManager windowManager;

    /**
     *   NONE : 初期状態（動画再生なし）
     *   PLAY : 動画再生準備完了済み、動画再生中ではない状態
     *       PLAYBACK : PLAY状態からコンテンツの再生を開始する状態
     *   PAUSE / RESUME : 再生中のコンテンツを一時停止中 / 再開
     *   ERROR : 何らかのエラーが発生
     *   SKIP : スキップ
     *   FINISH : 再生終了
     *   CLOSE : コンテンツを終了
     */
    enum PlayState {
        NONE,
        PLAY,
        PLAYBACK,
        PAUSE,
        RESUME,
        SKIP,
        FINISH,
        CLOSE,
        ERROR
    }

    /**
     * Changed only through setViewStatus. release sets it to null.
     */
    private PlayState playState = PlayState.NONE;
    /**
     * Becomes true once the player has actually been told to play. The visibility poll uses it to
     * choose between starting and resuming.
     */
    private boolean playStarted = false;
    /**
     * Set by the player's onPrepared callback. Until then, resumeAd and tryPause do nothing.
     */
    private boolean prepared = false;

    // カードの表示状態
    private boolean skipButtonShown = false;
    private boolean privacyButtonShown = false;
    private boolean clickableCardOpen = false;
    private boolean privacyCardOpen = false;
    private boolean clickableButtonShown = false;

    /**
     * Becomes false only when the visibility poll pauses an off-screen video. While it is false, a
     * NATIVE_AD ignores play requests from the player and calls to resumeAd.
     */
    private boolean inView = true;

    private FrameLayout backgroundView;
    private MoviePlayerView moviePlayerView;

    private SkipButtonView skipButton;
    private ClickableButtonView clickableButton;
    private PrivacyButtonView privacyButton;
    private SoundButtonView soundButton;

    private WebCardView endCardView;
    private WebCardView clickableCardView;
    private WebCardView privacyCardView;

    // サイズ
    private int privacyButtonWidth;
    private int privacyButtonHeight;
    /**
     * Both stay 0 when there is no skip button or when the clickable card is full screen. They are
     * passed to the clickable button for its layout.
     */
    private int skipButtonWidth;
    private int skipButtonHeight;

    /**
     * 画面内に動画の半分以上が表示されているかを1秒ごとにポーリングして、ステータスを変える
     */
    private Runnable visibilityCheck = new Runnable() {
        @Override
        public void run() {
            // These early returns skip the repost at the end, so polling stops for good once the
            // context is gone, is not an Activity, the view is detached or the player is absent.
            if (context == null) {
                return;
            }

            if (!(context instanceof Activity)) {
                return;
            }

            if (getParent() == null || moviePlayerView == null) {
                return;
            }

            Activity activity = (Activity) context;
            // Visibility is measured where the handler runs, but the state changes are handed to
            // HandlerUtils.runOnActivity.
            if (isViewVisible()) {
                HandlerUtils.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (moviePlayerView != null) {
                            // A finished video is never restarted here. Before playback has begun,
                            // startPlayback is used; after that, resumePlayback(false) is used,
                            // which does not reschedule because this runnable reposts itself.
                            if (!moviePlayerView.isPlaying() && !moviePlayerView.isFinished()) {
                                if (!playStarted) {
                                    startPlayback();
                                } else {
                                    resumePlayback(false);
                                }
                                inView = true;
                            }
                        }
                    }
                });
            } else {
                HandlerUtils.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (moviePlayerView != null) {
                            if (moviePlayerView.isPlaying() && !moviePlayerView.isFinished()) {
                                // Passing false keeps the poll alive, so the video can resume when
                                // the view comes back on screen.
                                pausePlayback(false);
                                inView = false;
                            }
                        }
                    }
                });
            }
            // Reposting here keeps the check running every second until cancelVisibilityCheck
            // removes the callback.
            HandlerUtils.postDelayed(handler, visibilityCheck, 1000L);
        }
    };

    /**
     * adConfig must not be null: its width and height become the layout size, and every init step
     * reads it.
     */
    public NativeAdView(Context context, AdConfig adConfig) {
        super(context);
        this.context = context;
        this.adConfig = adConfig;
        initLayout();
    }

    private void initLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));
        if (isNativeAd()) {
            handler = HandlerUtils.createHandler("example_native_ad_view");
        }

        // Order matters. Children stack in the order they are added, so the player sits under the
        // cards and buttons. The skip button also reads the privacy button size, and the clickable
        // button reads the skip button size, so those buttons must be built first.
        initBackground();
        initMoviePlayer();
        initEndCard();
        initPrivacyButton();
        initSkipButton();
        initClickableCard();
        initSoundButton();
    }

    /**
     * ネイティブフレックスの場合にカードの背景をつける
     * (フレックスよりカードの方が小さい場合の余白対応)
     */
    private void initBackground() {
        // For flex ads the root stays transparent, and a black layer at alpha 0.5 fills the whole
        // view behind the cards.
        if (AdConfig.AdType.NATIVE_AD_FLEX == adConfig.getAdType()) {
            setBackgroundColor(Color.TRANSPARENT);
            backgroundView = new FrameLayout(context);
            backgroundView.setBackgroundColor(Color.BLACK);
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            backgroundView.setAlpha(0.5f);
            addView(backgroundView);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * エンドカードを設定
     */
    private void initEndCard() {
        // When there is no end card URL, no view is built, and finishOrEndCard later just closes
        // the ad.
        if (AppUtils.isNotEmpty(adConfig.getEndCardUrl())) {
            endCardView = new WebCardView(context, adConfig, AdCardKinds.CardKind.END_CARD);
            endCardView.setVisibility(View.INVISIBLE);
            // Replay is offered unless the ad is end-card only. Plain NATIVE_AD end cards get no
            // close button.
            boolean hasReplayButton = !adConfig.isEndCardOnly();
            boolean hasCloseButton = AdConfig.AdType.NATIVE_AD != adConfig.getAdType();
            endCardView.configure(hasReplayButton, hasCloseButton);
            endCardView.setListener(new WebCardView.WebCardListener() {
                @Override
                public void onReplay() {
                    replay();
                }

                @Override
                public void onCardClose() {
                    closeAd();
                }

                @Override
                public void onPageLoaded(final String url) {
                    if (url != null && endCardView.isLoaded()) {
                        notifyClick(ClickType.END_CARD_LOAD);
                    } else {
                        notifyClick(ClickType.END_CARD);
                    }
                }

                @Override
                public void onPageError(final String url, boolean preventDefault) {
                    // A true preventDefault suppresses the report. Otherwise, network availability
                    // picks between the load error and the invalid URL code.
                    if (adViewListener != null && !preventDefault) {
                        if (AppUtils.isNetworkAvailable(context)) {
                            adViewListener.onFailure(ErrorCode.END_CARD_LOAD_ERROR, url);
                        } else {
                            adViewListener.onFailure(ErrorCode.END_CARD_INVALID_URL, url);
                        }
                    }
                }
            });
            addView(endCardView);
        }
    }

    private void initPrivacyButton() {
        PrivacyConfig privacyConfig = adConfig.getPrivacyConfig();
        // The button needs a config, a non-empty page URL and a non-null icon URL. Without them
        // neither the button nor the card is built.
        if (privacyConfig == null || !AppUtils.isNotEmpty(privacyConfig.getUrl()) || privacyConfig.getIconUrl() == null) {
            return;
        }
        initPrivacyCard();
        privacyButton = new PrivacyButtonView(context, adConfig);
        privacyButton.setOnClickListener(new ClickHandler() {
            @Override
            public void onClick(View view) {
                showPrivacyCard();
            }
        });
        privacyButton.setVisibility(View.INVISIBLE);
        addView(privacyButton);
        // Time 0 shows the button at once when its configured show time is 0 or less; otherwise
        // onProgress reveals it later.
        showPrivacyButton(0);
    }

    private void initPrivacyCard() {
        privacyCardView = new WebCardView(context, adConfig, AdCardKinds.CardKind.PRIVACY_CARD);
        // No replay button, but a close button. The card is never added to this layout: it stays
        // GONE until showPrivacyCard attaches it to the window.
        privacyCardView.configure(false, true);
        privacyCardView.setListener(new WebCardView.WebCardListener() {
            @Override
            public void onReplay() {
                /* NOP */
            }

            @Override
            public void onCardClose() {
                hidePrivacyCard();
            }

            @Override
            public void onPageLoaded(final String url) {
                if (url != null && privacyCardView.isLoaded()) {
                    notifyClick(ClickType.PRIVACY_CARD_LOAD);
                } else {
                    notifyClick(ClickType.PRIVACY_CARD);
                }
            }

            @Override
            public void onPageError(final String url, boolean preventDefault) {
                if (adViewListener != null && !preventDefault) {
                    if (AppUtils.isNetworkAvailable(context)) {
                        adViewListener.onFailure(ErrorCode.PRIVACY_CARD_LOAD_ERROR, url);
                    } else {
                        adViewListener.onFailure(ErrorCode.PRIVACY_CARD_INVALID_URL, url);
                    }
                }
            }
        });
        privacyCardView.setVisibility(View.GONE);
    }

    /**
     * 動画スキップボタンを設定
     */
    private void initSkipButton() {
        // endCardOnlyの場合
        if (adConfig.isEndCardOnly()) {
            return;
        }

        // privacyButtonWidth and privacyButtonHeight stay 0 when there is no privacy button. The
        // skip and clickable buttons receive them for layout.
        if (privacyButton != null) {
            privacyButtonWidth = privacyButton.getButtonWidth();
            privacyButtonHeight = privacyButton.getButtonHeight();
        }

        // The button exists only when the movie config is enabled. showSkipButton(0) still runs,
        // so a skip time of 0 or less marks it shown at once.
        MovieConfig movieConfig = adConfig.getMovieConfig();
        if (movieConfig != null && movieConfig.isEnabled()) {
            skipButton = new SkipButtonView(context, adConfig, privacyButtonWidth, privacyButtonHeight);
            skipButton.setOnClickListener(new ClickHandler() {
                @Override
                public void onClick(View view) {
                    onSkipClicked();
                }
            });
            skipButton.setVisibility(View.INVISIBLE);
            addView(skipButton);
        }
        showSkipButton(0);
    }

    /**
     * クリッカブルカードを設定
     */
    private void initClickableCard() {
        // endCardOnlyの場合
        if (adConfig.isEndCardOnly()) {
            return;
        }

        CardConfig cardConfig = adConfig.getClickableCard();
        // A disabled card, an empty URL or an unsupported scheme means no clickable button or card
        // at all.
        if (cardConfig == null || !cardConfig.isEnabled() || !AppUtils.isNotEmpty(cardConfig.getUrl())) {
            return;
        }
        if (!AdUtils.isSupportedUrl(cardConfig.getUrl())) {
            return;
        }

        String cardUrl = cardConfig.getUrl();
        // Web URLs open in an in-view card. Custom scheme URLs leave clickableCardView null, so a
        // click converts them and opens them in another activity.
        if (cardUrl.startsWith("http://") || cardUrl.startsWith("https://")) {
            clickableCardView = new WebCardView(context, adConfig, AdCardKinds.CardKind.CLICKABLE_CARD);
            clickableCardView.setVisibility(View.INVISIBLE);
            clickableCardView.configure(false, true);
            clickableCardView.setListener(new WebCardView.WebCardListener() {
                @Override
                public void onReplay() {
                    /* NOP */
                }

                @Override
                public void onCardClose() {
                    hideClickableCard();
                }

                @Override
                public void onPageLoaded(final String url) {
                    if (url != null && clickableCardView.isLoaded()) {
                        notifyClick(ClickType.CLICKABLE_CARD_LOAD);
                    } else {
                        notifyClick(ClickType.CLICKABLE_CARD);
                    }
                }

                @Override
                public void onPageError(final String url, boolean preventDefault) {
                    if (adViewListener != null && !preventDefault) {
                        if (AppUtils.isNetworkAvailable(context)) {
                            adViewListener.onFailure(ErrorCode.CLICKABLE_CARD_LOAD_ERROR, url);
                        } else {
                            adViewListener.onFailure(ErrorCode.CLICKABLE_CARD_INVALID_URL, url);
                        }
                    }
                }
            });
            addView(clickableCardView);
        }

        // フルスクリーン以外の場合
        if (CardConfig.CardType.FULL_SCREEN != cardConfig.getCardType()) {
            if (skipButton != null) {
                skipButtonWidth = skipButton.getButtonWidth();
                skipButtonHeight = skipButton.getButtonHeight();
            }

            // The button gets the privacy and skip button sizes for its layout. Full-screen cards
            // get no button, but a tap on the playing video can still raise the clickable event
            // when the card is clickable.
            clickableButton = new ClickableButtonView(context, adConfig, privacyButtonWidth, privacyButtonHeight, skipButtonWidth, skipButtonHeight);
            clickableButton.setOnClickListener(new ClickHandler() {
                @Override
                public void onClick(View view) {
                    onClickableEvent();
                }
            });
            clickableButton.setVisibility(View.INVISIBLE);
            addView(clickableButton);
        }
        // Even when there is no button, showClickableButton sets clickableButtonShown once the
        // show time has passed, and onClickableEvent requires that flag.
        showClickableButton(0);
    }

    /**
     * 音声ボタンを設定
     */
    private void initSoundButton() {
        // endCardOnlyの場合
        if (adConfig.isEndCardOnly()) {
            return;
        }

        if (adConfig.hasSound()) {
            soundButton = new SoundButtonView(context);
            soundButton.setOnClickListener(new ClickHandler() {
                @Override
                public void onClick(View view) {
                    if (moviePlayerView != null) {
                        // isMuted still holds the old state here, so the player and the listener
                        // both receive the new muted value before the button flips itself.
                        moviePlayerView.setMuted(!soundButton.isMuted());
                    }

                    if (adViewListener != null) {
                        adViewListener.onSoundChange(!soundButton.isMuted());
                    }

                    soundButton.setMuted(!soundButton.isMuted());
                }
            });
            addView(soundButton);
        }
    }

    /**
     *
     * 動画プレイヤーを設定
     *
     */
    private void initMoviePlayer() {
        // endCardOnlyの場合
        if (adConfig.isEndCardOnly()) {
            return;
        }

        // The player callbacks drive the state. onPrepared enables pause and resume, onProgress
        // reveals the timed buttons, onComplete leads to the end card or to closing, and onError
        // reports a failure.
        moviePlayerView = new MoviePlayerView(context, adConfig);
        moviePlayerView.setListener(new MoviePlayerView.MoviePlayerListener() {
            @Override
            public void onPrepared() {
                if (adViewListener != null) {
                    adViewListener.onPrepared();
                }
                prepared = true;
            }

            @Override
            public void onPlayRequested() {
                // An off-screen NATIVE_AD ignores the request. The running visibility poll starts
                // playback when the view returns on screen.
                if (isNativeAd() && !inView) {
                    return;
                }
                startPlayback();
            }

            @Override
            public void onSeek(int time) {
            }

            @Override
            public void onProgress(int playTime, int duration) {
                // Each button appears once the play time reaches its configured time.
                showSkipButton(playTime);
                showPrivacyButton(playTime);
                showClickableButton(playTime);

                if (adViewListener != null) {
                    adViewListener.onChangedPlayTime(playTime, duration);
                }
            }

            @Override
            public void onComplete() {
                // A completion that arrives after the ad has finished is ignored.
                if (PlayState.FINISH == playState) {
                    return;
                }

                if (endCardView != null) {
                    // When an end card exists but its page has not loaded, completion is reported
                    // as NETWORK_ERROR, the poll stops, and the state stays as it was.
                    if (!endCardView.isLoaded()) {
                        notifyError(ErrorCode.NETWORK_ERROR, null);
                        return;
                    }
                }

                onFinish();
            }

            @Override
            public void onError() {
                notifyError(ErrorCode.MOVIE_PLAYER_ERROR, null);
            }
        });
        moviePlayerView.setOnClickListener(new ClickHandler() {
            @Override
            public void onClick(View view) {
                // Taps count only while the video plays. They also raise the clickable event when
                // the card is clickable, which still needs the clickable show time to have passed.
                if (moviePlayerView.isPlaying()) {
                    notifyClick(ClickType.MOVIE_DISPLAY);
                    if (adConfig.getClickableCard() != null) {
                        if (adConfig.getClickableCard().isClickable()) {
                            onClickableEvent();
                        }
                    }
                }
            }
        });
        addView(moviePlayerView);
    }

    /**
     *
     * 広告の再生を開始、または再開する
     *
     */
    public void play() {
        // Blocked while either card is open, so a host call cannot start the video underneath it.
        if (clickableCardOpen || privacyCardOpen) {
            return;
        }

        // After finishing, play shows the end card again instead of restarting the video.
        if (PlayState.FINISH == playState) {
            if (endCardView != null) {
                endCardView.show();
            }
            if (moviePlayerView != null) {
                moviePlayerView.setVisibility(View.VISIBLE);
            }
        } else if (PlayState.PAUSE == playState) {
            if (moviePlayerView != null) {
                moviePlayerView.setPaused(false);
            }
            resumeAd();
        } else {
            // From NONE or any other state: end-card-only ads go straight to FINISH and report
            // onStart and onFinish(false) together. Other ads enter PLAY first, because
            // startPlayback does nothing in NONE.
            if (adConfig.isEndCardOnly()) {
                if (endCardView != null) {
                    setViewStatus(PlayState.FINISH);
                    endCardView.show();
                    showEndCard();
                    if (adViewListener != null) {
                        adViewListener.onStart();
                        adViewListener.onFinish(false);
                    }
                }
            } else {
                setViewStatus(PlayState.PLAY);
                startPlayback();
            }
        }
    }

    /**
     * 動画を最初から再生
     */
    public void replay() {
        if (moviePlayerView == null) {
            return;
        }

        // Setting PLAY and clearing the shown flags lets onProgress reveal the skip, privacy and
        // clickable buttons again at their configured times. It also makes startPlayback send
        // onStart again.
        setViewStatus(PlayState.PLAY);

        if (skipButton != null) {
            skipButtonShown = false;
            skipButton.setVisibility(View.INVISIBLE);
        }

        if (privacyButton != null) {
            privacyButtonShown = false;
            privacyButton.setVisibility(View.INVISIBLE);
        }

        if (adViewListener != null) {
            adViewListener.onReplay();
        }

        moviePlayerView.replay();

        if (clickableButton != null) {
            clickableButton.setVisibility(View.INVISIBLE);
        }
        clickableButtonShown = false;
    }

    public void resumeAd() {
        if (clickableCardOpen || privacyCardOpen) {
            return;
        }
        if (isNativeAd() && !inView) {
            return;
        }

        // In FINISH only the end card is restarted; resumePlayback returns unless the state is
        // PAUSE.
        if (endCardView != null) {
            if (PlayState.FINISH == playState) {
                endCardView.start();
            }
        }

        if (prepared) {
            resumePlayback(true);
        }
    }

    /**
     * 再生を中断
     */
    public void pauseMovie() {
        // The player's paused flag is set only when tryPause reports success.
        if (tryPause()) {
            if (moviePlayerView != null) {
                moviePlayerView.setPaused(true);
            }
        }
    }

    /**
     * Returns true only when the state was PLAYBACK, a player exists and pauseIfPlaying reports a
     * pause. An open card or an unprepared player returns false. A successful call also stops the
     * visibility poll.
     */
    public boolean tryPause() {
        if (clickableCardOpen || privacyCardOpen) {
            return false;
        }

        if (endCardView != null) {
            if (PlayState.FINISH == playState) {
                endCardView.hide();
            }
        }

        if (prepared) {
            return pausePlayback(true);
        }
        return false;
    }

    /**
     * layoutParamsの縦横サイズを変更
     * @param width サイズ（横）
     * @param height サイズ（縦）
     */
    public void updateSize(int width, int height) {
        // Ignored when the view has no layout params yet or when either size is 0 or less.
        if (getLayoutParams() == null) {
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }

        adConfig.setWidth(width);
        adConfig.setHeight(height);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
        setLayoutParams(layoutParams);

        if (backgroundView != null) {
            backgroundView.setLayoutParams(layoutParams);
        }

        if (endCardView != null) {
            endCardView.updateLayout();
        }

        if (clickableCardView != null) {
            clickableCardView.updateLayout();
        }

        if (clickableButton != null) {
            clickableButton.setWidth(width);
        }

        if (moviePlayerView != null) {
            moviePlayerView.relayout();
        }
    }

    /**
     * Same as updateSize but without its guards. It also calls applyLayout and resize on the
     * children instead of updateLayout and relayout.
     */
    public void applySize(int width, int height) {
        adConfig.setWidth(width);
        adConfig.setHeight(height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
        setLayoutParams(layoutParams);
        if (backgroundView != null) {
            backgroundView.setLayoutParams(layoutParams);
        }
        if (endCardView != null) {
            endCardView.applyLayout();
        }
        if (clickableCardView != null) {
            clickableCardView.applyLayout();
        }
        if (clickableButton != null) {
            clickableButton.setWidth(width);
        }
        if (moviePlayerView != null) {
            moviePlayerView.resize();
        }
    }

    public void setAdViewListener(AdEventListener adViewListener) {
        this.adViewListener = adViewListener;
    }

    public int getPlayTime() {
        if (moviePlayerView != null) {
            return moviePlayerView.getPlayTime();
        }
        return 0;
    }

    public void setStartPlayPosition(int time) {
        if (moviePlayerView != null) {
            moviePlayerView.seekTo(time);
        }
    }

    /**
     * 広告再生の実行
     */
    private void startPlayback() {
        // Only a finished ad that was never prepared is stopped here.
        if (!prepared && PlayState.FINISH == playState) {
            return;
        }

        // The end card stays invisible but is shown before playback, and onComplete later requires
        // its page to be loaded.
        if (endCardView != null) {
            endCardView.setVisibility(View.INVISIBLE);
            endCardView.show();
        }

        if (moviePlayerView != null) {
            moviePlayerView.resize();
        }

        // A paused ad resumes instead of starting. In NONE nothing plays, so callers must set PLAY
        // first.
        if (PlayState.PAUSE == playState) {
            resumeAd();
        } else {
            if (PlayState.NONE == playState) { return; }

            scheduleVisibilityCheck();

            // Below half visibility nothing starts now. For NATIVE_AD, the poll just scheduled
            // retries every second.
            if (isViewVisible()) {
                // 動画再生を開始
                if (PlayState.PLAY == playState && adViewListener != null) {
                    adViewListener.onStart();
                }

                if (moviePlayerView != null) moviePlayerView.play();
                setViewStatus(PlayState.PLAYBACK);
                playStarted = true;
            }
        }
    }

    /**
     * 広告再生の一時停止
     */
    private boolean pausePlayback(boolean stopVisibilityCheck) {
        // Only PLAYBACK can pause. The state becomes PAUSE and onPause fires even when the player
        // then reports that it was not playing.
        if (PlayState.PLAYBACK != playState) {
            return false;
        }

        setViewStatus(PlayState.PAUSE);

        if (adViewListener != null) {
            adViewListener.onPause();
        }

        // The visibility poll passes false so that it keeps running and can resume the video
        // later.
        if (stopVisibilityCheck) {
            cancelVisibilityCheck();
        }

        if (moviePlayerView != null) {
            return moviePlayerView.pauseIfPlaying();
        }
        return false;
    }

    /**
     * 広告再生の再開
     */
    private void resumePlayback(boolean startVisibilityCheck) {
        if (PlayState.PAUSE != playState) {
            return;
        }

        // A finished video stays paused. The state moves through RESUME to PLAYBACK only when a
        // player exists; without one it stays at RESUME.
        if (moviePlayerView != null && moviePlayerView.isFinished()) {
            return;
        }
        setViewStatus(PlayState.RESUME);

        if (adViewListener != null) {
            adViewListener.onResume();
        }

        if (moviePlayerView != null) {
            moviePlayerView.resume();
            setViewStatus(PlayState.PLAYBACK);
        }
        if (startVisibilityCheck) {
            scheduleVisibilityCheck();
        }
    }

    /**
     * スキップクリック時の動作
     */
    private void onSkipClicked() {
        if (moviePlayerView != null) {
            moviePlayerView.pauseIfPlaying();
        }

        if (adViewListener != null) {
            adViewListener.onSkip();
        }

        setViewStatus(PlayState.SKIP);
        // With an end card configured and the network available, the end card flow runs; otherwise
        // the ad closes. getMovieConfig needs no null check here because a skip button exists only
        // when it is non-null. Because the state is SKIP, closing reports onClose(false).
        if (adConfig.getMovieConfig().hasEndCard() && AppUtils.isNetworkAvailable(context)) {
            finishOrEndCard();
        } else {
            closeAd();
        }
    }

    /**
     * 再生完了時の動作
     */
    private void onFinish() {
        // Only a playing ad finishes. The poll stops, and FINISH makes a later closeAd report
        // onClose(true).
        if (PlayState.PLAYBACK != playState) {
            return;
        }

        cancelVisibilityCheck();
        setViewStatus(PlayState.FINISH);

        if (adViewListener != null) {
            adViewListener.onFinish(true);
        }

        finishOrEndCard();
    }

    /**
     * 広告を閉じる動作
     */
    private void closeAd() {
        // onClose(true) is sent only in FINISH. The view then removes itself, so it must still
        // have a ViewGroup parent.
        if (adViewListener != null) {
            if (PlayState.FINISH == playState) {
                adViewListener.onClose(true);
            } else {
                adViewListener.onClose(false);
            }
        }
        setViewStatus(PlayState.CLOSE);
        ((ViewGroup)getParent()).removeView(this);
    }

    /**
     * エラーを通知し、表示チェックを止める
     */
    private void notifyError(final ErrorCode errorCode, final String url) {
        if (adViewListener != null) {
            adViewListener.onFailure(errorCode, url);
        }
        // Stopping the poll means visibility changes no longer start or pause the failed ad.
        cancelVisibilityCheck();
    }

    /**
     * スキップボタンを表示
     *
     * @param time 再生時間
     */
    private void showSkipButton(int time) {
        MovieConfig movieConfig = adConfig.getMovieConfig();
        // This runs on every progress tick but acts once, and it sets the flag even when no button
        // exists. For example, a skip time of 5 shows the button on the first tick whose play time
        // is at least 5.
        if (!skipButtonShown && movieConfig != null && movieConfig.isEnabled()) {
            if (movieConfig.getSkipTime() <= time) {
                if (skipButton != null) skipButton.setVisibility(View.VISIBLE);
                skipButtonShown = true;
            }
        }
    }

    private void showEndCard() {
        if (moviePlayerView != null) {
            moviePlayerView.setVisibility(View.INVISIBLE);
        }

        // Requires a non-null endCardView. bringToFront lifts it above the buttons that were added
        // after it.
        endCardView.setVisibility(View.VISIBLE);
        endCardView.bringToFront();
        endCardView.start();
    }

    /**
     * プレイ終了時の動作フローを定義
     */
    private void finishOrEndCard() {
        if (endCardView != null) {
            // エンドカードを表示
            showEndCard();
        } else {
            String url = null;
            if (adConfig != null) {
                url = adConfig.getEndCardUrl();
            }

            // With no end card view but a URL present, the ad closes first. Then the URL, mapped
            // by convertScheme, opens in another activity.
            if (AppUtils.isNotEmpty(url)) {
                // エンドカードを開く
                closeAd();
                openAdUrl(AdCardKinds.CardKind.END_CARD, AdUtils.convertScheme(url, true));
            } else {
                // 何もせずに終了
                closeAd();
            }
        }
    }

    /**
     * クリッカブルボタンを表示
     *
     * @param time 再生時間
     */
    private void showClickableButton(int time) {
        CardConfig config = adConfig.getClickableCard();
        // Same once-only rule as showSkipButton, driven by the card's show time and enabled flag.
        if (!clickableButtonShown && config != null && config.isEnabled()) {
            if (config.getShowTime() <= time) {
                if (clickableButton != null) {
                    clickableButton.setVisibility(View.VISIBLE);
                }
                clickableButtonShown = true;
            }
        }
    }

    private void showClickableCard() {
        if (clickableCardOpen) {
            return;
        }
        // The flag is set first so a repeat click returns at once. pausePlayback(true) also stops
        // the poll, so the video cannot resume under the card.
        clickableCardOpen = true;
        pausePlayback(true);
        moviePlayerView.setVisibility(View.INVISIBLE);
        clickableCardView.setVisibility(View.VISIBLE);
        clickableCardView.bringToFront();
        clickableCardView.start();
        clickableCardView.show();
    }

    private void hideClickableCard() {
        clickableCardOpen = false;
        // The flag is cleared so later play and resumeAd calls are no longer blocked.
        // resumePlayback(true) restarts the poll.
        resumePlayback(true);
        moviePlayerView.setVisibility(View.VISIBLE);
        clickableCardView.setVisibility(View.INVISIBLE);
        clickableCardView.hide();
    }

    /**
     * クリッカブルボタンクリック時の動作フロー
     */
    private void onClickableButtonClicked() {
        if (clickableCardView != null) {
            showClickableCard();
        } else {
            CardConfig cardConfig = adConfig.getClickableCard();
            openAdUrl(AdCardKinds.CardKind.CLICKABLE_CARD, AdUtils.convertScheme(cardConfig.getUrl(), true));
        }
    }

    private void showPrivacyButton(int time) {
        PrivacyConfig privacyConfig = adConfig.getPrivacyConfig();
        // Unlike the skip and clickable rules, no enabled flag is checked, only the show time.
        if (!privacyButtonShown && privacyConfig != null) {
            if (privacyConfig.getShowTime() <= time) {
                if (privacyButton != null) privacyButton.setVisibility(View.VISIBLE);
                privacyButtonShown = true;
            }
        }
    }

    private void showPrivacyCard() {
        if (privacyCardOpen) {
            return;
        }
        privacyCardOpen = true;
        pausePlayback(true);
        privacyCardView.start();
        privacyCardView.show();

        // The card is attached to the window only once, as an application window with
        // FLAG_NOT_TOUCH_MODAL, so touches outside it pass to the windows behind. Later openings
        // only change its visibility.
        if(windowManager == null){
            windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams wl = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(privacyCardView, wl);
        }

        privacyCardView.setVisibility(View.VISIBLE);
        // Hiding the system bars lets the card cover the whole screen.
        AdUtils.hideSystemUi(privacyCardView);
    }

    private void hidePrivacyCard() {
        // The card stays attached to the window while GONE; release removes it.
        privacyCardOpen = false;
        resumePlayback(true);
        privacyCardView.hide();
        privacyCardView.setVisibility(View.GONE);
    }

    private void notifyClick(final ClickType type) {
        if (adViewListener != null) {
            adViewListener.onClicked(type);
        }
    }

    /**
     * 指定された広告カードを開く
     */
    private synchronized void openAdUrl(AdCardKinds.CardKind cardKind, String adUrl) {
        // Any launch failure becomes an error. market URLs report PLAY_STORE_LOAD_ERROR; otherwise
        // the card kind picks the end card or clickable card code.
        try {
            AdUtils.openViewIntent(context, adUrl);
        } catch (Exception e) {
            if (AppUtils.isNotEmpty(adUrl) && adUrl.startsWith("market://")) {
                notifyError(ErrorCode.PLAY_STORE_LOAD_ERROR, adUrl);
            } else if (AdCardKinds.CardKind.END_CARD == cardKind) {
                notifyError(ErrorCode.END_CARD_LOAD_ERROR, adUrl);
            } else {
                notifyError(ErrorCode.CLICKABLE_CARD_LOAD_ERROR, adUrl);
            }
        }
    }

    private void setViewStatus(PlayState playState) {
        this.playState = playState;
    }

    private boolean isNativeAd() {
        return AdConfig.AdType.NATIVE_AD == adConfig.getAdType();
    }

    private void scheduleVisibilityCheck() {
        if (isNativeAd()) {
            // Removing the callback first keeps only one poll pending. Other ad types never poll.
            cancelVisibilityCheck();
            HandlerUtils.postDelayed(handler, visibilityCheck, 1000L);
        }
    }

    private void cancelVisibilityCheck() {
        if (isNativeAd()) {
            HandlerUtils.removeCallbacks(handler, visibilityCheck);
        }
    }

    private void onClickableEvent() {
        // Clicks that arrive before the clickable show time has passed are ignored.
        if (clickableButtonShown) {
            notifyClick(ClickType.CLICKABLE_EVENT);
            onClickableButtonClicked();
        }
    }

    private boolean isViewVisible() {
        // 50 means at least half of the view's pixels must be on screen.
        return AdUtils.isVisibleEnough(this, 50);
    }

    public void release() {
        // The poll stops first, then each child is released and set to null. After release,
        // adConfig, context and playState are null, so no other method of this view may be called.
        cancelVisibilityCheck();
        if (moviePlayerView != null) {
            moviePlayerView.release();
            moviePlayerView = null;
        }
        if (endCardView != null) {
            endCardView.release();
            endCardView = null;
        }
        if (clickableCardView != null) {
            clickableCardView.release();
            clickableCardView = null;
        }
        if (privacyCardView != null) {
            if (windowManager != null) {
                // The privacy card is detached from the window before hidePrivacyCard runs.
                // hidePrivacyCard still clears the open flag and calls the card's hide before the
                // card is released.
                windowManager.removeViewImmediate(privacyCardView);
            }
            if (privacyCardOpen) {
                hidePrivacyCard();
            }
            privacyCardView.release();
            privacyCardView = null;
        }
        if (privacyButton != null) {
            privacyButton.release();
            privacyButton = null;
        }
        if (skipButton != null) {
            skipButton.release();
            skipButton = null;
        }
        if (clickableButton != null) {
            clickableButton.release();
            clickableButton = null;
        }
        if (soundButton != null) {
            soundButton.release();
            soundButton = null;
        }
        removeAllViews();
        handler = null;
        playState = null;
        adViewListener = null;
        adConfig = null;
        context = null;
        AppUtils.clear();
    }
}
