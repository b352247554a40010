/*
 * Connects without reaching Google Play services: each connect answers, on the main looper, with
 * the success or failure the run last set through the static setters, read at the time of the
 * call.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client: it starts signed out, and what a connect answers
 * (connected as a player, or a failure) is set by the run through setConnectSucceeds /
 * setConnectFails; the answer is posted to the main looper. Until the run sets one, a connect
 * fails with SIGN_IN_REQUIRED and no resolution.
 */
public class GoogleApiClient {

    private static Player sPlayer;
    private static ConnectionResult sFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, false);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnecting;
    private boolean mConnected;
    private Player mPlayer;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Later connects succeed, signed in as player. */
    public static void setConnectSucceeds(Player player) {
        sPlayer = player;
        sFailure = null;
    }

    /** Later connects fail with result. */
    public static void setConnectFails(ConnectionResult result) {
        sPlayer = null;
        sFailure = result;
    }

    private GoogleApiClient(Builder builder) {
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        final Player player = sPlayer;
        final ConnectionResult failure = sFailure;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                if (failure != null) {
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(failure);
                    }
                    return;
                }
                mConnected = true;
                mPlayer = player;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        mPlayer = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The signed-in player; used by Games. */
    public Player getPlayer() {
        return mPlayer;
    }

    public static class Builder {

        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private final List<Api> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * Only recorded, as is each addScope: the stub never reads the APIs or scopes, while in
         * Google Play services they decide what the connection grants.
         */
        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
