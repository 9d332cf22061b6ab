/*
 * Stand-in for React Native's ReactApplicationContext (com.facebook.react, the React Native host; its maps need native code):
 * the application's context for the modules, with the host's current activity. The host hands
 * each activity result to it, and it tells its listeners.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;

public class ReactApplicationContext extends ContextWrapper {

    private final Activity currentActivity;
    private final ArrayList<ActivityEventListener> listeners = new ArrayList<>();

    public ReactApplicationContext(Activity currentActivity) {
        super(currentActivity.getApplicationContext());
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(listeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
