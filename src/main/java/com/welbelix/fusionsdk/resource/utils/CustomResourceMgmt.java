package com.welbelix.fusionsdk.resource.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Finds the app's resources by name at runtime.
 */
public class CustomResourceMgmt {

    private final Context context;

    private CustomResourceMgmt(Context context) {
        this.context = context;
    }

    /** A manager working with the given context; none is kept, so no activity outlives its use. */
    public static CustomResourceMgmt getInstance(Context context) {
        return new CustomResourceMgmt(context);
    }

    private int getId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getApplicationInfo().packageName);
    }

    /** Inflates the layout of that name, without a parent. */
    public View getLayout(String name) {
        return LayoutInflater.from(context).inflate(getId(name, "layout"), null);
    }

    /** The drawable of that name, taken from mipmap resources when fromMipmap is set. */
    public Drawable getDrawable(String name, boolean fromMipmap) {
        return context.getResources().getDrawable(getId(name, fromMipmap ? "mipmap" : "drawable"), context.getTheme());
    }
}
