/*
 * Stand-in for Fresco's drawee (a native image pipeline): what a SimpleDraweeView shows.
 */
package com.facebook.drawee.interfaces;

import android.net.Uri;

public interface DraweeController {

    Uri getUri();
}
