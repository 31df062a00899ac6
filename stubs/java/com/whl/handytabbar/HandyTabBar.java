// Stand-in for HandyTabBar (not served by any registry): a scrolling row of tabs for a ViewPager.
package com.whl.handytabbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.whl.handytabbar.tablayout.BaseTabLayout;

/**
 * One tab per page of the pager. Tapping a tab shows its page; whenever the page changes each tab
 * is told whether it is selected, the selected tab is scrolled into view and, if the style asks,
 * underlined.
 */
public class HandyTabBar extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mPager;
    private BaseTabLayout mTabLayout;
    private TabBarStyle mStyle;
    private int mSelected;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public HandyTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attachToViewPager(final ViewPager pager, BaseTabLayout tabLayout, TabBarStyle style) {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        mTabLayout = tabLayout;
        mStyle = style;
        mIndicatorPaint.setColor(style.getIndicatorColor());
        mTabsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab = tabLayout.createView(inflater, i, mTabsContainer, adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab);
        }
        pager.addOnPageChangeListener(mPageListener);
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabLayout.onTabState(mTabsContainer.getChildAt(i), i == position, i);
        }
        final View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // After layout, so that a newly added tab has its position.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mTabsContainer.getChildAt(mSelected);
        if (mStyle == null || !mStyle.isDrawIndicator() || tab == null) {
            return;
        }
        // The canvas is in content coordinates, so the scroll offset is already applied.
        int left = mTabsContainer.getLeft() + tab.getLeft();
        int right = mTabsContainer.getLeft() + tab.getRight();
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, bottom - mStyle.getIndicatorHeight(), right, bottom, mIndicatorPaint);
    }
}
