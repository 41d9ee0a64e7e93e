package com.galneto.avi.hce.cardemulator.util;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Animations shared by the screens.
 */
public class AnimUtils {

    /**
     * Shows the view with a circular reveal from its centre. The view must be attached.
     */
    public static void reveal(final View view) {
        final int cx = view.getWidth() / 2;
        final int cy = view.getHeight() / 2;
        // The radius reaches the corners, so the whole view is shown at the end.
        final float radius = (float) Math.hypot(cx, cy);
        final Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, radius);
        view.setVisibility(View.VISIBLE);
        animator.start();
    }
}
