/*
 * Stand-in for React Native's ActivityEventListener (com.facebook.react, the React Native host; its maps need native code):
 * told the results of the activities the host's activity started.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
