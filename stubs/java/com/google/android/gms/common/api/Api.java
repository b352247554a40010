package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API token: names one API a client is built with.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
