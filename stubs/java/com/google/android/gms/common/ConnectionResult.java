package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result: the error code of a failed connect and,
 * when the run gives one, a resolution, which starts an activity for result with ACTION_RESOLVE.
 */
public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 1;
    public static final int RESOLUTION_REQUIRED = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int CANCELED = 4;

    /** The action of the intent a resolution starts; the error code rides in EXTRA_ERROR_CODE. */
    public static final String ACTION_RESOLVE = "com.google.android.gms.common.stand_in.RESOLVE";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final int mErrorCode;
    private final boolean mHasResolution;

    public ConnectionResult(int errorCode, boolean hasResolution) {
        mErrorCode = errorCode;
        mHasResolution = hasResolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The stand-in carries no message with its codes. */
    public String getErrorMessage() {
        return null;
    }

    public boolean hasResolution() {
        return mHasResolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!mHasResolution) {
            throw new IntentSender.SendIntentException("no resolution for error " + mErrorCode);
        }
        activity.startActivityForResult(new Intent(ACTION_RESOLVE).putExtra(EXTRA_ERROR_CODE, mErrorCode), requestCode);
    }
}
