/*
 * Stand-in for React Native's ViewManager (com.facebook.react, the React Native host; its maps need native code): a native
 * view type a package offers to the host.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
