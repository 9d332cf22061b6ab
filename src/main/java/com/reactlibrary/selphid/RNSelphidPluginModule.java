/*
 * Exposes capture, test, camera-listing, version and licence-tokenising calls to React Native, and
 * runs the capture widget as an activity started for result. Each of the three capture entry
 * points stores its promise in mResultPromise, applies image options through checkImageParameters
 * and hands off to launchWidgetCapture. That promise is settled later by the activity listener
 * when the widget returns, or at once if the launch fails. Image format and quality live in static
 * fields that are written at launch and read when the result arrives, so every instance shares
 * them. The other calls settle their own promise before returning.
 */
package com.reactlibrary.selphid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.zaldedor.fphiselphidwidgetcore.WidgetPersistentData;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDConfiguration;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;
import com.zaldedor.selphid.Widget;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bridge module that launches the capture widget from JavaScript. A single promise field serves
 * the capture methods, so each capture call replaces the promise stored by the call before it.
 */
public class RNSelphidPluginModule extends ReactContextBaseJavaModule {

    /**
     * Error code passed to every reject call in this module.
     */
    private static final String NATIVE_RESULT_ERROR = "8203";
    /**
     * Request code for startActivityForResult; onActivityResult acts only on results that carry
     * this code.
     */
    private static final int SELPHID_PLUGIN_OPERATION = 29100;

    private Promise mResultPromise;
    private final ReactApplicationContext reactContext;

    /**
     * Static, so the values set by the most recent launch are the ones used to encode the result;
     * 95 and JPEG are also the fallbacks in checkImageParameters.
     */
    private static int imageQuality = 95;
    private static String compressFormat = "JPEG";

