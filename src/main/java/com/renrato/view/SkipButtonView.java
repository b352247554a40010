package com.renrato.view;

import android.content.Context;
import android.view.Gravity;

/**
 * "SKIP" on a translucent black pill at the top right, as high as the privacy button (width and
 * height are the privacy button's, 0 without one).
 */
public class SkipButtonView extends DrawnButton {

    public SkipButtonView(Context context, AdConfig adConfig, int width, int height) {
        super(context, "SKIP", 0xB3000000, false,
                2 * (height > 0 ? height : dp(context, 28)), height > 0 ? height : dp(context, 28),
                Gravity.TOP | Gravity.RIGHT);
    }
}
