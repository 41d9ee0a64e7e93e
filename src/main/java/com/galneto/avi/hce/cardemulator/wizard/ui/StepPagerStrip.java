/*
 * Draws one bar per wizard page across the view's width, in galneto_orange for the current page
 * and button_disabled for the others. setPageCount and setCurrentPage only store the value and
 * redraw.
 */
package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.galneto.avi.hce.cardemulator.R;

/**
 * A row of bars, one for each page of the wizard; the bar of the current page is highlighted.
 */
public class StepPagerStrip extends View {
    private final Paint mPaint = new Paint();
    private int mPageCount;
    private int mCurrentPage;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pages nothing is drawn, and the width is never divided by zero.
        if (mPageCount == 0) {
            return;
        }

        float tabWidth = (float) getWidth() / mPageCount;
        // Each bar is inset by half the view height at both ends, so neighbouring bars are one
        // full height apart; for example, width 300, height 4 and 3 pages give tabWidth 100 and
        // gap 2, so the first bar runs from 2 to 98.
        float gap = getHeight() / 2f;
        for (int i = 0; i < mPageCount; i++) {
            mPaint.setColor(ContextCompat.getColor(getContext(),
                    i == mCurrentPage ? R.color.galneto_orange : R.color.button_disabled));
            canvas.drawRect(i * tabWidth + gap, 0, (i + 1) * tabWidth - gap, getHeight(), mPaint);
        }
    }
}
