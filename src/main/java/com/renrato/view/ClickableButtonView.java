package com.renrato.view;

import android.content.Context;
import android.view.Gravity;

/**
 * "MORE" on an orange pill centred at the bottom, half the ad's width (at least the skip
 * button's), as high as the privacy button, else the skip button; it opens the clickable card.
 */
public class ClickableButtonView extends DrawnButton {

    private final int minWidth;

    public ClickableButtonView(Context context, AdConfig adConfig, int privacyWidth, int privacyHeight, int skipWidth, int skipHeight) {
        // The height comes from the privacy button, else the skip button, else 28 dp.
        super(context, "MORE", 0xFFE65100, false, 0,
                privacyHeight > 0 ? privacyHeight : (skipHeight > 0 ? skipHeight : dp(context, 28)),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Ad 300 px wide with a 112 px skip button: max(150, 112) = 150 px. Ad 200 px wide:
        // max(100, 112) = 112 px.
        minWidth = skipWidth > 0 ? skipWidth : dp(context, 56);
        setWidth(adConfig.getWidth());
    }

    /**
     * Fits the button to an ad of the given width.
     */
    @Override
    public void setWidth(int adWidth) {
        setButtonSize(Math.max(adWidth / 2, minWidth), getButtonHeight());
    }
}
