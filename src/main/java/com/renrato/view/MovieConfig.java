package com.renrato.view;

/**
 * The ad's movie: its URL, whether it may be skipped and after how many milliseconds of play,
 * and whether an end card follows it.
 */
public class MovieConfig {

    /**
     * MoviePlayerView reads only this URL from here. A null or empty URL makes it report an error.
     */
    private String url;
    private boolean enabled;
    /**
     * In the same milliseconds as MoviePlayerView's play time.
     */
    private int skipTime;
    private boolean endCard;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSkipTime() {
        return skipTime;
    }

    public void setSkipTime(int skipTime) {
        this.skipTime = skipTime;
    }

    public boolean hasEndCard() {
        return endCard;
    }

    public void setEndCard(boolean endCard) {
        this.endCard = endCard;
    }
}
