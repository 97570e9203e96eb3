/*
 * Renders a reading string as a bottom-aligned horizontal row of cells, rebuilding every cell on
 * each setNumber call. Digits before the decimal point get a background from the black icon table
 * and digits after it from the red table. The point itself is a plain black text cell.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.config.AppConstant;

/**
 * 表盘读数：整数位用黑色数字图，小数位用红色数字图，每位一格。
 * The digit is also written on its image, so the reading stays legible over plain placeholder art.
 */
public class NumberView extends LinearLayout {

    public NumberView(Context context) {
        this(context, null);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
    }

    /**
     * @param number 格式化后的读数，如 "000123.4"
     */
    public void setNumber(String number) {
        // Old cells are dropped first, so repeated calls replace the reading instead of appending
        // to it.
        removeAllViews();
        // This flips to true at the first '.', so every later digit uses the red table; for
        // example "000123.4" gives six black cells, the point, then one red cell.
        boolean decimal = false;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(c));
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(16);
            if (c == '.') {
                decimal = true;
                cell.setTextColor(Color.BLACK);
                addView(cell);
                continue;
            }
            // Any character other than '.' is treated as a digit and its offset from '0' indexes
            // the icon tables, so the input must hold only '0' to '9' besides the point.
            int digit = c - '0';
            cell.setTextColor(Color.WHITE);
            cell.setBackgroundResource(decimal ? AppConstant.RED_NUMBER_ICONS[digit] : AppConstant.BLACK_NUMBER_ICONS[digit]);
            // Each digit cell is 18 by 26 dp with 1 dp of margin on each side; the point cell
            // keeps its default wrap-content size.
            LayoutParams params = new LayoutParams((int) (18 * density), (int) (26 * density));
            params.setMargins((int) density, 0, (int) density, 0);
            addView(cell, params);
        }
    }
}
