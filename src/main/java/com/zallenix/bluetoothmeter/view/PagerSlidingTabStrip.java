/*
 * Builds a tab row for a ViewPager. setViewPager creates one equal-width TextView per adapter
 * page, wires each tab's click to switch pages, and registers a page listener. Every style setter
 * and every page change goes through updateTabs, which restyles the tabs and invalidates the view.
 * onDraw then paints an underline in the selected color beneath the tab at the pager's current
 * index.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签栏：每页一个标签，点击切换页面，选中的标签下画一条指示线
 */
public class PagerSlidingTabStrip extends LinearLayout {

    private ViewPager mPager;
    private int mTextColor = Color.GRAY;
    private int mSelectedTextColor = Color.BLUE;
    private int mTextSize;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, so this flag must be cleared for the indicator to
        // be drawn at all.
        setWillNotDraw(false);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        // The default size of 14sp is stored in pixels, because updateTabs applies it in px units.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        removeAllViews();
        // The pager must already have an adapter, and the tab count is read from it only here, so
        // later adapter changes show up only if setViewPager is called again.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip equally among all tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // This keeps colors and the indicator in step when the page changes by swiping as well as
        // by tab clicks.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        // The new tabs are styled immediately, so the starting page is highlighted before any page
        // change.
        updateTabs();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabs();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabs();
    }

    /**
     * @param textSize 字号，单位 px
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        updateTabs();
    }

    private void updateTabs() {
        int current = mPager == null ? 0 : mPager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // px is used because mTextSize already holds pixels, both the converted default and
            // setTextSize's argument.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTextColor(i == current ? mSelectedTextColor : mTextColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPager == null || getChildCount() == 0) {
            return;
        }
        // The child index equals the page index because tabs are added in page order; the null
        // check covers a current item with no tab.
        View tab = getChildAt(mPager.getCurrentItem());
        if (tab == null) {
            return;
        }
        mIndicatorPaint.setColor(mSelectedTextColor);
        // The bar spans the selected tab's left and right edges and fills the bottom
        // mIndicatorHeight pixels of the strip.
        canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(),
                mIndicatorPaint);
    }
}
