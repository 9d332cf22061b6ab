/*
 * Registers the plugin with React Native: createNativeModules supplies a single
 * RNSelphidPluginModule bound to the given context, and no view managers are provided.
 */
package com.reactlibrary.selphid;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNSelphidPluginPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Each call creates a fresh module, which registers its own activity listener in its
        // constructor.
        return Arrays.asList(new NativeModule[]{new RNSelphidPluginModule(reactApplicationContext)});
    }

}
