package com.renrato.view;

/**
 * What a NativeAdView reports to the SDK that plays an ad in it.
 */
public interface AdEventListener {

    /**
     * No method has a default, so every implementer handles all twelve.
     */
    void onStart();

    void onPause();

    void onPrepared();

    void onResume();

    void onChangedPlayTime(int currentTime, int totalTime);

    void onSkip();

    void onClose(boolean isPlayEnd);

    void onReplay();

    void onFinish(boolean isVideoView);

    void onFailure(NativeAdView.ErrorCode errorCode, String msg);

    void onClicked(NativeAdView.ClickType clickType);

    void onSoundChange(boolean soundOn);
}
