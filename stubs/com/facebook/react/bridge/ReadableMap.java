/*
 * Stand-in for React Native's ReadableMap (com.facebook.react, the React Native host; its maps need native code): a map
 * JavaScript hands to a method.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
