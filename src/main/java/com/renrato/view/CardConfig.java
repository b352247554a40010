package com.renrato.view;

/**
 * The clickable card: its URL, whether it is reached through a button or fills the screen, the
 * play time in milliseconds from which it can be opened, and whether a tap on the movie opens it.
 */
public class CardConfig {

    public enum CardType {
        FULL_SCREEN,
        BUTTON
    }

    private String url;
    /**
     * Defaults to false, so a card built without setEnabled(true) stays off.
     */
    private boolean enabled;
    /**
     * Null until set, and a switch on a null enum throws.
     */
    private CardType cardType;
    private int showTime;
    private boolean clickable;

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

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
