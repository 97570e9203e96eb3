/*
 * A TextView that always reports itself as focused, so a single-line marquee keeps scrolling even
 * when another view holds real focus.
 */
package com.zallenix.bluetoothmeter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯文字：一直当作获得焦点，单行文字超长时持续滚动
 */
public class MarqueeText extends TextView {

    public MarqueeText(Context context) {
        super(context);
    }

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Returning true here is what keeps the marquee running; the view's actual focus state is
        // ignored.
        return true;
    }
}