    public RNSelphidPluginModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registered when the module is built so that results from the widget activity reach
        // mActivityEventListener.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "RNSelphidPluginModule";
    }

    @ReactMethod
    public void startCapture(String bundle, String initialMessageType, String showProgress, String showStatus, ReadableMap cameraID, Promise promise) {
        try {
            // Stored before launching because launchWidgetCapture and the result listener settle
            // the promise through the field, not through the parameter.
            mResultPromise = promise;
            launchWidgetCapture(bundle, initialMessageType, showProgress, showStatus, cameraID);
        } catch (Exception error) {
            mResultPromise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }

    @ReactMethod
    public void startTest(String bundle, String initialMessageType, String showProgress, String showStatus, ReadableMap cameraID, String imageAssetPath, Promise promise) {
        try {
            mResultPromise = promise;
            Bitmap bitmap = RNSelphidUtils.getBitmapFromAsset(reactContext, imageAssetPath);
            WidgetPersistentData data = WidgetPersistentData.getInstance();
            // The test bitmap is set on the shared WidgetPersistentData singleton before the
            // widget is launched.
            data.setTestingImage(bitmap);
            launchWidgetCapture(bundle, initialMessageType, showProgress, showStatus, cameraID);
        } catch (Exception error) {
            // launchWidgetCapture catches its own exceptions, so this mainly sees an IOException
            // from opening the asset.
            mResultPromise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }


    @ReactMethod
    public void startTestBase64(String bundle, String initialMessageType, String showProgress, String showStatus, ReadableMap cameraID, String base64Image, Promise promise) {
        try {
            mResultPromise = promise;
            // Accepts raw Base64 or a PNG or JPEG data URL, since getBitmapFromBase64 strips those
            // two prefixes.
            Bitmap bitmap = RNSelphidUtils.getBitmapFromBase64(base64Image);
            WidgetPersistentData data = WidgetPersistentData.getInstance();
            data.setTestingImage(bitmap);
            launchWidgetCapture(bundle, initialMessageType, showProgress, showStatus, cameraID);
        } catch (Exception error) {
            mResultPromise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }

    @ReactMethod
    public void getDeviceCameras(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            // This may only request permission; it does not wait for the user's answer before the
            // camera list is read.
            RNSelphidUtils.checkCameraPermissions(activity);

            WidgetSelphIDConfiguration configuration = new WidgetSelphIDConfiguration();
            ArrayList<String> result = configuration.getDeviceCameras();
            // Resolves with the list's string form, e.g. two cameras give "[a, b]", not a
            // JavaScript array.
            promise.resolve(result.toString());
        } catch (Exception error) {
            promise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }

    @ReactMethod
    public void getVersion(Promise promise) {
        try {
            WritableMap map = new WritableNativeMap();
            String version = WidgetSelphIDConfiguration.getWidgetVersion();
            // The resolved object has a single key, version.
            map.putString("version", version);
            promise.resolve(map);
        } catch (Exception error) {
            promise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }

    @ReactMethod
    public void tokenize(String licence, Promise promise) {
        try {
            WidgetSelphIDConfiguration Config = new WidgetSelphIDConfiguration();
            String tokenized = Config.tokenize(licence);
            promise.resolve(tokenized);
        } catch (Exception error) {
            promise.reject(NATIVE_RESULT_ERROR, error.getMessage());
        }
    }

    private void launchWidgetCapture(String bundle, String initialMessageType, String showProgress, String showStatus, ReadableMap cameraID) {
        try {
            Activity activity = getCurrentActivity();
            // Runs before the activity check, so compressFormat and imageQuality are updated even
            // when the launch then fails.
            checkImageParameters(cameraID);
            if (activity != null) {
                Intent intent = new Intent(activity, Widget.class);
                // The configuration built from the JavaScript arguments travels to the widget as
                // the "configuration" extra.
                intent.putExtra("configuration", RNSelphidConfiguration.createWidgetConfiguration(bundle, initialMessageType, showProgress, showStatus, cameraID, getCurrentActivity(), reactContext));
                activity.startActivityForResult(intent, SELPHID_PLUGIN_OPERATION);
            } else {
                System.err.println("Error: Problem getting the current activity.");
                // Without an activity no widget starts and no result callback comes, so the
                // promise has to be rejected here or it would never settle.
                mResultPromise.reject(NATIVE_RESULT_ERROR, "Error: Problem getting the current activity.");
            }
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            mResultPromise.reject(NATIVE_RESULT_ERROR, e.getMessage());
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Results with other request codes fall through without touching mResultPromise.
            switch (requestCode) {
                case SELPHID_PLUGIN_OPERATION:
                    try {
                        // A null intent makes this throw, and the catch below rejects the promise.
                        WidgetSelphIDResult result = intent.getParcelableExtra("result");

                        if (result != null) {
                            // Images are encoded with the format and quality stored by the last
                            // checkImageParameters call.
                            RNSelphidOutputBundle outputBundle = new RNSelphidOutputBundle(result, compressFormat, imageQuality);
                            mResultPromise.resolve(outputBundle.ReturnOutputJSON(result.getCaptureProgress()));
                        } else {
                            mResultPromise.reject(NATIVE_RESULT_ERROR, "Error: Widget result is null.");
                        }
                    } catch (Exception error) {
                        mResultPromise.reject(NATIVE_RESULT_ERROR, error.getMessage());
                    }
                    break;
            }
        }
    };

    private void checkImageParameters(ReadableMap cameraID) {
        try {
            // The image options come in the same map as the camera settings; if this throws, e.g.
            // on a null map, the previous static values stay in place.
            JSONObject params = new JSONObject(cameraID.toHashMap());

            compressFormat = params.optString("compressFormat", "JPEG");
            imageQuality = params.optInt("imageQuality", 95);

            // Example: 80 logs the warning and is kept, 0 is kept without a warning, and 150 is
            // reset to 95 below.
            if (imageQuality > 0 && imageQuality < 90) {
                Log.w("Warning", "imageQuality selection not recommended");
            }
            // Out-of-range values fall back to the default quality
            if (imageQuality < 0 || imageQuality > 100) {
                imageQuality = 95;
            }
        } catch (Exception e) {
            // Errors are only printed, so a bad options map does not stop the launch.
            System.err.println("Exception: " + e.getMessage());
        }
    }
}
