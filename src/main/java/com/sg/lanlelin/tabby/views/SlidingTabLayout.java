/*
 * setViewPager builds one TextView per page title inside an inner LinearLayout strip and hooks a
 * listener onto the pager. On each page selection, that listener marks the strip's selected tab
 * before passing the event to the optional outside listener. The strip's onDraw paints the
 * indicator under the selected tab in the colour from the colorizer. setDistributeEvenly must be
 * called before setViewPager, because tab widths are fixed when the tabs are built.
 */
package com.sg.lanlelin.tabby.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs for a ViewPager, one per page title. Tapping a tab shows its page, and
 * a bar under the selected tab is drawn in the colour the TabColorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int TAB_PADDING_DP = 12;
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private TabColorizer mTabColorizer;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width, so equal weights can spread a few
        // tabs across the whole row.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while setViewPager builds the tabs; changing it later does not resize existing
        // tabs.
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        // Redraws the strip so the indicator takes the new colour at once.
        mTabStrip.invalidate();
    }

    /**
     * Page changes of the pager are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        // Every call adds a further listener to the given pager. The indicator moves only on page
        // selection, not while the pager is being dragged.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Updates the strip before forwarding, so the outside listener already sees the
                // new tab marked as selected.
                mTabStrip.select(position);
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
        });

        PagerAdapter adapter = viewPager.getAdapter();
        // Converts dp to pixels; at density 2.0, 12 dp becomes 24 px.
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // A final copy is needed for the click listener to capture this tab's index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Even distribution uses width 0 with weight 1, so every tab gets an equal share of
            // the strip; otherwise each tab is as wide as its text.
            mTabStrip.addView(tab, mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Marks the pager's current page at once, so the indicator is correct before any page
        // change.
        mTabStrip.select(viewPager.getCurrentItem());
    }

    /**
     * Holds the tab views and draws the indicator under the selected one.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private int mSelectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator would never be
            // painted.
            setWillNotDraw(false);
        }

        void select(int position) {
            mSelectedPosition = position;
            for (int i = 0; i < getChildCount(); i++) {
                // Marks exactly one child as selected, so state-based tab styling can follow.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt returns null for an index with no tab, and then nothing is drawn.
            View selectedTab = getChildAt(mSelectedPosition);
            if (selectedTab != null && mTabColorizer != null) {
                mIndicatorPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
                // The bar spans the selected tab's left and right edges at the bottom of the
                // strip; at density 2.0 it is 6 px tall.
                float height = INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density;
                canvas.drawRect(selectedTab.getLeft(), getHeight() - height, selectedTab.getRight(), getHeight(), mIndicatorPaint);
            }
        }
    }
}
