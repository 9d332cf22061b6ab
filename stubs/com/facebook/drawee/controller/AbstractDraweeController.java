/*
 * Stand-in for Fresco's drawee (a native image pipeline): a controller that only holds the image's
 * address.
 */
package com.facebook.drawee.controller;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class AbstractDraweeController implements DraweeController {

    private final Uri uri;

    public AbstractDraweeController(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
