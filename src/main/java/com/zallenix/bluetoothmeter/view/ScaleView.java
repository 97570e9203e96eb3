/*
 * A small scale label: a fixed gray mark on top with a text line centered below it, where setText
 * shows an integer value.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 进度条下方的刻度：一条短竖线，下面是刻度值
 */
public class ScaleView extends LinearLayout {

    private final TextView mText;

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        View mark = new View(context);
        mark.setBackgroundColor(Color.GRAY);
        // The mark is 1dp wide and 6dp tall, converted with the display density.
        addView(mark, new LayoutParams((int) density, (int) (6 * density)));
        mText = new TextView(context);
        mText.setTextSize(10);
        mText.setTextColor(Color.DKGRAY);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(int value) {
        mText.setText(String.valueOf(value));
    }
}
