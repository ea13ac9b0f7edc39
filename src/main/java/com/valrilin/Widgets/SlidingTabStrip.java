/*
 * A LinearLayout holding the tab views, which draws a colored bar along its bottom under the
 * selected tab. SlidingTabLayout supplies the pager position and drag offset, and onDraw blends
 * the bar's edges between the selected tab and the next one by that offset.
 */
package com.valrilin.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views of a SlidingTabLayout. It draws the indicator under the selected tab, and
 * moves it along while the pager is dragged between two pages.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int INDICATOR_HEIGHT_DP = 3;

    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    /**
     * The indicator is white until colors are set; the color is picked by tab position modulo the
     * array length.
     */
    private int[] mIndicatorColors = {0xFFFFFFFF};
    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default; without this call, the indicator would never be
        // drawn.
        setWillNotDraw(false);
        mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The position can be past the last child, for example before the tabs are built, and then
        // nothing is drawn.
        if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) return;
        View selected = getChildAt(mSelectedPosition);
        int left = selected.getLeft();
        int right = selected.getRight();
        // The last tab has no next tab to blend toward, so its bar keeps the tab's own edges.
        if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
            View next = getChildAt(mSelectedPosition + 1);
            // For example, with offset 0.25, a left edge of 0 and a next left edge of 200, the bar
            // starts at 0.25×200 + 0.75×0 = 50.
            left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
            right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
        }
        // For example, with two colors, tab 3 uses colors[1].
        mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
        // The bar is 3 dp tall and touches the strip's bottom edge.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
