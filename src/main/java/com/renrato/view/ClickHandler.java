package com.renrato.view;

import android.view.View;

/**
 * The click listener that NativeAdView gives its player, buttons and cards.
 */
public abstract class ClickHandler implements View.OnClickListener {
}
