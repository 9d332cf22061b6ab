/*
 * Stand-in for React Native's NativeModule (com.facebook.react, the React Native host; its maps need native code): a module
 * the host calls by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
