/*
 * Turns connectivity broadcasts into a connected flag and a NetworkType, and tells the
 * ConnectionListener only when that flag flips. onReceive reads the active network through
 * getNetworkInfo, which uses AppUtils and returns null if AppUtils throws. The static helpers use
 * the same lookup to answer one-off Wi-Fi or mobile checks.
 */
package com.veltanex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.util.AppUtils;
import com.veltanex.logger.SugarDebugLogger;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Last connected state that was reported. It starts false, so a first broadcast that finds no
     * connection sends no callback.
     */
    private boolean connected;
    public ConnectionListener connectionListener;

    /**
     * Matches ConnectivityManager.CONNECTIVITY_ACTION broadcasts. It is kept static so callers can
     * register this receiver without building their own filter.
     */
    public static final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = true;
        NetworkType networkType = NetworkType.NONE;
        try {
            NetworkInfo networkInfo = getNetworkInfo(context);
            // Wi-Fi counts only when it is connected. Any other connected network type falls to
            // the else branch and is reported as MOBILE.
            if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())) {
                isConnected = true;
                networkType = NetworkType.WIFI;
            } else {
                if (networkInfo == null || !networkInfo.isConnected()) {
                    isConnected = false;
                    networkType = NetworkType.NONE;
                } else {
                    isConnected = true;
                    networkType = NetworkType.MOBILE;
                }
            }
        } catch (Exception e) {
            // Any exception during the check counts as disconnected, with type ERROR.
            isConnected = false;
            networkType = NetworkType.ERROR;
        }
        // Only the boolean is compared. For example, moving from Wi-Fi to mobile while staying
        // connected leaves connected true, so no callback is sent.
        if (connected != isConnected) {
            connected = isConnected;
            if (connectionListener != null) {
                connectionListener.onNetworkTypeChanged(networkType);
            }
        }
    }

    /**
     * Returns null both when there is no active network and when AppUtils throws, after logging
     * the message, so callers must handle null.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        try {
            networkInfo = AppUtils.getActiveNetworkInfo(context);
        } catch (Exception e) {
            SugarDebugLogger.d(e.getMessage());
        }
        return networkInfo;
    }

    /**
     * True only when the active network is connected Wi-Fi, and false when the info is null.
     * isMobileConnected follows the same logic for TYPE_MOBILE.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null) {
            return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null) {
            return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            return false;
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public interface ConnectionListener {
        public void onNetworkTypeChanged(NetworkType networkType);
    }

    public enum NetworkType {
        NONE,
        WIFI,
        MOBILE,
        ERROR
    }
}
