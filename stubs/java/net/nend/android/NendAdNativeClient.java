package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the nend SDK's native ad client: a load fills only with the ad the run has given
 * through setAd, else fails with NO_AD; the callback is posted to the main looper.
 */
public class NendAdNativeClient {

    private static NendAdNative sAd;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onSuccess(NendAdNative ad);

        void onFailure(NendError error);
    }

    public enum NendError {
        NO_AD
    }

    /** The ad every later load fills with; null answers no fill. */
    public static void setAd(NendAdNative ad) {
        sAd = ad;
    }

    public NendAdNativeClient(Context context, int spotId, String apiKey) {
    }

    public void loadAd(final Callback callback) {
        final NendAdNative ad = sAd;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    callback.onSuccess(ad);
                } else {
                    callback.onFailure(NendError.NO_AD);
                }
            }
        });
    }
}
