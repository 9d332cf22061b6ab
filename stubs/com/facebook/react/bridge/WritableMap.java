/*
 * Stand-in for React Native's WritableMap (com.facebook.react, the React Native host; its maps need native code): a map a
 * method hands back to JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putString(String key, String value);

    void putDouble(String key, double value);
}
