/*
 * Drives the records screen through the app's UI in Robolectric. open() loads the phone's meters
 * and builds MainActivity. It then selects a meter page, waits until that page's bean passes the
 * caller's check, taps a function button and builds the activity the tap started from the tap's
 * own intent. trade() appends entries to the server state the screen loads from, pull() feeds drag
 * gestures to the pull-to-refresh view, and row() reads one field of a laid-out list row. The
 * first test pages through records and then refreshes; the second checks the screen's failure
 * state.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.standin.BleStandIn;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class RecordActivityTest {

    /**
     * Runs once, after every test of the class has finished.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /** The meters' BLE stand-ins of the last {@link #open}. */
    static BleStandIn.Meter[] meters;

    /** The main screen's page, once its meter is ready, then a function button (1: records, 2: info). */
    static <T extends Activity> T open(Class<T> screen, int page, int button, Predicate<XmlDeviceBean> ready)
            throws InterruptedException {
        meters = StartApp.phone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.device_viewpager);
        assertTrue(StartApp.settle());
        // Switching with smooth scroll off makes the page current at once, before the wait below.
        pager.setCurrentItem(page, false);
        XmlDeviceBean bean = ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(page).getDeviceBean();
        // The predicate is polled for up to 10 seconds; callers pass b -> true when any state of
        // the meter will do.
        assertTrue(StartApp.runUntil(() -> ready.test(bean), 10));
        shadowOf((GridView) main.findViewById(R.id.device_btn_layout)).performItemClick(button);
        // getNextStartedActivity returns the intent the button click started, so the new screen is
        // built with the same extras the app passed.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A finger drawn down (dy > 0) or up across the view, three head heights far. */
    static void pull(View view, int sign) {
        // Example at density 1 with sign -1: dy is -300 and y starts at 300, so the ten moves step
        // 30 pixels each up to 0; with sign 1 the finger goes from 0 to 300. Moves are 10 ms apart
        // and the up event comes at 110 ms.
        float dy = sign * 300 * view.getResources().getDisplayMetrics().density;
        float y = sign > 0 ? 0 : -dy;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    private static void trade(int day) {
        JsonArray trades = StartApp.server.state().getAsJsonArray("trades");
        // The day fills the coding, the day of the log time and useBalance, so day 11 gives coding
        // T11 and a balance use of 11, which the first row shows as "11.00元".
        trades.add(JsonParser.parseString(String.format("{\"coding\":\"T%d\",\"hardwareID\":\"20190000000001\","
                + "\"logDate\":\"2024-05-%02d 10:00:00\",\"payType\":2,\"payAmount\":0,\"useBalance\":%d,"
                + "\"platform\":\"3\",\"paid\":true,\"written\":true}", day, day, day)));
    }

    private static String row(ListView list, int i, int id) {
        // getChildAt counts only rows currently laid out, not adapter positions, so callers scroll
        // first and index from the visible rows.
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void firstPageThenLoadMoreAppendsSecondThenRefreshStartsOver() throws Exception {
        // Eleven entries, one more than the first page of ten that the count check below expects.
        for (int day = 1; day <= 11; day++) {
            trade(day);
        }
        RecordActivity records = open(RecordActivity.class, 0, 1, b -> true);
        ListView list = records.findViewById(R.id.record_lv);
        View refresh = records.findViewById(R.id.record_pull_refresh);
        assertTrue(StartApp.runUntil(() -> refresh.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 10));
        assertEquals(10, list.getCount());
        // Newest entry first: day 11 leads the first page.
        assertEquals("2024-05-11 10:00:00", row(list, 0, R.id.item_detail_time));
        assertEquals("余额支付", row(list, 0, R.id.item_detail_type));
        assertEquals("11.00元", row(list, 0, R.id.item_detail_use_balance));
        assertEquals("交易平台：手机APP", row(list, 0, R.id.item_detail_platform));

        // Brings the last loaded row into view, so the upward pull happens at the list's end and
        // asks for the next page.
        list.setSelection(9);
        StartApp.runUntil(() -> list.getLastVisiblePosition() == 9, 2);
        StartApp.server.expireKeys(); // the key runs out before the next page is asked for
        pull(refresh, -1);
        // The count reaches 12 rather than 11, and the last row's log time is one trade() never
        // produces, so the server state already held other entries.
        assertTrue(StartApp.runUntil(() -> list.getCount() == 12, 10));
        list.setSelection(11);
        StartApp.runUntil(() -> list.getLastVisiblePosition() == 11, 2);
        assertEquals("2024-04-01 10:00:00", row(list, list.getChildCount() - 1, R.id.item_detail_time));

        // A newer entry, day 12, that only a fresh first page can show.
        trade(12);
        // The predicate is never true, so this only lets two seconds pass.
        StartApp.runUntil(() -> false, 2); // the foot shows "加载成功" a while before the next pull
        list.setSelection(0);
        StartApp.runUntil(() -> list.getFirstVisiblePosition() == 0, 2);
        // A downward pull at the top reloads from the first page, so the count returns to 10 with
        // day 12 first.
        pull(refresh, 1);
        assertTrue(StartApp.runUntil(() -> list.getCount() == 10 && list.getChildCount() > 0
                && "2024-05-12 10:00:00".equals(row(list, 0, R.id.item_detail_time)), 10));
    }

    @Test
    public void serverRefusalShowsFailureAndItsMessage() throws Exception {
        // Opens the records screen for the second meter page; the checks below expect the failure
        // view and its message in place of the list.
        RecordActivity records = open(RecordActivity.class, 1, 1, b -> true);
        TextView text = records.findViewById(R.id.record_load_text);
        assertTrue(StartApp.runUntil(() -> text.getVisibility() == View.VISIBLE, 10));
        assertEquals("暂无购买记录", text.getText().toString());
        assertEquals(View.VISIBLE, records.findViewById(R.id.record_fail).getVisibility());
        // The failure view takes the list's place: the refresh view is hidden while record_fail
        // shows.
        assertEquals(View.INVISIBLE, records.findViewById(R.id.record_pull_refresh).getVisibility());
    }
}
