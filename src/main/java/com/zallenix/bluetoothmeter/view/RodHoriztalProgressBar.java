/*
 * A horizontal ProgressBar that passes the platform horizontal progress style attribute as its
 * default, so both constructors produce a bar rather than a spinner.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平用量条，刻度（ScaleView）按 getMax() 的比例排在它下方
 */
public class RodHoriztalProgressBar extends ProgressBar {

    public RodHoriztalProgressBar(Context context) {
        this(context, null);
    }

    public RodHoriztalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
