/*
 * Robolectric tests of InfoActivity, the screen that shows one saved meter's account, price tiers
 * and readings and refreshes them from the meter over Bluetooth LE. Each test opens the screen
 * through RecordActivityTest.open with a predicate on the loaded bean, so its checks run only
 * after the wanted server data has arrived. The tests read and edit the live JSON state of
 * StartApp.server, adding trades and tiers and changing meter types, and some restore what they
 * change in finally blocks. A refresh is started with swipe and driven by making the BleStandIn
 * meters in RecordActivityTest.meters advertise until the spinner stops.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.standin.BleStandIn;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class InfoActivityTest {

    /**
     * Runs once after all tests of the class have finished, not after each one, so the server and
     * its edited state carry from test to test.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /**
     * Scans the server's meters array for the hardwareID and returns that entry itself, so adding
     * properties to it changes what the server answers; an unknown id fails the test with an
     * AssertionError carrying the id.
     */
    private static JsonObject meter(String id) {
        for (JsonElement e : StartApp.server.state().getAsJsonArray("meters")) {
            if (id.equals(e.getAsJsonObject().get("hardwareID").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Reading {@code row} of the info grid, e.g. 0 for the remaining money. */
    private static String reading(InfoActivity info, int row) {
        GridView grid = info.findViewById(R.id.info_grid);
        // Builds the row with no convertView, so the value comes from the adapter's data as it
        // would be drawn, whatever grid children happen to be laid out.
        return text(grid.getAdapter().getView(row, null, grid), R.id.item_info_value);
    }

    /**
     * A finger pulls the page down. Robolectric ends the spinner's animation without telling the
     * view, so its end, which starts the refresh, is handed on here.
     */
    private static void swipe(InfoActivity info) {
        SwipeRefreshLayout swipe = info.findViewById(R.id.info_swipe);
        RecordActivityTest.pull(swipe, 1);
        // The pull must have put the layout into its refreshing state before the listener is
        // called by hand.
        assertTrue(swipe.isRefreshing());
        // Reads the support library's private mListener field by reflection, so each test that
        // swipes depends on that field keeping its name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void threeTierRows() throws Exception {
        // Waits until the bean carries water prices, since the tier rows are filled from them.
        InfoActivity info = RecordActivityTest.open(InfoActivity.class, 0, 2, b -> b.getWaterPrice() != null);
        View screen = info.getWindow().getDecorView();
        assertEquals("20190000000001", text(screen, R.id.info_meter_number));
        assertEquals("阳光小区1栋101", text(screen, R.id.info_address));
        assertEquals("开户日期：2019/01/01", text(screen, R.id.info_open_date));
        // Tier ends are printed with one decimal; the first tier starts at 0 and the last shown
        // tier gives only its lower bound.
        assertEquals("0 ~ 180.0m³(含)", text(screen, R.id.info_ladder_one));
        assertEquals("180.0 ~ 260.0m³(含)", text(screen, R.id.info_ladder_two));
        assertEquals("260.0m³以上", text(screen, R.id.info_ladder_three));
        assertEquals("3.5元/m³", text(screen, R.id.info_ladder_one_price));
        assertEquals("7.0元/m³", text(screen, R.id.info_ladder_three_price));
        assertEquals(View.GONE, info.findViewById(R.id.info_ladder_four_layout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_ladder_five_layout).getVisibility());
        assertEquals("48.5元", reading(info, 0));
    }

    @Test
    public void fiveTierRows() throws Exception {
        // Gives the second meter five tiers on the server before its screen opens. The last tier's
        // endNum of 0 is shown as 500.0m³以上, the range above the fourth tier's end. The change is
        // not undone, so later tests in this class see it.
        meter("20190000000002").add("wpList", JsonParser.parseString("[{\"ladderIndex\":1,\"price\":3.0,\"endNum\":200},"
                + "{\"ladderIndex\":2,\"price\":4.0,\"endNum\":300},{\"ladderIndex\":3,\"price\":5.0,\"endNum\":400},"
                + "{\"ladderIndex\":4,\"price\":6.0,\"endNum\":500},{\"ladderIndex\":5,\"price\":8.0,\"endNum\":0}]"));
        // Requiring five prices keeps the checks from running on an earlier three-tier list.
        InfoActivity info = RecordActivityTest.open(InfoActivity.class, 1, 2,
                b -> b.getWaterPrice() != null && b.getWaterPrice().size() == 5);
        View screen = info.getWindow().getDecorView();
        assertEquals("200.0 ~ 300.0m³(含)", text(screen, R.id.info_ladder_two));
        assertEquals("300.0 ~ 400.0m³(含)", text(screen, R.id.info_ladder_three));
        assertEquals("400.0 ~ 500.0m³(含)", text(screen, R.id.info_ladder_four));
        assertEquals("500.0m³以上", text(screen, R.id.info_ladder_five));
        assertEquals("5.0元/m³", text(screen, R.id.info_ladder_three_price));
        assertEquals("6.0元/m³", text(screen, R.id.info_ladder_four_price));
        assertEquals("8.0元/m³", text(screen, R.id.info_ladder_five_price));
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_ladder_five_layout).getVisibility());
    }

    @Test
    public void pullToRefreshReadsTheMeterOverBle() throws Exception {
        // a purchase of 20 元 paid on the server (its own settling), its card not yet written to the meter
        JsonObject trade = JsonParser.parseString("{\"coding\":\"T9\",\"hardwareID\":\"20190000000001\","
                + "\"logDate\":\"2024-05-05 10:00:00\",\"payType\":2,\"buyMoney\":20,\"paid\":false,\"written\":false}").getAsJsonObject();
        StartApp.server.state().getAsJsonArray("trades").add(trade);
        // Calls the server's private settle with this meter and trade by reflection, so the server
        // settles the purchase itself before the app loads the meter.
        ReflectionHelpers.callInstanceMethod(StartApp.server, "settle",
                ClassParameter.from(JsonObject.class, meter("20190000000001")), ClassParameter.from(JsonObject.class, trade));
        // A refresh needs a pending card, so the wait ends only once a non-empty write hex has
        // been loaded.
        InfoActivity info = RecordActivityTest.open(InfoActivity.class, 0, 2,
                b -> b.getWriteHex() != null && !b.getWriteHex().isEmpty());
        View screen = info.getWindow().getDecorView();
        BleStandIn.Meter one = RecordActivityTest.meters[0];
        BleStandIn.Meter two = RecordActivityTest.meters[1];
        // The meter's tier values are scaled: endNum1 1500 appears as 150.0 m³ and price1 300 as
        // 3.0 元/m³ once the refresh has read them.
        one.endNum1 = 1500;
        one.price1 = 300;
        one.writePeriod = 4; // every 6 months
        // the first reply is cut short: the refresh ends when its time is up
        one.lost = 3;
        // This first refresh must fail: with replies lost it runs out of time and stops on its own
        // with the timeout toast.
        swipe(info);
        SwipeRefreshLayout swipe = info.findViewById(R.id.info_swipe);
        assertTrue(StartApp.runUntil(() -> {
            // Meter two advertises first in every round; its empty frame list afterwards shows the
            // app sent nothing to it and picked the meter by identity, not by whichever device was
            // seen first.
            two.advertise(); // another meter nearby, seen first
            one.advertise();
            return !swipe.isRefreshing();
        }, 25));
        assertEquals("操作超时", ShadowToast.getTextOfLatestToast());
        assertTrue(two.frames.isEmpty());
        one.lost = 0;
        swipe(info);
        assertTrue(StartApp.runUntil(() -> {
            one.advertise();
            return !swipe.isRefreshing();
        }, 20));
        // 48.5 before plus the 20 元 purchase written by this refresh gives 68.5.
        assertEquals("68.5元", reading(info, 0));
        assertEquals("0 ~ 150.0m³(含)", text(screen, R.id.info_ladder_one));
        assertEquals("3.0元/m³", text(screen, R.id.info_ladder_one_price));
        assertEquals(46, one.frames.get(one.frames.size() - 1).length);
        assertEquals("更新数据成功", ShadowToast.getTextOfLatestToast());
        // the periods read from the meter: the current one first, then one write period back each
        ListView periods = info.findViewById(R.id.info_period_used);
        // Thirteen periods, stepping back by the write period set above: 2000-01 first, then
        // 1999-07.
        assertEquals(13, periods.getAdapter().getCount());
        assertEquals("2000-01", text(periods.getAdapter().getView(0, null, periods), R.id.item_period));
        assertEquals("1999-07", text(periods.getAdapter().getView(1, null, periods), R.id.item_period));
    }

    @Test
    public void refreshRefusedForAMeterThatIsNotBluetooth() throws Exception {
        JsonObject meter = meter("20190000000002");
        JsonObject trade = JsonParser.parseString("{\"coding\":\"T8\",\"hardwareID\":\"20190000000002\","
                + "\"logDate\":\"2024-05-06 10:00:00\",\"payType\":2,\"buyMoney\":10,\"paid\":false,\"written\":false}").getAsJsonObject();
        StartApp.server.state().getAsJsonArray("trades").add(trade);
        ReflectionHelpers.callInstanceMethod(StartApp.server, "settle",
                ClassParameter.from(JsonObject.class, meter), ClassParameter.from(JsonObject.class, trade));
        try {
            // once the app holds its card, the server makes it an NB meter (type 13)
            InfoActivity info = RecordActivityTest.open(InfoActivity.class, 1, 2, b -> {
                // The predicate runs on each load: once the card hex has arrived it flips the
                // server's meter type to 13, and the wait ends only when a later load reports type
                // 13.
                if (b.getWriteHex() != null && !b.getWriteHex().isEmpty()) meter.addProperty("type", 13);
                return b.getType() == 13;
            });
            swipe(info);
            // The refusal appears right after the swipe with no waiting and leaves the spinner
            // stopped.
            assertEquals("当前设备不是蓝牙表设备", ShadowToast.getTextOfLatestToast());
            assertFalse(((SwipeRefreshLayout) info.findViewById(R.id.info_swipe)).isRefreshing());
        } finally {
            meter.addProperty("type", 15);
            trade.addProperty("written", true);
        }
    }

    @Test
    public void nothingToRefreshWithoutAWriteHex() throws Exception {
        // The predicate accepts the first load; with no write hex the refresh ends in the no-data
        // toast, which may arrive only after some looper work.
        InfoActivity info = RecordActivityTest.open(InfoActivity.class, 1, 2, b -> true);
        swipe(info);
        assertTrue(StartApp.runUntil(() -> "暂无可刷新的数据".equals(ShadowToast.getTextOfLatestToast()), 5));
    }
}
