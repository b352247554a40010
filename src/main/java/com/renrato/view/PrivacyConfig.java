package com.renrato.view;

/**
 * The privacy card's URL, the privacy button's icon URL, and the play time in milliseconds from
 * which the button shows.
 */
public class PrivacyConfig {

    /**
     * WebCardView loads this for the privacy card and for any kind other than the end and
     * clickable cards.
     */
    private String url;
    private String iconUrl;
    private int showTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }
}
