package com.galneto.avi.hce.cardemulator.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galneto.avi.hce.cardemulator.layout.shading.FoldShading;

/**
 * Unfolds a details view out of a cover view and folds it back. While it moves, the details view is
 * drawn as two folds, the upper and lower half, turning about their shared middle line, and each
 * fold is shaded through the FoldShading.
 */
public class UnfoldableView extends FrameLayout {

    private static final long DURATION = 500;

    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private FoldShading foldShading;
    private SimpleFoldingListener foldingListener = new SimpleFoldingListener();
    private ValueAnimator animator;
    private View coverView;
    private View detailsView;
    /**
     * 0 is folded onto the cover, 1 is fully unfolded.
     */
    private float progress;
    private boolean unfolded;

    /**
     * Receives the four folding events; override only the ones needed.
     */
    public static class SimpleFoldingListener {
        public void onUnfolding(UnfoldableView unfoldableView) {
        }

        public void onUnfolded(UnfoldableView unfoldableView) {
        }

        public void onFoldingBack(UnfoldableView unfoldableView) {
        }

        public void onFoldedBack(UnfoldableView unfoldableView) {
        }
    }

    public UnfoldableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFoldShading(FoldShading foldShading) {
        this.foldShading = foldShading;
    }

    public void setOnFoldingListener(SimpleFoldingListener listener) {
        this.foldingListener = listener;
    }

    /**
     * True from the start of unfold until the start of foldBack.
     */
    public boolean isUnfolded() {
        return unfolded;
    }

    public void unfold(View coverView, View detailsView) {
        if (unfolded) {
            return;
        }
        unfolded = true;
        this.coverView = coverView;
        this.detailsView = detailsView;
        foldingListener.onUnfolding(this);
        animateTo(1f);
    }

    /**
     * Does nothing when already folded, so closing twice is harmless.
     */
    public void foldBack() {
        if (!unfolded) {
            return;
        }
        unfolded = false;
        foldingListener.onFoldingBack(this);
        animateTo(0f);
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        final ValueAnimator current = ValueAnimator.ofFloat(progress, target);
        animator = current;
        current.setDuration(DURATION);
        current.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        current.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animation was replaced by one going the other way, which reports.
                if (animator != current) {
                    return;
                }
                animator = null;
                progress = target;
                invalidate();
                if (target == 1f) {
                    foldingListener.onUnfolded(UnfoldableView.this);
                } else {
                    foldingListener.onFoldedBack(UnfoldableView.this);
                }
            }
        });
        current.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (animator == null || detailsView == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // The details are drawn into a rectangle growing from the cover to their own place.
        final Rect from = boundsOf(coverView);
        final Rect to = boundsOf(detailsView);
        final Rect whole = new Rect(
                Math.round(from.left + (to.left - from.left) * progress),
                Math.round(from.top + (to.top - from.top) * progress),
                Math.round(from.right + (to.right - from.right) * progress),
                Math.round(from.bottom + (to.bottom - from.bottom) * progress));
        final int middle = whole.centerY();
        final float angle = 90f * (1f - progress);
        drawFold(canvas, whole, new Rect(whole.left, whole.top, whole.right, middle), angle, 0);
        drawFold(canvas, whole, new Rect(whole.left, middle, whole.right, whole.bottom), -angle, 1);
    }

    /**
     * Draws the part of the details inside half, turned by angle degrees about the middle line.
     */
    private void drawFold(Canvas canvas, Rect whole, Rect half, float angle, int sequenceNumber) {
        if (whole.width() <= 0 || whole.height() <= 0) {
            return;
        }
        camera.save();
        camera.rotateX(angle);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-whole.centerX(), -whole.centerY());
        matrix.postTranslate(whole.centerX(), whole.centerY());

        canvas.save();
        canvas.concat(matrix);
        canvas.clipRect(half);
        final float position = Math.abs(angle) / 90f;
        if (foldShading != null) {
            foldShading.onPreDraw(canvas, half, position, sequenceNumber);
        }
        canvas.save();
        canvas.translate(whole.left, whole.top);
        canvas.scale((float) whole.width() / Math.max(1, detailsView.getWidth()),
                (float) whole.height() / Math.max(1, detailsView.getHeight()));
        detailsView.draw(canvas);
        canvas.restore();
        if (foldShading != null) {
            foldShading.onPostDraw(canvas, half, position, sequenceNumber);
        }
        canvas.restore();
    }

    /**
     * The view's rectangle in this view's coordinates.
     */
    private Rect boundsOf(View view) {
        final int[] own = new int[2];
        final int[] other = new int[2];
        getLocationInWindow(own);
        view.getLocationInWindow(other);
        final int left = other[0] - own[0];
        final int top = other[1] - own[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
