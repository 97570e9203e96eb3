/*
 * A ListView that measures to the height of all its items, for use inside a ScrollView.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 在 ScrollView 中按全部内容的高度显示的 ListView
 */
public class WrapContentListView extends ListView {

    public WrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with the largest size a MeasureSpec can hold makes the list measure
        // every item instead of a single item's height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
