/*
 * Tells an enclosing pull-to-refresh layout which way the list may be dragged: down only when the
 * first row sits fully at the top, up only when the last row is fully on screen, and both ways
 * when the adapter is empty.
 */
package com.zallenix.bluetoothmeter.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView：在列表顶部可下拉，在列表底部可上拉
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
    }

    @Override
    public boolean canPullUp() {
        if (getCount() == 0) {
            return true;
        }
        // Child indexes count from the first visible row, so the last visible position minus the
        // first gives the last child; with rows 5 to 9 shown, that is child 4.
        View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        return getLastVisiblePosition() == getCount() - 1 && last != null
                && last.getBottom() <= getMeasuredHeight();
    }
}
