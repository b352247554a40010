/*
 * A plain mutable holder for one ad's settings that checks nothing and fills in nothing, so unset
 * objects stay null, numbers stay 0 and flags stay false. WebCardView takes its layout size and
 * card URLs from here. MoviePlayerView takes the movie URL from here and fits its picture to the
 * same width and height.
 */
package com.renrato.view;

/**
 * What a NativeAdView shows: the ad's type, size, texts, movie, cards and sound.
 */
public class AdConfig {

    public enum AdType {
        NATIVE_AD,
        NATIVE_AD_FLEX
    }

    private AdType adType;
    private String title;
    private boolean titleEnabled;
    private boolean defaultTitle;
    private String description;
    /**
     * WebCardView uses width and height directly as layout sizes. MoviePlayerView fits the movie
     * into them only when both are above 0; a 0 leaves the movie filling its parent.
     */
    private int width;
    private int height;
    private String endCardUrl;
    private boolean endCardOnly;
    /**
     * These three may stay null. WebCardView checks the privacy and clickable configs for null
     * before reading their URLs, so a null config leaves that card unloaded. MoviePlayerView
     * treats a null movie config like a missing URL and reports it through onError.
     */
    private PrivacyConfig privacyConfig;
    private MovieConfig movieConfig;
    private CardConfig clickableCard;
    private boolean sound;

    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }

    public void setDefaultTitle(boolean defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }

    public void setEndCardUrl(String endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    public boolean isEndCardOnly() {
        return endCardOnly;
    }

    public void setEndCardOnly(boolean endCardOnly) {
        this.endCardOnly = endCardOnly;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    public void setPrivacyConfig(PrivacyConfig privacyConfig) {
        this.privacyConfig = privacyConfig;
    }

    public MovieConfig getMovieConfig() {
        return movieConfig;
    }

    public void setMovieConfig(MovieConfig movieConfig) {
        this.movieConfig = movieConfig;
    }

    public CardConfig getClickableCard() {
        return clickableCard;
    }

    public void setClickableCard(CardConfig clickableCard) {
        this.clickableCard = clickableCard;
    }

    public boolean hasSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }
}
