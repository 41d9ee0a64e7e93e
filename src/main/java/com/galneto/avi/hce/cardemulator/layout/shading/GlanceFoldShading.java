package com.galneto.avi.hce.cardemulator.layout.shading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Lays a glance bitmap over each fold, the stronger the further the fold is turned away.
 */
public class GlanceFoldShading implements FoldShading {

    private final BitmapDrawable glance;

    public GlanceFoldShading(Context context, Bitmap glance) {
        this.glance = new BitmapDrawable(context.getResources(), glance);
    }

    @Override
    public void onPreDraw(Canvas canvas, Rect bounds, float position, int sequenceNumber) {
        // The glance goes over the fold, so nothing is drawn beneath it.
    }

    /**
     * The position runs from 0 (flat) to 1 (turned edge-on).
     */
    @Override
    public void onPostDraw(Canvas canvas, Rect bounds, float position, int sequenceNumber) {
        glance.setBounds(bounds);
        glance.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, position))));
        glance.draw(canvas);
    }
}
