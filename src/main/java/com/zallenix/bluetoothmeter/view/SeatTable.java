/*
 * A rows-by-columns grid of rectangles, where a SeatChecker decides which cells exist, which are
 * sold and what text a selected cell shows. setData fixes the grid and cell sizes and clears the
 * selection. A tap on ACTION_UP is mapped to a cell and handled by clickSeat, which toggles it in
 * mSelected, reports checked or unCheck to the checker, and respects mMaxSelected. Nothing is
 * drawn until a checker is set.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间表：rows 行 columns 列的格子，点一下选中，再点取消；已售或无效的格子不能选
 */
public class SeatTable extends View {

    /**
     * The checker is queried for every cell on each draw and for the tapped cell on each tap.
     */
    public interface SeatChecker {
        boolean isValidSeat(int row, int column);

        boolean isSold(int row, int column);

        void checked(int row, int column);

        void unCheck(int row, int column);

        /**
         * 选中格子上显示的文字，每个元素一行；null 则不显示
         */
        String[] checkedSeatTxt(int row, int column);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeatChecker mSeatChecker;
    /**
     * This is the selection cap; the default applies no practical limit.
     */
    private int mMaxSelected = Integer.MAX_VALUE;
    private int mRows, mColumns, mCellWidth, mCellHeight;
    /**
     * 已选格子，值为 row * columns + column
     */
    private final ArrayList<Integer> mSelected = new ArrayList<>();

    public SeatTable(Context context) {
        this(context, null);
    }

    public SeatTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMaxSelected(int maxSelected) {
        mMaxSelected = maxSelected;
    }

    public void setSeatChecker(SeatChecker seatChecker) {
        mSeatChecker = seatChecker;
        invalidate();
    }

    /**
     * This returns the internal list itself, so callers see later toggles and setData clears, and
     * any edits they make change the selection.
     */
    public List<Integer> getSelectedSeat() {
        return mSelected;
    }

    /**
     * @param width 整个表格的宽度（像素），平分给每一列
     */
    public void setData(int rows, int columns, int width) {
        mRows = rows;
        mColumns = columns;
        // Integer division: a 1000px width over 3 columns gives 333px cells with 1px left unused;
        // columns must be nonzero.
        mCellWidth = width / columns;
        // Cells are half as tall as they are wide, so a 333px cell is 166px high.
        mCellHeight = mCellWidth / 2;
        // Keys encode row * columns + column, so they lose meaning when the grid changes and are
        // cleared here.
        mSelected.clear();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height ignores the parent's constraint and is always the full grid height; only the
        // width is resolved against its spec.
        setMeasuredDimension(resolveSize(mColumns * mCellWidth, widthMeasureSpec), mRows * mCellHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSeatChecker == null) {
            return;
        }
        // Each box is inset by a tenth of the cell width on every side, so a 333px cell gets a
        // 33px gap and a 267px-wide box.
        int gap = mCellWidth / 10;
        for (int row = 0; row < mRows; row++) {
            for (int column = 0; column < mColumns; column++) {
                if (!mSeatChecker.isValidSeat(row, column)) {
                    continue;
                }
                boolean checked = mSelected.contains(row * mColumns + column);
                // Sold cells are drawn gray whether or not they are in the selection.
                if (mSeatChecker.isSold(row, column)) {
                    mPaint.setColor(Color.LTGRAY);
                } else {
                    mPaint.setColor(checked ? Color.rgb(0x1E, 0x88, 0xE5) : Color.rgb(0xBB, 0xDE, 0xFB));
                }
                int left = column * mCellWidth + gap, top = row * mCellHeight + gap;
                canvas.drawRect(left, top, left + mCellWidth - 2 * gap, top + mCellHeight - 2 * gap, mPaint);
                // Text is requested only for selected cells; each array entry is drawn as its own
                // line, one text size lower than the one before.
                String[] txt = checked ? mSeatChecker.checkedSeatTxt(row, column) : null;
                if (txt != null) {
                    mPaint.setColor(Color.WHITE);
                    for (int i = 0; i < txt.length; i++) {
                        // left already includes one gap, so left + cellWidth/2 - gap is the center
                        // of the inset box.
                        canvas.drawText(txt[i], left + mCellWidth / 2 - gap,
                                top + (i + 1) * mPaint.getTextSize(), mPaint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN must be consumed for the view to receive the matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // The width check skips taps that arrive before setData has set a cell size.
        if (event.getAction() == MotionEvent.ACTION_UP && mSeatChecker != null && mCellWidth > 0) {
            // Integer division maps the tap to a cell, so a tap in a cell's inset margin still
            // counts as that cell.
            int row = (int) event.getY() / mCellHeight;
            int column = (int) event.getX() / mCellWidth;
            // Taps below or to the right of the grid are ignored, since the measured width can
            // exceed the grid.
            if (row < mRows && column < mColumns) {
                clickSeat(row, column);
            }
            // performClick runs any OnClickListener and the accessibility click event for this
            // tap.
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void clickSeat(int row, int column) {
        if (!mSeatChecker.isValidSeat(row, column) || mSeatChecker.isSold(row, column)) {
            return;
        }
        Integer seat = row * mColumns + column;
        // remove(Object) with the boxed Integer removes by value; passing an int would remove by
        // index instead.
        if (mSelected.remove(seat)) {
            mSeatChecker.unCheck(row, column);
        } else if (mSelected.size() < mMaxSelected) {
            mSelected.add(seat);
            mSeatChecker.checked(row, column);
        }
        invalidate();
    }
}
