/*
 * A horizontal ruler that maps finger drags to an integer from 0 to mMaxValue, at one unit per
 * 10dp. Each move is measured from the ACTION_DOWN position and value, so rounding never drifts
 * across moves. onDraw draws only the ticks that fit around the centered value. Listeners hear the
 * start, each change and the end of a drag.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 刻度尺：中线对准当前值，左右拖动改变数值（0 ~ 最大值，整数）
 */
public class RulerView extends View {

    public interface OnRulerViewScrollListener {
        void onScrollingStarted(RulerView rulerView);

        /**
         * Both values are integers delivered boxed as Object.
         */
        void onChanged(RulerView rulerView, Object oldValue, Object newValue);

        void onScrollingFinished(RulerView rulerView);
    }

    private int mMaxValue = 1000;
    private int mCurrentValue;
    private OnRulerViewScrollListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mUnitWidth;
    /**
     * The finger x and value at ACTION_DOWN; each move is computed from these, not from the
     * previous move.
     */
    private float mDownX;
    private int mDownValue;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 每个刻度 10dp
        mUnitWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * Neither this setter nor setCurrentValue clamps the value or notifies the listener; only
     * drags are clamped to the range 0 to max.
     */
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue;
        invalidate();
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    public void setScrollingListener(OnRulerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 不让 ViewPager 抢走横向拖动
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mDownX = event.getX();
                mDownValue = mCurrentValue;
                if (mListener != null) {
                    mListener.onScrollingStarted(this);
                }
                // Returning true on down is what lets the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // 手指左移，数值变大
                int value = mDownValue + Math.round((mDownX - event.getX()) / mUnitWidth);
                // Clamps the result to the range 0 to mMaxValue.
                value = Math.max(0, Math.min(mMaxValue, value));
                // The listener fires only when the integer actually changes, not on every move
                // event.
                if (value != mCurrentValue) {
                    int oldValue = mCurrentValue;
                    mCurrentValue = value;
                    invalidate();
                    if (mListener != null) {
                        mListener.onChanged(this, oldValue, value);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A finish is reported on cancel too, so a drag taken over by a parent still
                // reports its end.
                if (mListener != null) {
                    mListener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float center = getWidth() / 2f;
        int height = getHeight();
        // This is the number of units from the center to either edge, plus one so ticks partly off
        // the edge are still drawn; a 600px width with 20px units gives 300 / 20 + 1 = 16.
        int half = (int) (center / mUnitWidth) + 1;
        mPaint.setColor(Color.GRAY);
        // The range is clipped to 0 through mMaxValue, so no ticks appear beyond the ends.
        for (int v = Math.max(0, mCurrentValue - half); v <= Math.min(mMaxValue, mCurrentValue + half); v++) {
            float x = center + (v - mCurrentValue) * mUnitWidth;
            // Every tenth value gets a half-height tick and a label; all other values get a
            // quarter-height tick.
            float tick = v % 10 == 0 ? height / 2f : height / 4f;
            canvas.drawLine(x, 0, x, tick, mPaint);
            if (v % 10 == 0) {
                // The baseline is raised by the descent so the label's lower strokes stay inside
                // the bottom edge.
                canvas.drawText(String.valueOf(v), x, height - mPaint.descent(), mPaint);
            }
        }
        mPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        // The 4px center pointer is drawn last, over the ticks, to two thirds of the height.
        canvas.drawRect(center - 2, 0, center + 2, height * 2 / 3f, mPaint);
    }
}
