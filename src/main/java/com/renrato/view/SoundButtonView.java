package com.renrato.view;

import android.content.Context;
import android.view.Gravity;

/**
 * The sound switch at the bottom left: "SOUND" on a green pill while sound is on, "MUTE" on a
 * red pill while muted. It starts with sound on, as the player does.
 */
public class SoundButtonView extends DrawnButton {

    private static final int SOUND_COLOR = 0xFF2E7D32;
    private static final int MUTE_COLOR = 0xFFC62828;

    /**
     * Starts false to match the "SOUND" label. setMuted changes only the look, not the player's
     * volume.
     */
    private boolean muted;

    public SoundButtonView(Context context) {
        super(context, "SOUND", SOUND_COLOR, false, dp(context, 56), dp(context, 28), Gravity.BOTTOM | Gravity.LEFT);
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        setLabel(muted ? "MUTE" : "SOUND", muted ? MUTE_COLOR : SOUND_COLOR);
    }
}
