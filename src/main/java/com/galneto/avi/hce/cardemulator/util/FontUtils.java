/*
 * Loads typefaces from the assets fonts folder and keeps up to twelve of them in one shared LRU
 * cache. updateTypeFace reads only that cache, so load must run first for a name.
 */
package com.galneto.avi.hce.cardemulator.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.LruCache;
import android.widget.TextView;

/**
 * Manage typefaces
 */
public class FontUtils {

    private static final LruCache<String, Typeface> CACHE = new LruCache<>(12);

    /**
     * Load the given font
     */
    public static Typeface load(final Context ctx, final String typefaceName) {
        Typeface typeface = CACHE.get(typefaceName);
        if (typeface == null) {
            // The name is placed into a fixed file pattern, so "Bold" becomes
            // fonts/Aller_Std_Bold.ttf.
            typeface = Typeface.createFromAsset(ctx.getAssets(), String.format("fonts/Aller_Std_%s.ttf", typefaceName));
            CACHE.put(typefaceName, typeface);
        }
        return typeface;
    }


    /**
     * Set the given typeface on the given text view
     */
    public static void updateTypeFace(final String typefaceName, final TextView v) {
        final Typeface typeface = CACHE.get(typefaceName);
        // Does nothing if this name was never loaded or has since been evicted from the cache.
        if (typeface != null) {
            v.setTypeface(typeface);
            v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
