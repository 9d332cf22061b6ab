/*
 * Stand-in for Fresco's drawee view (a native image pipeline): a plain ImageView that shows a
 * "res:" address's resource (the first frame of an animation); other addresses show nothing.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DraweeController controller) {
        Uri uri = controller == null ? null : controller.getUri();
        if (uri != null && "res".equals(uri.getScheme()) && uri.getLastPathSegment() != null) {
            setImageResource(Integer.parseInt(uri.getLastPathSegment()));
        } else {
            setImageDrawable(null);
        }
    }
}
