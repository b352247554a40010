/*
 * Turns a TextView into a button built from code alone: a GradientDrawable background in the given
 * colour, white bold single-line text, and FrameLayout params that carry the size, a 4 dp margin
 * and the gravity. setButtonSize records the size so that subclasses can read it back later and
 * change only one side.
 */
package com.renrato.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.common.util.AppUtils;

/**
 * A plain drawn button: a short white word on one solid shape (a pill, or a circle when round),
 * placed in its FrameLayout parent by gravity. No image files.
 */
class DrawnButton extends TextView {

    private final GradientDrawable shape = new GradientDrawable();
    private final boolean round;
    private final int layoutGravity;
    private int buttonWidth;
    private int buttonHeight;

    DrawnButton(Context context, String label, int color, boolean round, int width, int height, int layoutGravity) {
        super(context);
        this.round = round;
        this.layoutGravity = layoutGravity;
        shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        setBackground(shape);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, round ? 14 : 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setLabel(label, color);
        setButtonSize(width, height);
    }

    /**
     * The result is cut toward zero; for example, 28 dp at density 2.625 is 73.5, which becomes 73
     * pixels.
     */
    static int dp(Context context, int dp) {
        return (int) AppUtils.convertDpToPx(context, dp);
    }

    void setLabel(String label, int color) {
        setText(label);
        shape.setColor(color);
    }

    void setButtonSize(int width, int height) {
        buttonWidth = width;
        buttonHeight = height;
        if (!round) {
            // A radius of half the height gives the rectangle fully rounded ends; for example, a
            // 73-pixel-high button gets a radius of 36.5. Oval buttons need no radius.
            shape.setCornerRadius(height / 2f);
        }
        // These params replace any set earlier. The gravity takes effect only when the parent is a
        // FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, layoutGravity);
        int margin = dp(getContext(), 4);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public void release() {
        setOnClickListener(null);
    }
}
