package com.renrato.view;

public class AdCardKinds {

    /**
     * The cards a NativeAdView shows in a WebCardView or opens as a URL.
     */
    public enum CardKind {
        END_CARD,
        CLICKABLE_CARD,
        /**
         * WebCardView treats any kind other than the first two as this one when picking a URL.
         */
        PRIVACY_CARD
    }
}
