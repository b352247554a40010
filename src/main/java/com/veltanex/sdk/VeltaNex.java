package com.veltanex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The user attributes (gender, age) that the ad SDK hands on for targeting.
 */
public class VeltaNex {

    private static final Map<String, Integer> userAttributes = new HashMap<>();

    /**
     * Synchronized because HashMap allows no concurrent writes; a repeated key overwrites the
     * earlier value.
     */
    public static synchronized void setUserAttribute(String key, int value) {
        userAttributes.put(key, value);
    }
}
