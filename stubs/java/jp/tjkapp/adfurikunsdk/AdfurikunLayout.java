package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ad SDK's banner view: it shows the banners the run has given through setAds,
 * one at a time, each drawn as a plain coloured block with the ad's short text; nextAd moves to
 * the next one. With none given it draws nothing.
 */
public class AdfurikunLayout extends FrameLayout {

    private static final List<String> sAds = new ArrayList<>();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mAppKey;
    private int mTransitionType;
    private boolean mStarted;
    private boolean mPaused;
    private boolean mDestroyed;
    private int mIndex;

    /** The banners (their short texts) that every banner view rotates through. */
    public static void setAds(String... texts) {
        sAds.clear();
        sAds.addAll(Arrays.asList(texts));
    }

    public AdfurikunLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setAdfurikunAppKey(String appKey) {
        mAppKey = appKey;
    }

    public void startRotateAd() {
        mStarted = true;
        invalidate();
    }

    public void setTransitionType(int type) {
        mTransitionType = type;
    }

    public void nextAd() {
        if (!sAds.isEmpty()) {
            mIndex = (mIndex + 1) % sAds.size();
        }
        invalidate();
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public void onDestroy() {
        mDestroyed = true;
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /** The text of the banner shown now, or null when there is none to show. */
    public String getCurrentAd() {
        if (!mStarted || mDestroyed || sAds.isEmpty()) {
            return null;
        }
        return sAds.get(mIndex % sAds.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String ad = getCurrentAd();
        if (ad == null) {
            return;
        }
        mPaint.setColor(Color.rgb(0x1e, 0x3a, 0x8a));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(getHeight() * 0.4f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ad, getWidth() / 2f, getHeight() * 0.65f, mPaint);
    }
}
