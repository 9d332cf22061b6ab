/*
 * Stand-in for React Native's Promise (com.facebook.react, the React Native host; its maps need native code): how a method
 * answers JavaScript, once.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
