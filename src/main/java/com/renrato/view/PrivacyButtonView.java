package com.renrato.view;

import android.content.Context;
import android.view.Gravity;

/**
 * "i" on a blue circle at the top left; it opens the privacy card.
 */
public class PrivacyButtonView extends DrawnButton {

    public PrivacyButtonView(Context context, AdConfig adConfig) {
        // A square 28 dp, so the OVAL is a circle. The skip and clickable buttons take their
        // height from it.
        super(context, "i", 0xFF1565C0, true, dp(context, 28), dp(context, 28), Gravity.TOP | Gravity.LEFT);
    }
}
