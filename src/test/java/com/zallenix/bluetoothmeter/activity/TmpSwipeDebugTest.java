package com.zallenix.bluetoothmeter.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.App.class)
public class TmpSwipeDebugTest {
    @Test
    public void t() throws Exception {
        InfoActivity info = RecordActivityTest.open(InfoActivity.class, 1, 2, b -> true);
        SwipeRefreshLayout s = info.findViewById(R.id.info_swipe);
        View c = s.getChildAt(s.getChildCount()-1);
        System.out.println("DBG size " + s.getWidth() + "x" + s.getHeight() + " children " + s.getChildCount() + " child " + c + " top " + c.getTop() + " canScroll " + c.canScrollVertically(-1) + " enabled " + s.isEnabled());
        RecordActivityTest.pull(s, 1);
        System.out.println("DBG refreshing " + s.isRefreshing());
        View decor = info.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        StartApp.runUntil(() -> { return false; }, 3);
        System.out.println("DBG refreshing " + s.isRefreshing() + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
