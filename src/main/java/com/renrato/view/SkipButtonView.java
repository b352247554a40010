package com.renrato.view;

import android.content.Context;
import android.view.Gravity;

/**
 * "SKIP" on a translucent black pill at the top right, as high as the privacy button (privacyWidth
 * and privacyHeight are the privacy button's, 0 without one).
 */
public class SkipButtonView extends DrawnButton {

    public SkipButtonView(Context context, AdConfig adConfig, int privacyWidth, int privacyHeight) {
        // Twice as wide as high: a privacy height of 84 px gives 168 x 84 px, and without one the
        // button is 56 x 28 dp.
        super(context, "SKIP", 0xB3000000, false,
                2 * (privacyHeight > 0 ? privacyHeight : dp(context, 28)),
                privacyHeight > 0 ? privacyHeight : dp(context, 28),
                Gravity.TOP | Gravity.RIGHT);
    }
}
