/*
 * Static helpers for the bridge: encoding a bitmap as Base64 text, loading a bitmap from an app
 * asset or from Base64 text, and asking for camera permission. The two loaders feed the plugin
 * module's test launches, and the permission check runs before the module lists cameras.
 */
package com.reactlibrary.selphid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RNSelphidUtils {

    static String processPicture(Bitmap picture, Bitmap.CompressFormat format, int quality) {
        // Returns null both for a null bitmap and when compress reports failure, so a caller
        // cannot tell the two cases apart.
        if (picture == null) return null;

        ByteArrayOutputStream pictureData = new ByteArrayOutputStream();

        if (picture.compress(format, quality, pictureData)) {

            byte[] code = pictureData.toByteArray();
            // NO_WRAP keeps the output on one line, with no newline characters.
            byte[] output = Base64.encode(code, Base64.NO_WRAP);
            return new String(output);
        }
        return null;
    }


    static Bitmap getBitmapFromAsset(Context context, String filePath) throws IOException {
        AssetManager assetManager = context.getAssets();
        // try-with-resources closes the asset stream even when decoding throws; decodeStream
        // returns null for data it cannot decode.
        try (InputStream istr = assetManager.open(filePath)) {
            return BitmapFactory.decodeStream(istr);
        }
    }

    static Bitmap getBitmapFromBase64(String base64Image) throws IOException {
        // Only the PNG and JPEG data URL prefixes are stripped; any other prefix stays in the
        // string passed to the decoder.
        base64Image = base64Image.replace("data:image/png;base64,", "");
        base64Image = base64Image.replace("data:image/jpeg;base64,", "");
        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static void checkCameraPermissions(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            Log.d("checkCameraPermissions", "No Camera Permissions");
            // The request is asynchronous: this returns at once, and the answer arrives through
            // the activity's permission callback with request code 100. The context must be an
            // Activity for the cast to succeed.
            ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.CAMERA}, 100);
        }
    }
}
