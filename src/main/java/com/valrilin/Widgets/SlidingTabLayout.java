/*
 * A horizontally scrolling row of text tabs, one for each page of a ViewPager. setViewPager
 * rebuilds the tabs inside a SlidingTabStrip and installs its own page listener on the pager. That
 * listener moves the strip's indicator, scrolls the selected tab into view and tells the
 * onTabScrolled callback, then passes every pager event on to the listener given to
 * setOnPageChangeListener. setDistributeEvenly and setOnTabScrolled take effect on the first build
 * only if they are called before setViewPager, which reads them while it builds the tabs and
 * reports the first selection.
 */
package com.valrilin.Widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row under the toolbar: a tab per page title of the ViewPager it is given. Tapping a tab
 * selects its page; the pager's events move the indicator and are passed on to the listener set
 * with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Told which tab is selected, with the strip that holds the tab views.
     */
    public interface onTabScrolled {
        /**
         * Called once for the first selection in setViewPager, then again for each page selected
         * afterwards.
         */
        void onTabSelected(SlidingTabStrip tabStrip, int pos);
    }

    /**
     * Converted to pixels with the screen density when each tab is built.
     */
    private static final int TAB_PADDING_DP = 16;

    private final SlidingTabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private onTabScrolled mOnTabScrolled;
    /**
     * When true, every tab gets width 0 and weight 1, so all tabs share the row equally; when
     * false, each tab wraps its text.
     */
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width, so weighted tabs fill the row even
        // when they would be narrower than the screen.
        setFillViewport(true);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setOnTabScrolled(onTabScrolled onTabScrolled) {
        mOnTabScrolled = onTabScrolled;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared even when null is passed, which leaves an empty row.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) return;
        // This replaces any listener set on the pager directly, so other code keeps hearing page
        // events only through setOnPageChangeListener.
        viewPager.setOnPageChangeListener(new InternalViewPagerListener());

        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have its adapter, because the tab count and titles are read from
        // it here.
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the index, for the click listener below to capture.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // For example, at density 2.0 the 16 dp padding becomes 32 px on each side.
            int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            LinearLayout.LayoutParams params = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the page makes the pager call onPageSelected, which moves the
                    // indicator through selectTab.
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, params);
        }
        // Marks the pager's current page, so the indicator is right before any page change
        // happens.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        // An offset of 0 puts the indicator exactly under this tab.
        mTabStrip.onViewPagerPageChanged(position, 0f);
        if (mOnTabScrolled != null) mOnTabScrolled.onTabSelected(mTabStrip, position);
        View tab = mTabStrip.getChildAt(position);
        // Scrolls until the tab's left edge meets the view's left edge; a position with no tab is
        // skipped.
        if (tab != null) smoothScrollTo(tab.getLeft(), 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The fractional offset lets the indicator follow the drag between two tabs.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The tab row is updated first; the outside listener hears the event after it.
            selectTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
