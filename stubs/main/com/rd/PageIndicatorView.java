/*
 * Stand-in for com.rd.PageIndicatorView (the page-indicator library is not served by any registry):
 * a row of dots, one per page, the selected page's dot filled.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mCount;
    private int mSelected;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View here; unlike the library's view, which reads its own piv_
     * attributes, radius, spacing and colors are fixed.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelected = position;
                invalidate();
            }
        });
        mSelected = pager.getCurrentItem();
        if (pager.getAdapter() != null) {
            setCount(pager.getAdapter().getCount());
        }
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int step = (int) (16 * mDensity);
        setMeasuredDimension(resolveSize(Math.max(mCount, 1) * step, widthMeasureSpec),
                resolveSize(step, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = 16 * mDensity;
        float left = (getWidth() - mCount * step) / 2;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mSelected ? Color.rgb(0x1E, 0x88, 0xE5) : Color.LTGRAY);
            canvas.drawCircle(left + step * i + step / 2, getHeight() / 2f, 4 * mDensity, mPaint);
        }
    }
}
