package com.welbelix.fusionsdk.resource.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets resources found by name on views.
 */
public class ResourceUtils {

    public static void setImageViewSrc(ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
