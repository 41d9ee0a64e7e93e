package com.galneto.avi.hce.cardemulator.layout.shading;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Shades a fold before and after it is drawn.
 */
public interface FoldShading {
    /**
     * Called on the same canvas and bounds before and after one fold is drawn.
     */
    void onPreDraw(Canvas canvas, Rect bounds, float position, int sequenceNumber);
    void onPostDraw(Canvas canvas, Rect bounds, float position, int sequenceNumber);
}
