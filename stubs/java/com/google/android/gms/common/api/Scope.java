package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth scope: names one scope a client asks for.
 */
public final class Scope {

    private final String mName;

    /**
     * Takes any name, even an empty one, unlike Play services, which throws on an empty scope.
     */
    public Scope(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
